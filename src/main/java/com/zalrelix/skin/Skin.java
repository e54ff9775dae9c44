package com.zalrelix.skin;

import com.zalrelix.audio.AudioManager;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.skin.theme.ThemeManager;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.xml.sax.SAXException;

/**
 * Core runtime class for loading and holding all of a skins runtime resources. This includes skin
 * properties, component templates, frame templates, the image cache, the control pane and so on.
 * Once loaded, several runtime services are provided by this class that allows actions and event
 * handlers to be hooked up to the application framework.
 */
public final class Skin
{
  // Constants
  public static final String POSTLOAD = "postload";


  protected static final int MODE_NORMAL = 0;
  protected static final int MODE_FOCUSED = 1;
  protected static final int MODE_PRESSED = 2;
  protected static final int MODE_DISABLED = 3;
  protected static final int MODE_SELECTED = 4;

  protected static final int ALIGN_NONE = 0;
  protected static final int ALIGN_START = 2;
  protected static final int ALIGN_MIDDLE = 3;
  protected static final int ALIGN_END = 4;

  public static final int JUSTIFY_LEFT = 0;
  public static final int JUSTIFY_RIGHT = 1;
  public static final int JUSTIFY_CENTER = 2;

  private final static String DEFAULT_TABLE_NAME = "default"; // Name used to
  // reference
  // default language
  // table

  protected final static boolean ENABLED = true;
  protected final static boolean DISABLED = false;

  static public final int HYPER_NORMAL = 0;
  static public final int HYPER_ROLLOVER = 1;
  static public final int HYPER_PUSHED = 2;
  /**
   * The number of HYPER_* states. It matches the length of hyperlinkColors.
   */
  static public final int HYPER_COUNT = 3;

  // Skin Metadata
  private String name = "Name not set";
  private String author = "Author not set";
  private String description = "Description not set";
  private String version = "1.0.0.0";

  // Resource path - used to determine the path to resources such as images, etc.
  private String resourcePath = "";

  // Skin "focus" color
  private Color focusColor = new Color(0, 0, 0);

  // Selection Preview and Icon
  private ImageIcon preview = null;
  private ImageIcon icon = null;

  // Dispatch Helper Threads
  private static ArrayList dispatchHelperThreads = new ArrayList();

  private Hashtable cursors = new Hashtable(); // SkinCursor

  // Image Table
  private static ImageTable imageTable = new ImageTable(); // Image

  // MenuItem Table
  private Hashtable menuItems = new Hashtable(); // MenuItem

  // ComponentTemplates
  private final List componentTemplates = Collections.synchronizedList(new ArrayList());

  // FrameTemplates
  private final Hashtable frameTemplates = new Hashtable();

  // FrameBorders
  private Hashtable frameBorders = new Hashtable(); // FrameBorder

  // Constants - Used for defines
  private Hashtable constants = new Hashtable(); // String

  // Properties - Used for general properties not tied to components
  private Hashtable properties = new Hashtable(); // String

  // State Values - Used for state action condition values
  private Hashtable stateValues = new Hashtable(); // String

  // String tables - Used for various languages supported by the skin
  private Hashtable stringTables = new Hashtable(); // Hashtable of strings

  // State actions
  private final List stateTriggers = Collections.synchronizedList(new ArrayList()); // SkinStateTrigger

  // Jar file to load skin files from
  private String jarFile = null;

  // Application Bridge
  private ApplicationBridge bridge = null;

  // Skin Menu
  public SkinMenu skinMenu = new SkinMenu(this);

  // Application registry
  public SkinRegistry registry = new SkinRegistry(this);

  // Skin Utility
  public SkinUtility utility = new SkinUtility(this);

  // Audio Manager
  public AudioManager audio = new AudioManager();

  // Action debug
  private boolean debugAction = false;

  // Evaluate debug
  private boolean debugEval = false;

  // ToolTip details
  private Color toolTipForeground = null;
  private Color toolTipBackground = null;
  private Color toolTipDisabledForeground = null;
  private Color toolTipDisabledBackground = null;
  private Border toolTipBorder = null;

  // Default color for hyperlinks - index = HYPER_* state
  private static Color hyperlinkColors[] =
  {
    Color.BLUE, Color.ORANGE, Color.ORANGE
  };

  // Edit context menu
  private SkinTextEditContextMenu editContextMenu = new SkinTextEditContextMenu(this);

  // Language IDs
  private ArrayList loadedLanguages = new ArrayList(); // String's

  // Flag to validate threads
  public final static boolean validateThread = true;

  public final static SkinRepaintManager repaintManager = new SkinRepaintManager();

  private ThemeManager themeManager = new ThemeManager(this);

  /**
   * Read once when the class loads. Call resetDesktopProperties to pick up later changes in the
   * desktop settings.
   */
  private static Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty(
      "awt.font.desktophints"); // Preferred Font Rendering Hints

  public void setDebug(boolean action, boolean eval)
  {
    this.debugAction = action;
    this.debugEval = eval;
  }

  public boolean getDebugAction()
  {
    return debugAction;
  }

  public boolean getDebugEval()
  {
    return debugEval;
  }

  public static void resetDesktopProperties()
  {
    // Re-reads the font rendering hints, for example after the desktop settings change.
    desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
  }

  public static void prepareGraphics(Graphics g)
  {
    // A null graphics context is reported and skipped rather than thrown.
    if (g == null)
    {
      Toolbox.reportException("Graphics is null");
      return;
    }

    // The desktop may provide no font hints, in which case rendering is left unchanged. g must be
    // a Graphics2D.
    if (desktopHints != null)
      ((Graphics2D) g).addRenderingHints(desktopHints);
  }

  public static void registerDispatchHelperThread(Thread helperThread)
  {
    // Registered threads pass validateThread as if they were the dispatch thread, until they are
    // unregistered.
    synchronized (dispatchHelperThreads)
    {
      dispatchHelperThreads.add(helperThread);
    }
  }

  public static void unregisterDispatchHelperThread(Thread helperThread)
  {
    synchronized (dispatchHelperThreads)
    {
      dispatchHelperThreads.remove(helperThread);
    }
  }

  public static void validateThread()
  {
    // Only the event dispatch thread and registered helper threads may proceed unreported. Any
    // other thread is reported to the repaint manager, and the call still returns normally.
    if (EventQueue.isDispatchThread())
      return;

    boolean helper;
    synchronized (dispatchHelperThreads)
    {
      helper = dispatchHelperThreads.contains(Thread.currentThread());
    }

    if (!helper)
      repaintManager.fireOperationTrapped(0);
  }

  public ThemeManager getThemeManager()
  {
    return themeManager;
  }

  public SkinTextEditContextMenu getEditContextMenu()
  {
    return editContextMenu;
  }

  /** Get jar file to get images, etc. from */
  public String getJarFile()
  {
    return jarFile;
  }

  /** Get a reference to the application bridge */
  public ApplicationBridge getBridge()
  {
    return bridge;
  }

  /** Output a debug to stdout */
  public void output()
  {
    System.out.println("");
    System.out.println("Skin debug output follows...");
    System.out.println("");
    System.out.println("Name: " + name);
    System.out.println("Author: " + author);
    System.out.println("Description: " + description);
    System.out.println("Version: " + version);
    System.out.println("Resource Path: " + resourcePath);
    System.out.println("");
    System.out.println("Constants: " + constants.size() + " found");

    Enumeration e = constants.keys();
    Enumeration f = constants.elements();

    // The keys and the values are walked side by side, which keeps them paired while the table is
    // not modified.
    while (f.hasMoreElements())
      System.out.println("\t" + e.nextElement() + " = " + f.nextElement());

    System.out.println("");
    System.out.println("Frame Borders: " + frameBorders.size() + " found");

    e = frameBorders.elements();

    while (e.hasMoreElements())
      ((FrameBorder) e.nextElement()).output();

    System.out.println("");
    System.out.println("Custom Cursors: " + cursors.size() + " found");

    e = cursors.elements();

    while (e.hasMoreElements())
      ((SkinCursor) e.nextElement()).output();

    System.out.println("");
    System.out.println("Menu items: " + menuItems.size() + " found");

    e = menuItems.elements();

    while (e.hasMoreElements())
      ((FrameMenuItem) e.nextElement()).output();

    System.out.println("");
    System.out.println("\t\tSkin Properties");

    e = properties.keys();

    while (e.hasMoreElements())
    {
      String name, value;
      name = (String) e.nextElement();
      value = (String) properties.get(name);
      System.out.println("\t\t\tName: " + name);
      System.out.println("\t\t\tValue: " + value);
    }

    System.out.println("");
    System.out.println("Component Templates: " + componentTemplates.size() + " found");
    System.out.println("");

    for (int i = 0; i < componentTemplates.size(); ++i)
    {
      ComponentTemplate ct;
      ct = (ComponentTemplate) componentTemplates.get(i);
      ct.output();
    }

    System.out.println("");
    System.out.println("Frame Templates: " + frameTemplates.size() + " found");
    System.out.println("");

    Enumeration en = frameTemplates.elements();

    // A frame that has only been registered so far is listed by its template name instead of its
    // details.
    while (en.hasMoreElements())
    {
      Object o = en.nextElement();
      if (o instanceof FrameTemplate)
      {
        // Loaded frame
        ((FrameTemplate) o).output();
      }
      else if (o instanceof SkinRegisteredFrame)
      {
        // Unloaded frame
        SkinRegisteredFrame frame = (SkinRegisteredFrame) o;
        System.out.println("");
        System.out.println("Registered frame has not been loaded: " + frame.templateName);
        System.out.println("");
      }
    }

    System.out.println("");
  }

  /** Build resource path for a common path mapping */
  public String buildResourcePath(String path)
  {
    // Always inserts "/". With resource path "skins/blue" and path "a.png" this gives
    // "skins/blue/a.png", and an empty resource path gives "/a.png".
    return resourcePath + "/" + path;
  }

  /** Get resource path */
  public String getResourcePath()
  {
    return resourcePath;
  }

  /** Set resource path */
  protected void setResourcePath(String path)
  {
    resourcePath = path;
  }

  /**
   * Constructor to load and initialize a skin from its skin.xml file.
   * 
   * @param bridge
   *          Application bridge used to initialize the registry.
   * @param jarFile
   *          Jar file to load the skin from.
   * @param baseLoad
   *          If true, the registry is neither initialized nor resolved.
   * @param delayedResolve
   *          Passed on when resolving the registry.
   */
  public Skin(ApplicationBridge bridge, String jarFile, boolean baseLoad, boolean delayedResolve)
      throws SAXException
  {
    // Set dynamic layout
    Toolkit.getDefaultToolkit().setDynamicLayout(true);

    this.bridge = bridge;
    this.jarFile = jarFile;

    // Set up the registry
    if (baseLoad == false && bridge != null)
    {
      bridge.initializeRegistry(registry);
      registry.preload();
    }

    new SkinParser(this, jarFile, "skin.xml", null, baseLoad, false, false);

    if (baseLoad == false)
    {
      // Resolve delayed registrations
      registry.resolve(delayedResolve);

      // Initialize tool tip's
      initToolTip();
    }
  }

  /**
   * Set the Foreground color to render hyperlinks under various conditions
   * 
   * @param ID
   *          State of hyperlinking item (Normal, Hover, Pushed, etc.)
   */
  protected static void setHyperlinkColor(int ID, Color c)
  {
    // An index outside 0..HYPER_COUNT-1 is ignored. The array is static, so the change applies to
    // every skin.
    if (ID >= 0 && ID < hyperlinkColors.length)
      hyperlinkColors[ID] = c;
  }

  /** Return the colors used to draw hyperlinks */
  public static Color[] getHyperlinkColors()
  {
    // Returns the shared array itself, so writing into it changes the colors for every caller.
    return hyperlinkColors;
  }

  /** Get the skins focus color */
  public Color getFocusColor()
  {
    return focusColor;
  }

  /** Set the skins focus color */
  protected void setFocusColor(Color c)
  {
    focusColor = c;
  }

  /**
   * Get the name of the skin as defined in the skin.xml file.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Set the name of this skin.
   */
  protected void setName(String newValue)
  {
    name = newValue;
  }

  /**
   * Get the author of the skin as defined in the skin.xml file.
   */
  public String getAuthor()
  {
    return author;
  }

  /**
   * Set the author for this skin.
   */
  protected void setAuthor(String newValue)
  {
    author = newValue;
  }

  /**
   * Get the description of the skin as defined in the skin.xml file.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Set the skin description.
   */
  protected void setDescription(String newValue)
  {
    description = newValue;
  }

  /**
   * Get the skin version as defined in the skin.xml file.
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Set the skin version.
   */
  protected void setVersion(String newValue)
  {
    version = newValue;
  }

  /**
   * Add a component template to the skin.
   */
  protected void addComponentTemplate(ComponentTemplate template)
  {
    // The first template with a given name wins, and later duplicates are reported and dropped.
    // Lookup walks the list in order, so it grows linearly with the number of templates.
    if (findTemplate(template.getName()) != null)
    {
      System.out.println("** Attempt to add duplicate component template: " + template.getName());
      return;
    }

    synchronized (componentTemplates)
    {
      componentTemplates.add(template);
    }
  }

  /**
   * Get a component template by name.
   */
  public ComponentTemplate findTemplate(String name)
  {
    synchronized (componentTemplates)
    {
      for (int i = 0; i < componentTemplates.size(); ++i)
      {
        ComponentTemplate item = (ComponentTemplate) componentTemplates.get(i);
        if (item.getName().equals(name) == true)
          return item;
      }

      return null;
    }
  }

  /** Add a frame template to the skin */
  protected void addFrameTemplate(FrameTemplate template)
  {
    Object o = frameTemplates.get(template.getName());

    // A clonable template replaces a non-clonable one with the same name. Any other existing entry
    // wins, including an unloaded placeholder.
    if (o instanceof FrameTemplate)
    {
      FrameTemplate ft = (FrameTemplate) o;
      if (ft.clonable == false && template.clonable)
        frameTemplates.remove(template.getName());
    }

    if (frameTemplates.get(template.getName()) != null)
      return;

    frameTemplates.put(template.getName(), template);
  }

  /** Add a registered frame template to the skin */
  protected void addRegisteredFrame(SkinRegisteredFrame frame)
  {
    if (frameTemplates.get(frame.templateName) != null)
      return;

    frameTemplates.put(frame.templateName, frame);
  }

  /** Tests if a frame name exists */
  public boolean frameExists(String frameName)
  {
    return (frameTemplates.get(frameName) != null);
  }

  /** Load a frame template on demand (from registered frame) */
  protected FrameTemplate loadFrameTemplate(FrameTemplate template)
  {
    // A clonable template is already fully loaded and is returned as it is.
    if (template.clonable == true)
      return template;

    try
    {
      // Parses the template's origin again. The parse is expected to add a clonable template under
      // the same name, which addFrameTemplate lets replace this one. A failed parse returns the
      // unloaded template.
      new SkinParser(this, template.skinId, template.origin, template.location, false, true, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return template;
    }

    return loadFrameTemplate(template.getName());
  }

  /** Get a frame template by name - load it if necessary */
  protected FrameTemplate loadFrameTemplate(String frameName)
  {
    Object o = frameTemplates.get(frameName);

    if (o instanceof FrameTemplate)
    {
      FrameTemplate template = (FrameTemplate) o;
      return loadFrameTemplate(template);
    }
    else if (o instanceof SkinRegisteredFrame)
    {
      // Load frame
      frameTemplates.remove(frameName);
      SkinRegisteredFrame frame = (SkinRegisteredFrame) o;

      try
      {
        // Load frame templates
        new SkinParser(this, frame.jarFile, frame.fileName, frame.resourcePath, false, true, false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }

      // Looks the name up again so the newly parsed template goes through the same loading path.
      return loadFrameTemplate(frameName);
    }

    return null;
  }

  /** Get array of control pane frames */
  protected Object[] getControlPaneFrames()
  {
    Object frames[];
    int i, index;

    // Hashtable methods lock on the table itself. Holding that lock keeps puts and removes out
    // between the counting pass and the filling pass, so the counted size still fits.
    synchronized (frameTemplates)
    {
      i = 0;
      Enumeration en = frameTemplates.elements();

      while (en.hasMoreElements())
      {
        Object o = en.nextElement();

        if (o instanceof FrameTemplate)
          if (((FrameTemplate) o).getControlPane())
            ++i;

        if (o instanceof SkinRegisteredFrame)
          if (((SkinRegisteredFrame) o).controlPane)
            ++i;
      }

      frames = new Object[i];
      index = 0;
      Enumeration en2 = frameTemplates.elements();

      while (en2.hasMoreElements())
      {
        Object o = en2.nextElement();

        if (o instanceof FrameTemplate)
          if (((FrameTemplate) o).getControlPane())
            frames[index++] = o;

        if (o instanceof SkinRegisteredFrame)
          if (((SkinRegisteredFrame) o).controlPane)
            frames[index++] = o;
      }
    }

    return frames;
  }

  /** Add a frame border to the skin */
  protected void addFrameBorder(FrameBorder frameBorder)
  {
    // The first border with a given name wins.
    if (frameBorders.get(frameBorder.getName()) != null)
    {
      System.out.println("** Attempt to add duplicate border template: " + frameBorder.getName());
      return;
    }

    frameBorders.put(frameBorder.getName(), frameBorder);
  }

  /** Get a frame border by name */
  public FrameBorder findBorder(String name)
  {
    if (name != null)
      return (FrameBorder) frameBorders.get(name);

    return null;
  }

  /** Add a menu item to the skin */
  protected void addMenuItem(FrameMenuItem menuItem)
  {
    // Unlike templates and borders, a later menu item with the same ID replaces the earlier one.
    menuItems.put(menuItem.getID(), menuItem);
  }

  /** Find a menu item by id */
  public FrameMenuItem findMenuItem(String id)
  {
    if (id != null)
      return (FrameMenuItem) menuItems.get(id);

    return null;
  }

  /** Cache an image into the image table */
  protected static void addImage(String filename, byte[] data)
  {
    imageTable.put(filename, data);
  }

  /** Find icon by image data */
  public static ImageIcon findImage(byte[] image)
  {
    return imageTable.findImage(image);
  }

  /** Find icon by filename */
  public static ImageIcon findImage(String filename, boolean reportError)
  {
    return imageTable.findImage(filename, reportError);
  }

  /** Find icon by filename */
  public static ImageIcon findImage(String filename)
  {
    return imageTable.findImage(filename, false);
  }

  /** Find imagedata */
  public static byte[] findImageData(String filename)
  {
    return imageTable.findData(filename);
  }

  /** Add a cursor */
  protected void addCursor(SkinCursor cursor)
  {
    // The first cursor with a given name wins.
    if (cursors.get(cursor.getName()) != null)
    {
      System.out.println("** Attempt to add duplicate cursor template: " + cursor.getName());
      return;
    }

    cursors.put(cursor.getName(), cursor);
  }

  /** Find a cursor by name */
  public Cursor findCursor(String name)
  {
    Cursor def = null;

    // Skin-defined cursors are looked up by exact name and take precedence over the built-in names
    // below.
    if (name != null)
    {
      // Look for defined cursor first
      SkinCursor sc = (SkinCursor) cursors.get(name);
      if (sc != null)
        return sc.getReference();
    }

    // Load the correct cursor (use default if necessary)
    if ("crosshair".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else if ("default".equalsIgnoreCase(name))
      def = Cursor.getDefaultCursor();
    else if ("hand".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    else if ("move".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    else if ("text".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    else if ("wait".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    else if ("east".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    else if ("west".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    else if ("north".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    else if ("south".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
    else if ("northeast".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
    else if ("northwest".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
    else if ("southeast".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
    else if ("southwest".equalsIgnoreCase(name))
      def = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
    else
      def = Cursor.getDefaultCursor();

    return def;
  }

  /**
   * Add a constant to the skin.
   * 
   * @param name
   *          Name of the constant.
   * @param value
   *          Value of the constant.
   */
  protected void addConstant(String name, String value)
  {
    // Attempt to get existing value
    String v = (String) constants.get(name);

    // The first definition wins. A repeat with the same value is silent; a different value is
    // reported and dropped.
    if (v != null)
    {
      // Notify redefinition
      if (!v.equals(value))
        System.out.println("** Redefinition of constant " + name + " from " + v + " to " + value
            + " ignored");

      return;
    }

    constants.put(name, value);
  }

  /**
   * Utility routine. Search for STF defined constants that are OS dependent.
   * 
   * @param name -
   *          Constant name to search for
   * @return Value or null if not found
   */
  private String resolveOsConstant(String name)
  {
    // Switch statement is based on prefix - look for quick exit
    if (name.startsWith("Style.OS") == false)
      return null;

    // The result depends only on whether Toolbox.getOS() returns 4: "16" when it does, "0"
    // otherwise.
    if (name.equals("Style.OS.Sizer.Width"))
      return Toolbox.getOS() != 4 ? "0" : "16";

    if (name.equals("Style.OS.Sizer.Height"))
      return Toolbox.getOS() != 4 ? "0" : "16";

    if (name.equals("Style.OS.Bottom.Margin"))
    {
      String value = findConstant("Style.Bottom.Margin");
      if (value == null)
        return null;

      try
      {
        int m = Integer.parseInt(value);
        // With a Style.Bottom.Margin of 10, this gives "16" when getOS() is 4 and "10" otherwise.
        // A value that is not a number gives null.
        return Toolbox.getOS() != 4 ? "" + m : "" + Math.max(16, m);
      }
      catch (Exception e)
      {
        // Fall-through
      }
    }

    // OS dependent constant not found
    return null;
  }

  /** Get a double for a constant value */
  public double findConstantDouble(String name, double defaultValue)
  {
    double result = defaultValue;

    try
    {
      // Also catches the NullPointerException from a missing constant, so missing and non-numeric
      // values both give the default.
      result = Double.parseDouble(findConstant(name));
    }
    catch (Exception e)
    {
      // Fall-through
    }

    return result;
  }

  /** Get an integer for a constant value */
  public int findConstantInteger(String name, int defaultValue)
  {
    int result = defaultValue;

    try
    {
      // A missing constant and a non-numeric constant both give the default.
      result = Integer.parseInt(findConstant(name));
    }
    catch (Exception e)
    {
      // Fall-through
    }

    return result;
  }

  /**
   * Find a constant by name.
   * 
   * @param name
   *          Name of the constant to find.
   * @return Value of the constant, null if not found, or "" if the name is null.
   */
  public String findConstant(String name)
  {
    // A null name gives "", not null. An unknown name gives null.
    String result = "";

    // Obtain constant
    if (name != null)
    {
      // Style.OS constants are computed on every call and take precedence over defined constants.
      result = resolveOsConstant(name);
      if (result == null)
        result = (String) constants.get(name);
    }

    return result;
  }

  /** Get a property for an id, use default value if not found */
  public String getProperty(String id, String defaultValue)
  {
    String p = (String) properties.get(id);
    if (p == null)
      p = defaultValue;

    return p;
  }

  public String getProperty(String id)
  {
    return (String) properties.get(id);
  }

  public void putProperty(String id, String value)
  {
    // Null ids and null values are ignored, because a Hashtable accepts neither.
    if (id == null || value == null)
      return;

    properties.put(id, value);
  }

  public static String getFullLanguageToken()
  {
    // For example, "fr_CA". When the locale has no country, the token ends in "_".
    return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
  }

  public static String getPartialLanguageToken()
  {
    return Locale.getDefault().getLanguage();
  }

  /** Load a new language file */
  protected void loadLanguage(String fileID)
  {
    // File IDs are compared in lowercase, so the same file is loaded only once whatever its case.
    // An ID is recorded only when loading returned a table, so a failed load can be tried again.
    if (loadedLanguages.contains(fileID.toLowerCase()) == true)
      return;

    SkinLanguage skinLanguage = new SkinLanguage();
    Hashtable newTable = skinLanguage.loadLanguage(fileID);

    if (newTable != null)
    {
      // Loaded tables are always filed under the full locale token. For example, "en_US" rather
      // than "en".
      putStringTable(getFullLanguageToken(), newTable);
      loadedLanguages.add(fileID.toLowerCase());
    }
  }

  public boolean isStringTableActive(String language)
  {
    return (language.equalsIgnoreCase(DEFAULT_TABLE_NAME) || language.equalsIgnoreCase(Skin
        .getFullLanguageToken()) || language.equalsIgnoreCase(Skin.getPartialLanguageToken()));
  }

  /** Get a string table by name */
  public Hashtable getStringTable(String language)
  {
    return (Hashtable) stringTables.get(language);
  }

  /**
   * Put a string table into access. This is merged into existing language tables on a per string
   * basis. If the language string table does not exist, then the passed table is used unchanged.
   */
  public void putStringTable(String language, Hashtable table)
  {
    // Tables for languages other than "default", the full locale token or the language-only token
    // are silently dropped.
    if (isStringTableActive(language) == true)
    {
      Hashtable st = getStringTable(language);

      if (st != null)
      {
        // Insert as local entries
        Enumeration f, s;

        // The keys and the values are walked side by side. Both follow the table's internal order,
        // so the pairs line up only while the table is not modified.
        f = table.keys();
        s = table.elements();

        while (s.hasMoreElements())
        {
          String id = (String) f.nextElement();
          String entry = (String) s.nextElement();

          String entryOld = (String) st.get(id);
          // An existing entry with a different value is kept, and the clash is reported. Equal
          // values are simply written again.
          if (entryOld != null && !entryOld.equals(entry))
          {
            // Already defined - use the old
            System.err.println("Redefinition of string: " + id + "\n\tOld - " + entryOld
                + "\n\tNew - " + entry);
          }
          else
          {
            // OK - set entry
            st.put(id, entry);
          }
        }
      }
      else
      {
        // New entry
        if (language != null && table != null)
          stringTables.put(language, table);
      }
    }
  }

  public int findIntegerTableEntry(String tableID, int defaultValue)
  {
    int e = defaultValue;
    // A missing string is still reported by findStringTableEntry before the default is used.
    String s = findStringTableEntry(tableID);

    try
    {
      if (s != null)
        e = Integer.parseInt(s);
    }
    catch (Throwable t)
    {
      // Fall-through
    }

    return e;
  }

  /** Get a string from the string table */
  public String findStringTableEntry(String id, boolean quiet)
  {
    Hashtable st;

    // Look for full table first
    st = getStringTable(Skin.getFullLanguageToken());
    if (st != null)
    {
      String v = (String) st.get(id);
      if (v != null)
        return v;
    }

    // Look for partial table
    st = getStringTable(Skin.getPartialLanguageToken());
    if (st != null)
    {
      String v = (String) st.get(id);
      if (v != null)
        return v;
    }

    // Look for default table
    st = getStringTable(DEFAULT_TABLE_NAME);
    if (st != null)
    {
      String v = (String) st.get(id);
      if (v != null)
        return v;
    }

    if (!quiet)
      System.err.println("String not found: " + id);

    return null;
  }

  public String findStringTableEntry(String tableID)
  {
    return findStringTableEntry(tableID, false);
  }

  /** Add a state trigger to the skin */
  protected void addStateTrigger(SkinStateTrigger stateAction)
  {
    synchronized (stateTriggers)
    {
      stateTriggers.add(stateAction);

      if (getDebugAction())
      {
        // Show debug
        if (stateAction.getQuery() != null)
          System.out.println("Register Instance Action: \n\t" + stateAction.getCondition() + "\n\t"
              + stateAction.getAction());
        else
          System.out.println("Register Action: \n\t" + stateAction.getCondition() + "\n\t"
              + stateAction.getAction());
      }
    }
  }

  /** Remove all state triggers belonging to an instance query */
  protected void removeInstanceTriggers(InstanceQuery query)
  {
    synchronized (stateTriggers)
    {
      // Walks backwards so that removing an entry does not shift the entries still to be visited.
      for (int i = stateTriggers.size() - 1; i >= 0; --i)
      {
        SkinStateTrigger trigger = (SkinStateTrigger) stateTriggers.get(i);
        if (trigger.getQuery() == query)
        {
          stateTriggers.remove(trigger);
          if (getDebugAction())
            System.out.println("Unregister Instance Action: \n\t" + trigger.getCondition() + "\n\t"
                + trigger.getAction());
        }
      }
    }
  }

  /** Remove all state trigger that are detached */
  protected void removeDetachedTriggers()
  {
    synchronized (stateTriggers)
    {
      for (int i = stateTriggers.size() - 1; i >= 0; --i)
      {
        SkinStateTrigger trigger = (SkinStateTrigger) stateTriggers.get(i);
        // Only instance triggers are checked. Triggers with no query are always kept, as are
        // triggers whose base component still has a parent.
        if (trigger.getQuery() != null)
        {
          if (trigger.getQuery().getBaseComponent().getParent() == null)
            stateTriggers.remove(trigger);
        }
      }
    }
  }

  /** Query the state of a condition value */
  public String queryStateValue(SkinFrame frame, String token)
  {
    // A value in the frame's own table hides a global value with the same token. A token found in
    // neither table reads as "".
    if (frame != null)
    {
      // Look for value in frame
      String s = (String) frame.getStateTable().get(token);
      // Exit now if found
      if (s != null)
        return s;
    }

    // Look for state value
    String s = (String) stateValues.get(token);

    // Default to empty if not found
    if (s == null)
      s = "";

    return s;
  }

  /** Set the state of a condition value */
  private void setStateValue(SkinFrame frame, String eq)
  {
    // Insert assignment value
    try
    {
      int i;

      // Splits at the first '='. For example, "a=b=c" stores id "a" with value "b=c". Text with no
      // '=' changes nothing.
      i = eq.indexOf("=");
      if (i < 0)
        return;

      String id = eq.substring(0, i);
      String value = eq.substring(i + 1);

      // A null frame means a global value, visible to every frame through queryStateValue.
      if (frame == null)
        stateValues.put(id, value);
      else
        frame.getStateTable().put(id, value);
    }
    catch (Exception e)
    {
      // Fall-through
      e.printStackTrace();
    }
  }

  /** Execute a state action for a condition */
  public synchronized void performAction(SkinFrame source, InstanceQuery sq, String action)
  {
    source.performAction(sq, action);
  }

  /** Query for all matching triggers for a skin frame and execute the actions */
  public synchronized void performStateAction(SkinFrame sourceFrame, String condition)
  {
    if (getDebugAction())
      System.out.println("CONDITION CHANGE: " + condition);

    // Stores the new value before the actions run, so any action that queries this state already
    // sees it. The value goes into the frame's own table, not the global one.
    setStateValue(sourceFrame, condition);

    // Look for triggers that match
    ArrayList triggers = findTriggersForState(condition);
    if (triggers == null)
      return;

    for (int i = 0; i < triggers.size(); ++i)
    {
      SkinStateTrigger trigger = (SkinStateTrigger) triggers.get(i);
      if (trigger.getQuery() == null)
        continue;

      SkinFrame destinationFrame = SkinWindow.getSkinFrame(trigger.getQuery().getBaseComponent());
      // Only triggers whose component sits in the source frame fire. Triggers in other frames with
      // the same condition are left alone.
      if (destinationFrame == sourceFrame)
      {
        destinationFrame.performAction(trigger.getQuery(), trigger.getAction());
        if (getDebugAction())
          System.out.println("PERFORM: " + trigger.getAction() + " CONDITION MET: "
              + trigger.getCondition());
      }
    }
  }

  /** Query for all matching triggers for a skin frame and execute the actions */
  public synchronized void performStateAction(String assignment)
  {
    if (getDebugAction())
      System.out.println("CONDITION CHANGE: " + assignment);

    // Note - if no source is supplied, then a global value is assumed
    setStateValue((SkinFrame) null, assignment);

    // Look for triggers that match
    ArrayList triggers = findTriggersForState(assignment);
    if (triggers == null)
      return;

    for (int i = 0; i < triggers.size(); ++i)
    {
      SkinStateTrigger trigger = (SkinStateTrigger) triggers.get(i);
      if (trigger.getQuery() == null)
        continue;

      SkinFrame destinationFrame = SkinWindow.getSkinFrame(trigger.getQuery().getBaseComponent());

      destinationFrame.performAction(trigger.getQuery(), trigger.getAction());
      if (getDebugAction())
        System.out.println("PERFORM: " + trigger.getAction() + " CONDITION MET: "
            + trigger.getCondition());
    }
  }

  /**
   * Matches a trigger condition against an assignment. A condition without ':' must equal the
   * whole assignment, ignoring case. A condition with ':' must have the same "name=" prefix as the
   * assignment, and the assigned value only has to appear somewhere inside the condition's value
   * list. For example, "Mode=a:b" matches "Mode=b" and "Mode=a". An empty assigned value, as in
   * "Mode=", matches any list with that prefix.
   */
  private boolean matchesState(String condition, String assignment)
  {
    /** First, establish any condition value */
    int idx = condition.indexOf(':');

    if (idx < 0)
    {
      // no colon found, so return a simple comparison
      return condition.equalsIgnoreCase(assignment);
    }

    int equalsIndex = condition.indexOf('=');
    if (equalsIndex < 0)
    {
      // no equals symbol found - this string is invalid
      return false;
    }

    // The prefix keeps its '='. The startsWith check below therefore makes equalsIndex also the position
    // of '=' in the assignment, which the substring call relies on.
    String compName = condition.substring(0, equalsIndex + 1);

    // if condition does not begin with the component name, then return false
    // quickly
    if (!assignment.startsWith(compName))
      return false;

    // Get condition value
    String compVal = condition.substring(equalsIndex + 1);
    int valueIndex = compVal.indexOf(assignment.substring(equalsIndex + 1));

    return (valueIndex >= 0);
  }

  /** Find all state triggers for a particular state */
  protected ArrayList findTriggers(List triggers, String state)
  {
    ArrayList result = null;

    // Holds the list's own lock while walking it. The synchronized list uses that same lock, so
    // adds and removes wait until the walk is done.
    synchronized (triggers)
    {
      // Walks from the end, so the result lists the newest triggers first and their actions run in
      // that order. Returns null rather than an empty list when nothing matches.
      for (int i = triggers.size() - 1; i >= 0; --i)
      {
        SkinStateTrigger trigger = (SkinStateTrigger) triggers.get(i);

        if (matchesState(trigger.getCondition(), state))
        {
          if (result == null)
            result = new ArrayList();
          result.add(trigger);
        }
      }
    }

    return result;
  }

  /** Find all state triggers for a particular state */
  protected ArrayList findTriggersForState(String name)
  {
    return findTriggers(stateTriggers, name);
  }

  /** Find all state triggers for a frame */
  private ArrayList findFrameTriggers(SkinFrame startFrame)
  {
    ArrayList result = null;

    synchronized (stateTriggers)
    {
      for (int i = stateTriggers.size() - 1; i >= 0; --i)
      {
        SkinStateTrigger stateTrigger = (SkinStateTrigger) stateTriggers.get(i);
        // Each trigger's base component is mapped to its frame. Triggers without a query are
        // skipped.
        if (stateTrigger.getQuery() != null
            && SkinWindow.getSkinFrame(stateTrigger.getQuery().getBaseComponent()) == startFrame)
        {
          if (result == null)
            result = new ArrayList();
          result.add(stateTrigger);
        }
      }
    }

    return result;
  }

  /**
   * Called after the creation of a frame to ensure action start states are synchronized.
   */
  protected void synchronizeFrameState(SkinFrame startFrame)
  {
    Skin.validateThread();

    // Generate found actions array
    ArrayList ha = findFrameTriggers(startFrame);

    bridge.synchronizeState(startFrame, ha);
  }

  /**
   * Force a particular component to synchronize within a frame using a pre-determined set of
   * appropriate triggers
   */
  public void synchronizeState(SkinFrame component, ArrayList foundActions, String triggerName)
  {
    validateThread();

    // A null list means the frame had no triggers when it was created, so there is nothing to
    // synchronize.
    if (foundActions == null)
      return;

    ArrayList triggers = findTriggers(foundActions, triggerName);
    if (triggers == null)
      return;

    for (int i = 0; i < triggers.size(); ++i)
    {
      SkinStateTrigger trigger = (SkinStateTrigger) triggers.get(i);
      component.performAction(trigger.getQuery(), trigger.getAction(), null, true);
      if (getDebugAction())
        System.out.println("SYNCHRONIZED: " + trigger.getAction() + " CONDITION MET: "
            + trigger.getCondition());
    }
  }

  public boolean resolveBoolean(String tag, boolean defaultValue)
  {
    String v = getProperty(tag);

    // Any value other than "true", in any case, gives false. Only a missing property falls back to
    // the default.
    if (v != null)
      defaultValue = v.equalsIgnoreCase("true");

    return defaultValue;
  }

  public String resolveString(String tag, String defaultValue)
  {
    String v = getProperty(tag);
    if (v != null)
      defaultValue = v;

    return defaultValue;
  }

  public int resolveInteger(String tag, int defaultValue)
  {
    String v = getProperty(tag);

    if (v != null)
    {
      try
      {
        // Surrounding spaces are ignored. A value that is not a number is logged, and the default
        // is kept.
        defaultValue = Integer.parseInt(v.trim());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  public Color resolveColor(String tag, Color defaultValue)
  {
    String v = getProperty(tag);
    if (v != null)
    {
      try
      {
        // A value that cannot be parsed is logged, and the default is kept.
        defaultValue = SAXHandler.parseEncodedColor(v);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  public ImageIcon getPreview()
  {
    return preview;
  }

  protected void setPreview(byte[] data)
  {
    // Null data leaves the current preview unchanged.
    if (data != null)
      preview = findImage(data);
  }

  public ImageIcon getIcon()
  {
    return icon;
  }

  protected void setIcon(byte[] data)
  {
    // Null data leaves the current icon unchanged.
    if (data != null)
      icon = findImage(data);
  }

  protected Color getToolTipBackground()
  {
    return toolTipBackground;
  }

  protected Color getToolTipForeground()
  {
    return toolTipForeground;
  }

  protected Color getToolTipDisabledBackground()
  {
    return toolTipDisabledBackground;
  }

  protected Color getToolTipDisabledForeground()
  {
    return toolTipDisabledForeground;
  }

  protected Border getToolTipBorder()
  {
    return toolTipBorder;
  }

  private void initToolTip()
  {
    // Each group has its own try, so a failure in one does not skip the others. A missing font
    // style or size ends the font group before UIManager is changed.
    try
    {
      // Font
      String n = getProperty("ToolTip.Font.Name");
      int s = Integer.parseInt(getProperty("ToolTip.Font.Style"));
      int z = Integer.parseInt(getProperty("ToolTip.Font.Size"));

      UIManager.put("ToolTip.font", FontMapper.getInstance().createFont(n, s, z));
    }
    catch (Exception e)
    {
      // Fall-through
    }

    try
    {
      // ToolTip Colors
      toolTipForeground = resolveColor("ToolTip.Foreground", null);
      toolTipBackground = resolveColor("ToolTip.Background", null);

      toolTipDisabledForeground = resolveColor("ToolTip.Disabled.Foreground", null);
      toolTipDisabledBackground = resolveColor("ToolTip.Disabled.Background", null);
    }
    catch (Exception e)
    {
      // Fall-through
    }

    try
    {
      // ToolTip Border
      String id = getProperty("ToolTip.Border");
      // The border is only built when the property is present. A name that no border matches is
      // handed on as null.
      if (id != null)
        toolTipBorder = new SkinBorder(findBorder(id));
    }
    catch (Exception e)
    {
      // Fall-through
    }
  }
}
