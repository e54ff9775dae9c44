package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToolTip;

/**
 * InstanceRadioButton is the instance class for a radio button template
 * producing a radio button instance component.
 */
public class InstanceRadioButton extends JRadioButton
                                 implements InstanceQuery {

   /**
    * Pixel gap between the check image and the text. It is added both when painting and when
    * measuring.
    */
   private final static int GAP = 4;

   private ComponentCheckBox template = null;  // checkbox template used by this instance
   private FrameCheckBox component = null;     // checkbox frame component used by this instance
   private Insets margins = null;              // frame margins override

   private Skin skin = null;             // active skin
   private Dimension preferredSize = null; // preferred size for the button
   private boolean hovered = false;      // set when the cursor is hovered over the button
   private Area regionArea = null;        // possible non-rectangular region shaping the instance

   private ComponentBounds componentBounds = new ComponentBounds(); // component bounds (used for expressions)

   private String themeWindowID = null;  // theme window ID (only used with Themes)

   private SkinFrame skinFrame = null;   // parent skin frame
   private StyleLabel label = new StyleLabel(); // text label helper
   private String mnemonicText = "";     // display text with mnemonic
   private String underlinedText = "";   // displayed text with full underline


   /**
    * Class constructor.
    */
   public InstanceRadioButton(
      SkinFrame skinFrame,                // skin frame containing the checkbox
      ComponentCheckBox template,         // template used by this instance
      FrameCheckBox component,            // checkbox component used by this instance
      Insets margins                      // margins overlaying the button
      ) {
      super();

      this.skinFrame = skinFrame;
      this.template = template;
      this.component = component;
      this.margins = margins;

      // Without a frame the skin stays null here. The Skin-based constructor assigns it after this
      // one returns.
      if (skinFrame != null) {
         skin = skinFrame.getSkin();
      }

      InstanceToolBox.applyTemplate(component, template, this);

      // Setting the text builds the mnemonic and hover variants that paintContent draws, so this
      // must run before the first paint.
      setText(component.getText());
      component.getMnemonic().apply(this);

      // enable rollover
      setRolloverEnabled(true);

      // setup the instance bounding region and expression bounds
      setInstanceBounds(skinFrame);

      // add a skin adapter to synchronize with the template
      new SkinAdapter(this, component);

      // The hover flag only changes the drawing while effects are enabled; see paintContent.
      addMouseListener(new MouseAdapter() {
         // on enter, capture a flag
         public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }

         // on exit, clear the flag
         public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
      });
   }


   /**
    * Class constructor.
    */
   public InstanceRadioButton(
      Skin skin,                          // skin to use
      ComponentCheckBox template,         // template used by this instance
      FrameCheckBox component,            // checkbox component used by this instance
      Insets margins                      // margins overlaying the button
      ) {
      // The cast selects the SkinFrame overload. A bare null would match both constructors and
      // would not compile.
      this((SkinFrame) null, template, component, margins);

      // Assigned after delegation, because the delegated constructor leaves skin null when no
      // frame is given.
      this.skin = skin;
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
    * Overridden method to set the text for the component.
    *
    * @param text          button text
    */
   public void setText(String text) {
      String processed;
      int index;

      // find the mnemonic character
      processed = text;
      // Only an index inside the text marks a character. For "Open" with index 1 the result is
      // "O[u]p[/u]en". A negative or too-large index leaves the text unmarked.
      index = Mnemonic.getMnemonicIndex(this, text);

      if (index >= 0 && index < text.length()) {
         if (index >= 0) {
            processed = text.substring(0, index) + "[u]" + text.substring(index, index + 1) + "[/u]" + text.substring(index + 1);
         }
      }

      // now process the text and prepare a fully underlined version of the text
      label.setText("[u]" + text + "[/u]");
      // This fully underlined variant is shown while hovered; the mnemonic variant is shown
      // otherwise. Both are processed here once, not at paint time.
      underlinedText = label.getText();

      // now process the text with the correct underline
      label.setText(processed);
      // The label is left holding the mnemonic variant, which is its resting state between paints.
      mnemonicText = label.getText();

      // The button keeps the raw text, so getText returns it without markup. setMnemonic rebuilds
      // from getText.
      super.setText(text);
   }


   /**
    * Changes the keyboard mnemonic for the control.
    *
    * @param mnemonic                mnemonic
    */
   public void setMnemonic(int mnemonic) {
      super.setMnemonic(mnemonic);

      // rebuild the text to make sure the mnemonic is underlined correctly
      setText(getText());
   }


   /**
    * Changes the keyboard mnemonic for the control.
    *
    * @param mnemonic                mnemonic
    */
   public void setMnemonic(char mnemonic) {
      // rebuild the text to make sure the mnemonic is underlined correctly
      setText(getText());

      super.setMnemonic(mnemonic);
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
      // Routed through the int form so the region applies here too.
      return contains(pt.x, pt.y);
   }


   /**
    * Resets all instances effects back to their default state.
    */
   public void resetState() {
      hovered = false;
   }


   /**
    * Changes the enabled state of the instance.
    *
    * @param state           enabled state
    */
   public void setEnabled(boolean state) {
      Skin.validateThread();

      // only act on an actual change of state
      if (state != isEnabled()) {
         super.setEnabled(state);

         resetState();
      }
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
      // Without a skin the Swing calculation applies, and the stored preferred size is not
      // consulted.
      if (skin == null) {
         return super.getPreferredSize();
      }
      else {
         return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
      }
   }


   /**
    * Changes the preferred size of the instance.
    */
   public void setPreferredSize(Dimension preferredSize) {
      this.preferredSize = preferredSize;
   }


   /**
    * Sets the expression bounds reference. This instance ignores it.
    *
    * @param bounds          object containing the calculated bounds
    */
   public void setExpressionBounds(Rectangle bounds) {
   }


   /**
    * Calculates the dimension needed to fit the visible contents of the button.
    */
   public Dimension getPreferredSize(Graphics g) {
      Dimension dimension = null;

      // An explicit size is returned as given, without adjustment.
      if (preferredSize != null) {
         dimension = preferredSize;
      }
      else {
         SkinFrame topFrame = skinFrame;

         // default to the top-frame if not provided
         if (topFrame == null) {
            // Falls back to the frame found from the component hierarchy. If none is found the
            // measured size is 0 x 0.
            topFrame = SkinWindow.getSkinFrame(this);
         }

         // return the calculated size
         dimension = InstanceToolBox.adjustPreferredSize(this, calculatePreferredSize(topFrame, 0));
      }

      return dimension;
   }


   /**
    * Calculates the preferred size of the button.
    *
    * @param skinFrame       skin frame where this is located
    * @return                dimension of the button
    */
   private Dimension calculatePreferredSize(SkinFrame skinFrame, int stateIndex) {
      Insets margin;
      Dimension thisDimension;
      Graphics g;

      // return empty without a skin frame
      if (skinFrame == null) {
         return new Dimension(0, 0);
      }

      // obtain a graphics context
      g = getGraphics();

      // getGraphics returns null while the component is not displayable, so the frame's graphics
      // is used for measuring.
      if (g == null) {
         g = skinFrame.getFrame().getGraphics();
      }

      // Measures without drawing. In this mode pt.x stays 0, so the image is not included in the
      // result.
      thisDimension = paintContent(g, new Rectangle(0, 0, 0, 0), false);

      // This graphics was obtained here and so is released here.
      g.dispose();

      // adjust for the checkbox image size
      if (template.getBaseImage() != null) {
         // The base image is a vertical strip of state images. Example: 80 px tall with 5 states
         // gives 16 px per state.
         thisDimension.height = Math.max(thisDimension.height, template.getBaseImage().getIconHeight() / template.getBaseImageCount());
         thisDimension.width += template.getBaseImage().getIconWidth() + GAP;
      }

      margin = template.getAttributes().getMargins();

      // add the margins and size of the icon, 1 extra height for text baseline clipping
      thisDimension.height += margins.top + margins.bottom + margin.top + margin.bottom + 1;
      thisDimension.width += margins.left + margins.right + margin.left + margin.right + GAP;

      return thisDimension;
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
    * Component override to draw the radio button image and text.
    *
    * @param g               graphics class instance
    */
   protected void paintComponent(Graphics g) {
      paintContent(g, getBounds(), true);
   }


   /**
    * Paints the contents of the button.
    *
    * @return dimension of the button content
    */
   private Dimension paintContent(
      Graphics g,                         // graphics context
      Rectangle bounds,                   // bounds to avoid getBounds() for offscreen painting
      boolean paint                       // flag on whether to paint the component
      ) {
      boolean flagETT;
      boolean flagHover;                  // active rollover
      ThemeGraphics graphics = null;
      SkinFrame skinFrame;

      // if drawing onscreen, validate the calling thread
      if (paint) {
         // Measuring does not check the thread; only on-screen painting does.
         Skin.validateThread();
      }

      flagETT = InstanceToolBox.isRolloverAllowed(this);
      flagHover = hovered && flagETT;

      // obtain the skin frame for this checkbox
      skinFrame = SkinWindow.getSkinFrame(this);

      // let the content pane prepare the graphics for this component
      if (skinFrame != null) {
         skinFrame.getSkinContentPane().clipToContent(this, g);
      }

      // prepare the component to draw using the current theme
      graphics = skin.getThemeManager().prepareComponent(skinFrame, this, g, margins);

      // States: 0 selected, 2 unselected, 3 disabled and selected, 4 disabled. Disabled takes
      // precedence over selected, and 1 is never chosen here. getImageIndex maps the state to a
      // strip row.
      int stateIndex = 2;

      // determine the state index
      if (isSelected()) {
         stateIndex = 0;
      }
      if (!isEnabled()) {
         stateIndex = 4;
         if (isSelected()) {
            stateIndex = 3;
         }
      }

      // clear the prior contents if being drawn on-screen
      if (paint) {
         g.setColor(getBackground());

         if (isOpaque()) {
            // Fills only inside the margins. Example: 100 x 20 bounds with margins of 2 fill 96 x
            // 16 at (2, 2).
            g.fillRect(margins.left, margins.top, bounds.width - (margins.left + margins.right), bounds.height - (margins.top + margins.bottom));
         }
      }

      // set the component color
      if (!isEnabled()) {
         g.setColor(template.getAttributes().getDisabledColor());
      }
      else {
         g.setColor(getForeground());
      }

      // A font on the frame component overrides the template font.
      Font f = component.getFont() != null ? component.getFont() : template.getAttributes().getFont();

      Point pt = new Point(0, 0);

      // if there is an image, draw it
      if (template.getBaseImage() != null && paint) {
         Image image = template.getBaseImage().getImage();
         int ix, iy;
         int iw, ih;

         iw = template.getBaseImage().getIconWidth();
         ih = template.getBaseImage().getIconHeight() / template.getBaseImageCount();
         ix = 0;
         // Picks the strip row for the state. Example: 16 px rows and image index 3 start at y 48.
         iy = ih * template.getImageIndex(stateIndex);

         // justification 1 places the image at the far edge
         if (component.getJustification() == Skin.JUSTIFY_RIGHT) {
            ix = bounds.width - template.getBaseImage().getIconWidth();
         }

         // draw the correct image based on the component state
         g.drawImage(image, ix, (bounds.height - ih) / 2, ix + iw, (bounds.height - ih) / 2 + ih, 0, iy, iw, iy + ih, null);

         // The text is offset by the image width plus GAP on whichever side the image sits.
         pt.x += template.getBaseImage().getIconWidth() + GAP;
      }

      // if a rollover state, show the underline
      if (flagHover && isEnabled() && paint) {
         // The hover text replaces the mnemonic text for this paint only.
         label.setProcessedText(underlinedText);
      }

      // paint the component text (with optional mnemonic underline) and return the dimension
      Dimension dimension = label.paintStyledLabel(g, bounds, pt, margins, f, g.getColor(), component.getJustification(), false, paint, 0, false, Skin.getHyperlinkColors(), true);

      // Restored right after painting, so measuring and later paints use the mnemonic variant.
      label.setProcessedText(mnemonicText);

      // draw a rectangle around the text for focus
      if (paint && hasFocus() && isEnabled()) {
         int fx, fy;

         fx = pt.x;
         fy = (bounds.height - dimension.height) / 2;

         if (component.getJustification() == Skin.JUSTIFY_RIGHT) {
            // With justification 1 the text is offset from the far edge, so the box is placed from
            // that edge.
            fx = bounds.width - pt.x - dimension.width - 1;
         }

         g.setColor(skin.getFocusColor());
         // The box extends 2 px beyond the text on each side. Example: text 40 wide at fx 20 gives
         // a box from x 18, 44 wide.
         g.drawRect(fx - 2, fy, dimension.width + 4, dimension.height);
      }

      // restore the original graphics
      skin.getThemeManager().restoreComponent(this, graphics);

      // The theme graphics were restored above on both the measuring and painting paths.
      return dimension;
   }
}
