/*
 * List element that becomes an InstanceList, attached directly or, when a scrollpane template ID
 * is set, inside an InstanceScrollPane. That scroll pane copies the list's bounds, shows the list
 * as its viewport view, and carries the list template's border on the viewport. realize rejects
 * templates that are not ComponentList.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FrameList extends FrameComponent {

    /**
     * Scrollpane template ID; null attaches the list without scrolling.
     */
    private String                  scrollPane = null;

    // ----------------------------------------------------

    @Override
    public void output() {
        super.output();
        System.out.println("\t\tScrollPane: " + scrollPane);
        System.out.println("");
    }

    @Override
    protected void realize(SkinFrame frame, JComponent baseComponent) throws SkinException {
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
        if (template == null) {
            throw new SkinException("Unknown template ID: " + getTemplate());
        }
        // A list needs a ComponentList template, unlike labels and images.
        if (!(template instanceof ComponentList)) {
            throw new SkinException("ComponentList expected: found " + template.getClass());
        }

        // Create the component object
        InstanceList component = new InstanceList(frame, (ComponentList)template, this,
                getBorderInsets(frame.getSkin(), template));

        // Direct path: the list itself is skin-bounded and attached.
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
            // The scroll pane takes the list's position and size.
            spElem.getBounds().copy(getBounds());
            InstanceScrollPane scrollPaneInstance = new InstanceScrollPane(frame.getSkin(), frame,
                    (ComponentScrollPane)scrollPaneTemplate, spElem,
                    template.getAttributes().getMargins());

            // Configure the scrollpane
            scrollPaneInstance.setViewportView(component.getBaseComponent());
            // Outer border cleared because the skin border is put on the viewport by
            // realizeComponent.
            scrollPaneInstance.setBorder(null);
            spElem.setSkinBounded(true);

            // Set parent and layout
            realizeParent(baseComponent, scrollPaneInstance);

            // Configure the scrollpane
            realizeComponent(frame.getSkin(), (JScrollPane)scrollPaneInstance, template);
            // Lays out after the view and viewport border are in place.
            scrollPaneInstance.validate();
        }
    }

    public String getScrollPane() {
        return scrollPane;
    }

    protected void setScrollPane(String scrollPane) {
        this.scrollPane = scrollPane;
    }

}
