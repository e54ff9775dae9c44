/*
 * Builds a skinned table from a frame description, optionally inside a skinned scroll pane.
 * realize resolves and checks the ComponentTable template and creates the InstanceTable. With no
 * scroll-pane template ID it attaches the table straight to the parent. Otherwise it builds a
 * FrameScrollPane holding a copy of this table's bounds, puts the table in the scroll pane's
 * viewport and attaches the scroll pane in the table's place.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * FrameTable implements the frame builder aspects of the table
 */

public class FrameTable
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameTable ()
  {
    // null means the table is attached without a scroll pane; only the protected setScrollPane
    // changes it.
    scrollPane = null;
  }



  /**
   * dump data
   */

  @Override
  public void output ()
  {
    super.output();
    System.out.println ("\t\tScrollPane: " + scrollPane);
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
    ComponentTemplate scrollPaneTemplate;
    InstanceTable     instance;
    FrameScrollPane   scrollFrame;
    InstanceScrollPane scrollPaneInstance;


    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentTable) == false)
      throw new SkinException ("ComponentTable expected: found " + component.getClass());


    instance = new InstanceTable (frame, (ComponentTable)component, this, getBorderInsets (frame.getSkin(), component));


    // Without a scroll-pane ID the table itself is bounded and attached, and the method ends here.
    if (scrollPane == null)
    {
      setSkinBounded (true);
      realizeParent (parent, instance);
      realizeComponent (frame.getSkin(), instance, component);
      return;
    }


    // An ID that names no template fails realization; a template that is found is cast to
    // ComponentScrollPane below.
    scrollPaneTemplate = frame.getSkin().findTemplate(scrollPane);
    if (scrollPaneTemplate == null)
      throw new SkinException ("Unknown scrollpane template ID: " + scrollPane);


    scrollFrame = new FrameScrollPane ();
    // Copying the table's bounds puts the scroll pane exactly where the table would have been.
    scrollFrame.getBounds().copy (getBounds());
    scrollPaneInstance = new InstanceScrollPane (frame.getSkin(), frame, (ComponentScrollPane)scrollPaneTemplate, scrollFrame,
                                                 component.getAttributes().getMargins());


    // The table becomes the viewport view, and the scroll pane's border is cleared before
    // realization.
    scrollPaneInstance.setViewportView (instance.getBaseComponent());
    scrollPaneInstance.setBorder (null);
    scrollFrame.setSkinBounded (true);
    realizeParent (parent, scrollPaneInstance);
    realizeComponent (frame.getSkin(), (JScrollPane)scrollPaneInstance, component);
    // After realization the viewport border is moved out to the scroll pane and cleared on the
    // viewport, so the border surrounds the whole pane, scroll bars included; validate then lays
    // the pane out.
    scrollPaneInstance.setBorder (scrollPaneInstance.getViewportBorder());
    scrollPaneInstance.setViewportBorder (null);
    scrollPaneInstance.validate();
  }



  /**
   * get fields
   */

  public String getScrollPane()            { return (scrollPane); }



  /**
   * set fields
   */

  protected void setScrollPane (String v)  { scrollPane = v; }



/*#####################################################################################
 * PRIVATE FIELDS
 *###################################################################################*/
  private String scrollPane;
}
