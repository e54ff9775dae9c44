/*
 * Turns a scroll-bar description into a live InstanceScrollBar. realize resolves the template ID
 * through the frame's skin, accepts only a ComponentScrollBar, and builds the instance from the
 * skin, the frame, the template and this description. It then turns on skin bounding, attaches the
 * instance to the parent and applies the template, in that order. The vertical flag is true unless
 * changed; getVertical exposes it and output prints it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * FrameScrollBar implements the frame builder aspects of the scrollbar
 */

public class FrameScrollBar
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameScrollBar ()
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
    InstanceScrollBar instance;


    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    // Any other kind of template under this ID is rejected, and the message names its class.
    if ((component instanceof ComponentScrollBar) == false)
      throw new SkinException ("ComponentScrollBar expected: found " + component.getClass());


    // Unlike the panel, no border insets are passed here; the instance receives the skin as well
    // as the frame.
    instance = new InstanceScrollBar (frame.getSkin(), frame, component, this);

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
