/*
 * Describes one skin element (IDs, tag, parent, bounds, text, state flags, optional style
 * overrides, string properties and trigger/action mappings) and turns it into a Swing component.
 * Subclasses override realize to build an instance. They then call realizeParent to attach it to a
 * container, and realizeComponent to apply the cursor and a border built from the skin. Any
 * override left null falls back to the ComponentTemplate's attributes. copyIndexed clones an
 * element for a numbered copy, suffixing its IDs and rewriting the references in its bounds and
 * action strings through massageTags. realizeStateActions registers the stored state triggers with
 * the Skin.
 */
package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class FrameComponent implements Cloneable {

    /**
     * Template ID that subclasses resolve through Skin.findTemplate; stays empty until setTemplate
     * is called.
     */
    private String                  template = "";
    private ComponentBounds         bounds = new ComponentBounds();
    /**
     * A null size means no override, so the getters return the template's size instead.
     */
    private Dimension               minimumSize = null;
    private Dimension               maximumSize = null;
    private String                  text = "";
    private boolean                 focusable = false;
    private boolean                 enabled = true;
    private boolean                 visible = true;
    private String                  systemId = "Anonymous";
    /**
     * Trigger-to-response strings, created lazily by addTriggers; null while no plain trigger has
     * been added.
     */
    private Hashtable               actions = null;
    private Hashtable               properties = null;
    /**
     * SkinStateTrigger entries for triggers that began with "state.", stored with that prefix
     * removed.
     */
    private ArrayList               stateActions = null;
    private String                  tag = null;
    private String                  themeWindowID = null;
    private String                  parent = null;
    private String                  toolTip = null;
    /**
     * Set by realizeParent to the attached instance's Swing component; copyDetached and
     * copyIndexed clear it on copies.
     */
    protected JComponent                  baseComponent = null;
    private String                  cursor = null;
    private Font                    font = null;
    /**
     * Boxed so that null can mean "not overridden"; once setOpaque is called it cannot return to
     * null.
     */
    private Boolean                 opaque = null;
    private Color                   foreground = null;
    private Color                   background = null;
    private String                  border = null;
    /**
     * Null defers to the template in getAntialias.
     */
    private Boolean                 antialias = null;
    private BackgroundImageSettings backgroundImageSettings = new BackgroundImageSettings();
    /**
     * Set by subclass realize before attaching; realizeParent clears it again when the parent is a
     * tabbed or split pane.
     */
    private boolean                 skinBounded = false;

    // ----------------------------------------------------

    public void output() {
        // Prints to stdout for debugging; override lines appear only when set, and Hashtable
        // enumeration gives no fixed order for properties or actions.
        System.out.println("\t\tIdentity Tag: " + tag);
        System.out.println("\t\tSystem ID: " + systemId);
        System.out.println("\t\tParent Tag: " + parent);
        System.out.println("\t\tTool Tip: " + toolTip);
        System.out.println("\t\tUses Template: " + template);
        System.out.println("\t\tFrame Component: " + getClass());
        System.out.println("\t\tBounds: " + bounds);
        System.out.println("\t\tText: " + text);
        System.out.println("\t\tFocusable: " + focusable);
        System.out.println("\t\tEnabled: " + enabled);
        System.out.println("\t\tVisible: " + visible);
        if (font != null) System.out.println("\t\tFont Override: '" + font.getName() + "' Style: " + font.getStyle() + " Size: " + font.getSize());
        if (border != null) System.out.println("\t\tBorder Override: " + border);
        if (foreground != null) System.out.println("\t\tForeground Override: " + foreground.getRed() + "." + foreground.getGreen() + "." + foreground.getBlue());
        if (background != null) System.out.println("\t\tBackground Override: " + background.getRed() + "." + background.getGreen() + "." + background.getBlue());
        if (opaque != null) System.out.println("\t\tOpaque Override: " + opaque);
        if (properties != null) {
            System.out.println("\t\tComponent Properties");
            Enumeration keys = properties.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)properties.get(key);
                System.out.println("\t\t\tName: " + key);
                System.out.println("\t\t\tValue: " + value);
            }
        }
        if (actions != null) {
            System.out.println("\t\tComponent Actions");
            Enumeration keys = actions.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)actions.get(key);
                System.out.println("\t\t\tTrigger: " + key);
                System.out.println("\t\t\tResponse: " + value);
            }
        }
        if (stateActions != null) {
            System.out.println("\t\tComponent State Actions");
            for (int i = 0; i < stateActions.size(); i++) {
                SkinStateTrigger sst = (SkinStateTrigger)stateActions.get(i);
                System.out.println("\t\t\tTrigger: " + sst.getTrigger());
                System.out.println("\t\t\tResponse: " + sst.getResponse());
            }
        }
    }

    public BackgroundImageSettings getBackgroundImageSettings() {
        return backgroundImageSettings;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Rewrites each occurrence of directive, optionally followed by separator, then a braced ID,
     * so that the ID becomes encaps + ID + "." + num. Text outside these matches is copied
     * unchanged. Example with directive "component", separator ":" and num 2:
     * "component:{ok}.click" copies "component", then ":", reads "{ok}", emits "{ok.2}", and
     * returns "component:{ok.2}.click".
     */
    public String massageTags(String action, int num, String directive, String separator, String encaps) {
        String action_p = "";
            //-- Substring for all occurences of the tag
        while (true) {
            int pos = action.indexOf(directive);
            if (pos < 0) {
                // No further occurrence: everything already rewritten plus the untouched rest.
                return action_p + action;
            }
            // The directive itself is kept, and scanning continues after it so the same occurrence
            // is never matched twice.
            action_p += action.substring(0,pos + directive.length());
            action = action.substring(pos + directive.length());
            if (separator.length() > 0) {
                // When a separator is required but does not follow, this occurrence is left
                // unchanged and the search moves on.
                if (!action.trim().startsWith(separator)) continue;
                pos = action.indexOf(separator);
                action_p += action.substring(0,pos + separator.length());
                action = action.substring(pos + separator.length());
            }
            // Leading whitespace is allowed before the brace, but it is dropped because the
            // rebuilt parameter is emitted without it.
            if (action.trim().startsWith("{")) {
                pos = action.indexOf("}");
                // Without a closing brace nothing is consumed here and the text is copied later as
                // plain content.
                if (pos > 0) {
                    String parameter = action.substring(0,pos+1).trim();
                    action = action.substring(pos + 1);
                    // Strips the braces and any whitespace inside them.
                    String sysId = parameter.trim().substring(1,parameter.length() - 1).trim();
                    // The literal "this", in any case, keeps no suffix.
                    if (!sysId.equalsIgnoreCase("this")) {
                        sysId = encaps + sysId + "." + num;
                    }
                    action_p += "{" + sysId + "}";
                }
            }
        }
    }

    /**
     * Shallow clone through Object.clone, so the copy shares the same bounds, tables, list and
     * background settings objects. Only the Swing component link is cut. Returns null if cloning
     * throws.
     */
    protected FrameComponent copyDetached() {
        FrameComponent fc;
        try {
            fc=(FrameComponent)clone(); 
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        fc.baseComponent = null;
        return fc;
    }

    /**
     * Builds the copy for index num. With num 3, systemId "btn" becomes "btn.3", and so do tag and
     * parent. tag{...} references in bounds expressions, and component/property references in
     * actions, also gain ".3". The copy gets its own bounds, action table, state list and property
     * table, so later edits do not reach the original.
     */
    protected FrameComponent copyIndexed(int num) {

        // Clone as base class
        FrameComponent fc;
        try {
            fc=(FrameComponent)clone(); 
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // Adjust the IDs and tags
        String s = "." + num;
        // setID and setTag can store null, hence the checks before appending.
        if (fc.systemId != null) fc.systemId += s;
        if (fc.tag != null) fc.tag += s;
        if (fc.parent != null) fc.parent += s;

        // Adjust the bounds
        fc.bounds = new ComponentBounds();
        // The fresh ComponentBounds keeps the rewritten expressions from leaking back into the
        // shared original bounds.
        fc.bounds.copy(bounds);
        // Bounds expressions only have tag references rewritten, and no separator is required
        // before the braces.
        fc.bounds.setX(massageTags(fc.bounds.getX(), num, "tag", "", ""));
        fc.bounds.setY(massageTags(fc.bounds.getY(), num, "tag", "", ""));
        fc.bounds.setWidth(massageTags(fc.bounds.getWidth(), num, "tag", "", ""));
        fc.bounds.setHeight(massageTags(fc.bounds.getHeight(), num, "tag", "", ""));

        // Adjust actions
        fc.baseComponent = null;
        if (actions != null) {
            fc.actions = new Hashtable();
            Enumeration keys = actions.keys();
            // keys() and elements() are walked side by side, pairing each key with the element at
            // the same step.
            Enumeration aElems = actions.elements();
            while (aElems.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // Keys get component and property rewrites but not tag rewrites; response strings
                // also get the tag pass.
                key = massageTags(key, num, "component", ":", "");
                key = massageTags(key, num, "component", ".", "");
                // Property references are rewritten only when written as property.value{...}.
                key = massageTags(key, num, "property", ".value", "");

                String action = (String)aElems.nextElement();
                action = massageTags(action, num, "component", ":", "");
                action = massageTags(action, num, "component", ".", "");
                action = massageTags(action, num, "property", ".value", "");
                action = massageTags(action, num, "tag", "", "");

                fc.actions.put(key, action);
            }
        }
        // State triggers are rebuilt rather than shared, with the same passes as action keys and
        // no tag pass.
        if (stateActions != null) {
            fc.stateActions = new ArrayList();
            for (int i = 0; i < stateActions.size(); i++) {
                SkinStateTrigger sst = (SkinStateTrigger)stateActions.get(i);
                String trigger = sst.getTrigger();
                trigger = massageTags(trigger, num, "component", ":", "");
                trigger = massageTags(trigger, num, "component", ".", "");
                trigger = massageTags(trigger, num, "property", ".value", "");
                String action = sst.getResponse();
                action = massageTags(action, num, "component", ":", "");
                action = massageTags(action, num, "component", ".", "");
                action = massageTags(action, num, "property", ".value", "");
                fc.stateActions.add(new SkinStateTrigger(trigger, action));
            }
        }

        // Adjust properties
        if (properties != null) {
            // Property values are copied unchanged into a new table so putProperty on the copy
            // leaves the original alone.
            fc.properties = new Hashtable();
            Enumeration keys = properties.keys();
            Enumeration pElems = properties.elements();
            while (pElems.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String elem = (String)pElems.nextElement();
                fc.properties.put(key, elem);
            }
        }

        // Done
        return fc;
    }

    public void setSkinBounded(boolean flag) {
        skinBounded = flag;
    }

    public boolean isSkinBounded() {
        return skinBounded;
    }

    /**
     * Hook that builds and attaches this element's Swing instance; the base version adds nothing,
     * and each subclass supplies its own.
     */
    protected void realize(SkinFrame frame, JComponent baseComponent) throws SkinException {
        // Override
    }

    /**
     * Returns zero insets unless the border named by the override or template exists; its edge
     * clip is read as left, top, right, bottom. Example: edgeClip {2,3,4,5} gives left 2, top 3,
     * right 4, bottom 5.
     */
    public Insets getBorderInsets(Skin skin, ComponentTemplate template) {
        Insets insets = new Insets(0,0,0,0);

        FrameBorder frameBorder = skin.findBorder(getBorder(template));
        if (frameBorder != null) {
            int[] edgeClip = frameBorder.getEdgeClip();
            insets.left += edgeClip[0];
            insets.top += edgeClip[1];
            insets.right += edgeClip[2];
            insets.bottom += edgeClip[3];
        }

        return insets;
    }

    /**
     * Only an explicit cursor override is applied; the name is resolved by the skin.
     */
    private void applyCursor(Skin skin, JComponent baseComponent) {
        if (cursor != null) {
            baseComponent.setCursor(skin.findCursor(cursor));
        }
    }

    /**
     * Applies the cursor, then installs a SkinBorder wrapping the named skin border plus the
     * template's margins as the component's border.
     */
    public void realizeComponent(Skin skin, InstanceQuery component, ComponentTemplate template) {
        applyCursor(skin, component.getBaseComponent());

        FrameBorder border = skin.findBorder(getBorder(template));
        SkinBorder skinBorder = new SkinBorder(border);
        skinBorder.addMargin(template.getAttributes().getMargins());
        component.getBaseComponent().setBorder(skinBorder);
    }

    /**
     * Scroll pane variant: the border goes on the viewport, which is why the label and list
     * wrappers clear the outer border.
     */
    public void realizeComponent(Skin skin, JScrollPane component, ComponentTemplate template) {
        applyCursor(skin, component);

        FrameBorder border = skin.findBorder(getBorder(template));
        SkinBorder skinBorder = new SkinBorder(border);
        skinBorder.addMargin(template.getAttributes().getMargins());
        component.setViewportBorder(skinBorder);
    }

    /**
     * Attaches the instance to container according to the container's type, records its Swing
     * component, and switches the child to absolute positioning unless it has its own layout
     * manager.
     */
    public void realizeParent(JComponent container, InstanceQuery component) {
        if (container instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane)container;
            // The tab title comes from the element's text.
            tabbedPane.addTab(component.getFrameComponent().getText(), component.getBaseComponent());
            // Tab content is sized by the tabbed pane, so it is no longer placed by skin bounds.
            component.getFrameComponent().setSkinBounded(false);
        } else if (container instanceof JSplitPane) {
            JSplitPane splitPane = (JSplitPane)container;
            if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                // The first child whose slot does not already hold an InstanceQuery takes the
                // left/top side and the next takes the right/bottom side; once both hold one, the
                // child is not added.
                if (!(splitPane.getLeftComponent() instanceof InstanceQuery)) {
                    splitPane.setLeftComponent(component.getBaseComponent());
                    // A positive width moves the divider to match the first child; a zero width
                    // leaves the divider where it is.
                    if (component.getBaseComponent().getSize().width > 0) {
                        splitPane.setDividerLocation(component.getBaseComponent().getSize().width);
                    }
                } else if (!(splitPane.getRightComponent() instanceof InstanceQuery)) {
                    splitPane.setRightComponent(component.getBaseComponent());
                }
            }
            else {
                if (!(splitPane.getTopComponent() instanceof InstanceQuery)) {
                    splitPane.setTopComponent(component.getBaseComponent());
                    if (component.getBaseComponent().getSize().height > 0) {
                        splitPane.setDividerLocation(component.getBaseComponent().getSize().height);
                    }
                } else if (!(splitPane.getBottomComponent() instanceof InstanceQuery)) {
                    splitPane.setBottomComponent(component.getBaseComponent());
                }
            }
            component.getFrameComponent().setSkinBounded(false);
        } else {
            // Any other container simply adds the child, which is then placed by its own bounds.
            container.add(component.getBaseComponent());
        }
        // When a subclass wraps itself in a scroll pane, this records the scroll pane's component.
        baseComponent = component.getBaseComponent();
        // A null layout is needed for the skin's absolute bounds to take effect on the child's own
        // children.
        if (!InstanceToolBox.hasLayoutManager(component)) {
            component.getBaseComponent().setLayout(null);
        }
    }

    protected void setTemplate(String template) {
        this.template = template;
    }

    public ComponentBounds getBounds() {
        return bounds;
    }

    public void setMinimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
    }

    /**
     * Override first, otherwise the template's minimum.
     */
    public Dimension getMinimumSize(ComponentTemplate template) {
        if (minimumSize != null) return minimumSize;
        return template.getAttributes().getMinimumSize();
    }

    public void setMaximumSize(Dimension maximumSize) {
        this.maximumSize = maximumSize;
    }

    public Dimension getMaximumSize(ComponentTemplate template) {
        if (maximumSize != null) return maximumSize;
        return template.getAttributes().getMaximumSize();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public String getID() {
        return systemId;
    }

    public void setID(String id) {
        this.systemId = id;
    }

    public String getProperty(String name) {
        if (properties == null) return null;
        return (String)properties.get(name);
    }

    /**
     * Null names or values are ignored, since Hashtable rejects null keys and values with an
     * exception.
     */
    public void putProperty(String name, String value) {
        if (name == null || value == null) return;
        if (properties == null) {
            properties = new Hashtable();
        }
        properties.put(name, value);
    }

    /**
     * Looks up the response stored for a plain (non-state) trigger key; null when none are stored.
     */
    protected String getAction(String sysId) {
        if (actions == null) return null;
        return (String)actions.get(sysId);
    }

    /**
     * Splits triggerData on ";" and gives every trigger the same response. Example:
     * "click;state.hover" with response "x" maps click to x and adds a state trigger "hover" with
     * response x. Empty tokens are skipped, tokens are not trimmed, and a repeated plain trigger
     * replaces the earlier response.
     */
    protected void addTriggers(String triggerData, String action) {
        if (triggerData == null || action == null) return;

        StringTokenizer st = new StringTokenizer(triggerData, ";");
        while (st.hasMoreTokens()) {
            String trigger = st.nextToken();
            if (trigger.startsWith("state.")) {
                if (stateActions == null) stateActions = new ArrayList();
                // Six characters is the length of "state.", so only the part after the prefix is
                // kept.
                stateActions.add(new SkinStateTrigger(trigger.substring(6), action));
            } else {
                if (actions == null) actions = new Hashtable();
                actions.put(trigger, action);
            }
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getThemeWindowID() {
        return themeWindowID;
    }

    public void setThemeWindowID(String themeWindowID) {
        this.themeWindowID = themeWindowID;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Boolean getOpaque() {
        return opaque;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * Override if set, otherwise the template's value.
     */
    public boolean getAntialias(ComponentTemplate template) {
        return antialias != null ? antialias.booleanValue() :  template.getAttributes().getAntialias();
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    /**
     * Override if set, otherwise the template's border name.
     */
    public String getBorder(ComponentTemplate template) {
        return getBorderOverride() != null ? getBorderOverride() : template.getAttributes().getBorder();
    }

    private String getBorderOverride() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    /**
     * Registers each stored state trigger with the skin, bound to the realized instance; does
     * nothing when none were added.
     */
    protected void realizeStateActions(Skin skin, InstanceQuery component) {
        if (stateActions == null) return;
        for (int i = 0; i < stateActions.size(); i++) {
            SkinStateTrigger sst = (SkinStateTrigger)stateActions.get(i);
            skin.addStateTrigger(new SkinStateTrigger(component, sst.getTrigger(), sst.getResponse()));
        }
    }

    /**
     * Present property gives true only for "true" in any case; "yes" or "1" give false. An absent
     * property returns def.
     */
    public boolean resolveBoolean(String name, boolean def) {
        String value = getProperty(name);
        if (value != null) {
            def = value.equalsIgnoreCase("true");
        }
        return def;
    }

    /**
     * The property value names content loaded through the frame's content pane; the image comes
     * from the loaded bytes. Missing data is reported on stderr and yields null, as does a missing
     * property.
     */
    public ImageIcon resolveImage(SkinFrame frame, String name) {
        String value = getProperty(name);
        if (value != null) {
            byte[] data = frame.getSkinContentPane().loadBytes(value);
            if (data != null) return Skin.findImage(data);
            System.err.println("resolveImage() - data not found: " + value);
        }
        return null;
    }

    public Color resolveColor(String name, Color def) {
        String value = getProperty(name);
        if (value != null) {
            try {
                // A value that fails to parse leaves def unchanged.
                def = SAXHandler.parseEncodedColor(value);
            } catch (Exception ex) {
                // Ignore
            }
        }
        return def;
    }

}
