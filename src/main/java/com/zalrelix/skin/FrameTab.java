/*
 * Turns a tab description into a live InstanceTab. realize resolves the template ID through the
 * frame's skin, requires a ComponentTab, and builds the instance with the border insets from
 * getBorderInsets. It then turns on skin bounding, attaches the instance to the parent and applies
 * the template. placement holds a SwingConstants side, TOP unless setPlacement changes it; output
 * prints only the inherited fields.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * FrameTab implements the frame builder aspects of the tab
 */

public class FrameTab
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameTab ()
  {
  }


  /**
   * dump data
   */

  @Override
  public void output ()
  {
    super.output();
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
    InstanceTab       instance;


    // An ID missing from the skin fails realization before any instance is built.
    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    // Templates of other kinds under this ID are rejected before the cast below.
    if ((component instanceof ComponentTab) == false)
      throw new SkinException ("ComponentTab expected: found " + component.getClass());


    // Placement is not passed as a value here; the instance receives this whole description
    // instead.
    instance = new InstanceTab (frame, (ComponentTab)component, this, getBorderInsets (frame.getSkin(), component));

    setSkinBounded (true);
    realizeParent (parent, instance);
    realizeComponent (frame.getSkin(), instance, component);
  }



  /**
   * get fields
   */

  public int getPlacement()             { return (placement); }



  /**
   * set fields
   */

  public void setPlacement (int v)      { placement = v; }



/*#####################################################################################
 * PRIVATE FIELDS
 *###################################################################################*/
  private int         placement = SwingConstants.TOP;
}
