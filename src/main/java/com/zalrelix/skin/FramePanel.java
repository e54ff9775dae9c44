/*
 * Builds a skinned panel from a frame description: realize looks up the template named by
 * getTemplate() in the frame's skin and wraps it in an InstancePanel with insets from
 * getBorderInsets. It then turns on skin bounding, attaches the panel to the given parent and
 * applies the template, in that order.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * FramePanel implements the frame builder aspects of the panel
 */

public class FramePanel
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FramePanel ()
  {
  }



  /**
   * dump data
   */

  @Override
  public void output ()
  {
    super.output();
    // Blank line separating this entry from the next one in the frame dump.
    System.out.println ("");
  }



/*#####################################################################################
 * PROTECTED METHODS
 *###################################################################################*/
  /**
   * realize component and attach to parent
   */

  @Override
  protected void realize (SkinFrame frame, JComponent parent) throws SkinException
  {
    ComponentTemplate component;
    InstancePanel     instance;


    // A template ID unknown to the skin aborts the frame's realization with SkinException.
    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentTemplate) == false)
      throw new SkinException ("ComponentTemplate expected: found " + component.getClass());

    instance = new InstancePanel (frame, component, this, getBorderInsets (frame.getSkin(), component));

    setSkinBounded (true);
    realizeParent (parent, instance);
    realizeComponent (frame.getSkin(), instance, component);
  }
}
