/*
 * Provides a multi-line, skinnable text area built from a text-edit template and a frame component
 * description. The constructor copies the wrap, selection, disabled and editable settings onto the
 * Swing text area. It then installs a TemplateDocument bounded by the component's length, minimum
 * and text template, loads the starting text, and wires the skin adapter, context-menu listeners
 * and an undo listener. Painting layers the component's background image, a theme manager
 * prepare/restore pair and normal Swing painting, and hit testing can follow an arbitrary region
 * shape. Preferred size comes from Swing, from InstanceToolBox or from a font-based calculation,
 * depending on the skin, the parent and any fixed size.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.text.Document;

public class InstanceTextEdit extends JTextArea implements
                       InstanceQuery, InstanceUndo {

    private ComponentTextEdit template = null;
    private FrameTextEdit component = null;
    private Insets insets = null;
    private Skin skin = null;
    /**
     * Fixed size stored by setPreferredSize; while null the preferred size is computed instead.
     */
    private Dimension preferredSize = null;
    /**
     * Optional hit-test shape in component coordinates; while null the rectangular bounds decide
     * hits.
     */
    private Area regionArea = null;
    private ComponentBounds componentBounds = new ComponentBounds();
    private SkinTextEditContextMenu.ContextListener contextListener;
    private UndoListener undoListener = null;
    /**
     * Colour used while enabled; setEnabled puts it back after showing the template's disabled
     * background.
     */
    private Color background;
    private String themeWindowId = null;

/*
 *      Constructor
 */
    public InstanceTextEdit(SkinFrame skinFrame,
                                 ComponentTextEdit template,
                                 FrameTextEdit component,
                                 Insets insets) {
        this.template = template;
        this.component = component;
        this.insets = insets;
        // Skin stays null when no frame is given. The Skin constructor sets it only after this
        // constructor returns and then adds the context-menu listeners itself.
        if (skinFrame != null) skin = skinFrame.getSkin();
        //  SKINSTUDIO TOOL BOX STARTS HERE !!!!!
        InstanceToolBox.applyTemplate(component, template, this);
        //  SKINSTUDIO TOOL BOX ENDS HERE !!!!!
        //
        //   If word wrap is set, then then set the line wrap and
        //   wrap style on word.  Default is set to false as a
        //   a default for Swing.
        setWrapStyleWord(component.getWrap());
        // Both wrap settings follow one flag, so text is either not wrapped or wrapped at word
        // boundaries, never between arbitrary characters.
        setLineWrap(component.getWrap());
        // These calls run after applyTemplate, so their values win over anything it set for the
        // same properties.
        setSelectionColor(template.getSelectBackground());
        setSelectedTextColor(template.getSelectForeground());
        setDisabledTextColor(template.getAttributes().getDisabledColor());
        setEditable(component.getEditable());
        Document skinDocument =
                 new TemplateDocument(component.getLength(),
                                      component.getMinimum(),
                                      component.getTextTemplate());
        // The document is installed before setText so the starting text goes into the
        // TemplateDocument rather than the default one.
        setDocument(skinDocument);
        setText(component.getText());
        // With a null frame, null is passed on to InstanceToolBox.
        setInstanceBounds(skinFrame);
        background = template.getAttributes().getBackground();
        new SkinAdapter(this, component);
        if (skin != null) {
            contextListener =
                          skin.getEditContextMenu().getMenuListener(this);
            addMouseListener(contextListener);
            addKeyListener(skin.getEditContextMenu().getKeyListener(this));
        }
        // Attached after the starting text was set, so loading that text is not reported to this
        // listener.
        undoListener = new UndoListener();
        getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      Constructor
 */
    public InstanceTextEdit(Skin skin,
                       ComponentTextEdit    segment,
                       FrameTextEdit       component,
                       Insets insets) {
        // Delegating with a null frame keeps skin null throughout the first constructor, so it
        // skips the context-menu setup and the undo step in setDocument.
        this((SkinFrame)null, segment, component, insets);
        // Set after delegation, so sizing, tool tips and painting see this skin, and the
        // context-menu listeners are attached here.
        this.skin = skin;
        if (skin != null) {
            contextListener =
                          skin.getEditContextMenu().getMenuListener(this);
            addMouseListener(contextListener);
            addKeyListener(skin.getEditContextMenu().getKeyListener(this));
        }
    }

/*
 *      getContextListener.
 */
    public SkinTextEditContextMenu.ContextListener getContextListener() {
        return contextListener;
    }

/*
 *      setThemeWindowID.
 */
    public void setThemeWindowID(String id) {
        themeWindowId = id;
    }

/*
 *      getThemeWindowID.
 */
    public String getThemeWindowID() {
        return themeWindowId;
    }

/*
 *      getUndoListener.
 */
    public UndoListener
           getUndoListener() {
        return undoListener;
    }

/*
 *      setUndoListener.
 */
    public void setUndoListener(UndoListener undoListener) {
        // The listener returned by replaceListener becomes the one that paste and setDocument use
        // from then on.
        this.undoListener = UndoListener.replaceListener(getDocument(),
                                      this.undoListener, undoListener);
    }

/*
 *      setBackground.
 */
    public void setBackground(Color color) {
        background = color;
        super.setBackground(color);;
    }

/*
 *      setEnabled.
 */
    public void setEnabled(boolean tf) {
        super.setEnabled(tf);
        // Uses super.setBackground so the disabled colour shows without overwriting the stored
        // enabled colour; disabling and then enabling returns to the last value given to
        // setBackground.
        super.setBackground(tf?background:template.getDisabledBackground());
    }

/*
 *      paste.
 */
    public void paste() {
        // Coalescing is switched on only for the span of the Swing paste and switched off again
        // afterwards.
        undoListener.setCoalesce(true);
        super.paste();
        undoListener.setCoalesce(false);
    }
/*
 *      setDocument.
 */
    @Override
    public void setDocument(Document document) {
        super.setDocument(document);
        // The current undo listener is attached to the new document only when a skin is known.
        if (skin != null)
            super.getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      getComponentBounds.
 */
    public ComponentBounds
           getComponentBounds() {
        // Returns the same instance on every call, so all callers share it.
        return componentBounds;
    }

/*
 *      createToolTip.
 */
    public JToolTip createToolTip() {
        JToolTip tip = InstanceToolBox.createToolTip(this);
        return InstanceToolBox.setToolTip(skin, tip);
    }

/*
 *      setRegionArea
 */
    public void setRegionArea(Area regionArea) {
        this.regionArea = regionArea;
    }

/*
 *      isDataValid.
 */
    public boolean isDataValid() {
        // Compares the character count with the component's minimum: with minimum 3, "ab" gives
        // false and "abc" gives true, and a minimum of 0 or less is always met.
        return getText().length() >= component.getMinimum();
    }

/*
 *      contains.
 */
    public boolean
           contains(int x, int y) {
        // With a region set, a point inside the rectangle but outside the shape is not a hit.
        return (regionArea == null)
                         ? super.contains(x, y)
                         : regionArea.contains(x, y);
    }

/*
 *      contains.
 */
    public boolean
           contains(Point p) {
        // Routes through contains(int, int) so both forms honour the region.
        return contains(p.x, p.y);
    }

/*
 *      resetState.
 */
    public void resetState() {
    }

/*
 *      setInstanceBounds
 */
    public void setInstanceBounds(SkinFrame skinFrame) {
        InstanceToolBox.setInstanceBounds( skinFrame, this);
    }

/*
 *      getPreferredSize
 */
    public Dimension getPreferredSize() {
        // Without a skin Swing's own size is used; otherwise InstanceToolBox decides, taking any
        // fixed size into account.
        return (skin == null)
               ? super.getPreferredSize()
               : InstanceToolBox.getPreferredSize(skin, this, preferredSize);
    }

/*
 *      setPreferredSize
 */
    public void setPreferredSize(Dimension dimension) {
        // Stores the size here only; Swing's own preferred-size property is left unset, so the
        // value acts only through this class's getPreferredSize methods.
        preferredSize = dimension;
    }

/*
 *      setExpressionBounds.
 */
    public void setExpressionBounds(Rectangle bounds) {
    }

/*
 *      preferredSize.
 */
    public Dimension getPreferredSize(Graphics graphic) {
        // Inside a viewport Swing's content-based size is returned first, so a fixed size is
        // ignored there.
        if (getParent() instanceof JViewport) {
            return super.getPreferredSize();
        }
        if (preferredSize != null) {
            return preferredSize;
        }
        Skin.prepareGraphics(graphic);
        // The height is one text line: with font height 16, insets 2 and 2 and margins 3 and 3 it
        // becomes 26; the width starts at 90, and both then go through adjustPreferredSize.
        Dimension size = new Dimension(90, 0);
        Insets margins = template.getAttributes().getMargins();
        size.height = graphic.getFontMetrics(getFont()).getHeight()
                      + insets.top
                      + insets.bottom
                      + margins.top
                      + margins.bottom;
        return InstanceToolBox.adjustPreferredSize(this, size);
    }

/*
 *      close
 */
    public void close() {
    }

/*
 *      getBaseComponent
 */
    public JComponent getBaseComponent() {
        return (JComponent) this;
    }

/*
 *      getComponentTemplate.
 */
    public ComponentTemplate getComponentTemplate() {
        return template;
    }

/*
 *      getFrameComponent.
 */
    public FrameComponent getFrameComponent() {
        return component;
    }

/*
 *      paintComponent.
 */
    protected void paintComponent(Graphics graphic) {
        // Requires a non-null skin; the background image is drawn first so the text is painted
        // over it.
        Skin.validateThread();
        BackgroundImage.paintComponent(component.getBackgroundImageSettings(),
                                                         this, graphic, insets, true);
        SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
        ThemeGraphics themeState = skin.getThemeManager()
                                        .prepareComponent(skinFrame,
                                                          this, graphic, insets);
        super.paintComponent(graphic);
        // Hands back the state from prepareComponent once Swing has finished painting.
        skin.getThemeManager().restoreComponent(this, themeState);
    }

}
