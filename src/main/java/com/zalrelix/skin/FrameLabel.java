/*
 * Label element that becomes an InstanceLabel, either attached directly or wrapped in a scroll
 * pane when a scrollpane template ID is set. In the wrapped case a new FrameScrollPane carrying a
 * copy of the label's bounds represents the element in the parent. The label's component becomes
 * the viewport view, and the label template's border goes on the viewport. Justification and wrap
 * are read by other code through the getters.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FrameLabel extends FrameComponent {

    /**
     * Scrollpane template ID; null means the label is attached without scrolling.
     */
    private String                  scrollPane = null;
    /**
     * Defaults: justification 0 and wrapping on.
     */
    private int                     justification = 0;
    private boolean                 wrap = true;

    // ----------------------------------------------------

    @Override
    public void output() {
        super.output();
        System.out.println("\t\tScrollPane: " + scrollPane);
        System.out.println("\t\tJustification: " + justification);
        System.out.println("");
    }

    /**
     * Throws SkinException when either template ID is unknown; the instance is built before
     * choosing between the direct and the scrolled path.
     */
    @Override
    protected void realize(SkinFrame frame, JComponent baseComponent) throws SkinException {
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
        if (template == null) {
            throw new SkinException("Unknown template ID: " + getTemplate());
        }
        if (!(template instanceof ComponentTemplate)) {
            throw new SkinException("ComponentTemplate expected: found " + template.getClass());
        }

        // Create the component object
        InstanceLabel component = new InstanceLabel(frame, template, this,
                getBorderInsets(frame.getSkin(), template));
        // Direct path: the label itself is skin-bounded and attached.
        if (scrollPane == null) {
            setSkinBounded(true);

            // Set the parent and layout
            realizeParent(baseComponent, component);

            // Configure it
            realizeComponent(frame.getSkin(), component, template);
        } else {

            // Look up the scrollpane template
            ComponentTemplate scrollPaneTemplate = frame.getSkin().findTemplate(scrollPane);
            if (scrollPaneTemplate == null) {
                throw new SkinException("Unknown scrollpane template ID: " + scrollPane);
            }

            // Create a scrollpane to represent the element
            FrameScrollPane spElem = new FrameScrollPane();
            // The scroll pane takes the label's position and size.
            spElem.getBounds().copy(getBounds());
            // The found template is cast to ComponentScrollPane, so a template of another kind
            // fails here with a ClassCastException. The label template's margins are passed to the
            // scroll pane instance.
            InstanceScrollPane scrollPaneInstance = new InstanceScrollPane(frame.getSkin(), frame,
                    (ComponentScrollPane)scrollPaneTemplate, spElem,
                    template.getAttributes().getMargins());
            
            // Configure the scrollpane
            scrollPaneInstance.setViewportView(component.getBaseComponent());
            // The outer border is removed because realizeComponent puts the skin border on the
            // viewport instead.
            scrollPaneInstance.setBorder(null);
            // In this path the scroll pane, not the label, is flagged skin-bounded.
            spElem.setSkinBounded(true);

            // Set parent and layout
            realizeParent(baseComponent, scrollPaneInstance);

            // Configure the scrollpane
            realizeComponent(frame.getSkin(), (JScrollPane)scrollPaneInstance, template);
            // Lays out the scroll pane now that the view and viewport border are set.
            scrollPaneInstance.validate();
        }
    }

    public int getJustification() {
        return justification;
    }

    public void setJustification(int justification) {
        this.justification = justification;
    }

    public boolean getWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getScrollPane() {
        return scrollPane;
    }

    protected void setScrollPane(String scrollPane) {
        this.scrollPane = scrollPane;
    }

}
