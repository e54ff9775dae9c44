/*
 * Builds and shows one emoticon popup per group and inserts the chosen emoticon. refresh hands
 * Toolbox.invokeLater a rebuild of every popup, each holding a fresh EmoticonGrid of the manager's
 * emoticons whose protocol equals the group name. display shows a group's popup and remembers the
 * target pane and listener; a grid click calls selectEmoticon, which hides the popup and either
 * passes the emoticon to that listener or inserts a styled placeholder into that pane.
 */
package qnext.services.emoticon;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

/**
 * A popup menu that displays all of the available emoticons.
 */
public final class EmoticonMenu
{
  /**
   * The position of a group here is its index in popupMenus and grids; the number is its cell
   * padding in pixels.
   */
  private EmoticonGroup[] groups = new EmoticonGroup[] { new EmoticonGroup("Qnext", 2), new EmoticonGroup("ICQ", 0), new EmoticonGroup("MSN", 3), new EmoticonGroup("AIM", 3), new EmoticonGroup("Yahoo", 1), new EmoticonGroup("Jabber", 2), new EmoticonGroup("Google", 2), new EmoticonGroup("IChat", 2)};
  private static final int MIN_COLUMNS = 5;
  private static final int MAX_COLUMNS = 8;
  private static final int DEFAULT_COLUMNS = 7;
  private JPopupMenu[] popupMenus = new JPopupMenu[groups.length];
  private EmoticonGrid[] grids = new EmoticonGrid[groups.length];
  private EmoticonManager manager;
  private JTextPane pane = null;
  /**
   * Set by the latest display call; selectEmoticon acts on these.
   */
  private EmoticonMenuListener listener = null;


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor.
   */
  protected EmoticonMenu()
  {  }


  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Recreate the emoticon menu.
   */
  protected void refresh(EmoticonManager m)
  {
    manager = m;
    Toolbox.invokeLater(
      new Runnable()
      {
        public void run()
        {
          // Old grids and popups are emptied before the arrays are replaced, so no component keeps
          // the previous emoticons.
          clearMenus();
          for (int i = 0; i < groups.length; i++)
            popupMenus[i] = createPopup(i);
        }
      }
    );
  }

  private void clearMenus()
  {
    int i;

    for (i=0; i<grids.length; i++)
      if (grids[i] != null)
        grids[i].clear();
    for (i=0; i<groups.length; i++)
      if (popupMenus[i] != null)
        popupMenus[i].removeAll();
    popupMenus = new JPopupMenu[groups.length];
    grids = new EmoticonGrid[groups.length];
  }


  ////////////////////////////////////////////////////////////////
  //
  // Access
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Computes the number of columns to use for the given number of
   * emoticons.
   */
  protected int computeColumns(int i)
  {
    int dest;

    dest = DEFAULT_COLUMNS;
    // Tries 8 down to 5, takes the first that divides the count and returns the larger of it and
    // the quotient: 24 gives 8, 30 gives max(5, 6) = 6, 100 gives max(20, 5) = 20; 13 matches none
    // and keeps 7.
    for(int z=MAX_COLUMNS; z>=MIN_COLUMNS; z--)
    {
      if(i % z == 0)
      {
        dest = Math.max(i / z, z);
        break;
      }
    }
    return(dest);
  }

  /**
   * Returns the cell padding configured for a group.
   */
  protected int getGroupSize(String name)
  {
    int n;
    
    n = findGroupIndex(name);
    return(groups[n].getSize());
  }
  
  private int findGroupIndex(String name)
  {
    int i, rc;
    
    // rc starts at 0, so an unknown name maps to the first group, Qnext.
    for (i=0,rc=0; i<groups.length; i++)
    {
      if (groups[i].getName().equals(name))
      {
        rc = i;
        break;
      }
    }
    return(rc);
  }


  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Shows a popup menu which allows the user to insert an emoticon.
   */
  public void display(String group, JTextPane p, MouseEvent e,
    EmoticonMenuListener l)
  {
    Skin.validateThread();

    int index;

    index = findGroupIndex(group);
    // The popup is null until the refresh runnable has run, so an early call shows nothing.
    if(popupMenus[index] == null)
      return;

    pane = p;
    listener = l;
    resetGridBorders(index);
    popupMenus[index].setPopupSize(grids[index].getPreferredSize().width + 1, grids[index].getPreferredSize().height + 1);
    if(popupMenus[index] != null && e.getComponent().isVisible())
      popupMenus[index].show(e.getComponent(), e.getX(), e.getY());
  }
  public void display(String group, JTextPane p, MouseEvent e)
  { display(group, p, e, null); }

  /**
   * A new emoticon has been selected.
   */
  protected void selectEmoticon(String group, Emoticon emot)
  {
    int index;

    index = findGroupIndex(group);
    try
    {
      popupMenus[index].setVisible(false);

      // Inform the listener that the emoticon was selected
      if (listener != null)
      { listener.emoticonSelected(emot); }

      // Otherwise, assume the emoticon is used with the pane
      else
      {
        // Grab the focus and clear the current selection
        //
        pane.requestFocusInWindow();
        // Removing selected text first makes the emoticon replace the selection.
        pane.replaceSelection("");

        Style style;
        String insert;
        StyledDocument sdoc;

        // The emoticon goes in as one placeholder character whose style, set up by the manager's
        // initializePaneStyles, carries the icon.
        insert = String.valueOf(EmoticonManager.PLACEHOLDER);
        {
          boolean docSpace = true;

          // Load the styled document from the body and insert the placeholder
          //
          if(pane.getDocument() instanceof EmoticonDocument)
            docSpace = ((EmoticonDocument)pane.getDocument()).documentHasRoom(emot.getTag().length());
          // An EmoticonDocument may refuse when it lacks room for the tag's length; other
          // documents always accept.
          if (docSpace)
          {
            sdoc = (StyledDocument) pane.getDocument();
            style = pane.getStyle(manager.getStyleName(emot));
            {
              // The caret is read before the insert, so index2 marks the new character and the
              // style is merged onto that one character.
              int index2 = pane.getCaret().getDot();
              sdoc.insertString(pane.getCaretPosition(), insert, style);
              sdoc.setCharacterAttributes(index2, 1, style, false);
            }
          }
        }
      }
    }
    catch(Exception ex)
    { ex.printStackTrace(); }
  }

  /**
   * Forces all grids to reset their borders.
   */
  private void resetGridBorders(int n)
  {
    Component c;

    // createPopup adds the grid as the popup's first and only child.
    c = popupMenus[n].getComponent(0);
    if (c instanceof EmoticonGrid)
      ((EmoticonGrid)c).resetBorders();
  }

  /**
   * Creates a popup menu.
   */
  private JPopupMenu createPopup(int n)
  {
    JPopupMenu dest;

    dest = new JPopupMenu();
    dest.setBorder(BorderFactory.createEmptyBorder());
    dest.setOpaque(false);
    // The group name is the protocol filter, so a group shows only emoticons whose protocol equals
    // its name exactly.
    grids[n] = new EmoticonGrid(manager, this, groups[n].getName());
    dest.add(grids[n]);
    return(dest);
  }

}
