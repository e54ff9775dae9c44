package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollBarUI;

/**
 * InstanceScrollBar is the instance class for a scroll bar template
 * producing a scroll bar instance component.
 */
public class InstanceScrollBar extends JScrollBar
                               implements InstanceQuery {

   private ComponentTemplate template = null; // instance template
   private FrameScrollBar component = null;   // instance component
   private Insets margins = new Insets(0, 0, 0, 0); // instance margins

   private ComponentButton decreaseButton = null; // template for the first scroll button
   private ComponentButton increaseButton = null; // template for the second scroll button
   private ComponentButton thumbButton = null;    // template for thumb button

   private Dimension userPreferredSize = null; // user-adjusted size for the component
   private Skin skin = null;              // active skin
   private Area regionArea = null;         // possible non-rectangular region shaping the instance
   private ComponentBounds componentBounds = new ComponentBounds(); // component's bounds (used for expressions)

   private String themeWindowID = null;   // theme window ID (only used with Themes)

   /**
    * Never cleared once set, so an explicit unit increment permanently overrides the scrollable
    * view's value.
    */
   boolean unitIncrementSet = false;      // set if the unit increment has been changed
   /**
    * Never cleared once set, so an explicit block increment permanently overrides the scrollable
    * view's value.
    */
   boolean blockIncrementSet = false;     // set if the block increment has been changed

   /**
    * Computed only in the constructor and never recomputed.
    */
   private Dimension prefSize = new Dimension(0, 0); // preferred size of the component

   private InstanceButton decreaseInstance = null; // instance button (decrease)
   private InstanceButton increaseInstance = null; // instance button (increment)
   private InstanceButton thumbInstance = null;    // instance thumb button


   /**
    * Class constructor.
    */
   public InstanceScrollBar(
      Skin skin,                          // active skin
      SkinFrame skinFrame,                // skin frame containing the scroll bar
      ComponentTemplate template,         // template used by this instance
      FrameScrollBar component            // frame component for this instance
      ) throws SkinException {
      // JScrollBar's default constructor has already run and starts vertical, so orientation is
      // set explicitly below.
      this.template = template;
      this.component = component;
      this.skin = skin;

      // Any template type other than ComponentScrollBar throws ClassCastException here.
      ComponentScrollBar scrollTemplate = (ComponentScrollBar) template;

      if (component.getVertical()) {
         setOrientation(JScrollBar.VERTICAL);

         // Lookups are cast before the null checks below, so a template of another type fails with
         // ClassCastException rather than SkinException.
         decreaseButton = (ComponentButton) skin.findTemplate(scrollTemplate.getUp());
         increaseButton = (ComponentButton) skin.findTemplate(scrollTemplate.getDown());
         thumbButton = (ComponentButton) skin.findTemplate(scrollTemplate.getVerticalThumb());
      }
      else {
         setOrientation(JScrollBar.HORIZONTAL);

         decreaseButton = (ComponentButton) skin.findTemplate(scrollTemplate.getLeft());
         increaseButton = (ComponentButton) skin.findTemplate(scrollTemplate.getRight());
         thumbButton = (ComponentButton) skin.findTemplate(scrollTemplate.getHorizontalThumb());
      }

      // locate associated templates
      if (decreaseButton == null) {
         // A missing template aborts construction before any button instance is built.
         throw new SkinException("Unknown scrollbar up/left template ID");
      }
      if (increaseButton == null) {
         throw new SkinException("Unknown scrollbar down/right template ID");
      }
      if (thumbButton == null) {
         throw new SkinException("Unknown scrollbar thumb template ID");
      }

      InstanceImage thumbImage = null;

      FrameButton frameDec = new FrameButton();
      FrameButton frameInc = new FrameButton();
      FrameButton frameThumb = new FrameButton();
      FrameImage imageFrame = new FrameImage();
      ImageIcon scrollbarImage = null;

      // instance the scrollbar buttons
      if (skinFrame != null) {
         // With a frame the buttons take their skin from it; otherwise the given skin is used.
         decreaseInstance = new InstanceButton(skinFrame, decreaseButton, frameDec, decreaseButton.getAttributes().getMargins());
         increaseInstance = new InstanceButton(skinFrame, increaseButton, frameInc, increaseButton.getAttributes().getMargins());
         thumbInstance = new InstanceButton(skinFrame, thumbButton, frameThumb, thumbButton.getAttributes().getMargins());
      }
      else {
         decreaseInstance = new InstanceButton(skin, decreaseButton, frameDec, decreaseButton.getAttributes().getMargins());
         increaseInstance = new InstanceButton(skin, increaseButton, frameInc, increaseButton.getAttributes().getMargins());
         thumbInstance = new InstanceButton(skin, thumbButton, frameThumb, thumbButton.getAttributes().getMargins());
      }

      // prepare image frame component and image
      if (component.getVertical()) {
         imageFrame.setDelay(scrollTemplate.getVerticalDelay());
         imageFrame.setFrames(scrollTemplate.getVerticalFrames());
         imageFrame.setImage(scrollTemplate.getVerticalImage());

         // Each clip value is set at its own index, in array order.
         int[] edges = scrollTemplate.getVerticalEdgeClip();

         for (int i = 0; i < edges.length; i++) {
            imageFrame.setEdgeClip(i, edges[i]);
         }

         scrollbarImage = scrollTemplate.getVerticalImage();
      }
      else {
         imageFrame.setDelay(scrollTemplate.getHorizontalDelay());
         imageFrame.setFrames(scrollTemplate.getHorizontalFrames());
         imageFrame.setImage(scrollTemplate.getHorizontalImage());

         int[] edges = scrollTemplate.getHorizontalEdgeClip();

         for (int i = 0; i < edges.length; i++) {
            imageFrame.setEdgeClip(i, edges[i]);
         }

         scrollbarImage = scrollTemplate.getHorizontalImage();
      }

      // instance the skin image if one is specified, else leave it to the painting of the scrollbar
      if (scrollbarImage != null) {
         // instance the image within the scrollbar based on the scroll bar image
         if (skinFrame != null) {
            // Without a scrollbar image thumbImage stays null, and the UI receives null. The image
            // shares this bar's zero margins.
            thumbImage = new InstanceImage(skinFrame, template, imageFrame, margins);
         }
         else {
            thumbImage = new InstanceImage(skin, template, imageFrame, margins);
         }
      }

      // calculate the preferred size
      if (component.getVertical()) {
         // width of the widest button, thumb or scrollbar image
         prefSize.width = Math.max(decreaseButton.getBaseImage().getIconWidth(), increaseButton.getBaseImage().getIconWidth());
         // The bar is as wide as its widest part.
         prefSize.width = Math.max(prefSize.width, thumbButton.getBaseImage().getIconWidth());

         // Heights below divide each image by its state count, and the thumb counts twice.
         // Example: two 64 px buttons with 4 states and a 48 px thumb with 3 states give 16 + 16 +
         // 32 = 64.
         if (scrollTemplate.getVerticalImage() != null) {
            prefSize.width = Math.max(prefSize.width, scrollTemplate.getVerticalImage().getIconWidth());
         }

         // height of both buttons plus twice the thumb
         prefSize.height = decreaseButton.getBaseImage().getIconHeight() / decreaseButton.getBaseImageCount() + increaseButton.getBaseImage().getIconHeight() / increaseButton.getBaseImageCount() + thumbButton.getBaseImage().getIconHeight() / thumbButton.getBaseImageCount() * 2;

         // assign the preferred size to each scrollbar button
         decreaseInstance.setPreferredSize(new Dimension(prefSize.width, decreaseButton.getBaseImage().getIconHeight() / decreaseButton.getBaseImageCount()));
         // Each button is as wide as the bar and one state image tall. The thumb gets no fixed
         // size and is left to the UI.
         increaseInstance.setPreferredSize(new Dimension(prefSize.width, increaseButton.getBaseImage().getIconHeight() / increaseButton.getBaseImageCount()));
      }

      // horizontal orientation
      else {
         // height of the tallest button, thumb or scrollbar image
         prefSize.height = Math.max(decreaseButton.getBaseImage().getIconHeight() / decreaseButton.getBaseImageCount(), increaseButton.getBaseImage().getIconHeight() / increaseButton.getBaseImageCount());
         // Heights are per state image because each image is a vertical strip; widths need no
         // division.
         prefSize.height = Math.max(prefSize.height, thumbButton.getBaseImage().getIconHeight() / thumbButton.getBaseImageCount());

         // Example for the width below: two 16 px buttons and a 12 px thumb give 16 + 16 + 24 =
         // 56.
         if (scrollTemplate.getHorizontalImage() != null) {
            prefSize.height = Math.max(prefSize.height, scrollTemplate.getHorizontalImage().getIconHeight());
         }

         // width of both buttons plus twice the thumb
         prefSize.width = decreaseButton.getBaseImage().getIconWidth() + increaseButton.getBaseImage().getIconWidth() + thumbButton.getBaseImage().getIconWidth() * 2;

         // assign the preferred size to each scrollbar button
         decreaseInstance.setPreferredSize(new Dimension(decreaseButton.getBaseImage().getIconWidth(), prefSize.height));
         increaseInstance.setPreferredSize(new Dimension(increaseButton.getBaseImage().getIconWidth(), prefSize.height));
      }

      // remove the button borders and focus
      decreaseInstance.setBorder(null);
      increaseInstance.setBorder(null);

      // Not focusable, so clicking an arrow or the thumb leaves focus where it was.
      decreaseInstance.setFocusable(false);
      increaseInstance.setFocusable(false);
      thumbInstance.setFocusable(false);

      // assign a skin scrollbar UI
      SkinScrollBarUI instanceUI = new SkinScrollBarUI(skinFrame, this, decreaseInstance, increaseInstance, thumbInstance, thumbImage);

      // setup the instance UI
      setUI(instanceUI);

      InstanceToolBox.applyTemplate(component, template, this);

      // setup the instance bounding region and expression bounds
      setInstanceBounds(skinFrame);

      // add a skin adapter to synchronize with the template
      new SkinAdapter(this, component);
   }


   /**
    * Overridden method to set the instance's UI.
    */
   public void setUI(ComponentUI ui) {
      // Once the skin UI is installed, replacements are ignored. Before that, the default UI set
      // by JScrollBar's constructor is accepted.
      if (getUI() instanceof SkinScrollBarUI) {
         // keep the skin UI once installed
      }
      else {
         super.setUI(ui);
      }
   }


   /**
    * Overridden method to set the instance's UI
    */
   public void setUI(ScrollBarUI ui) {
      if (getUI() instanceof SkinScrollBarUI) {
         // keep the skin UI once installed
      }
      else {
         super.setUI(ui);
      }
   }


   /**
    * Overridden method to update the instance's UI
    */
   public void updateUI() {
      // Look-and-feel refreshes call updateUI; this keeps the skinned buttons through them.
      if (getUI() instanceof SkinScrollBarUI) {
         // keep the skin UI once installed
      }
      else {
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
      // A region replaces the bounds test entirely. Points outside the region are misses even
      // inside the rectangle.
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
    * Releases any resources held by the instance; nothing is held here.
    */
   public void close() {
   }


   /**
    * Overridden method to resize the instance.
    */
   public void setBounds(Rectangle rectangle) {
      // adjust the component size
      super.setBounds(rectangle);

      // toggle the adjusting flag to fire a change if not adjusting
      if (getValueIsAdjusting() == false) {
         // Toggling the flag makes the model notify its change listeners, so a resize reaches them
         // as a change. This is skipped mid-adjustment because clearing the flag would end that
         // adjustment.
         setValueIsAdjusting(true);
         setValueIsAdjusting(false);
      }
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
      return template;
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
    * Obtains the preferred size for the scrollbar.
    *
    * @return component preferred size
    */
   public Dimension getPreferredSize(Graphics g) {
      Dimension thisSize = null;

      if (userPreferredSize != null) {
         // An explicit size is returned unadjusted.
         thisSize = userPreferredSize;
      }
      else {
         thisSize = InstanceToolBox.adjustPreferredSize(this, prefSize);
      }

      return thisSize;
   }


   /**
    * Overridden method to allow adjustment to the block increment.
    */
   public void setBlockIncrement(int size) {
      // Marks the value as explicit; getBlockIncrement then stops asking the view.
      blockIncrementSet = true;

      super.setBlockIncrement(size);
   }


   /**
    * Overridden method to obtain the block increment, preferring the value
    * from the view of a parent scroll pane unless one has been set.
    */
   public int getBlockIncrement(int direction) {
      // The view's value is used only inside an InstanceScrollPane, with no explicit value set and
      // a Scrollable view. Otherwise JScrollBar's stored increment applies.
      if (getParent() instanceof InstanceScrollPane) {
         JViewport viewPort = ((InstanceScrollPane) getParent()).getViewport();

         if (!blockIncrementSet && viewPort != null && viewPort.getView() instanceof Scrollable) {
            return ((Scrollable) viewPort.getView()).getScrollableBlockIncrement(viewPort.getViewRect(), getOrientation(), direction);
         }
      }

      return super.getBlockIncrement(direction);
   }


   /**
    * Overridden method to allow adjustment to the unit increment.
    */
   public void setUnitIncrement(int size) {
      // Marks the value as explicit; getUnitIncrement then stops asking the view.
      unitIncrementSet = true;

      super.setUnitIncrement(size);
   }


   /**
    * Overridden method to obtain the unit increment, preferring the value
    * from the view of a parent scroll pane unless one has been set.
    */
   public int getUnitIncrement(int direction) {
      if (getParent() instanceof InstanceScrollPane) {
         JViewport viewPort = ((InstanceScrollPane) getParent()).getViewport();

         if (!unitIncrementSet && viewPort != null && viewPort.getView() instanceof Scrollable) {
            return ((Scrollable) viewPort.getView()).getScrollableUnitIncrement(viewPort.getViewRect(), getOrientation(), direction);
         }
      }

      return super.getUnitIncrement(direction);
   }


   /**
    * Component override to draw the scroll bar.
    *
    * @param g               graphics context
    */
   protected void paintComponent(Graphics g) {
      Skin.validateThread();

      ThemeGraphics graphics = null;
      // The theme prepare and restore calls bracket the UI paint, so the skinned buttons draw with
      // the theme graphics.
      SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

      // prepare the component to draw using the current theme
      graphics = skin.getThemeManager().prepareComponent(skinFrame, this, g, margins);

      // draw the scrollbar, triggering the UI paint, which drives the skinned button painting
      super.paintComponent(g);

      // restore the original graphics
      skin.getThemeManager().restoreComponent(this, graphics);
   }
}
