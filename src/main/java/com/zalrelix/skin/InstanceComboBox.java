/*
 * Combo box whose face is painted from a skin template when it is not editable. The face is a left
 * edge slice and a stretched body slice cut from the base-image row for the current state,
 * followed by the selected item's text clipped to the editor bounds. State comes from three flags:
 * hover from a mouse listener, popup visibility from a popup menu listener, and a lock set by
 * lockButtonRollover; resetState clears the first two. Items that are FrameItem objects can be
 * selected or removed by int value, or selected by label, and the drop-down list uses an inner
 * renderer coloured from the template.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

public class InstanceComboBox extends JComboBox implements InstanceQuery, InstanceUndo {
   private ComponentComboBox template = null;
   private FrameComboBox component = null;
   private Skin skin = null;
   private Dimension preferredSizeOverride = null;
   private Area regionArea = null;
   private ComponentBounds componentBounds = new ComponentBounds();
   private String themeWindowId = null;
   private Insets borderInsets = null;
   /**
    * Mouse hover over the combo itself; painting also counts the arrow button's own hover.
    */
   private boolean hovered = false;
   /**
    * Tracks whether the drop-down list is open, so the open-state image can be chosen.
    */
   private boolean popupVisible = false;
   private SkinTextEditContextMenu.ContextListener contextListener;
   private UndoListener undoListener = null;
   /**
    * Extra component repainted on every hover change, so something drawn alongside the combo can
    * follow its rollover.
    */
   private JComponent rolloverRepaintTarget = null;
   private StyleLabel styledLabel;
   /**
    * When true, isRolloverActive reports rollover whatever the mouse or popup state.
    */
   private boolean buttonRolloverLocked;


   /**
    * The skin is taken from the frame, so this form needs a non-null frame.
    */
   public InstanceComboBox(SkinFrame skinFrame, ComponentComboBox componentComboBox, FrameComboBox component, Insets borderInsets) {
      this(skinFrame.getSkin(), skinFrame, componentComboBox, component, borderInsets);
   }

   public InstanceComboBox(Skin skin, ComponentComboBox componentComboBox, FrameComboBox component, Insets borderInsets) {
      this(skin, (SkinFrame)null, componentComboBox, component, borderInsets);
   }

   /**
    * The skin UI is installed before the renderer and template so they apply to it. The edit
    * context menu listener goes on both the combo and its editor component, so clicks inside an
    * editable text field reach it too.
    */
   public InstanceComboBox(Skin skin, SkinFrame skinFrame, ComponentComboBox componentComboBox, FrameComboBox component, Insets borderInsets) {
      styledLabel = new StyleLabel();
      buttonRolloverLocked = false;
      Skin.validateThread();
      this.template = componentComboBox;
      this.component = component;
      this.skin = skin;
      this.borderInsets = borderInsets;
      this.setUI(new SkinComboBoxUI(skin, componentComboBox));
      this.setRenderer(new ComboCellRenderer());

      InstanceToolBox.applyTemplate(component, componentComboBox, this);
      this.setInstanceBounds(skinFrame);
      new SkinAdapter(this, component);
      this.setEditable(component.getEditable());
      this.contextListener = skin.getEditContextMenu().getMenuListener(this);
      this.addMouseListener(this.contextListener);
      this.getEditor().getEditorComponent().addMouseListener(this.contextListener);
      this.addKeyListener(skin.getEditContextMenu().getKeyListener(this));
      this.undoListener = new UndoListener();
      // Opening or closing the list flips popupVisible and repaints; cancelling needs nothing here
      // because closing also fires the invisible event.
      this.addPopupMenuListener(new PopupMenuListener() {
         public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            InstanceComboBox.this.popupVisible = false;
            InstanceComboBox.this.repaint();
         }

         public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            InstanceComboBox.this.popupVisible = true;
            InstanceComboBox.this.repaint();
         }
      });
      this.addMouseListener(new MouseAdapter() {
         public void mouseEntered(MouseEvent mouseEvent) {
            InstanceComboBox.this.hovered = true;
            InstanceComboBox.this.repaint();
            if(InstanceComboBox.this.rolloverRepaintTarget != null) {
               InstanceComboBox.this.rolloverRepaintTarget.repaint();
            }

         }

         public void mouseExited(MouseEvent mouseEvent) {
            InstanceComboBox.this.hovered = false;
            InstanceComboBox.this.repaint();
            if(InstanceComboBox.this.rolloverRepaintTarget != null) {
               InstanceComboBox.this.rolloverRepaintTarget.repaint();
            }

         }
      });
   }
   public SkinTextEditContextMenu.ContextListener getContextListener() {
      return contextListener;
   }

   /**
    * JComboBox's own constructor calls updateUI before the skin UI exists, which installs the
    * default UI. After setUI has installed SkinComboBoxUI, look-and-feel updates leave it in
    * place.
    */
   public void updateUI() {
      if(!(this.getUI() instanceof SkinComboBoxUI)) {
         super.updateUI();
      }

   }

   public UndoListener getUndoListener() {
      return this.undoListener;
   }

   public void setThemeWindowID(String id) {
      this.themeWindowId = id;
   }

   public String getThemeWindowID() {
      return this.themeWindowId;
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

   public boolean contains(int x, int y) {
      return this.regionArea == null?super.contains(x, y):this.regionArea.contains(x, y);
   }

   public boolean contains(Point pos) {
      return this.contains(pos.x, pos.y);
   }

   /**
    * Returns the default when nothing is selected or the selection is not a FrameItem.
    */
   public int getFrameItemSelected(int defaultValue) {
      Skin.validateThread();
      return this.getSelectedItem() instanceof FrameItem?((FrameItem)this.getSelectedItem()).getValue():defaultValue;
   }

   /**
    * Removes only the first item with a matching value and reports whether one was found; later
    * duplicates stay.
    */
   public boolean removeFrameItem(int value) {
      Skin.validateThread();

      for(int partNumber = 0; partNumber < this.getItemCount(); ++partNumber) {
         Object item = this.getItemAt(partNumber);
         if(item instanceof FrameItem && ((FrameItem)item).getValue() == value) {
            this.removeItem(item);
            return true;
         }
      }

      return false;
   }

   /**
    * Selects the first FrameItem whose value matches; selection is unchanged when it returns
    * false.
    */
   public boolean setFrameItemSelected(int value) {
      Skin.validateThread();

      for(int partNumber = 0; partNumber < this.getItemCount(); ++partNumber) {
         Object item = this.getItemAt(partNumber);
         if(item instanceof FrameItem && ((FrameItem)item).getValue() == value) {
            this.setSelectedItem(item);
            return true;
         }
      }

      return false;
   }

   /**
    * Label match ignores case, so "Low" also selects an item labelled "LOW".
    */
   public boolean setFrameItemSelected(String value) {
      Skin.validateThread();

      for(int partNumber = 0; partNumber < this.getItemCount(); ++partNumber) {
         Object item = this.getItemAt(partNumber);
         if(item instanceof FrameItem && ((FrameItem)item).getLabel().equalsIgnoreCase(value)) {
            this.setSelectedItem(item);
            return true;
         }
      }

      return false;
   }

   public void resetState() {
      this.popupVisible = false;
      this.hovered = false;
   }

   /**
    * Clears hover and popup state only when the enabled state really changes.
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

   public Dimension getPreferredSize() {
      Skin.validateThread();
      return this.skin == null?super.getPreferredSize():InstanceToolBox.getPreferredSize(this.skin, this, this.preferredSizeOverride);
   }

   public void setPreferredSize(Dimension preferredSize) {
      Skin.validateThread();
      this.preferredSizeOverride = preferredSize;
   }

   /**
    * Width is a fixed 90 before adjustment. Height is the larger of font height plus the
    * template's margins and one image frame, then the attribute margins are added: font 15 with
    * margins 2 and 2 gives 19; a 22-pixel frame wins, and attribute margins of 1 each make 24.
    */
   public Dimension getPreferredSize(Graphics g) {
      Skin.validateThread();
      if(this.preferredSizeOverride != null) {
         return this.preferredSizeOverride;
      } else {
         Skin.prepareGraphics(g);
         Dimension preferredSize = new Dimension(90, 0);
         Insets margins = this.template.getAttributes().getMargins();
         preferredSize.height = Math.max(g.getFontMetrics(this.component.getFont() != null?this.component.getFont():this.template.getAttributes().getFont()).getHeight() + this.template.getMargins().top + this.template.getMargins().bottom, this.template.getBaseImage().getIconHeight() / this.template.getBaseImageCount());
         preferredSize.height += margins.top + margins.bottom;
         return InstanceToolBox.adjustPreferredSize(this, preferredSize);
      }
   }

   public void setExpressionBounds(Rectangle bounds) {
   }

   public void close() {
   }

   public JComponent getBaseComponent() {
      Skin.validateThread();
      return this;
   }

   public ComponentTemplate getComponentTemplate() {
      return this.template;
   }

   public FrameComponent getFrameComponent() {
      return this.component;
   } 

   public JButton getButton() {
      Skin.validateThread();
      // Assumes the installed UI is SkinComboBoxUI; updateUI keeps it that way once it is set.
      return ((SkinComboBoxUI)this.getUI()).getArrowButton();
   }

   public void lockButtonRollover(boolean lock) {
      this.buttonRolloverLocked = lock;
   }

   public void setButtonVisible(boolean visible) {
      Skin.validateThread();
      ((SkinComboBoxUI)this.getUI()).getArrowButton().setVisible(visible);
   }

   public void setRollover(boolean hover) {
      this.hovered = hover;
   }

   /**
    * Rollover counts as active while hovered, while the list is open, or while locked.
    */
   protected boolean isRolloverActive() {
      return this.hovered || this.popupVisible || this.buttonRolloverLocked;
   }

   protected void setRolloverRepaintTarget(JComponent component) {
      this.rolloverRepaintTarget = component;
   }

   /**
    * Only the non-editable face is drawn here. When editable, nothing is painted by this method.
    */
   protected void paintComponent(Graphics g) {
      Skin.validateThread();
      if(!this.isEditable()) {
         // The arrow button is cast to InstanceButton, so the UI must supply one.
         boolean isHovered = this.hovered || ((InstanceButton)this.getButton()).isHovered();
         boolean enabled = InstanceToolBox.isRolloverAllowed(this);
         if(!enabled) {
            isHovered = false;
         }

         boolean popup = this.popupVisible && enabled;
         SkinFrame frame = SkinWindow.getSkinFrame(this);
         if(frame != null) {
            frame.getSkinContentPane().clipToContent(this, g);
         }

         ThemeGraphics themeGraphics = this.skin.getThemeManager().prepareComponent(frame, this, g, this.borderInsets);
         // 0 is normal, 1 is hovered, 2 is popup open and takes precedence over hover, and 3 is
         // disabled and takes precedence over all; getImageIndex maps this to a frame row.
         int selIndex = 0;
         if(isHovered) {
            selIndex = 1;
         }

         if(popup) {
            selIndex = 2;
         }

         if(!this.isEnabled()) {
            selIndex = 3;
         }

         // left edge and remaining body are cut from the state's strip of the base image
         int che = this.template.getImageIndex(selIndex);
         ImageIcon ic = this.template.getBaseImage();
         int ich = ic.getIconHeight() / this.template.getBaseImageCount();
         int cy = ich * che;
         int cx = 0;
         // The left edge slice is the first getEdgeClip()[0] pixels of the frame, drawn at full
         // width. Its height is stretched to the editor height only when the button is stretched.
         int bw = this.template.getEdgeClip()[0];
         Rectangle editor = this.getEditor().getEditorComponent().getBounds();
         if(this.template.getButtonStretched()) {
            g.drawImage(ic.getImage(), 0, 0, bw, editor.height, cx, cy, cx + bw, cy + ich, null);
         } else {
            g.drawImage(ic.getImage(), 0, 0, bw, ich, cx, cy, cx + bw, cy + ich, null);
         }

         // The rest of the frame, from x edgeClip to the icon width, is stretched across the
         // editor width. Example: icon 120 wide with edge 6 and editor 200 maps source x 6 to 120
         // onto destination x 6 to 200; eh holds a source x, not a height.
         int ex = this.template.getEdgeClip()[0];
         int ew = editor.width - ex;
         int eh = this.template.getEdgeClip()[0];
         int ect = ic.getIconWidth() - this.template.getEdgeClip()[0];
         if(this.template.getButtonStretched()) {
            g.drawImage(ic.getImage(), ex, 0, ex + ew, editor.height, eh, cy, eh + ect, cy + ich, null);
         } else {
            g.drawImage(ic.getImage(), ex, 0, ex + ew, ich, eh, cy, eh + ect, cy + ich, null);
         }

         if(this.hasFocus() && this.isEnabled()) {
            g.setColor(this.skin.getFocusColor());
            // The focus rectangle is inset 2 pixels inside the editor bounds.
            g.drawRect(editor.x + 2, editor.y + 2, editor.width - 4, editor.height - 6);
         }

         String selected = "";
         if(this.getSelectedItem() != null) {
            // FileFilter items show their description; a null description or null toString result
            // falls back to an empty string below.
            if(this.getSelectedItem() instanceof FileFilter) {
               selected = ((FileFilter)this.getSelectedItem()).getDescription();
            } else {
               selected = this.getSelectedItem().toString();
            }
         }

         if(selected == null) {
            selected = "";
         }

         if(this.isEnabled()) {
            g.setColor(this.getForeground());
         } else {
            g.setColor(this.template.getAttributes().getDisabledColor());
         }

         // The text is clipped to the editor area so long labels do not run onto the arrow button;
         // the previous clip is restored afterwards.
         Shape oldClip = g.getClip();
         g.setClip(editor.x, editor.y, editor.width, editor.height);
         this.styledLabel.setText(selected);
         this.styledLabel.paintStyledLabel(g, editor, new Point(this.template.getMargins().left, this.template.getMargins().top), this.borderInsets, this.getFont(), g.getColor(), Skin.JUSTIFY_LEFT, false, true, 0, false, Skin.getHyperlinkColors(), true);
         g.setClip(oldClip);
         this.skin.getThemeManager().restoreComponent(this, themeGraphics);
      }

   }

   /**
    * Renders drop-down rows as opaque labels in the template font, using selection or normal
    * colours from the template and padding from the drop margins.
    */
   private class ComboCellRenderer extends JLabel implements ListCellRenderer {
      public ComboCellRenderer() {
         this.setOpaque(true);
         this.setFont(InstanceComboBox.this.template.getAttributes().getFont());
      }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         Insets insets = InstanceComboBox.this.template.getDropMargins();
         // Empty text is replaced by a space, because a JLabel with empty text has no height and
         // the row would collapse.
         this.setText(value.toString().length() == 0?" ":value.toString());
         this.setBackground(isSelected?InstanceComboBox.this.template.getSelectBackground():InstanceComboBox.this.template.getAttributes().getBackground());
         this.setForeground(isSelected?InstanceComboBox.this.template.getSelectForeground():InstanceComboBox.this.template.getAttributes().getForeground());
         this.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
         return this;
      }
   }
}
