/*
 * Turns a splitter description into a live InstanceSplitter. realize resolves the template ID
 * through the frame's skin, requires a ComponentSplitter, and builds the instance with the border
 * insets from getBorderInsets. It then turns on skin bounding, attaches the instance to the parent
 * and applies the template. The vertical and dynamicSizing flags are both true by default; getters
 * and setters expose them and output prints them.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * FrameSplitter implements the frame builder aspects of the splitter
 */

public class FrameSplitter
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameSplitter ()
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
    // Dynamic sizing is printed after orientation, and a blank line then ends this entry.
    System.out.println ("\t\tDynamic: " + dynamicSizing);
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
    ComponentTemplate    component;
    InstanceSplitter     instance;


    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentSplitter) == false)
      throw new SkinException ("ComponentSplitter expected: found " + component.getClass());


    // The cast to ComponentSplitter relies on the instanceof check just above.
    instance = new InstanceSplitter (frame.getSkin(), frame, (ComponentSplitter)component, this, getBorderInsets (frame.getSkin(), component));

    setSkinBounded (true);
    realizeParent (parent, instance);
    realizeComponent (frame.getSkin(), instance, component);
  }



  /**
   * get fields
   */

  public boolean getDynamicSizing()           { return (dynamicSizing); }
  public boolean getVertical()                { return (vertical); }



  /**
   * set fields
   */

  public void setDynamicSizing (boolean v)    { dynamicSizing = v; }
  public void setVertical (boolean v)         { vertical = v; }



/*#####################################################################################
 * PRIVATE FIELDS
 *###################################################################################*/
  private boolean                vertical = true;
  /**
   * Both flags start true, so a splitter is vertical with dynamic sizing unless setVertical or
   * setDynamicSizing turns them off.
   */
  private boolean                dynamicSizing = true;
}
