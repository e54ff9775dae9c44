/*
 * Renders a check box from a skin template: a state image cut from a vertical strip of frames in
 * the template's base image, followed by styled text drawn through StyleLabel. One private
 * routine, paintOrMeasure, serves both painting and size measurement, so layout and drawing share
 * the same text metrics. setText keeps two processed forms of the label: one with only the
 * mnemonic character wrapped in [u] tags and one with the whole text wrapped. Painting swaps the
 * fully wrapped form in only while the mouse is over an enabled box. A mouse listener keeps the
 * hover flag, and setEnabled clears it when the enabled state changes.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToolTip;

public class InstanceCheckBox extends JCheckBox implements InstanceQuery {
   /**
    * Horizontal pixels between the state image and the text, added both when measuring and when
    * placing the text after the image.
    */
   private static final int IMAGE_TEXT_GAP = 4;

   private ComponentCheckBox componentTemplate = null;
   private FrameCheckBox component = null;
   private Insets borderInsets = null;
   private Skin skin = null;
   private Dimension preferredSizeOverride = null;
   /**
    * Set and cleared by the mouse listener; paintOrMeasure ignores it when rollover is not allowed
    * or the box is disabled.
    */
   private boolean hovered = false;
   /**
    * Optional hit-test shape; while null, contains falls back to the rectangular bounds.
    */
   private Area regionArea = null;
   private ComponentBounds componentBounds = new ComponentBounds();
   private SkinFrame frame = null;
   private String themeWindowId = null;
   private StyleLabel styledLabel;
   /**
    * StyleLabel's processed form of the text with only the mnemonic character tagged; this is the
    * form the label is returned to after every paint.
    */
   private String mnemonicText;
   /**
    * StyleLabel's processed form of the whole text wrapped in [u] tags, shown only while hovered.
    */
   private String underlinedText;


   /**
    * The processed-text fields are filled before setText runs, so setText always has a StyleLabel
    * to write into. The template is applied first, and then the text, mnemonic and bounds are
    * taken from the frame component.
    */
   public InstanceCheckBox(SkinFrame skinFrame, ComponentCheckBox componentTemplate, FrameCheckBox component, Insets borderInsets) {
      styledLabel = new StyleLabel();
      mnemonicText = "";
      underlinedText = "";
      Skin.validateThread();
      this.frame = skinFrame;
      this.componentTemplate = componentTemplate;
      this.component = component;
      this.borderInsets = borderInsets;


      // With a null frame, skin stays null here; the Skin-based constructor assigns it after
      // delegating.
      if(skinFrame != null) {
         skin = skinFrame.getSkin();
      }

      InstanceToolBox.applyTemplate(component, componentTemplate, this);
      this.setText(component.getText());
      component.getMnemonic().apply(this);
      this.setRolloverEnabled(true);
      this.setInstanceBounds(skinFrame);
      new SkinAdapter(this, component);
      // Each enter or exit repaints so the hover image and hover text show at once.
      this.addMouseListener(new MouseAdapter() {
         public void mouseEntered(MouseEvent mouseEvent) {
            InstanceCheckBox.this.hovered = true;
            InstanceCheckBox.this.repaint();
         }

         public void mouseExited(MouseEvent mouseEvent) {
            InstanceCheckBox.this.hovered = false;
            InstanceCheckBox.this.repaint();
         }
      });
   }

   /**
    * Delegates with no frame and then sets skin, because the delegated constructor can only take
    * skin from a frame.
    */
   public InstanceCheckBox(Skin skin, ComponentCheckBox componentCheckBox, FrameCheckBox frameCheckBox, Insets insets) {
      this((SkinFrame)null, componentCheckBox, frameCheckBox, insets);
      this.skin = skin;
   }

   public void setThemeWindowID(String id) {
      this.themeWindowId = id;
   }

   public String getThemeWindowID() {
      return this.themeWindowId;
   }

   /**
    * Rebuilds both processed strings before passing the raw text to JCheckBox. For example, "Save"
    * with mnemonic index 0 becomes "[u]S[/u]ave" for the mnemonic form, and "[u]Save[/u]" for the
    * hover form.
    */
   public void setText(String text) {
      Skin.validateThread();
      String mnemonic = text;
      int index = Mnemonic.getMnemonicIndex(this, text);
      // An index outside the text leaves the mnemonic form equal to the raw text.
      if(index >= 0 && index < text.length()) {
         mnemonic = text.substring(0, index) + "[u]" + text.substring(index, index + 1) + "[/u]" + text.substring(index + 1);
      }

      // The same StyleLabel is used to process both strings one after the other, so each result is
      // read back with getText before the next setText replaces it.
      this.styledLabel.setText("[u]" + text + "[/u]");
      this.underlinedText = this.styledLabel.getText();
      this.styledLabel.setText(mnemonic);
      this.mnemonicText = this.styledLabel.getText();
      super.setText(text);
   }

   public void setMnemonic(int key) {
      // The processed strings are rebuilt from the current text once the key is stored.
      super.setMnemonic(key);
      this.setText(this.getText());
   }

   /**
    * Here the text is reprocessed before the key is stored.
    */
   public void setMnemonic(char key) {
      this.setText(this.getText());
      super.setMnemonic(key);
   }

   public ComponentBounds getComponentBounds() {
      return this.componentBounds;
   }

   public JToolTip createToolTip() {
      return InstanceToolBox.setToolTip(this.skin, InstanceToolBox.createToolTip(this));
   }

   public void setRegionArea(Area area) {
      this.regionArea = area;
   }

   /**
    * When a region area is set, it alone decides hits, so points inside the bounds but outside the
    * area do not reach this box.
    */
   public boolean contains(int x, int y) {
      return this.regionArea == null?super.contains(x, y):this.regionArea.contains(x, y);
   }

   public boolean contains(Point pos) {
      return this.contains(pos.x, pos.y);
   }

   public void resetState() {
      this.hovered = false;
   }

   /**
    * Acts only on a real change, and then clears hover so a box that was under the mouse is not
    * drawn with rollover after toggling.
    */
   public void setEnabled(boolean enabled) {
      Skin.validateThread();
      if(enabled != this.isEnabled()) {
         super.setEnabled(enabled);
         this.resetState();
      }
   }

   public void setInstanceBounds(SkinFrame parent) {
      InstanceToolBox.setInstanceBounds(parent, this);
   }

   /**
    * Without a skin the plain Swing size is used; otherwise InstanceToolBox works it out, given
    * the stored override.
    */
   public Dimension getPreferredSize() {
      Skin.validateThread();
      return this.skin == null?super.getPreferredSize():InstanceToolBox.getPreferredSize(this.skin, this, this.preferredSizeOverride);
   }

   /**
    * Stores the override only; both getPreferredSize forms consult it.
    */
   public void setPreferredSize(Dimension preferredSize) {
      Skin.validateThread();
      this.preferredSizeOverride = preferredSize;
   }

   public void setExpressionBounds(Rectangle bounds) {
   }

   /**
    * Adds image, border and margin space to the measured text size. Example: text 50x14, image 16
    * wide with 16-pixel frames, all insets and margins 1 gives height max(14,16)+1+1+1+1+1=21 and
    * width 50+16+4+1+1+1+1+4=78.
    */
   private Dimension computePreferredSize(SkinFrame skinFrame) {
      if(skinFrame == null) {
         return new Dimension(0, 0);
      } else {
         // When the box has no graphics of its own yet, the frame's graphics are borrowed for
         // measuring; either one is disposed after the pass.
         Graphics g = this.getGraphics();
         if(g == null) {
            g = skinFrame.getFrame().getGraphics();
         }

         // measure only, nothing is drawn
         Dimension prefSize = this.paintOrMeasure(g, new Rectangle(0, 0, 0, 0), false);
         g.dispose();
         // The height is one frame of the strip, that is, the icon height divided by the frame
         // count.
         if(this.componentTemplate.getBaseImage() != null) {
            prefSize.height = Math.max(prefSize.height, this.componentTemplate.getBaseImage().getIconHeight() / this.componentTemplate.getBaseImageCount());
            prefSize.width += this.componentTemplate.getBaseImage().getIconWidth() + IMAGE_TEXT_GAP;
         }

         Insets margins = this.componentTemplate.getAttributes().getMargins();
         prefSize.height += this.borderInsets.top + this.borderInsets.bottom + margins.top + margins.bottom + 1;
         prefSize.width += this.borderInsets.left + this.borderInsets.right + margins.left + margins.right + 4;
         return prefSize;
      }
   }

   /**
    * An override wins outright; otherwise the frame is found from the window when none was given
    * at construction.
    */
   public Dimension getPreferredSize(Graphics g) {
      Skin.validateThread();
      if(this.preferredSizeOverride != null) {
         return this.preferredSizeOverride;
      } else {
         SkinFrame sf = this.frame;
         if(sf == null) {
            sf = SkinWindow.getSkinFrame(this);
         }

         Dimension prefSize = this.computePreferredSize(sf);
         return InstanceToolBox.adjustPreferredSize(this, prefSize);
      }
   }

   public void close() {
   }

   public JComponent getBaseComponent() {
      Skin.validateThread();
      return this;
   }

   public ComponentTemplate getComponentTemplate() {
      return this.componentTemplate;
   }

   public FrameComponent getFrameComponent() {
      return this.component;
   }

   protected void paintComponent(Graphics g) {
      this.paintOrMeasure(g, this.getBounds(), true);
   }

   /**
    * With paint false it draws no background, image, hover text or focus rectangle, and returns
    * only the text size. That lets layout reuse the exact text path used for drawing.
    */
   private Dimension paintOrMeasure(Graphics g, Rectangle bounds, boolean paint) {
      Skin.validateThread();
      // Hover is dropped when InstanceToolBox reports that rollover is not allowed.
      boolean isHovered = this.hovered;
      boolean enabled = InstanceToolBox.isRolloverAllowed(this);
      if(!enabled) {
         isHovered = false;
      }

      SkinFrame frame = SkinWindow.getSkinFrame(this);
      if(frame != null) {
         frame.getSkinContentPane().clipToContent(this, g);
      }

      ThemeGraphics themeGraphics = this.skin.getThemeManager().prepareComponent(frame, this, g, this.borderInsets);
      // The state is mapped to an image index: 0 checked, 2 unchecked, 3 disabled and checked, 4
      // disabled and unchecked. getImageIndex then turns it into a frame row.
      int selIndex = 2;
      if(this.isSelected()) {
         selIndex = 0;
      }
      if(!this.isEnabled()) {
         selIndex = 4;
         if(this.isSelected()){
            selIndex = 3;
         }
      }


      // The background fill leaves out the border insets, so the border area is not painted over.
      if(paint) {
         g.setColor(this.getBackground());
         if(this.isOpaque()) {
            g.fillRect(this.borderInsets.left, this.borderInsets.top, bounds.width - (this.borderInsets.left + this.borderInsets.right), bounds.height - (this.borderInsets.top + this.borderInsets.bottom));
         }
      }

      if(!this.isEnabled()) {
         g.setColor(this.componentTemplate.getAttributes().getDisabledColor());
      } else {
         g.setColor(this.getForeground());
      }

      Font font = this.component.getFont() != null?this.component.getFont():this.componentTemplate.getAttributes().getFont();
      Point loc = new Point(0, 0);
      // The image is skipped while measuring; loc.x stays 0 there, and computePreferredSize adds
      // the image width itself.
      if(this.componentTemplate.getBaseImage() != null && paint) {
         int imageWidth = this.componentTemplate.getBaseImage().getIconWidth();
         int imageHeight = this.componentTemplate.getBaseImage().getIconHeight() / this.componentTemplate.getBaseImageCount();
         // Source row offset in the strip: with 20-pixel frames and frame row 2, the copy starts
         // at y 40.
         int selImageOffset = imageHeight * this.componentTemplate.getImageIndex(selIndex);
         int imageX = 0;
         // Right-justified boxes put the image against the right edge; the image is always centred
         // vertically.
         if(this.component.getJustification() == Skin.JUSTIFY_RIGHT) {
            imageX = bounds.width - this.componentTemplate.getBaseImage().getIconWidth();
         }

         g.drawImage(this.componentTemplate.getBaseImage().getImage(), imageX, (bounds.height - imageHeight) / 2, imageX + imageWidth, (bounds.height - imageHeight) / 2 + imageHeight, 0, selImageOffset, imageWidth, selImageOffset + imageHeight, null);
         loc.x += this.componentTemplate.getBaseImage().getIconWidth() + IMAGE_TEXT_GAP;
      }


      // The fully tagged text replaces the mnemonic form only for this paint.
      if(isHovered && this.isEnabled() && paint) {
         this.styledLabel.setProcessedText(this.underlinedText);
      }

      Dimension textSize = this.styledLabel.paintStyledLabel(g, bounds, loc, this.borderInsets, font, g.getColor(), this.component.getJustification(), false, paint, 0, false, Skin.getHyperlinkColors(), true);
      // Restored unconditionally after drawing, so the next paint or measurement starts from the
      // mnemonic form.
      this.styledLabel.setProcessedText(this.mnemonicText);
      // The focus rectangle surrounds the text, 2 pixels wider on each side, and is centred
      // vertically from the measured text height.
      if(paint && this.hasFocus() && this.isEnabled()) {
         int selImageOffset1 = loc.x;
         int imageX1 = (bounds.height - textSize.height) / 2;
         // For right justification, x is measured back from the right edge past the image offset
         // and the text width.
         if(this.component.getJustification() == Skin.JUSTIFY_RIGHT) {
            selImageOffset1 = bounds.width - loc.x - textSize.width - 1;
         }

         g.setColor(this.skin.getFocusColor());
         g.drawRect(selImageOffset1 - 2, imageX1, textSize.width + 4, textSize.height);
      }


      // Theme graphics prepared at the start are handed back before returning, in both modes.
      this.skin.getThemeManager().restoreComponent(this, themeGraphics);
      return textSize;
   }
}
