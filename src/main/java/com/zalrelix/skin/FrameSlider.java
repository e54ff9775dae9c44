/*
 * Turns a slider description into a live InstanceSlider. realize resolves the template ID through
 * the frame's skin, accepts only a ComponentSlider, and builds the instance from the skin, the
 * frame, the template and this description. It then turns on skin bounding, attaches the instance
 * to the parent and applies the template, in that order. vertical defaults to true, and output
 * prints it after the inherited fields.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * FrameSlider implements the frame builder aspects of the slider
 */

public class FrameSlider
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameSlider ()
  {
  }



  /**
   * dump data
   */

  @Override
  public void output ()
  {
    super.output();
    System.out.println ("\t\tVertical: " + vertical);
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
    InstanceSlider    instance;


    // A null lookup result means the skin has no template with this ID, which ends realization
    // with SkinException.
    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    // The template must be a slider template; otherwise the message includes the class that was
    // found.
    if ((component instanceof ComponentSlider) == false)
      throw new SkinException ("ComponentSlider expected: found " + component.getClass());


    instance = new InstanceSlider (frame.getSkin(), frame, component, this);

    setSkinBounded (true);
    realizeParent (parent, instance);
    realizeComponent (frame.getSkin(), instance, component);
  }



  /**
   * get fields
   */

  public boolean getVertical()                { return (vertical); }



  /**
   * set fields
   */

  public void setVertical (boolean v)         { vertical = v; }



/*#####################################################################################
 * PRIVATE FIELDS
 *###################################################################################*/
  private boolean vertical = true;
}
