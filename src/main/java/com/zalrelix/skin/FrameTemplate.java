/*
 * Holds one frame of a skin and turns it into live Swing components. Its settings cover sizing
 * limits, margins, colours and images, control-pane settings, a link list and an ordered list of
 * FrameComponent descriptions. copy and cloneIndexed produce new templates whose component lists
 * are rebuilt from per-component copies, and cloneIndexed also renames the frame with an index
 * suffix. realize can build a title container from a second template and a content container
 * inside a SkinWindow. realizeComponents then passes over the components repeatedly, attaching
 * each one only after the component named by its parent tag has a base component. realize is
 * synchronized, so two realizations of one template never interleave their writes to
 * baseComponent.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * FrameTemplate defines a frame within a skin
 */

public class FrameTemplate
implements Cloneable
{
  /**
   * Ordered list of FrameComponent entries. Order matters: realizeComponents tries them front to
   * back in each pass, and findByTag and findById return the first match.
   */
  protected ArrayList        components;
  private Color              background = Color.GRAY;
  private Color              frameBackground = Color.GRAY;
  private ImageIcon          backgroundImage = null;
  private ImageIcon          controlImage;
  private ArrayList          links;
  private SkinRegion         skinRegion  = null;
  private Dimension          maxSize;
  private Dimension          minSize;
  private int                componentHeight = 100;
  private int                componentWidth  = 100;
  /**
   * Left, top, right and bottom margins in slots 0 to 3, the order output prints them. getMargins
   * hands out this array itself, so writes by callers change the template, and copies made by
   * clone share it.
   */
  private int[]              margins = { 0, 0, 0, 0 };
  private int                accessible;
  /**
   * Only templates created with clonable true can be duplicated through cloneIndexed; for any
   * other template it returns null.
   */
  protected boolean          clonable;
  private boolean            singleton = true;
  private boolean            dynamicSizing = true;
  private boolean            backgroundImageTiled = false;
  private boolean            sizeable = false;
  private boolean            decorated = true;
  private boolean            popup = false;
  private boolean            controlPane;
  private String             autoSizeHeight = null;
  private String             autoSizeWidth = null;
  private String             border;
  private String             controlPath;
  private String             title;
  private String             titleText;

  private String             name;
  protected String           location;
  protected String           origin;
  protected String           skinId;
  protected SkinResourceLoader resourceLoader;


/*#####################################################################################
 * PUBLIC METHODS
 *###################################################################################*/
  /**
   * creator
   */

  public FrameTemplate (String skinID, SkinResourceLoader loader, String orig, String locat, boolean clone)
  {
    super ();

    name         = "";
    components   = new ArrayList();
    links        = new ArrayList();
    // Default limits are at least 32 by 32 and at most 10000 by 10000. The setMin and setMax
    // methods change these per side by writing into the Dimension objects in place.
    maxSize      = new Dimension (10000, 10000);
    minSize      = new Dimension (32, 32);
    accessible   = 65535;
    controlPane  = false;
    controlPath  = null;
    controlImage = null;
    title        = null;
    titleText    = null;
    border       = null;
    skinId       = skinID;
    origin       = orig;
    location     = locat;
    clonable     = clone;
    resourceLoader = loader;
  }



  /**
   * get name
   */

  public String getName()                  { return (name); }



  /**
   * copy - copy everything
   */

  protected FrameTemplate copy ()
  {
    FrameTemplate           template;
    FrameComponent          copyFrom;
    FrameComponent          copyTo;
    int                     i;


    try
    {
      // Object.clone copies fields shallowly, so the copy shares links, margins, minSize and
      // maxSize with this template; only the component list is rebuilt below.
      template = (FrameTemplate)clone();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
      return (null);
    }

    template.components = new ArrayList();
    for (i=0; i<components.size(); i++)
    {
      copyFrom = (FrameComponent)components.get(i);
      // The new list is filled with copyDetached results in the same order, so indices and the
      // front-to-back realization order carry over.
      copyTo   = copyFrom.copyDetached ();
      template.components.add(copyTo);
    }

    return (template);
  }



  /**
   * cloneIndexed - copy with indexed components
   */

  protected FrameTemplate cloneIndexed (int index)
  {
    FrameTemplate           template;
    FrameComponent          copyFrom;
    FrameComponent          copyTo;
    int                     i;


    // A template not marked clonable at construction cannot be indexed; callers get null and must
    // handle it.
    if (clonable == false)
      return (null);


    try
    {
      template = (FrameTemplate)clone();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
      return (null);
    }

    // The copy is named after this template with the index appended; for example "chat" with index
    // 3 becomes "chat.3".
    template.name = name + "." + index;

    template.components = new ArrayList();
    for (i=0; i<components.size(); i++)
    {
      copyFrom = (FrameComponent)components.get(i);
      // Each component is copied with copyIndexed using the same index, and list order is kept.
      copyTo   = copyFrom.copyIndexed (index);
      template.components.add(copyTo);
    }

    return (template);
  }



  /**
   * output - dump skin frame
   */

  public void output ()
  {
    int                     i;


    System.out.println ("\tFrame ID: " + name);
    System.out.println ("\tFrame Sizable: " + sizeable);
    System.out.println ("\tFrame Min Size: " + minSize);
    System.out.println ("\tFrame Max Size: " + maxSize);
    System.out.println ("\tMargins: \n\t\tL-" + margins[0] + "\n\t\tT-" + margins[1] + "\n\t\tR-" + margins[2] + "\n\t\tB-" + margins[3]);
    System.out.println ("\tFrame Component Width: " + componentWidth);
    System.out.println ("\tFrame Component Height: " + componentHeight);
    System.out.println ("\tFrame Border: " + border);
    System.out.println ("\tFrame Title: " + title);
    System.out.println ("\tFrame Text: " + titleText);
    // Background prints as red.green.blue; for example the default Color.GRAY prints as
    // 128.128.128.
    System.out.println ("\tBackground: " + background.getRed() + "." + background.getGreen() + "." + background.getBlue());

    System.out.println ("");
    System.out.println ("\tControl Pane: " + controlPane);
    System.out.println ("\tControl Path: " + controlPath);
    System.out.println ("\tControl Pane Image: " + controlImage);
    System.out.println ("\tControl Pane Accessibility: " + accessible);

    // The link section is printed only when at least one link exists, while the component count is
    // always printed, even when it is 0.
    if (links.size() > 0)
    {
      System.out.println ("");
      System.out.println ("\t" + links.size() + " links found");
      System.out.println ("");
      for (i=0; i<links.size(); i++)
        System.out.println ("\tControl Pane Link: " + (String)links.get(i));
    }

    System.out.println ("");
    System.out.println ("\t" + components.size() + " instance components found");
    System.out.println ("");


    for (i=0; i<components.size(); i++)
      ((FrameComponent)components.get(i)).output();


    System.out.println ("");
  }



/*#####################################################################################
 * PROTECTED METHODS
 *###################################################################################*/
  public String getAutoSizeWidth ()                    { return (autoSizeWidth); }
  protected void setAutoSizeWidth (String v)           { autoSizeWidth = v; }



  public String getAutoSizeHeight ()                   { return (autoSizeHeight); }
  protected void setAutoSizeHeight (String v)          { autoSizeHeight = v; }



  public boolean getDynamicSizing ()                   { return (dynamicSizing); }
  protected void setDynamicSizing (boolean v)          { dynamicSizing = v; }



  public boolean getPopup ()                           { return (popup); }
  protected void setPopup (boolean v)                  { popup = v; }



  public boolean getDecorated ()                       { return (decorated); }
  protected void setDecorated (boolean v)              { decorated = v; }



  public SkinRegion getSkinRegion()                    { return (skinRegion); }
  protected void setSkinRegion (SkinRegion v)          { skinRegion = v; }



  protected void setName (String v)                    { name = v; }



  public boolean getSizeable()                         { return (sizeable); }
  protected void setSizeable (boolean v)               { sizeable = v; }



  public boolean getSingleton()                        { return (singleton); }
  protected void setSingleton (boolean v)              { singleton = v; }



  public int getMinWidth()                             { return (minSize.width); }
  protected void setMinWidth (int w)                   { minSize.width = w; }



  public int getMinHeight()                            { return (minSize.height); }
  protected void setMinHeight (int h)                  { minSize.height = h; }



  public int getMaxWidth()                             { return (maxSize.width); }
  protected void setMaxWidth (int w)                   { maxSize.width = w; }



  public int getMaxHeight()                            { return (maxSize.height); }
  protected void setMaxHeight (int h)                  { maxSize.height = h; }



  public int[] getMargins()                            { return (margins); }
  /**
   * s selects the side in the same 0 to 3 order as margins (left, top, right, bottom); a value
   * outside that range throws ArrayIndexOutOfBoundsException.
   */
  protected void setMargin (int s, int v)              { margins[s] = v; }



  public int getComponentWidth()                       { return (componentWidth); }
  protected void setComponentWidth (int v)             { componentWidth = v; }



  public int getComponentHeight()                      { return (componentHeight); }
  protected void setComponentHeight (int v)            { componentHeight = v; }



  public int getAccessible()                           { return (accessible); }
  protected void setAccessible (int v)                 { accessible = v; }



  public boolean getControlPane()                      { return (controlPane); }
  protected void setControlPane (boolean v)            { controlPane = v; }



  public String getBorder()                            { return (border); }
  protected void setBorder (String v)                  { border = v; }



  public String getControlPath()                       { return (controlPath); }
  protected void setControlPath (String v)             { controlPath = v; }



  public ImageIcon getControlImage()                   { return (controlImage); }
  /**
   * A null byte array leaves the current image unchanged rather than clearing it; non-null bytes
   * are resolved through Skin.findImage.
   */
  protected void setControlImage (byte[] bytes)        { if (bytes != null) controlImage = Skin.findImage (bytes); }



  public String getTitle()                             { return (title); }
  protected void setTitle (String v)                   { title = v; }



  public String getTitleText()                         { return (titleText); }
  protected void setTitleText (String v)               { titleText = v; }



  public Color getBackground()                         { return (background); }
  protected void setBackground (Color c)               { background = c; }



  public Color getFrameBackground()                    { return (frameBackground); }
  protected void setFrameBackground (Color c)          { frameBackground = c; }



  public ImageIcon getBackgroundImage()                { return (backgroundImage); }
  /**
   * Same null rule as setControlImage: null keeps the existing background image.
   */
  protected void setBackgroundImage (byte[] bytes)     { if (bytes != null) backgroundImage = Skin.findImage (bytes); }



  public boolean getBackgroundImageTiled()             { return (backgroundImageTiled); }
  protected void setBackgroundImageTiled (boolean v)   { backgroundImageTiled = v; }



  protected void addLink (String link)
  {
    // Duplicates, judged by equals, are ignored, so each link appears at most once and keeps its
    // first position.
    if ((links.contains(link)) == false)
      links.add (link);
  }

  /**
   * Returns the live list, so changes made by callers bypass the duplicate check in addLink.
   */
  public ArrayList getLinks()                          { return (links); }



  /**
   * No duplicate check happens here; adding the same component twice puts it in the list twice.
   */
  protected void addComponent (FrameComponent component) { components.add(component); }



  /**
   * findByTag - find a component by searching for its tag
   */

  protected FrameComponent findByTag (String tag)
  {
    FrameComponent         component;
    int                    i;


    // A null tag matches nothing, including components whose own tag is null.
    if (tag == null)
      return (null);

    for (i=0; i<components.size(); i++)
    {
      component = (FrameComponent)components.get(i);
      // Untagged components are skipped, so they can never be found as a parent.
      if (component.getTag() == null)
        continue;

      if (component.getTag().equals(tag) == true)
        return (component);
    }

    return (null);
  }



  /**
   * findById - find a component by searching for its id
   */

  protected FrameComponent findById (String id)
  {
    FrameComponent         component;
    int                    i;


    for (i=0; i<components.size(); i++)
    {
      component = (FrameComponent)components.get(i);
      // Matches by equals on each component's ID; a null id matches nothing because equals(null)
      // is false.
      if (component.getID().equals(id) == true)
        return (component);
    }

    return (null);
  }



  /**
   * clear all base components before performing a realization
   */

  private void clearRealizations (FrameTemplate template)
  {
    int                    i;
    FrameComponent         component;


    for (i=0; i<template.components.size(); i++)
    {
      component = (FrameComponent)template.components.get(i);
      // Clearing every baseComponent makes realizeComponents treat all components as not yet
      // realized, including those realized by an earlier call.
      component.baseComponent = null;
    }
  }



  /**
   * getParentRealize - find the parent of component
   *
   * the parent is looked up by tag; an unknown parent is cleared
   */

  protected ParentRealize getParentRealize (FrameComponent component)
  {
    FrameComponent         compo;
    ParentRealize          realize;


    realize = new ParentRealize();


    // A component with no parent tag goes straight onto the container passed to realizeComponents.
    if (component.getParent() == null)
    {
      realize.canRealize = true;
      return (realize);
    }


    compo = findByTag (component.getParent());
    if (compo == null)
    {
      // A parent tag that names no component in this template is erased from the component, so
      // later realizations also treat it as top-level.
      component.setParent (null);
      realize.canRealize = true;
      return (realize);
    }

    // A known parent can be used only once its baseComponent is set. Until then canRealize stays
    // false and parent stays null, and the component waits for a later pass.
    realize.canRealize = (compo.baseComponent != null);
    realize.parent = compo.baseComponent;


    return (realize);
  }



  /**
   * realizeComponents
   */

  private void realizeComponents (SkinFrame frame, FrameTemplate template, JPanel parent) throws SkinException
  {
    FrameComponent          compo;
    ParentRealize           realize;
    boolean                 done;
    int                     i;


    if (template == null)
      return;


    // Without this step, stale base components from a previous realization would be mistaken for
    // finished ones and skipped.
    clearRealizations (template);

    done = false;
    while (done == false)
    {
      // done is reset to true at the start of each pass and set false only when some component
      // must wait for its parent, so a pass in which every remaining component could be attempted
      // ends the loop.
      done = true;

      // Example: if child C comes before its parent P in the list, the first pass defers C and
      // realizes P; once P's realize has set its baseComponent, the next pass attaches C to it.
      for (i=0; i<template.components.size(); i++)
      {
        compo = (FrameComponent)template.components.get(i);
        // Components that already have a base component are not realized again in this call.
        if (compo.baseComponent != null)
          continue;

        // parent component must be realized first
        realize = getParentRealize (compo);
        if (realize.canRealize == true)
        {
          // Children attach to their parent's base component; top-level components attach to the
          // container given to this method.
          if (realize.parent != null)
            compo.realize (frame, realize.parent);
          else
            compo.realize (frame, parent);
        }
        else
          done = false;
      }
    }
  }



  /**
   * realize - create the instances
   */

  protected synchronized void realize (SkinFrame frame, FrameTemplate containerFrameTemplate, int[] formFrameMargins, JPanel parent) throws SkinException
  {
    ComponentTemplate       skinComponent;
    FramePanel              fcontainer;
    InstancePanel           icontainer;
    // Zero margins are used for the content container when no container frame template applies.
    int[]                   formFrameContainerMargins = new int[] { 0, 0, 0, 0 };
    JPanel                  containerFrameComponent = parent; // default will be the component itself


    // -------------------------------------------------------------------------------------
    // within a window, everything is wrapped within a content container that
    // is inset by the margins of the container frame template
    // -------------------------------------------------------------------------------------
    if ((containerFrameTemplate != null) && (parent instanceof SkinWindow))
    {
      // The container template's margins array is only read here, to position the content
      // container below.
      formFrameContainerMargins = containerFrameTemplate.getMargins();

      // -------------------------------------------------------------------------------------
      // create title container
      // -------------------------------------------------------------------------------------
      skinComponent = new ComponentTemplate();
      skinComponent.getAttributes().setOpaque(false);

      Insets currentInsets  = new Insets(0, 0, 0, 0);
      Border br = parent.getBorder();
      // When the window's border is a SkinBorder, the title container is offset by that border's
      // insets; any other border, or none, gives an offset of 0,0.
      if (br instanceof SkinBorder)
      {
        SkinBorder sb = (SkinBorder)br;
        currentInsets = sb.getBorderInsets(parent);
      }

      fcontainer = new FramePanel ();
      fcontainer.getBounds().setX      ("" + currentInsets.left);
      fcontainer.getBounds().setY      ("" + currentInsets.top);
      // Size is given as expressions on the parent's size, reduced by the form frame's left plus
      // right and top plus bottom margins. For example, margins {4, 20, 4, 4} give
      // "parent.width-8" and "parent.height-24".
      fcontainer.getBounds().setWidth  ("parent.width-" + (formFrameMargins[0]+formFrameMargins[2]));
      fcontainer.getBounds().setHeight ("parent.height-" + (formFrameMargins[1]+formFrameMargins[3]));
      // Created with zero insets and registered with the window as its title container before
      // being attached.
      icontainer = new InstancePanel (frame, skinComponent, fcontainer, new Insets(0, 0, 0, 0));
      ((SkinWindow)parent).setTitleContainer (icontainer);
      // The content container created next is attached to this title container instead of to the
      // window.
      containerFrameComponent = icontainer;

      // prepare frame instance and realize on container
      fcontainer.setSkinBounded (true);
      fcontainer.realizeParent (parent, icontainer);
      fcontainer.realizeComponent (frame.getSkin(), icontainer, skinComponent);

      // The container frame template's own components are realized into the title container, using
      // the same parent-first passes.
      realizeComponents (frame, containerFrameTemplate, icontainer);
    }


    // Every window gets a content container, with or without a container frame template;
    // non-window parents receive the components directly.
    if (parent instanceof SkinWindow)
    {
      // -------------------------------------------------------------------------------------
      // create content container
      // -------------------------------------------------------------------------------------
      skinComponent = new ComponentTemplate();
      skinComponent.getAttributes().setOpaque(false);

      fcontainer = new FramePanel ();
      fcontainer.getBounds().setX      ("" + formFrameContainerMargins[0]);
      fcontainer.getBounds().setY      ("" + formFrameContainerMargins[1]);
      // The content container sits at the left and top margins, narrowed by left plus right and
      // shortened by top plus bottom. For example, margins {10, 30, 10, 10} give x 10, y 30,
      // "parent.width-20" and "parent.height-40".
      fcontainer.getBounds().setWidth  ("parent.width-" + (formFrameContainerMargins[0]+formFrameContainerMargins[2]));
      fcontainer.getBounds().setHeight ("parent.height-" + (formFrameContainerMargins[1]+formFrameContainerMargins[3]));
      icontainer = new InstancePanel (frame, skinComponent, fcontainer, new Insets(0, 0, 0, 0));
      ((SkinWindow)parent).setContentContainer (icontainer);

      // prepare frame instance and realize on container
      fcontainer.setSkinBounded (true);
      // Attached to the title container when one was built, otherwise directly to the window.
      fcontainer.realizeParent (containerFrameComponent, icontainer);
      fcontainer.realizeComponent (frame.getSkin(), icontainer, skinComponent);
      // From here on the content container is the parent for this template's top-level components.
      parent = icontainer;

    }

    // This template's components are realized last, after any title container content.
    realizeComponents (frame, this, parent);
  }



/*#####################################################################################
 * PRIVATE CLASSES
 *###################################################################################*/
  /**
   * data struct for determining if a component can be realized immediately
   */

  private class ParentRealize {
    /**
     * parent is the base component to attach to, or null to use the default container; canRealize
     * stays false until the parent is ready.
     */
    public JComponent        parent = null;
    public boolean           canRealize = false;
  };
}
