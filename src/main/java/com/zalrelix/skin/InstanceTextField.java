/*
 * Provides a single-line, skinnable text field built from a text-edit template and a frame
 * component description. The constructor sets the selection, disabled and editable properties and
 * installs a TemplateDocument bounded by the component's length, minimum and text template. It
 * then loads the starting text and adds a focus listener, the skin adapter, the context-menu
 * listeners and an undo listener. A mouse-event flag is kept for other code to set and read, hit
 * testing can follow a region shape, and painting wraps normal Swing painting in a theme manager
 * prepare/restore pair. Preferred size comes from Swing, from InstanceToolBox or from one text
 * line's height plus insets and margins.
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
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.text.Document;

public class InstanceTextField extends JTextField implements
                       InstanceQuery, InstanceFocusTracker, InstanceUndo {

    private ComponentTextEdit template = null;
    private FrameTextEdit component = null;
    private Insets insets = null;
    private Skin skin = null;
    /**
     * Fixed size stored by setPreferredSize; while null the preferred size is computed.
     */
    private Dimension preferredSize = null;
    /**
     * Optional hit-test shape; while null the component's rectangle decides hits.
     */
    private Area regionArea = null;
    /**
     * Plain flag written by setMouseEvent and read by getMouseEvent; nothing else in this class
     * reads it.
     */
    private boolean mouseEvent = false;
    private ComponentBounds componentBounds = new ComponentBounds();
    private SkinTextEditContextMenu.ContextListener contextListener;
    private UndoListener undoListener = null;
    /**
     * Enabled background, kept so setEnabled can restore it after showing the disabled colour.
     */
    private Color background;
    private String themeWindowId = null;

/*
 *      Constructor
 */
    public InstanceTextField(SkinFrame skinFrame,
                       ComponentTextEdit    template,
                       FrameTextEdit       component,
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
        setSelectionColor(template.getSelectBackground());
        // Runs after applyTemplate, so these values override anything it set for the same
        // properties.
        setSelectedTextColor(template.getSelectForeground());
        setDisabledTextColor(template.getAttributes().getDisabledColor());
        setEditable(component.getEditable());
        Document skinDocument =
                 new TemplateDocument(component.getLength(),
                                      component.getMinimum(),
                                      component.getTextTemplate());
        // Installed before setText so the starting text is inserted into the TemplateDocument.
        setDocument(skinDocument);
        setText(component.getText());
        setInstanceBounds(skinFrame);
        addFocusListener(new TextEditFocusListener());
        background = template.getAttributes().getBackground();
        new SkinAdapter(this, component);
        if (skin != null) {
            contextListener =
                          skin.getEditContextMenu().getMenuListener(this);
            addMouseListener(contextListener);
            addKeyListener(skin.getEditContextMenu().getKeyListener(this));
        }
        // Attached after the starting text is in place, so loading it is not reported to this
        // listener.
        undoListener = new UndoListener();
        getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      Constructor
 */
    public InstanceTextField(Skin skin,
                       ComponentTextEdit    segment,
                       FrameTextEdit       component,
                       Insets insets) {
        // With a null frame the delegated constructor leaves skin null and skips the context-menu
        // setup, which is done below once the skin is stored.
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
        // Whatever replaceListener returns becomes the listener that paste and setDocument use
        // afterwards.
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
        // Calls super.setBackground so the stored enabled colour survives a disable; re-enabling
        // shows it again.
        super.setBackground(tf?background:template.getDisabledBackground());
    }

/*
 *      paste.
 */
    public void paste() {
        // Coalescing stays on only while the Swing paste runs.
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
        // The undo listener follows a new document only when a skin is known.
        if (skin != null)
            super.getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      setMouseEvent.
 */
     public void setMouseEvent(boolean tf) {
         mouseEvent = tf;
     }

/*
 *      getMouseEvent.
 */
    public boolean getMouseEvent() {
        return mouseEvent;
    }

/*
 *      isDataValid.
 */
    public boolean isDataValid() {
        // Compares the character count with the component's minimum: with minimum 5, "1234" fails
        // and "12345" passes, and a minimum of 0 or less always passes.
        return getText().length() >= component.getMinimum();
    }

/*
 *      getComponentBounds.
 */
    public ComponentBounds
           getComponentBounds() {
        // Always the same instance, shared by every caller.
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
 *      contains.
 */
    public boolean
           contains(int x, int y) {
        // With a region set, only points inside that shape count as hits, even when they lie
        // within the bounds.
        return (regionArea == null)
                         ? super.contains(x, y)
                         : regionArea.contains(x, y);
    }

/*
 *      contains.
 */
    public boolean
           contains(Point p) {
        // Delegates so the Point form follows the same region rule.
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
        // Without a skin Swing's own size applies; otherwise InstanceToolBox decides, given any
        // fixed size.
        return (skin == null)
               ? super.getPreferredSize()
               : InstanceToolBox.getPreferredSize(skin, this, preferredSize);
    }

/*
 *      setPreferredSize
 */
    public void setPreferredSize(Dimension dimension) {
        // Kept in the field only and not passed to Swing, so it takes effect only through this
        // class's getPreferredSize methods.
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
        // No viewport check here: a fixed size is returned whenever one is set.
        if (preferredSize != null) {
            return preferredSize;
        }
        Skin.prepareGraphics(graphic);
        // One line high: a font height of 14 with insets 1 and 1 and margins 2 and 2 gives 20; the
        // width starts at 90 before adjustPreferredSize.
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
        // Requires a non-null skin; no background image is drawn before the theme step.
        Skin.validateThread();
        SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
        ThemeGraphics themeState = skin.getThemeManager()
                                                .prepareComponent(skinFrame,
                                       this, graphic, insets);
        super.paintComponent(graphic);
        // Restores the state returned by prepareComponent after Swing has painted.
        skin.getThemeManager().restoreComponent(this, themeState);
    }

}
