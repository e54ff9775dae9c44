/*
 * Draws a tabbed pane whose tabs come from a skin's base image, a vertical strip of equal-height
 * states, instead of from the look-and-feel. The constructor installs a Metal-derived UI delegate
 * and then applies the template, bounds, border and placement. The delegate's layout makes every
 * tab at least one image state high, or gives all tabs zero size when there is no base image.
 * Mouse listeners keep the hovered tab index in a field that paintComponent reads. paintComponent
 * first computes all tab bounds, then fills and borders the area beyond the tab edge, then draws
 * each tab's slices, icon, title, focus box and hover underline.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class InstanceTab extends JTabbedPane implements InstanceQuery {

  /**
   * Same value as SwingConstants.BOTTOM; it is compared with getTabPlacement() to pick the bottom
   * image rows and the fill direction.
   */
  private final static int BOTTOM_PLACEMENT = 3;

  private ComponentTab componentTemplate = null;
  private FrameTab component = null;
  private Insets insets = null;
  private Skin skin = null;
  private Dimension preferredSize = null;
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowID = null;
  private boolean mouseInside = false;
  /**
   * Index of the tab under the mouse, or -1 for none; the listeners and resetState write it, and
   * paintComponent reads it.
   */
  private int hoverTab = -1;
  /**
   * Lets the anonymous listeners below reach the pane itself.
   */
  private InstanceTab self = this;
  private SkinBorder skinBorder = null;
  /**
   * isOpaque always reports false, so this flag only decides whether paintComponent fills the
   * background.
   */
  private boolean opaque = true;

  public InstanceTab(SkinFrame s, ComponentTab ct, FrameTab c, Insets i) {
    this(null, s, ct, c, i);
  }

  public InstanceTab(Skin sk, ComponentTab ct, FrameTab c, Insets i) {
    this(sk, null, ct, c, i);
  }

  public InstanceTab(Skin sk, SkinFrame s, ComponentTab ct, FrameTab c, Insets i) {
    componentTemplate = ct;
    component = c;
    insets = i;

    // The frame's skin takes precedence over the given one
    if (s != null) {
      sk = s.getSkin();
    }

    skin = sk;

    // Create our UI delegate and set it
    QNBasicTabbedPaneUI ui = new QNBasicTabbedPaneUI();
    ui.installUI(this);
    // The template's shift becomes the left tab-area inset, which getTabAreaInsets adds to Metal's
    // own insets.
    ui.setTabInsets(new Insets(0, ct.getShift(), 0, 0));
    ui.setContentInsets(new Insets(0, 0, 0, 0));
    setUI(ui);

    InstanceToolBox.applyTemplate(c, ct, this);

    setInstanceBounds(s);

    // Grab the skinned border
    skinBorder = new SkinBorder(skin.findBorder(ct.getBorder()));
    setTabPlacement(c.getPlacement());

    // Add listeners for keeping track of mouse movement if it affects the
    // rendering of the tabs.
    if (!hasNoBaseImage()) {
      addMouseMotionListener(new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e) {
          if (mouseInside) {
            // tabForCoordinate gives -1 when the point is over no tab, and repainting happens only
            // when the hovered index changes, not on every move.
            int tab = self.getUI().tabForCoordinate(self, e.getX(), e.getY());
            if (tab != hoverTab) {
              hoverTab = tab;
              repaintTabs();
            }
          }
        }
      });

      addMouseListener(new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
          mouseInside = true;
        }

        public void mouseExited(MouseEvent e) {
          mouseInside = false;
          // Clears the hover when the mouse leaves, so no tab stays drawn in its hover state.
          if (hoverTab >= 0) {
            hoverTab = -1;
            repaintTabs();
          }
        }
      });
    }

    new SkinAdapter(this, c);
  }

  // Keep our own UI delegate once it is installed
  public void updateUI() {
    // When this returns early, a look-and-feel change leaves the skinned delegate in place; before
    // that delegate exists, the normal Swing UI is installed.
    if (getUI() instanceof QNBasicTabbedPaneUI) {
      return;
    }
    super.updateUI();
  }

  ////////////////////////////////////////////////
  // Implementation of InstanceQuery interface. //
  ////////////////////////////////////////////////
  public void setThemeWindowID(String s) {
    themeWindowID = s;
  }

  public String getThemeWindowID() {
    return themeWindowID;
  }

  public ComponentBounds getComponentBounds() {
    return componentBounds;
  }

  public JToolTip createToolTip() {
    // returns our custom tooltip instead of the typical
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  public void setRegionArea(Area a) {
    regionArea = a;
  }

  /**
   * With a region area set, hit testing follows that shape instead of the rectangular bounds.
   */
  public boolean contains(int x, int y) {
    if (regionArea == null) {
      return super.contains(x, y);
    }
    return regionArea.contains(x, y);
  }

  public boolean contains(Point p) {
    return contains(p.x, p.y);
  }

  public void resetState() {
    hoverTab = -1;
  }

  public void setEnabled(boolean b) {
    Skin.validateThread();
    // Hover state is cleared only when the enabled state really changes.
    if (b != isEnabled()) {
      super.setEnabled(b);
      resetState();
    }
  }

  public void close() {
  }

  public void setInstanceBounds(SkinFrame s) {
    InstanceToolBox.setInstanceBounds(s, this);
  }

  public Dimension getPreferredSize() {
    if (skin == null) {
      return super.getPreferredSize();
    }
    return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
  }

  public void setPreferredSize(Dimension d) {
    preferredSize = d;
  }

  public void setExpressionBounds(Rectangle r) {
  }

  public Dimension getPreferredSize(Graphics g) {
    // An explicit size set through setPreferredSize wins; otherwise Swing's computed size is used.
    if (preferredSize != null) {
      return preferredSize;
    }
    return super.getPreferredSize();
  }

  public JComponent getBaseComponent() {
    return this;
  }

  public ComponentTemplate getComponentTemplate() {
    return componentTemplate;
  }

  public FrameComponent getFrameComponent() {
    return component;
  }

  public boolean isOpaque() {
    // Always non-opaque, so Swing paints what lies behind the pane before paintComponent runs.
    return false;
  }

  public void setOpaque(boolean b) {
    opaque = b;
  }

  private void repaintTabs() {
    if (hasNoBaseImage()) {
      return;
    }

    // With no tabs there are no bounds to union, and getTabBounds(0) would have no tab to
    // describe.
    int count = getTabCount();
    if (count == 0) {
      return;
    }

    TabbedPaneUI ui = getUI();
    // Repaints only the union of the tab rectangles; for example, tabs at (0,0,50,20) and
    // (50,0,60,20) give a repaint region of (0,0,110,20) and leave the content area alone.
    Rectangle bound = ui.getTabBounds(this, 0);
    for (int i = 1; i < count; i++) {
      bound.add(ui.getTabBounds(this, i));
    }

    repaint(bound);
  }

  private boolean hasNoBaseImage() {
    return componentTemplate.getBaseImage() == null;
  }

  // Paint routine
  protected void paintComponent(Graphics g) {
    Skin.validateThread();
    Skin.prepareGraphics(g);

    // Keep the painting inside the window's content area
    SkinFrame sf = SkinWindow.getSkinFrame(this);
    if (sf != null) {
      sf.getSkinContentPane().clipToContent(this, g);
    }

    // Only the width and height of the bounds are used below.
    Rectangle r = getBounds();

    // if no base image use some reasonable defaults
    if (hasNoBaseImage()) {
      g.setColor(getBackground());
      if (opaque) {
        // Without a base image, only the area inside the insets is filled.
        g.fillRect(insets.left, insets.top, r.width - (insets.left + insets.right),
                r.height - (insets.top + insets.bottom));
      }
      return;
    }

    // Prepare the graphics and everything for skinning operations
    ThemeGraphics tg = skin.getThemeManager().prepareComponent(sf, this, g, insets);

    // Used for rendering mouse overs
    boolean hasFocus = InstanceToolBox.isRolloverAllowed(this);
    // This local copy shadows the field and is forced to -1 when rollover is not allowed, so no
    // tab is drawn or underlined as hovered.
    int hoverTab = this.hoverTab;
    if (hasFocus == false) {
      hoverTab = -1;
    }

    // Get our base image
    ImageIcon ii = componentTemplate.getBaseImage();

    // Make a bounds array for each shown tab
    TabbedPaneUI ui = getUI();
    Rectangle[] bounds = new Rectangle[getTabCount()];

    // Used for rectangle painters
    int edge = 0;
    // For bottom placement the edge starts at the full height and moves up to the highest tab top;
    // for any other placement it starts at 0 and moves down to the lowest tab bottom, for example
    // 22 for a tab at y=2 that is 20 high.
    if (getTabPlacement() == BOTTOM_PLACEMENT) {
      edge = r.height;
    }

    // Calculate all bounds before painting
    for (int i = 0; i < bounds.length; i++) {
      bounds[i] = ui.getTabBounds(this, i);
      if (getTabPlacement() == BOTTOM_PLACEMENT) {
        edge = Math.min(edge, bounds[i].y);
      } else {
        edge = Math.max(edge, bounds[i].y + bounds[i].height);
      }
    }

    // Now we can render the rectangle
    g.setColor(getBackground());
    if (getTabPlacement() == BOTTOM_PLACEMENT) {
      // The rectangle is extended by the border's inset so that the border edge lies under the
      // tabs; for example, edge 22 with a top inset of 3 fills from y=19 down to the bottom.
      int offset = skinBorder == null ? 0 : skinBorder.getBorderInsets(this).bottom;
      if (opaque) {
        g.fillRect(0, 0, r.width - 1, edge + offset);
      }
      if (skinBorder != null) {
        skinBorder.paintBorder(this, g, 0, 0, r.width - 1, edge + offset);
      }
    } else {
      int offset = skinBorder == null ? 0 : skinBorder.getBorderInsets(this).top;
      if (opaque) {
        g.fillRect(0, edge - offset, r.width - 1, r.height - edge + offset);
      }
      if (skinBorder != null) {
        skinBorder.paintBorder(this, g, 0, edge - offset, r.width - 1, r.height - edge + offset);
      }
    }

    // Image dimensions of a single tab state
    int width = ii.getIconWidth();
    // With a 160-pixel-high image of 8 states, each state is 20 pixels high.
    int height = ii.getIconHeight() / componentTemplate.getBaseImageCount();
    // clip[0] and clip[2] are the widths of the fixed left and right slices of each state.
    int[] clip = componentTemplate.getEdgeClip();

    // Start rendering
    for (int i = 0; i < bounds.length; i++) {
      boolean enabled = isEnabled() ? isEnabledAt(i) : false;
      // Later checks override earlier ones, so selected beats disabled and disabled beats hover;
      // the rows are 0 normal, 1 hover, 2 selected and 3 disabled.
      int indexOffset = 0;

      // calculate which image to paint
      if (i == hoverTab) {
        indexOffset = 1;
      }
      if (!enabled) {
        indexOffset = 3;
      }
      if (i == getSelectedIndex()) {
        indexOffset = 2;
      }
      if (getTabPlacement() == BOTTOM_PLACEMENT) {
        // Bottom tabs use the second half of the strip; with 8 states, a selected bottom tab uses
        // row 6.
        indexOffset += componentTemplate.getBaseImageCount() / 2;
      }

      // paint the 3 parts of the tab
      indexOffset *= height;
      // The left slice is drawn at its own width, aligned to the tab bottom and moved by the
      // template's vertical tab offset.
      g.drawImage(ii.getImage(), bounds[i].x, bounds[i].y + bounds[i].height - height + componentTemplate.getTabOffset(1), bounds[i].x
              + clip[0], bounds[i].y + bounds[i].height + componentTemplate.getTabOffset(1), 0, indexOffset, clip[0], indexOffset + height, null);
      // The right slice is likewise drawn at its own width against the tab's right edge.
      g.drawImage(ii.getImage(), bounds[i].x + bounds[i].width - clip[2], bounds[i].y + bounds[i].height - height
              + componentTemplate.getTabOffset(1), bounds[i].x + bounds[i].width, bounds[i].y + bounds[i].height + componentTemplate.getTabOffset(1),
              width - clip[2], indexOffset, width, indexOffset + height, null);
      // The middle part of the state is stretched to fill the tab width between the two end
      // slices.
      g.drawImage(ii.getImage(), bounds[i].x + clip[0], bounds[i].y + bounds[i].height - height + componentTemplate.getTabOffset(1), bounds[i].x
              + bounds[i].width - clip[2], bounds[i].y + bounds[i].height + componentTemplate.getTabOffset(1), clip[0], indexOffset, width - clip[2],
              indexOffset + height, null);

      // Render the text, calculate the font bounds
      FontMetrics fm = g.getFontMetrics(getFont());
      Rectangle2D rect = fm.getStringBounds(getTitleAt(i), g);
      int textWidth = (int) rect.getWidth();
      int textHeight = (int) rect.getHeight();

      // get the icon size
      Icon ti = enabled ? getIconAt(i) : getDisabledIconAt(i);
      if (ti != null) {
        // Three pixels of space separate the icon from the title.
        textWidth += ti.getIconWidth() + 3;
      }

      // Calculate the position of the text and icon
      int textAxisX = (bounds[i].width - textWidth) / 2;
      int textAxisY = (bounds[i].height + textHeight) / 2;
      int iconAxisY = ti == null ? 0 : (bounds[i].height - ti.getIconHeight()) / 2;

      // Special rules required for the bottom placement
      if (getTabPlacement() == BOTTOM_PLACEMENT) {
        textAxisY--;
        iconAxisY--;
      }

      // Shift required if the tab is selected
      if (i == getSelectedIndex()) {
        // The selected tab's contents are moved by the template's offsets.
        textAxisX += componentTemplate.getOffset(0);
        textAxisY += componentTemplate.getOffset(1);
        iconAxisY += componentTemplate.getOffset(1);
      }

      // paint the icon if needed
      if (ti != null) {
        ti.paintIcon(this, g, bounds[i].x + textAxisX, bounds[i].y + iconAxisY);
        // The title starts after the icon and its 3-pixel gap.
        textAxisX += ti.getIconWidth() + 3;
      }

      // Set the text color and paint the text
      if (enabled) {
        g.setColor(getForegroundAt(i));
      } else {
        g.setColor(componentTemplate.getAttributes().getDisabledColor());
      }

      g.drawString(getTitleAt(i), bounds[i].x + textAxisX + 2, bounds[i].y + textAxisY - fm.getMaxDescent() + 2);

      // need to draw the focus around the text
      if (hasFocus() && enabled && i == getSelectedIndex()) {
        Color c = g.getColor();
        g.setColor(skin.getFocusColor());
        g
                .drawRect(bounds[i].x + textAxisX, bounds[i].y + textAxisY - (int) rect.getHeight() + 1,
                        (int) rect.getWidth() + 3, (int) rect.getHeight() - 1);
        // Restores the title color after drawing the focus box.
        g.setColor(c);
      }

      // if the mouse is over the tab, then underline the text
      if (i == hoverTab && enabled && getTitleAt(i).length() > 0) {
        // Underlines from two pixels in to the text's width, at the text axis line.
        g.drawLine(bounds[i].x + textAxisX + 2, bounds[i].y + textAxisY, bounds[i].x + textAxisX + (int) rect.getWidth(), bounds[i].y + textAxisY);
      }
    }

    // Clean up
    skin.getThemeManager().restoreComponent(this, tg);
  }

  //  UI delegate that never paints the content border and whose layout
  //  manager sets the tab bounds to 0 when there is no base image, so no
  //  useless painting is done.
  class QNBasicTabbedPaneUI extends MetalTabbedPaneUI {
    /**
     * These insets are added to every side of Metal's tab-area insets.
     */
    private Insets tabInsets = new Insets(0, 0, 0, 0);
    private Insets contentInsets = new Insets(0, 0, 0, 0);

    // We dont want to paint the content border ever. So we do nothing.
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    }

    public void setTabInsets(Insets i) {
      tabInsets = i;
    }

    public Insets getTabInsets() {
      return tabInsets;
    }

    protected LayoutManager createLayoutManager() {
      return new EmptyTabbedPaneLayout();
    }

    /**
     * Replaces Metal's content border insets; the constructor sets them all to zero.
     */
    protected Insets getContentBorderInsets(int tabPlacement) {
      return contentInsets;
    }

    public void setContentInsets(Insets i) {
      contentInsets = i;
    }

    protected Insets getTabAreaInsets(int tabPlacement) {
      Insets i = super.getTabAreaInsets(tabPlacement);
      i.left += tabInsets.left;
      i.top += tabInsets.top;
      i.right += tabInsets.right;
      i.bottom += tabInsets.bottom;
      return i;
    }

    protected int calculateMaxTabHeight(int tabPlacement) {
      int height = super.calculateMaxTabHeight(tabPlacement);

      // Tabs are at least as high as one state of the base image
      if (componentTemplate.getBaseImage() != null) {
        // Tabs are never shorter than one state of the base image, which keeps text from
        // overflowing the drawn tab.
        height = Math.max(height, componentTemplate.getBaseImage().getIconHeight() / componentTemplate.getBaseImageCount());
      }
      return height;
    }

    public class EmptyTabbedPaneLayout extends MetalTabbedPaneUI.TabbedPaneLayout {
      protected void calculateTabRects(int tabPlacement, int tabCount) {
        if (hasNoBaseImage()) {
          for (int index = 0; index < tabCount; index++) {
            // Zero-size rectangles leave no tab area to paint or hit.
            rects[index].x = 0;
            rects[index].y = 0;
            rects[index].width = 0;
            rects[index].height = 0;
          }
        } else {
          super.calculateTabRects(tabPlacement, tabCount);
          if (componentTemplate.getBaseImage() != null) {
            int height = componentTemplate.getBaseImage().getIconHeight() / componentTemplate.getBaseImageCount();
            for (int index = 0; index < tabCount; index++) {
              // Raises each tab to one image state, matching calculateMaxTabHeight.
              rects[index].height = Math.max(rects[index].height, height);
            }
          }
        }
      }
    }
  }
}
