/*
 * Turns a text-edit description into one of four Swing text instances and attaches it to the
 * frame. realize resolves and checks the ComponentTextEdit template, then picks the instance by
 * flags in a fixed order: password first, then textField, then textPane, else a plain
 * InstanceTextEdit. Only the text-pane and plain variants can be wrapped in a skinned scroll pane,
 * which happens when a scroll-pane template ID is set. The other two return before that check. The
 * remaining settings are held with getters and setters and printed by output.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * FrameTextEdit implements the frame builder aspects of the edit
 */

public class FrameTextEdit
             extends FrameComponent
{
/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  public FrameTextEdit ()
  {
  }



  /**
   * dump data
   */

  @Override
  public void output ()
  {
    super.output();
    System.out.println ("\t\tPassword: " + password);
    System.out.println ("\t\tTextField: " + textField);
    System.out.println ("\t\tTextPane: " + textPane);
    System.out.println ("\t\tScrollPane: " + scrollPane);
    System.out.println ("\t\tText Wrap: " + wrap);
    System.out.println ("\t\tEditable: " + editable);
    System.out.println ("\t\tURL: " + url);
    System.out.println ("\t\tLength: " + length);
    System.out.println ("\t\tMinimum: " + minimum);
    System.out.println ("\t\tTemplate: " + textTemplate);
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
    InstanceQuery     instance;
    FrameScrollPane   scrollFrame;
    InstanceScrollPane scrollPaneInstance;


    component = frame.getSkin().findTemplate(getTemplate());
    if (component == null)
      throw new SkinException ("Unknown template ID: " + getTemplate());

    if ((component instanceof ComponentTextEdit) == false)
      throw new SkinException ("ComponentTextEdit expected: found " + component.getClass());


    // Password wins over every other flag: with password and textField both true, an
    // InstancePassword is built and the scrollPane setting is ignored.
    if (password == true)
    {
      InstancePassword i = new InstancePassword (frame, (ComponentTextEdit)component, this, getBorderInsets (frame.getSkin(), component));
      setSkinBounded (true);
      realizeParent (parent, i);
      realizeComponent (frame.getSkin(), i, component);
      return;
    }


    // A single-line field also returns early, so a scroll-pane ID has no effect on it.
    if (textField == true)
    {
      InstanceTextField i = new InstanceTextField (frame, (ComponentTextEdit)component, this, getBorderInsets (frame.getSkin(), component));
      setSkinBounded (true);
      realizeParent (parent, i);
      realizeComponent (frame.getSkin(), i, component);
      return;
    }


    // textPane chooses between the two multi-line instances; both continue into the scroll-pane
    // branch below.
    if (textPane == true)
      instance = new InstanceTextPane (frame, (ComponentTextEdit)component, this, getBorderInsets (frame.getSkin(), component));
    else
      instance = new InstanceTextEdit (frame, (ComponentTextEdit)component, this, getBorderInsets (frame.getSkin(), component));


    // Without a scroll-pane ID the edit is attached directly and the method ends.
    if (scrollPane == null)
    {
      setSkinBounded (true);
      realizeParent (parent, instance);
      realizeComponent (frame.getSkin(), instance, component);
      return;
    }


    // An ID that names no template is an error; a template that is found is cast to
    // ComponentScrollPane below.
    scrollPaneTemplate = frame.getSkin().findTemplate(scrollPane);
    if (scrollPaneTemplate == null)
      throw new SkinException ("Unknown scrollpane template ID: " + scrollPane);


    scrollFrame = new FrameScrollPane ();
    // The scroll pane gets its own frame with a copy of this edit's bounds, taking the place the
    // edit would have had. Its margins come from the scroll-pane template.
    scrollFrame.getBounds().copy (getBounds());
    scrollPaneInstance = new InstanceScrollPane (frame.getSkin(), frame, (ComponentScrollPane)scrollPaneTemplate, scrollFrame, scrollPaneTemplate.getAttributes().getMargins());

    // The edit becomes the viewport view, and the scroll pane's border is cleared before
    // realization. Unlike the table, the viewport border is left as realization sets it.
    scrollPaneInstance.setViewportView (instance.getBaseComponent());
    scrollPaneInstance.setBorder (null);
    scrollFrame.setSkinBounded (true);
    realizeParent (parent, scrollPaneInstance);
    realizeComponent (frame.getSkin(), (JScrollPane)scrollPaneInstance, component);
    // validate lays out the scroll pane with the edit now inside its viewport.
    scrollPaneInstance.validate();

  }



  /**
   * get fields
   */

  public boolean getPassword()                     { return (password); }
  public boolean getTextField()                    { return (textField); }
  public boolean getTextPane()                     { return (textPane); }
  public String  getScrollPane()                   { return (scrollPane); }
  public boolean getWrap()                         { return (wrap); }
  public boolean getEditable()                     { return (editable); }
  public String  getURL()                          { return (url); }
  public int     getLength()                       { return (length); }
  public int     getMinimum()                      { return (minimum); }
  public String  getTextTemplate()                 { return (textTemplate); }



  /**
   * set fields
   */

  public void setPassword (boolean v)              { password = v; }
  public void setTextField (boolean v)             { textField = v; }
  public void setTextPane (boolean v)              { textPane = v; }
  public void setScrollPane (String v)             { scrollPane = v; }
  public void setWrap (boolean v)                  { wrap = v; }
  public void setEditable (boolean v)              { editable = v; }
  public void setURL (String v)                    { url = v; }
  public void setLength (int v)                    { length = v; }
  public void setMinimum (int v)                   { minimum = v; }
  public void setTextTemplate (String v)           { textTemplate = v; }



/*#####################################################################################
 * PRIVATE FIELDS
 *###################################################################################*/
  private boolean      password = false;
  private boolean      textField = false;
  private boolean      textPane = false;
  /**
   * Editing is on by default, and the three type flags all start false, which selects the plain
   * InstanceTextEdit.
   */
  private boolean      editable = true;
  private boolean      wrap;
  /**
   * null means no scroll pane; url and textTemplate have the same null default.
   */
  private String       scrollPane = null;
  private String       url = null;
  /**
   * length, minimum and wrap have no initializer, so they start at 0 and false.
   */
  private int          length;
  private int          minimum;
  private String       textTemplate = null;
}
