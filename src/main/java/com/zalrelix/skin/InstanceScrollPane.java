package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollPaneUI;

/**
 * InstanceScrollPane is the instance class for a scroll pane template
 * producing a scroll pane instance component.
 */
public class InstanceScrollPane extends JScrollPane
                                implements InstanceQuery {

   private ComponentScrollPane scrollPaneTemplate = null; // instance template
   private FrameScrollPane component = null; // instance component
   private Insets margins = null;            // instance margins

   private Skin skin = null;                 // active skin
   private Dimension userPreferredSize = null; // preferred size for the scroll pane
   private Area regionArea = null;            // possible non-rectangular region shaping the instance
   private ComponentBounds componentBounds = new ComponentBounds(); // component bounds (used for expressions)
   private String themeWindowID = null;      // theme window ID (only used with Themes)


   /**
    * Class constructor.
    */
   public InstanceScrollPane(
      Skin skin,                             // skin used
      SkinFrame skinFrame,                   // skin frame containing the scroll pane
      ComponentScrollPane scrollPaneTemplate, // template used by this instance
      FrameScrollPane component,             // frame component for this instance
      Insets margins                         // margins for the scroll pane
      ) throws SkinException {
      // JScrollPane's constructor installs a UI and default bars. Both bars are replaced below,
      // and only this first UI is kept.
      super();

      this.scrollPaneTemplate = scrollPaneTemplate;
      this.component = component;
      this.margins = margins;
      this.skin = skin;

      // A missing ID gives SkinException below. A template of another type throws
      // ClassCastException here.
      ComponentScrollBar vertTemplate = (ComponentScrollBar) skin.findTemplate(scrollPaneTemplate.getVertical());
      ComponentScrollBar horizTemplate = (ComponentScrollBar) skin.findTemplate(scrollPaneTemplate.getHorizontal());

      // locate associated templates
      if (vertTemplate == null) {
         throw new SkinException("Unknown vertical scrollbar template ID");
      }
      if (horizTemplate == null) {
         throw new SkinException("Unknown horizontal scrollbar template ID");
      }

      FrameScrollBar frameVertical = new FrameScrollBar();
      InstanceScrollBar instanceVert = new InstanceScrollBar(skin, skinFrame, vertTemplate, frameVertical);

      // keep the scrollbar from taking focus
      instanceVert.setFocusable(false);

      // Only a positive width overrides. The stored size becomes the bar's explicit size and is
      // returned unadjusted from then on.
      if (scrollPaneTemplate.getVerticalWidth() > 0) {
         Dimension size = instanceVert.getPreferredSize();
         size.width = scrollPaneTemplate.getVerticalWidth();
         instanceVert.setPreferredSize(size);
      }

      setVerticalScrollBar(instanceVert);

      FrameScrollBar frameHorizontal = new FrameScrollBar();
      // Only the horizontal frame is given an orientation; the vertical one keeps the
      // FrameScrollBar default.
      frameHorizontal.setVertical(false);
      InstanceScrollBar instanceHoriz = new InstanceScrollBar(skin, skinFrame, horizTemplate, frameHorizontal);

      // keep the scrollbar from taking focus
      instanceHoriz.setFocusable(false);

      // Only a positive height overrides. The stored size becomes the bar's explicit size.
      if (scrollPaneTemplate.getHorizontalHeight() > 0) {
         Dimension size = instanceHoriz.getPreferredSize();
         size.height = scrollPaneTemplate.getHorizontalHeight();
         instanceHoriz.setPreferredSize(size);
      }

      setHorizontalScrollBar(instanceHoriz);

      // assign the policies
      switch (scrollPaneTemplate.getVerticalPolicy()) {
         // 0, 1 and 2 map to as needed, always and never. Any other value leaves the JScrollPane
         // default of as needed.
         case 0:
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            break;

         case 1:
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            break;

         case 2:
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            break;
      }

      switch (scrollPaneTemplate.getHorizontalPolicy()) {
         // Same mapping as the vertical policy. Unknown values leave as needed.
         case 0:
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            break;

         case 1:
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            break;

         case 2:
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            break;
      }

      // The viewport paints behind the view, so it takes the template's opacity and colours.
      getViewport().setOpaque(scrollPaneTemplate.getAttributes().getOpaque());
      getViewport().setForeground(scrollPaneTemplate.getAttributes().getForeground());
      getViewport().setBackground(scrollPaneTemplate.getAttributes().getBackground());

      InstanceToolBox.applyTemplate(component, scrollPaneTemplate, this);

      // setup the instance bounding region and expression bounds
      setInstanceBounds(skinFrame);

      // add a skin adapter to synchronize with the template
      new SkinAdapter(this, component);
   }


   /**
    * Overridden method to set the instance's UI.
    */
   public void setUI(ComponentUI ui) {
      // Only the first UI, installed during JScrollPane construction, is accepted. Later calls are
      // ignored.
      if (getUI() == null) {
         super.setUI(ui);
      }
   }


   /**
    * Overridden method to set the instance's UI
    */
   public void setUI(ScrollPaneUI ui) {
      if (getUI() == null) {
         super.setUI(ui);
      }
   }


   /**
    * Overridden method to update the instance's UI
    */
   public void updateUI() {
      // Look-and-feel refreshes cannot replace the UI once one is installed.
      if (getUI() == null) {
         super.updateUI();
      }
   }


   /**
    * Assigns a theme window ID that is used to select the window
    * corresponding to this component.
    *
    * @param themeWindowID           theme window ID
    */
   public void setThemeWindowID(String themeWindowID) {
      this.themeWindowID = themeWindowID;
   }


   /**
    * Obtains the theme window ID for this component.
    *
    * @return theme window ID
    */
   public String getThemeWindowID() {
      return themeWindowID;
   }


   /**
    * Obtains the component bounds for the instance (could be adjusted
    * through scrolling, etc.)
    *
    * @return component bounds
    */
   public ComponentBounds getComponentBounds() {
      return componentBounds;
   }


   /**
    * Overridden method to create a new tooltip
    *
    * @return tooltip instance
    */
   public JToolTip createToolTip() {
      return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
   }


   /**
    * Used during setup/initialization, this method allows the calling
    * class to associate a region area with the instance. Mouse events
    * ignore regions in the component that are outside of the region area.
    *
    * @param regionArea              region area for the instance
    */
   public void setRegionArea(Area regionArea) {
      this.regionArea = regionArea;
   }


   /**
    * Overridden method to check whether the point falls within the
    * boundary of the component (and, if necessary, within the instance
    * region area if specified.)
    *
    * @param x                 x-coordinate
    * @param y                 y-coordinate
    * @return <i>true</i> if within the boundary of the instance, <i>false</i> if outside
    */
   public boolean contains(int x, int y) {
      // A region replaces the bounds test entirely, including for the scroll bars' area.
      if (regionArea == null) {
         return super.contains(x, y);
      } else {
         return regionArea.contains(x, y);
      }
   }


   /**
    * Overridden method to check whether the point falls within the
    * boundary of the component (and, if necessary, within the instance
    * region area if specified.)
    *
    * @param pt                point
    * @return <i>true</i> if within the boundary of the instance, <i>false</i> if outside
    */
   public boolean contains(Point pt) {
      return contains(pt.x, pt.y);
   }


   /**
    * Resets all instances effects back to their default state.
    */
   public void resetState() {
   }


   /**
    * Changes the instance bounds to match the bounds of the instance
    * within the given skin frame.
    */
   public void setInstanceBounds(SkinFrame skinFrame) {
      InstanceToolBox.setInstanceBounds(skinFrame, this);
   }


   /**
    * Obtains the preferred size of the instance based on the skin image, etc.
    *
    * @return dimension containing the preferred size of the instance
    */
   public Dimension getPreferredSize() {
      if (skin == null) {
         return super.getPreferredSize();
      }
      else {
         return InstanceToolBox.getPreferredSize(skin, this, userPreferredSize);
      }
   }


   /**
    * Changes the preferred size of the instance.
    *
    * @param size            preferred size
    */
   public void setPreferredSize(Dimension size) {
      this.userPreferredSize = size;
   }


   /**
    * Sets the expression bounds. This instance ignores them.
    *
    * @param bounds          bounds set by expression evaluator
    */
   public void setExpressionBounds(Rectangle bounds) {
   }


   /**
    * Obtains the preferred size for the scrollpane.
    *
    * @return component preferred size
    */
   public Dimension getPreferredSize(Graphics g) {
      // A 32 x 32 base is adjusted when no explicit size was set. An explicit size is returned
      // unadjusted.
      Dimension thisSize = new Dimension(32, 32);

      if (userPreferredSize != null) {
         thisSize = userPreferredSize;
      }
      else {
         thisSize = InstanceToolBox.adjustPreferredSize(this, thisSize);
      }

      return thisSize;
   }


   /**
    * Releases any resources held by the instance; nothing is held here.
    */
   public void close() {
   }


   /**
    * Obtains the base component for the instance.
    *
    * @return base component for the instance
    */
   public JComponent getBaseComponent() {
      return this;
   }


   /**
    * Obtains the component template object used by this instance.
    *
    * @return component template
    */
   public ComponentTemplate getComponentTemplate() {
      return scrollPaneTemplate;
   }


   /**
    * Obtains the frame component object used by this instance.
    *
    * @return frame component
    */
   public FrameComponent getFrameComponent() {
      return component;
   }


   /**
    * Component override to draw the scroll pane.
    *
    * @param g               graphics context
    */
   protected void paintComponent(Graphics g) {
      Skin.validateThread();

      ThemeGraphics graphics = null;
      // The theme prepare and restore calls bracket the default painting.
      SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

      // prepare the component to draw using the current theme
      graphics = skin.getThemeManager().prepareComponent(skinFrame, this, g, margins);

      super.paintComponent(g);

      // restore the original graphics
      skin.getThemeManager().restoreComponent(this, graphics);
   }
}
