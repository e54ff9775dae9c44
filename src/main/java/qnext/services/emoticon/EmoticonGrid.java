/*
 * Lays out one group's emoticons as a grid of clickable cells for a popup menu. The constructor
 * takes the group's non-duplicate emoticons from the manager and, unless there are none, builds
 * the grid: the column count comes from the menu, cell size from the largest icon plus the group's
 * padding, and a fixed preferred size from both. Hovering a cell shows a focus-coloured border and
 * pressing it hands the emoticon to the menu's selectEmoticon.
 */
package qnext.services.emoticon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.border.Border;

/**
 * A panel containing emoticons. The emoticons are arranged in a grid
 * from left to right, and top to bottom.
 */
public final class EmoticonGrid extends JPanel implements MenuElement
{
  private Object[] emoticons = null;
  private Border hoverBorder;
  private Border normalBorder;
  private EmoticonMenu menu;
  private Dimension size;


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor.
   */
  public EmoticonGrid(EmoticonManager manager, EmoticonMenu menu, String group)
  {
    size = new Dimension();
    this.menu = menu;
    // The group name is matched against each emoticon's protocol, so only that group's emoticons
    // appear, each image once.
    emoticons = manager.toUniqueArray(group);
    // With no emoticons the borders stay null and the preferred size stays 0 by 0, so the popup is
    // empty.
    if(emoticons.length == 0)
      return;

    normalBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    hoverBorder = BorderFactory.createLineBorder(manager.getFocusColor(), 2); 
    buildGrid(group);
  }


  ////////////////////////////////////////////////////////////////
  //
  // Access
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Returns the number of emoticons displayed in this grid.
   */
  protected int getEmoticonCount()
  {
    return(emoticons.length);
  }


  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Prepares the grid for removal.
   */
  protected void clear()
  {
    // Dropping the cells and the array lets old components and icons go when the menu rebuilds;
    // getEmoticonCount must not be called afterwards.
    removeAll();
    emoticons = null;
  }

  /**
   * Resets all of the borders to their normal state.
   */
  protected void resetBorders()
  {
    // Every child is a cell panel from buildGrid, so the cast holds; this removes a hover border
    // left from the last time the popup was open.
    Component[] children = getComponents();
    for(int i = 0; i < children.length; i ++)
      ((JComponent)children[i]).setBorder(normalBorder);
  } 


  ////////////////////////////////////////////////////////////////
  //
  // JComponent
  //
  ////////////////////////////////////////////////////////////////


  public Dimension getPreferredSize()
  {
    // Returns the size fixed by buildGrid, not one computed by the layout; the menu sizes its
    // popup from it.
    return(size);
  }


  ////////////////////////////////////////////////////////////////
  //
  // MenuElement
  //
  ////////////////////////////////////////////////////////////////


  public Component getComponent()
  { return this; }

  public MenuElement[] getSubElements()
  { return new MenuElement[0]; }

  public void menuSelectionChanged(boolean showing)
  {  }

  public void processKeyEvent(KeyEvent event, MenuElement path[], MenuSelectionManager manager)
  {  }

  public void processMouseEvent(MouseEvent event, MenuElement path[], MenuSelectionManager manager)
  {  }


  ////////////////////////////////////////////////////////////////
  //
  // Helpers
  //
  ////////////////////////////////////////////////////////////////


  private void addListeners(final String group, final JPanel panel, JComponent component, final Emoticon emoticon)
  {
    // Ensure that the label and panel act as one logical unit and
    // change the panel border accordingly
    //
    component.addMouseListener(
      new MouseAdapter()
      {
        // Pressing anywhere in the cell selects this emoticon; the menu then hides the popup and
        // inserts or reports it.
        public void mousePressed(MouseEvent e)
          { menu.selectEmoticon(group, emoticon); }
        public void mouseEntered(MouseEvent e)
          { panel.setBorder(hoverBorder); }
        public void mouseExited(MouseEvent e)
          { panel.setBorder(normalBorder); }
      }
    );
    panel.addMouseListener(
      new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
          { menu.selectEmoticon(group, emoticon); }
        public void mouseEntered(MouseEvent e)
          { panel.setBorder(hoverBorder); }
        public void mouseExited(MouseEvent e)
          { panel.setBorder(normalBorder); }
      }
    );
  } 

  /**
   * Creates an emoticon grid.
   */
  private void buildGrid(String group)
  {
    JLabel label;
    JPanel panel;
    Dimension iconSize, cellSize;
    Emoticon emoticon;
    int rows, columns;
    int borderSize;

    columns = menu.computeColumns(getEmoticonCount());
    // Rows are the ceiling of count over columns: 13 emoticons in 7 columns give 1 + 12/7 = 2
    // rows.
    rows = 1 + (emoticons.length - 1) / columns;
    // With fewer emoticons than columns the width shrinks to the count: 3 emoticons with the
    // default 7 columns give a 3-wide, 1-row grid.
    if (emoticons.length >= columns)
      columns = columns;
    else
      columns = emoticons.length;
    // Zero rows lets GridLayout derive the row count from the number of cells.
    setLayout(new GridLayout(0, columns, 0, 0));
    setOpaque(true);
    setBackground(Color.WHITE);
    setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.BLACK),
        BorderFactory.createEmptyBorder(1,1,1,1)
      )
    );

    // Determine the largest icon dimensions so that we can
    // determine the cell dimensions
    //
    iconSize = new Dimension(0, 0);
    for(int i = 0; i < emoticons.length; i ++)
    {
      emoticon = (Emoticon)emoticons[i];
      iconSize.width = Math.max(emoticon.getIcon().getIconWidth(), iconSize.width);
      iconSize.height = Math.max(emoticon.getIcon().getIconHeight(), iconSize.height);
    }
    borderSize = menu.getGroupSize(group);
    // Cell = icon + padding on both sides + 4 for the two-pixel cell border; a 19 by 19 icon with
    // padding 3 gives 19 + 6 + 4 = 29.
    cellSize = new Dimension(iconSize.width + borderSize * 2 + 4, iconSize.height + borderSize * 2 + 4);
    // The extra 4 covers the grid's own border, one pixel of line and one of empty space per side;
    // 7 columns of 29 give 207.
    size.width = cellSize.width * columns+4;
    size.height = cellSize.height * rows+4;

    // Build the grid
    //
    for(int i = 0; i < emoticons.length; i ++)
    {
      panel = new JPanel();
      // Null layout keeps the label at the full-cell bounds set below.
      panel.setLayout(null);
      panel.setOpaque(false);
      panel.setBorder(normalBorder);

      emoticon = (Emoticon)emoticons[i];
      label = new JLabel(emoticon.getIcon());
      label.setBounds(0, 0, cellSize.width, cellSize.height);
      panel.add(label);
      add(panel);

      // Add the popup listeners that will change the emoticon's border
      //
      addListeners(group, panel, label, emoticon);
    }
  }

}
