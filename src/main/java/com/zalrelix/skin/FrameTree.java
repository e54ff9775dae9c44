/*
 * Turns a frame component into a tree widget. It looks up and checks the ComponentTree template
 * the same way FrameContainer does, then builds the instance. With no scroll pane name, it
 * attaches the tree directly. Otherwise it wraps the tree in a new scroll pane that takes the
 * tree's bounds and the template's margins, and attaches that scroll pane in the tree's place.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * FrameTree builds a tree from a ComponentTree template, inside a scroll pane when one is named.
 */
public class FrameTree
             extends FrameComponent
{
  /**
   * Scroll pane template name, set by setScrollPane; null means the tree is attached without one.
   */
  private String scrollPane = null;

  @Override
  public void output ()
  {
    super.output();
    System.out.println ("\t\tScrollPane: " + scrollPane);
    System.out.println ("");
  }

  @Override
  protected void realize (SkinFrame frame, JComponent parent) throws SkinException
  {
    ComponentTemplate component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentTree) == false)
      throw new SkinException ("ComponentTree expected: found " + component.getClass());

    InstanceTree instance = new InstanceTree (frame, (ComponentTree)component, this, getBorderInsets (frame.getSkin(), component));

    if (scrollPane == null)
    {
      setSkinBounded (true);
      realizeParent (parent, instance);
      realizeComponent (frame.getSkin(), instance, component);
      return;
    }

    // This step checks only that the scroll pane template exists. The cast below expects a
    // ComponentScrollPane and throws ClassCastException for any other template type.
    ComponentTemplate scrollPaneTemplate = frame.getSkin().findTemplate(scrollPane);
    if (scrollPaneTemplate == null)
      throw new SkinException ("Unknown scrollpane template ID: " + scrollPane);

    // The scroll pane takes the tree's place and bounds; the tree sits in its viewport.
    FrameScrollPane scrollFrame = new FrameScrollPane ();
    scrollFrame.getBounds().copy (getBounds());
    InstanceScrollPane scrollPaneInstance = new InstanceScrollPane (frame.getSkin(), frame, (ComponentScrollPane)scrollPaneTemplate, scrollFrame,
                                                 component.getAttributes().getMargins());
    scrollPaneInstance.setViewportView (instance.getBaseComponent());
    scrollPaneInstance.setBorder (null);
    // The bounded flag goes on the scroll frame, not on the tree's own frame component, because
    // the scroll pane is what gets placed in the parent.
    scrollFrame.setSkinBounded (true);
    realizeParent (parent, scrollPaneInstance);
    realizeComponent (frame.getSkin(), (JScrollPane)scrollPaneInstance, component);
    // validate lays out the scroll pane and its viewport now that the tree view and parent are
    // both in place.
    scrollPaneInstance.validate();
  }

  protected void setScrollPane (String v)  { scrollPane = v; }
}
