/*
 * Shows a JTable styled from a skin's table template. The constructor copies the selection colors,
 * grid lines and intercell spacing from the template, then sets bounds, installs a skinned header
 * renderer when a skin is known and turns off column reordering. Painting first draws any
 * background images, then runs normal table painting between the theme manager's prepare and
 * restore calls. Hit testing uses the region area when one is set, and the preferred size comes
 * from the skin, from an explicit value or from the font and margins.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JViewport;

public class InstanceTable extends JTable implements InstanceQuery {

  private ComponentTable componentTemplate = null;
  private FrameTable component = null;
  private Insets insets = null;
  private Skin skin = null;
  private Dimension preferredSize = null;
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowID = null;

  public InstanceTable(SkinFrame s, ComponentTable ct, FrameTable c, Insets i) {
    componentTemplate = ct;
    component = c;
    insets = i;

    // The skin comes only from the frame here; the Skin-based constructor assigns it after this
    // runs.
    if (s != null) {
      skin = s.getSkin();
    }

    InstanceToolBox.applyTemplate(c, ct, this);
    setSelectionForeground(ct.getSelectForeground());
    setSelectionBackground(ct.getSelectBackground());
    setGridColor(ct.getGridColor());
    setIntercellSpacing(new Dimension(ct.getIntercellSpacingX(), ct.getIntercellSpacingY()));
    setShowVerticalLines(ct.getShowVertical());
    setShowHorizontalLines(ct.getShowHorizontal());

    setInstanceBounds(s);

    // The header renderer needs a skin, so without a frame it is left to the other constructor.
    if (skin != null) {
      getTableHeader().setDefaultRenderer(new SkinTableCellRenderer(skin, ct));
    }
    getTableHeader().setReorderingAllowed(false);
    new SkinAdapter(this, c);
  }

  public InstanceTable(Skin s, ComponentTable ct, FrameTable c, Insets i) {
    // The cast picks the frame constructor; with a null frame the skin is null during that call,
    // so the header renderer is set again below once the skin is known.
    this((SkinFrame) null, ct, c, i);
    skin = s;
    getTableHeader().setDefaultRenderer(new SkinTableCellRenderer(skin, ct));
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

    // if we are parented by a viewport then base the size on
    // the default preferred size
    // otherwise use our defined preferred size
    if (getParent() instanceof JViewport) {
      return super.getPreferredSize();
    }

    if (preferredSize != null) {
      return preferredSize;
    }

    Skin.prepareGraphics(g);
    // A default width of 90; the height fits one line of text, for example font height 16, insets
    // 2+2 and margins 1+1 give 22.
    Dimension d = new Dimension(90, 0);
    Insets m = componentTemplate.getAttributes().getMargins();
    // The frame component's font takes precedence over the template font.
    FontMetrics fm = g.getFontMetrics(component.getFont() == null ? componentTemplate.getAttributes().getFont() : component.getFont());
    d.height = fm.getHeight() + insets.top + insets.bottom + m.top + m.bottom;

    return InstanceToolBox.adjustPreferredSize(this, d);
  }

  public void close() {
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

  protected void paintComponent(Graphics g) {
    Skin.validateThread();

    // If we have any background images, then paint them first
    BackgroundImage.paintComponent(component.getBackgroundImageSettings(), this, g, insets, true);

    SkinFrame sf = SkinWindow.getSkinFrame(this);

    // Prepare the graphics and everything for skinning operations
    ThemeGraphics tg = skin.getThemeManager().prepareComponent(sf, this, g, insets);

    // Normal JTable painting runs while the theme graphics are prepared, and the restore call
    // follows it.
    super.paintComponent(g);

    // done! Clean up
    skin.getThemeManager().restoreComponent(this, tg);
  }

}
