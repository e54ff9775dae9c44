/*
 * Provides a skinnable styled text pane built from a text-edit template and a frame component
 * description, optionally loading its content from the component's URL. The constructor sets the
 * selection, disabled and editable properties, installs a TemplateDocument bounded by the
 * component's length, minimum and text template, and loads the starting text. It then tries the
 * URL and attaches the skin adapter, the context-menu listeners and an undo listener. Painting
 * draws the component's background image and then runs normal Swing painting between a theme
 * manager prepare/restore pair. Preferred size comes from Swing, from InstanceToolBox or from one
 * text line's height plus insets and margins.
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
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.text.Document;

public class InstanceTextPane extends JTextPane implements
                       InstanceQuery, InstanceUndo {

    private ComponentTextEdit template = null;
    private FrameTextEdit component = null;
    private Insets insets = null;
    private Skin skin = null;
    /**
     * Fixed size from setPreferredSize; while null the size is computed.
     */
    private Dimension preferredSize = null;
    /**
     * Optional hit-test shape; while null the rectangular bounds apply.
     */
    private Area regionArea = null;
    private ComponentBounds componentBounds = new ComponentBounds();
    private SkinTextEditContextMenu.ContextListener contextListener;
    private UndoListener undoListener = null;
    /**
     * Enabled background, restored by setEnabled after the disabled colour was shown.
     */
    private Color background;
    private String themeWindowId = null;

/*
 *      Constructor
 */
    public InstanceTextPane(SkinFrame skinFrame,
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
        // Installed before setText so the starting text goes into the TemplateDocument.
        setDocument(skinDocument);
        setText(component.getText());
        setInstanceBounds(skinFrame);
        background = template.getAttributes().getBackground();
        // When the component names a URL the pane loads it with setPage; any exception is caught
        // and ignored, so construction carries on whether or not the page loads.
        if (component.getURL() != null) {
            try { setPage(component.getURL()); }
            catch (Exception e) { }
        }
        new SkinAdapter(this, component);
        if (skin != null) {
            contextListener =
                          skin.getEditContextMenu().getMenuListener(this);
            addMouseListener(contextListener);
            addKeyListener(skin.getEditContextMenu().getKeyListener(this));
        }
        // Attached to whichever document is current after setText and the optional page load.
        undoListener = new UndoListener();
        getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      Constructor
 */
    public InstanceTextPane(Skin skin,
                       ComponentTextEdit    segment,
                       FrameTextEdit       component,
                       Insets insets) {
        // With a null frame the delegated constructor leaves skin null and skips the context-menu
        // setup, so it is done below once the skin is stored.
        this((SkinFrame)null, segment, component, insets);
        // Set after delegation, so sizing, tool tips and painting see this skin; the context-menu
        // listeners are installed here.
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
        // The listener that replaceListener returns is the one paste and setDocument use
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
        // Goes through super.setBackground so the disabled colour does not replace the stored
        // enabled colour.
        super.setBackground(tf?background:template.getDisabledBackground());
    }

/*
 *      paste.
 */
    public void paste() {
        // Coalescing is on only while the Swing paste runs.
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
        // Only with a known skin is the undo listener attached to the new document.
        if (skin != null)
            super.getDocument().addUndoableEditListener(undoListener);
    }

/*
 *      isDataValid.
 */
    public boolean isDataValid() {
        // Compares the character count with the component's minimum: with minimum 2, "a" fails and
        // "ab" passes, and a minimum of 0 or less is always met.
        return getText().length() >= component.getMinimum();
    }

/*
 *      getComponentBounds.
 */
    public ComponentBounds
           getComponentBounds() {
        // Returns the same shared instance on every call.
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
        // With a region set, points outside the shape miss even if they lie inside the bounds.
        return (regionArea == null)
                         ? super.contains(x, y)
                         : regionArea.contains(x, y);
    }

/*
 *      contains.
 */
    public boolean
           contains(Point p) {
        // Delegates so the Point form follows the region rule too.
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
        // Without a skin Swing's own size is used; otherwise InstanceToolBox decides, given any
        // fixed size.
        return (skin == null)
               ? super.getPreferredSize()
               : InstanceToolBox.getPreferredSize(skin, this, preferredSize);
    }

/*
 *      setPreferredSize
 */
    public void setPreferredSize(Dimension dimension) {
        // Kept in the field only, not passed to Swing, so it acts only through this class's
        // getPreferredSize methods.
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
        // Inside a viewport Swing's content-based size is tried first; if computing it throws, the
        // code falls through to the fixed or computed size.
        if (getParent() instanceof JViewport) {
            try { return super.getPreferredSize(); }
            catch (Throwable throwable) { }
        }
        if (preferredSize != null) {
            return preferredSize;
        }
        Skin.prepareGraphics(graphic);
        // One line high: a font height of 18 with insets 2 and 2 and margins 4 and 4 gives 30; the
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
        // Requires a non-null skin; the background image is painted before the styled text so the
        // text appears over it.
        Skin.validateThread();
        BackgroundImage.paintComponent(component.getBackgroundImageSettings(),
                                                         this, graphic, insets, true);
        // The frame is looked up on each paint and passed straight to the theme manager.
        ThemeGraphics themeState = skin.getThemeManager()
                                        .prepareComponent(SkinWindow.getSkinFrame(this),
                                                          this, graphic, insets);
        super.paintComponent(graphic);
        // Restores the state returned by prepareComponent after Swing has painted.
        skin.getThemeManager().restoreComponent(this, themeState);
    }

}
