/*
 * Turns a frame component into a live container panel. It looks up the template by name in the
 * frame's skin and throws SkinException if the template is missing or is not a ComponentContainer.
 * It then builds the instance with border insets from the skin.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * FrameContainer builds a container: a panel painted with its ComponentContainer's base image.
 */
public class FrameContainer extends FrameComponent
{
  @Override
  public void output ()
  {
    super.output();
    System.out.println ("");
  }

  @Override
  protected void realize (SkinFrame frame, JComponent parent) throws SkinException
  {
    ComponentTemplate component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentContainer) == false)
      throw new SkinException ("ComponentContainer expected: found " + component.getClass());

    InstanceContainer instance = new InstanceContainer (frame, (ComponentContainer)component, this, getBorderInsets (frame.getSkin(), component));

    // The steps run in order: mark the component as bounded, attach the instance to the parent,
    // then apply the template.
    setSkinBounded (true);
    realizeParent (parent, instance);
    realizeComponent (frame.getSkin(), instance, component);
  }
}
