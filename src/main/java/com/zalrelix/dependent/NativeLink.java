package com.zalrelix.dependent;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

/**
 * Encapsulates link to a native library, if found. Only one primary
 * NativeLink may be allocated per VM.
 */
public final class NativeLink
{
// java JMF detection support

    public static final int JMF_DETECT_SUCCESS   = 0;
    public static final int JMF_DETECT_FAILED    = 1;
    public static final int JMF_DETECT_NO_JMF    = 2;

// definitions for platform-independent JNI calls

    public static final int SYSTRAY_INIT         = 0;
    /**
     * These are the action codes for nlInitializeSystemTray; the flasher uses SYSTRAY_UPDATE for
     * each icon change.
     */
    public static final int SYSTRAY_CLOSE        = 1;
    public static final int SYSTRAY_UPDATE       = 2;
    public static final int SYSTRAY_MINIMIZE     = 3;
    public static final int SYSTRAY_RESTORE      = 4;
    public static final int SYSTRAY_HIDE         = 5;

    /**
     * This command id is handled by the watcher itself, which dumps stacks instead of notifying a
     * listener.
     */
    public static final int ID_CONTEXT_STACK     = 40009;
    public static final int ID_LL_EVENT          = 40099;

    /**
     * Load status flag for native library
     */
    private boolean loaded = false;

    /**
     * Relative path to library for windows systems
     */
    private static final String WIN32_DIR = "native/win32";

    /**
     * Relative path to library for MacOS systems
     */
    private static final String MAC_DIR = "native/mac";

    /**
     * Base name of the native library
     */
    private static final String LIB_DIR = "native";

    private SystemTrayFlasher trayFlasher = null;

    private ThreadGroup threadGroup;

    /**
     * Singleton instance, set in constructor
     */
    private static NativeLink instance = null;

    /**
     * Thread responsible for handling context menu item clicks
     */
    private ContextMenuWatcher contextWatcher = null;

    /**
     * Hashtable of context menu callbacks, mapping windows to listeners
     */
    private Hashtable contextCallbacks = new Hashtable();

    /**
     * This is read and written only by the watcher thread; 0 means no input time seen yet.
     */
    private long lastInputTime = 0;
    private TriggerListener callback = null;

    /**
     * Loads the native library for the current platform
     * @param threadGroup given thread group for handling native events
     * @param primary whether this is the singleton link that watches
     * native context menu events
     * @throws Exception if already allocated and number two is requested
     */
    public NativeLink(ThreadGroup threadGroup, boolean primary) throws Exception
    {
        // check permission before loading the library
        if (System.getSecurityManager() != null)
            System.getSecurityManager().checkPermission(new QnextPermission("NativeLink constructor"));

        // only one primary link is allowed per VM
        if (instance != null && primary)
            throw new Exception("NativeLink already allocated. Only one NativeLink allowed per VM");

        this.threadGroup = threadGroup;

        // store the primary link as the singleton
        if (primary) {
            // Only a primary link sets the singleton and may start the watcher; any number of
            // non-primary links can be created. The singleton is set before the library is loaded,
            // so it stays set even if loading fails, and a later primary request then throws.
            instance = this;

            // start the context menu watcher on Windows and MacOS
            int os = Toolbox.getOS();
            // The watcher runs only for OS values 1 and 4, the two platforms that libraryFile maps
            // to a library directory.
            if (os == 1 || os == 4) {
                contextWatcher = new ContextMenuWatcher();
                contextWatcher.start();
            }
        }

        // install a pending library update, then load the library
        File file = libraryFile();
        if (file != null) {
            // A file named like the library plus ".pending" replaces the library before loading.
            // For example, native/win32/native.dll.pending becomes native/win32/native.dll. The
            // swap must come before System.load for the new copy to be the one loaded.
            File incoming = new File(file.getPath() + ".pending");
            if (incoming.exists()) {
                try {
                    // delete and renameTo report failure by returning false, not by throwing.
                    // Their results are ignored, so loading goes ahead with whatever file is then
                    // in place.
                    file.delete();
                }
                catch (Exception ex) { /* ignore */ }
                try {
                    incoming.renameTo(file);
                }
                catch (Exception ex) { /* ignore */ }
            }
            try {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch.
                // On any failure loaded stays false, and every wrapper below returns its default
                // without calling native code.
                System.load(file.getAbsolutePath());
                loaded = true;
            }
            catch (Exception ex) {
                ex.printStackTrace(); // unexpected
            }
            catch (UnsatisfiedLinkError ex) {
                ex.printStackTrace();
            }
        }
        // This runs even when the library did not load. Its static flag makes it take effect only
        // once per VM, whichever instance calls it first.
        initialize();
    }

    /**
     * Locates the native shared library for the operating system type
     * @return the local file in /native for the physical library
     */
    private File libraryFile()
    {
        String path;
        switch (Toolbox.getOS()) {
            case 1: path = WIN32_DIR; break; // Windows
            case 4: path = MAC_DIR; break;   // MacOS
            // For any other OS value there is no library file, so nothing is loaded and loaded
            // stays false.
            default: return null;
        }
        // mapLibraryName adds the platform prefix and suffix; for example, "native" becomes
        // "native.dll" on Windows.
        String filename = System.mapLibraryName(LIB_DIR);
        return new File(path, filename);
    }

    public static boolean isAutoStartSupported()
    {
        int os = Toolbox.getOS();
        return (os == 1 || os == 4);
    }

    public static boolean isSystemTraySupported()
    {
        return Toolbox.getOS() == 1;
    }

    public static boolean isDialogAnimationSupported()
    {
        return Toolbox.getOS() == 1;
    }

    public static boolean isNativeFileChooserSupported()
    {
        return Toolbox.getOS() == 1;
    }

    /**
     * Finds a native window handle given the Swing window title
     * @param windowName the title of the window to locate
     * @return the native window handle (0 means failure)
     */
    public int getWindowHandle(String windowName)
    {
        try {
            // Catching Throwable also covers an UnsatisfiedLinkError for a single missing native
            // symbol. 0 is the failure value that the other window methods reject.
            if (!loaded) return 0;
            return nlFindNativeWindowHandle(windowName);
        }
        catch (Throwable error) { }
        return 0;
    }

    /**
     * Shows a window without it receiving focus
     * by setting it visible and minimizing.
     * @param nativeWindowHandle the native handle of the window
     * to be minimized
     */
    public void showAndMinimizeWindow(int nativeWindowHandle)
    {
        try {
            if (loaded) nlShowAndMinimizeWindow(nativeWindowHandle);
        }
        catch (Throwable error) { }
    }

    /**
     * Asks the native library for the maximize rectangle
     * @param initial the initial position rectangle
     * @return true if the window results were returned
     */
    public boolean getMaximizeRect(Rectangle initial)
    {
        try {
            if (!loaded) return false;
            return nlMaximizeRect(initial);
        }
        catch (Throwable error) { }
        return false;
    }

    /**
     * @return true if this instance was able to successfully
     * load the native library
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Gets the auto-start flag.
     * @return true if the auto-start entry is set; false
     * otherwise, if unsupported or if there is an error
     */
    public boolean getAutoStart()
    {
        if (isAutoStartSupported()) {
            try {
                if (!loaded) return false;
                return nlGetAutoStart();
            }
            catch (Throwable ex) { }
        }
        return false;
    }

    /**
     * Sets native menu item text.
     * @param id the id of the menu item to set
     * @param text the new text of the menu item
     */
    public void setContextMenuItem(int id, String text)
    {
        try {
            if (!loaded) return;
            switch (Toolbox.getOS()) {
                case 1:
                    nlSetContextMenuItem(id, text);
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the auto-start flag. The method does not check validity of the
     * given path. On Windows, ".exe" is appended and the path is quoted;
     * on MacOS, the application name will be appended with ".app"
     * @param appName application path without extension
     * @param enable true to enable the auto-start entry
     * @return true if the action succeeded
     */
    public boolean setAutoStart(String appName, boolean enable)
    {
        if (isAutoStartSupported()) {
            try {
                if (!loaded) return false;
                String command;
                if (Toolbox.getOS() == 1) {
                    // The path gets backslashes and ".exe" and is wrapped in quotes so spaces
                    // survive. For example, "C:/Apps/x" becomes "\"C:\\Apps\\x.exe\"".
                    String path = appName.replace('/', '\\') + ".exe";
                    command = "\"" + path + "\"";
                }
                else
                if (Toolbox.getOS() == 4) {
                    command = appName + ".app";
                }
                else {
                    command = appName;
                }
                return nlSetAutoStart(command , enable);
            }
            catch (Throwable ex) { }
        }
        return false;
    }

    /**
     * Convenience method to restart the application.
     * @param directory directory prefix of the installation
     * @return true if the command was issued successfully
     */
    public boolean restart(String directory)
    {
        try {
            Runtime run = null;
            switch (Toolbox.getOS()) {
                case 1:
                    // directory is joined to "corvid.exe" directly, so it must end with a
                    // separator: "C:/app/" gives C:\app\corvid.exe. true means only that the
                    // process was started.
                    String[] win = new String[] {
                        "rundll32",
                        "SHELL32.DLL,ShellExec_RunDLL",
                        directory.replace('/', '\\') + "corvid.exe" };
                    run = Runtime.getRuntime();
                    run.exec(win);
                    break;

                case 4:
                    FileOpener.openFile(new File("corvid.app"));
                    return true;

                case 2:
                    String[] unx = new String[] { "./corvid" };
                    run = Runtime.getRuntime();
                    run.exec(unx);
                    break;

                default:
                    return false; // not supported
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Convenience method to dump the Java VM stacks through the native library.
     */
    public void dumpStacks()
    {
        try {
            if (loaded) nlDumpStacks();
        }
        catch (Throwable error) { }
    }

    /**
     * Convenience method to launch applications. The resource specified
     * must be an executable file for most platforms
     * @param resource this is the name and parameters as one string
     * @return the standard out as a string, or null on failure
     */
    public String execute(String resource)
    {
        String out = "";
        try {
            Runtime run = null;
            Process process = null;
            String[] arguments = null;

            switch (Toolbox.getOS()) {
                case 1:
                    arguments = new String[] {
                        "rundll32",
                        "SHELL32.DLL,ShellExec_RunDLL",
                        resource };
                    run = Runtime.getRuntime();
                    process = run.exec(arguments);
                    String t = "";
                    BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // This reads standard output until the process closes it, so the call blocks
                    // until then. Lines are joined without separators, so "a" and "b" become "ab".
                    try {
                        while ((t = read.readLine()) != null)
                            out += t;
                    }
                    finally {
                        read.close();
                        process.getErrorStream().close();
                        process.getOutputStream().close();
                    }
                    return out;

                case 4:
                case 2:
                    // sh receives the whole string as one argument and treats it as a script file
                    // name; it is not split into parameters.
                    arguments = new String[] {
                        "/bin/sh",
                        resource };
                    run = Runtime.getRuntime();
                    process = run.exec(arguments);
                    String s= "";
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        while ((s = buffer.readLine()) != null)
                            out += s;
                    }
                    finally {
                        buffer.close();
                        process.getErrorStream().close();
                        process.getOutputStream().close();
                    }
                    break;

                default:    return null;
            }
            return out;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * Convenience method to detect the installation of Java Media Framework packages
     * by running the detect script. This method does not work on Windows systems,
     * failing with an error code.
     * @return JMF_DETECT_SUCCESS if the detect script ran, JMF_DETECT_FAILED otherwise
     */
    public int detectJMF()
    {
        try {
            switch (Toolbox.getOS()) {
                case 1:
                    return JMF_DETECT_FAILED;

                case 2:
                case 4:
                    // The script named "detect" is run relative to the working directory, and its
                    // output is echoed to System.out. Success means only that the script ran until
                    // its output ended, not what it found.
                    String[] arguments = new String[] { "/bin/sh", "detect" };
                    Runtime run = Runtime.getRuntime();
                    Process process = run.exec(arguments);
                    String s = "";
                    BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((s = read.readLine()) != null)
                        System.out.println(s);
                    return JMF_DETECT_SUCCESS;
            }
            return JMF_DETECT_FAILED;
        }
        catch (Throwable error) { error.printStackTrace(); }
        return JMF_DETECT_FAILED;
    }

    /**
     * Convenience method to show a directory in the local
     * native file browser.
     * @param path the path in which the browser window
     * should be pointed to
     * @return true if successful
     */
    public boolean exploreDirectory(String path)
    {
        try {
            switch (Toolbox.getOS()) {
                case 1:
                    // The path is converted to backslashes and handed to explorer as its parameter
                    // through ShellExec.
                    path = path.replace('/', '\\');
                    String[] arguments = new String[] {
                        "rundll32",
                        "SHELL32.DLL,ShellExec_RunDLL",
                        "explorer",
                        path };
                    Runtime run = Runtime.getRuntime();
                    run.exec(arguments);
                    break;

                case 4:
                    FileOpener.openTraversableFile(new File(path));
                    break;

                case 2:
                    arguments = new String[] { "/bin/sh", "scripts/explore", path };
                    run = Runtime.getRuntime();
                    run.exec(arguments);
                    break;

                default:    return false;
            }
            return true;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return false;
    }

    /**
     * Convenience method to open a resource using the local
     * environment native call shell.
     * @param resource the given fully qualified resource such
     * as a URL or document
     * @return true if successful
     */
    public boolean activateResource(String resource)
    {
        try {
            // activate the file using the native application, finds association registered on host
            switch (Toolbox.getOS()) {
                case 1:
                    String[] arguments = new String[] {
                        "rundll32",
                        "SHELL32.DLL,ShellExec_RunDLL",
                        resource };
                    Runtime run = Runtime.getRuntime();
                    run.exec(arguments);
                    break;

                case 4:
                    FileOpener.openFile(new File(resource));
                    return true;

                case 2:
                    arguments = new String[] { "/bin/sh", "scripts/resource", resource };
                    run = Runtime.getRuntime();
                    run.exec(arguments);
                    break;

                default:    return false;
            }
            return true;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return false;
    }

    /**
     * Convenience method to open a URL using the local environment
     * native call shell.
     * @param url the given URL to open
     * @return true if successful
     */
    public boolean activateBrowser(String url)
    {
        try {
            switch (Toolbox.getOS()) {
                case 1:
                    if (url.startsWith("www"))
                        url = "http://" + url;
                    // Anything not starting with "http" in any case goes to explorer directly.
                    // Both http and https go through FileProtocolHandler.
                    if (!url.toLowerCase().startsWith("http")) {
                        String[] arguments = new String[] { "explorer", url };
                        Runtime run = Runtime.getRuntime();
                        run.exec(arguments);
                    }
                    else {
                        String[] arguments = new String[] {
                            "rundll32",
                            "url.dll,FileProtocolHandler",
                            url };
                        Runtime run = Runtime.getRuntime();
                        run.exec(arguments);
                    }
                    break;

                case 4:
                    FileOpener.openHttpUrl(url);
                    return true;

                case 2:
                    String[] arguments = new String[] { "/bin/sh", "scripts/browse", url };
                    Runtime run = Runtime.getRuntime();
                    run.exec(arguments);
                    break;

                default:    return false;
            }
            return true;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return false;
    }

    /**
     * Sets the control menu flag for the given window
     * @param nativeHandle the native handle to the window
     * @param showMenu true to show the menu, false to hide
     * @param min true to alow minimizing the window, false to disable
     * @return true if the style was properly updated
     */
    public boolean setControlMenu(int nativeHandle, boolean showMenu, boolean min)
    {
        try {
            // A handle of 0 is the failure value from getWindowHandle, so it is refused before any
            // native call.
            if (!loaded || nativeHandle == 0) return false;
            return nlSetControlMenu(nativeHandle, showMenu, min);
        }
        catch (Throwable ex) { }
        return false;
    }

    /**
     * Sets the window on top attribute for the given window
     * @param nativeHandle the native handle to the window
     * @param top true if the window is always on top
     * @return true if the style was properly updated
     */
    public boolean setAlwaysOnTop(int nativeHandle, boolean top)
    {
        try {
            if (!loaded || nativeHandle == 0) return false;
            return nlSetAlwaysOnTop(nativeHandle, top);
        }
        catch (Throwable ex) { }
        return false;
    }

    /**
     * Registers the main window with the native library.
     * @param nativeHandle the native handle to the main window
     */
    public void setMainWindow(int nativeHandle)
    {
        try {
            if (!loaded || nativeHandle == 0) return;
            nlSetMainWindow(nativeHandle);
        }
        catch (Throwable ex) { }
    }

    /**
     * Internal method to turn 32-bit windows icon pixel data into an AWT image
     * @param colors given array of pixel data
     * @param dim dimension of the linear icon data array
     * @return constructed 32-bit image
     */
    private Image createIcon(int[] colors, int dim)
    {
        if (colors != null) {
            BufferedImage img = new BufferedImage(dim, dim, BufferedImage.TYPE_INT_ARGB);
            // colors must hold dim*dim ARGB values, row by row; for example, 32 needs 1024 ints. A
            // shorter array throws, which getFileIcon turns into null. Null data also gives null.
            img.setRGB(0, 0, dim, dim, colors, 0, dim);
            return img;
        }
        return null;
    }

    /**
     * Returns the icon used for a given file
     * @param file the file to load the icon from
     * @param large get the large size icon, otherwise use a 16x16 size
     * @return an image of the icon, or null if not found
     */
    public Image getFileIcon(String file, boolean large)
    {
        try {
            if (Toolbox.getOS() != 1 || !loaded) return null;
            file = file.replace('/', '\\');
            // Large icons are 32x32; small icons are 16x16.
            int dim = (large) ? 32 : 16;
            int[] data = nlGetFileIcon(file, dim);
            return createIcon(data, dim);
        }
        catch (Throwable ex) { }
        return null;
    }

    /**
     * Registers a native window with the native library.
     * @param nativeWindow native window to register
     * @return true if the registration succeeded
     */
    public boolean registerWindow(int nativeWindow)
    {
        try {
            if (!loaded || nativeWindow == 0) return false;
            return nlRegisterWindow(nativeWindow);
        }
        catch (Throwable error) { }
        return false;
    }

    /**
     * Unregisters a native window from the native library.
     * @param nativeWindow native window to unregister
     * @return true if the unregistration succeeded
     */
    public boolean unregisterWindow(int nativeWindow)
    {
        try {
            if (!loaded || nativeWindow == 0) return false;
            return nlUnregisterWindow(nativeWindow);
        }
        catch (Throwable error) { }
        return false;
    }

    /**
     * Sets the given dimensions as the window region for a given native window
     * @param nativeWindow the native window handle to set
     * @param linearShape array of step vertices for setting the shape
     */
    public void setWindowRegion(int nativeWindow, int[][] linearShape)
    {
        if (!loaded || nativeWindow == 0) return;

        if (linearShape.length == 0)
            return; // don't care if the call is made with bad data

        // Each row is one polygon of x,y pairs, so its step count is half its length. For example,
        // rows of 6 and 8 ints give steps {3, 4} and 14 ints in all. An empty array returns before
        // any native call, and linearShape must not be null.
        int[] steps = new int[linearShape.length];
        int size = 0;
        for (int i = 0; i < linearShape.length; i++) {
            steps[i] = linearShape[i].length / 2;
            size += linearShape[i].length;
        }

        // A single polygon is passed as is. Several polygons are flattened in row order so they
        // match steps.
        int[] all = linearShape[0];
        if (linearShape.length != 1) {
            all = new int[size];
            int index = 0;
            for (int i = 0; i < linearShape.length; i++)
                for (int j = 0; j < linearShape[i].length; j++)
                    all[index++] = linearShape[i][j];
        }

        try {
            nlSetWindowRegion(nativeWindow, steps, all);
        }
        catch (Throwable t) { }
    }

    /**
     * Flashes a given native window for taskbar attention
     * @param nativeHandle native window handle to flash
     * @param constant true for continual flash
     */
    public void flashWindow(int nativeHandle, boolean constant)
    {
        if (!loaded || nativeHandle == 0) return;

        try {
            nlFlashWindow(nativeHandle, constant);
        }
        catch (Throwable t) { }
    }

    /**
     * Internal method to filter Java-level file choosers
     */
    private void applyFileFilters(JFileChooser chooser, String[] extensions, int index)
    {
        chooser.setAcceptAllFileFilterUsed(false);
        // extensions holds description/extension-list pairs, and a trailing odd entry is ignored.
        // At least one pair is required, because filters[0] is always selected when there are
        // none.
        ExtensionFileFilter[] filters = new ExtensionFileFilter[extensions.length / 2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new ExtensionFileFilter(extensions[i * 2], extensions[i * 2 + 1]);
            chooser.addChoosableFileFilter(filters[i]);
        }
        // The index is clamped to the range 0 to n-1. With 3 filters, an index of 7 selects 2 and
        // an index of -1 selects 0.
        chooser.setFileFilter(filters[Math.max(Math.min(filters.length - 1, index), 0)]);
    }

    /**
     * Internal method to set file chooser directory
     */
    private void applyInitialPaths(JFileChooser chooser, String path, String file)
    {
        if (path != null && path.length() > 0)
            chooser.setCurrentDirectory(new File(path));
        if (file != null && file.length() > 0)
            chooser.setSelectedFile(new File(file));
    }

    /**
     * Lets the user choose the save filename. The filename initializes
     * the selection dialog to the current directory with the given
     * file as the current choice. The filetypes show the extension
     * and description for the types of files. In Java, the description
     * names the filter, followed by a list of extensions.
     * @param parent the host window port
     * @param container the Java owner for the modal dialog
     * @param title the name of the window to appear
     * @param path absolute directory to find files when opening
     * or set the initial path on save. If null is entered for
     * directory, the user's default path is selected
     * @param file if null is entered for filename, the current
     * directory is selected, while using a blank means the
     * user default is selected. Otherwise, an absolute file is entered
     * @param extensions pairs of a file description for type
     * filtering and a semi-colon separated extensions list, such as
     * { "Contact Cards", "*.cvf;*.vcf", "All Files", "*.*" }
     * @param descIndex sets the active filer description in the file browser
     * @return the absolute filename to use for saving a data record.
     * Returns null if the user canceled.
     */
    public String getSaveFileName(int parent, JFrame container, String title, String path, String file,
                                  String[] extensions, int descIndex)
    {
        if (!loaded || !isNativeFileChooserSupported()) {
            JFileChooser chooser = new JFileChooser();
            applyFileFilters(chooser, extensions, descIndex);
            chooser.setDialogTitle(title);
            applyInitialPaths(chooser, path, file);
            // The selected path is returned with '/' separators.
            if (chooser.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
                return chooser.getSelectedFile().getAbsolutePath().replace('\\', '/');
            return null;
        }
        else {
            if (Toolbox.getOS() == 1)
                return new SaveFileThread(this, parent, container, title, path, file, extensions, descIndex).show();
            return null;
        }
    }

    /**
     * Lets the user choose the files to open. The filename and path
     * initializes the selection dialog to the current directory
     * with the given file as the current choice. The filter shows extension
     * and description for the types of files.
     * @param parent the host window port
     * @param container the parent frame or dialog to the browser
     * @param title the name of the window to appear
     * @param path absolute directory to find files when opening
     * or set the initial path on save. If null is entered for
     * directory, the user's default path is selected
     * @param file if null is entered for filename, the current
     * directory is selected, while using a blank means the
     * user default is selected. Otherwise, an absolute file is entered
     * @param extensions pairs first with the file filter description and
     * followed by a semi-colon separated extensions list. Patterns such as
     * the first entry to show, followed by all other entries:
     * { "Contact Cards", "*.cvf;*.vcf",  "All Files", "*.*;*"  }
     * @param descIndex sets the active filer description in the file browser
     * @param multi true to allow selecting several files
     * @return the absolute filenames to use for opening a data record.
     * Returns null if the user canceled.
     */
    public String[] getOpenFileName(int parent, JFrame container, String title, String path, String file,
                                    String[] extensions, int descIndex, boolean browse, boolean multi)
    {
        if (!loaded || !isNativeFileChooserSupported()) {
            JFileChooser chooser = new JFileChooser();
            applyFileFilters(chooser, extensions, descIndex);
            chooser.setMultiSelectionEnabled(multi);
            chooser.setDialogTitle(title);
            applyInitialPaths(chooser, path, file);
            if (chooser.showOpenDialog(container) == JFileChooser.APPROVE_OPTION) {
                File[] files = multi ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
                String[] names = new String[files.length];
                for (int i = 0; i < names.length; i++)
                    names[i] = files[i].getAbsolutePath().replace('\\', '/');
                return names;
            }
            return null;
        }
        else {
            if (Toolbox.getOS() == 1)
                return new OpenFileThread(this, parent, container, title, path, file, extensions, descIndex, browse, multi).show();
            return null;
        }
    }

    /**
     * Brings up a folder browser. In Java mode, only directories are allowed
     * to be selected.
     * @param parent the host window port
     * @param container the Java owner for the modal browser
     * @param title the title of the dialog to appear
     * @param path the initial starting location for the browse or null for
     * the system default
     * @return the absolute directory name, in Java format, for the selected
     * directory, or null if canceled
     */
    public String browseForFolder(int parent, JFrame container, String title, String path)
    {
        // A null path becomes "", which applyInitialPaths skips, so the Java chooser opens at its
        // default directory. The native dialog receives "" rather than null.
        if (path == null) path = "";

        if (!loaded || !isNativeFileChooserSupported()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle(title);
            applyInitialPaths(chooser, path, null);
            if (chooser.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
                return chooser.getSelectedFile().getAbsolutePath().replace('\\', '/');
            return null;
        }
        else {
            if (Toolbox.getOS() == 1)
                return new BrowseFolderThread(this, parent, container, title, path).show();
            return null;
        }
    }

    /**
     * Adds a context menu callback for the given window.
     * @param listener new owner for the given context menu
     * structure callbacks
     * @param nativeHandle the window to which the callbacks
     * are to be generated
     */
    public void addContextCallback(ActionListener listener, int nativeHandle)
    {
        // The int handle is boxed to an Integer key, equal by value to the keys used in
        // removeContextCallback and in dispatch. A second call for the same handle replaces the
        // earlier listener. Hashtable throws NullPointerException for a null listener.
        contextCallbacks.put(nativeHandle, listener);
    }

    /**
     * Removes a context menu callback for the given window.
     * @param nativeHandle the window to which the callbacks
     * were generated
     */
    public void removeContextCallback(int nativeHandle)
    {
        contextCallbacks.remove(new Integer(nativeHandle));
    }

    /**
     * Initializes the system tray for a given app
     * @param nativeHandle native window for callbacks of messages
     * @param action one of the SYSTRAY_ actions
     * @param iconSet the index of the icon set, starting from 0
     * @param listener context listener for tray clicks, or null
     * @param message the tooltip message to show
     */
    public void initializeSystemTray(int nativeHandle, int action, int iconSet, ActionListener listener,
                                     String message)
    {
        if (!isSystemTraySupported()) return;

        if (!loaded || nativeHandle == 0) return;

        try {
            nlInitializeSystemTray(nativeHandle, action, iconSet, message);
            // A flasher thread is started only when a listener is given. Without one, the start
            // and end flash calls do nothing on OS 1.
            if (listener != null) {
                addContextCallback(listener, nativeHandle);
                trayFlasher = new SystemTrayFlasher(nativeHandle);
                trayFlasher.start();
            }
        }
        catch (Throwable t) { }
    }

    /**
     * Begins flashing the icon set after watching an event that would
     * call for a toggled icon. Listeners must be set before calling
     * this method. The value of iconSet must match that called when
     * registering the icon set for the application.
     * @param iconSet the iconset to flash
     * @param message a new tooltip message to flash concurrently
     * with the icon
     */
    public void startSystemTrayFlash(int iconSet, String message)
    {
        if (isSystemTraySupported()) {
            if (trayFlasher != null)
                trayFlasher.startFlash(iconSet, message);
        }
        else if (Toolbox.getOS() == 4) {
            try {
                // Where there is no system tray but the OS value is 4, a non-critical user
                // notification stands in for the flash, and message is not used.
                nlStartUserNotification(iconSet, false);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Ends flashing the icon set after watching an event that would
     * call for a toggled icon to be disabled. Listeners must be set
     * before calling this method.
     * @param message a new tooltip message to show once the
     * flash has stopped
     */
    public void endSystemTrayFlash(String message)
    {
        if (isSystemTraySupported()) {
            if (trayFlasher != null)
                trayFlasher.stopFlash(message);
        }
        else if (Toolbox.getOS() == 4) {
            try {
                nlStopUserNotification();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Updates the system tray icon and tooltip on the fly
     * @param iconSet the iconset to flash
     * @param message a new tooltip message to flash concurrently
     * with the icon
     */
    public void updateSystemTrayFlash(int iconSet, String message)
    {
        if (isSystemTraySupported()) {
            if (trayFlasher != null) {
                // These fields are written under the flasher's lock but without a notify. When
                // flashing, the new set and tooltip appear on the next 750 ms tick. When not
                // flashing, nothing changes until startFlash is called.
                synchronized (trayFlasher) {
                    trayFlasher.iconSet = iconSet;
                    trayFlasher.tooltip = message;
                }
            }
        }
        else if (Toolbox.getOS() == 4) {
            try {
                nlStartUserNotification(iconSet, false);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public void setCallback(TriggerListener fromUi)
    {
        // The first non-null callback is kept and later calls are ignored. The watcher reads it on
        // every poll.
        if (callback == null)
            callback = fromUi;
    }

/**
 * Local thread use to flash the system tray icon when events occur
 */
    private class SystemTrayFlasher extends Thread
    {

    private final static int FLASH_PERIOD_MS = 750;


    private int trayId;
    private boolean flashing = false;
    private int frame = 0;

    private int iconSet = 0;
    private String tooltip = "";

    public SystemTrayFlasher(int nativeHandle)
    {
        // These are daemon threads in the given group, so they do not keep the VM alive.
        super(threadGroup, "Corvid System Tray Event Flash");
        trayId = nativeHandle;
        setDaemon(true);
    }

    public synchronized void startFlash(int flashSet, String message)
    {
        iconSet = flashSet;
        tooltip = message;
        flashing = true;
        frame = 0;
        notifyAll();
    }

    public synchronized void stopFlash(String message)
    {
        iconSet = 0;
        tooltip = message;
        flashing = false;
        // The icon is reset here rather than in run, because the loop does nothing once flashing
        // is false. Icon index 0 is the resting icon.
        nlInitializeSystemTray(trayId, SYSTRAY_UPDATE, 0, message);
        notifyAll();
    }

    public synchronized void run()
    {
        while (true) {
            try {
                // A wait of 0 blocks until startFlash or stopFlash calls notifyAll, so the thread
                // sits idle while not flashing. While flashing it wakes every FLASH_PERIOD_MS (750
                // ms) to change the icon. Because run is synchronized, wait releases the monitor
                // so those methods can enter.
                wait((flashing) ? FLASH_PERIOD_MS : 0);
            }
            catch (InterruptedException ex) { /* ignore on loop */ }
            if (flashing) {
                frame++;
                // startFlash resets frame to 0, so the first tick after a start always shows the
                // first icon of the pair.
                if (frame > 2) frame = 1;
                // frame alternates 1, 2, 1, 2, so each icon set owns two consecutive icon indexes.
                // For example, iconSet 3 shows icons 6 and 7 in turn, and iconSet 0 shows 0 and 1.
                int idx = iconSet * 2 + (frame - 1);
                nlInitializeSystemTray(trayId, SYSTRAY_UPDATE, idx, tooltip);
            }
        }
    }

    }

/**
 * Local thread that polls the native layer for context menu selections
 * and input activity, handling the selections on the event thread.
 */
    private class ContextMenuWatcher extends Thread
    {

    int pendingWindow = 0;

    public ContextMenuWatcher()
    {
        // This is a daemon thread in the given group, so it does not keep the VM alive.
        super(threadGroup, "Corvid Native Context Menu Handler");
        setDaemon(true);
    }

    /**
     * Dispatches a context menu selection to the registered listener
     * on the event thread
     * @param nativeHandle the handle to the container for the context menu
     * @param id the context menu id
     */
    private void dispatchContextMenu(final int nativeHandle, final int id)
    {
        Toolbox.invokeLater(new Runnable() {

            public void run()
            {
                // The listener is looked up when the task runs on the event thread, so a callback
                // removed before then is dropped. A missing listener is ignored. The key is the
                // boxed handle, equal to the one stored by addContextCallback.
                ActionListener listener = (ActionListener) contextCallbacks.get(new Integer(nativeHandle));
                // The event source is the singleton link, the id is the native menu command id,
                // and the command string is "NLCM".
                ActionEvent event = new ActionEvent(NativeLink.instance, id, "NLCM");
                if (listener != null)
                    listener.actionPerformed(event);
            }
        });
    }

    /**
     * Polls the native layer every 200ms for events.
     */
    public synchronized void run()
    {
        while (true) {
            try {
                // wait needs this thread's own monitor, which is why run is synchronized. Here it
                // paces the loop at roughly 200 ms per poll.
                wait(200);
            }
            catch (InterruptedException ex) { }

            int nativeHandle = 0;
            int cmdId = 0;

            if (Toolbox.getOS() == 1) {
                // The context menu window and command are read only when the OS value is 1. On
                // MacOS, cmdId stays 0, so that loop only polls input time.
                nativeHandle = nlGetContextWindow();
                cmdId = nlGetContextID();
            }

            // Poll the low-level listener to see if there is an event.
            // If any event is true, trigger it using the callback.

            if (callback != null) {
                long current = nlGetLastInputTime();
                // A value of 0 from the native layer is ignored. The trigger fires only when the
                // reported input time differs from the last one seen, so each distinct input time
                // triggers once. Polling every 200 ms gives at most one trigger per poll.
                if (current != 0 && lastInputTime != current) {
                    lastInputTime = current;
                    callback.triggerEvent();
                }
            }

            // handle the stack dump ID here, dispatch other IDs to the listener

            if (cmdId != 0) {
                switch (cmdId) {
                    // The stack-dump command is handled on this watcher thread and is never passed
                    // to a window listener.
                    case ID_CONTEXT_STACK:
                        dumpStacks();
                        break;

                    default:
                        dispatchContextMenu(nativeHandle, cmdId);
                }
            }
        }
    }

    }

    public interface TriggerListener
    {
        public void triggerEvent();
    }

/**
 * File filter matching a set of extensions
 */
    private class ExtensionFileFilter extends FileFilter
    {

    private String description;
    private String[] extensions;

    public ExtensionFileFilter(String label, String extensionList)
    {
        description = label;

        StringTokenizer tokenizer = new StringTokenizer(extensionList, ";");
        int count = tokenizer.countTokens();
        extensions = new String[count];

        // translate the extension into a real extension, not a complete spec
        for (int i = 0; i < count; i++) {
            String extension = tokenizer.nextToken();
            // Each entry, such as "*.cvf", is reduced to its extension for comparison in accept.
            extensions[i] = FileTools.getExtension(extension);
        }
    }

    public boolean accept(File file)
    {
        // Directories are always accepted so the user can navigate through them.
        if (file.isDirectory())
            return true;

        String extension = FileTools.getExtension(file);
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equals("*"))
                return true;
            // Matching ignores case. A file with no extension matches only an entry equal to "*".
            if (extension != null && extensions[i].equalsIgnoreCase(extension))
                return true;
        }
        return false;
    }

    public String getDescription()
    {
        return description;
    }

    }

// helper variables, methods and classes for ability to raise or restore
// access privelages of running process to/from root privelages

    public final static int EUID_SUCCESS                   =  1;
    public final static int EUID_SUCCESS_ALREADY_PERFORMED =  2;
    public final static int EUID_SUCCESS_USER_IS_ROOT      =  3;

    public final static int EUID_ERR_NOT_SUPPORTED         = -1;
    public final static int EUID_ERR_FAILED_NATIVE         = -2;
    public final static int EUID_ERR_NOT_LOADED            = -3;
    public final static int EUID_ERR_UNKNOWN               = -4;
    public final static int EUID_ERR_SET_INVALID           = -5;

    private final static int ROOT_UID                       = 0;

    /**
     * savedEuid stays -1 until initialize reads it on MacOS. The status starts as an error, so
     * raise and lower refuse to act until then.
     */
    private static int savedEuid = -1;
    private static int euidStatus = EUID_ERR_UNKNOWN;
    private static boolean initialized = false;

    private native int  nlFindNativeWindowHandle(String windowName);
    private native boolean nlMaximizeRect(Rectangle rect);
    private native void nlSetMainWindow(int nativeHandle);
    private native boolean nlSetControlMenu(int nativeHandle, boolean showMenu, boolean minimize);
    private native boolean nlSetAlwaysOnTop(int nativeHandle, boolean flag);
    private native void nlShowAndMinimizeWindow(int nativeHandle);
    private native boolean nlRegisterWindow(int nativeHandle);
    private native boolean nlUnregisterWindow(int nativeHandle);
    private native void nlSetWindowRegion(int nativeHandle, int[] sides, int[] linearShape);
    private native void nlFlashWindow(int nativeHandle, boolean constant);
    private native void nlInitializeSystemTray(int nativeHandle, int action, int iconSet, String tip);
    private native long nlGetLastInputTime();
    private native void nlDumpStacks();
    private native int  nlGetContextID();
    private native int  nlGetContextWindow();
    private native boolean nlGetAutoStart();
    private native boolean nlSetAutoStart(String name, boolean enable);
    private native void nlSetContextMenuItem(int id, String text);
    private native int[] nlGetFileIcon(String file, int dim);
    protected native String nlGetSaveFileName(int nativeWindow, String title, String path, String file,
                                              String extensions, int descriptionIndex);
    protected native String nlGetOpenFileName(int nativeWindow, String title, String path, String filename,
                                              String extensions, int descriptionIndex, boolean browse, boolean multi);
    protected native String nlBrowseForFolder(int nativeWindow, String title, String path);

    private native int  nlGetEuid();
    private native int  nlSetEuid(int cur);
    private native void nlStartUserNotification(int iconSet, boolean critical);
    private native void nlStopUserNotification();


    private void initialize()
    {
        // The lock is on the class because these fields are static and shared by all instances.
        // initialized is set before the native call, so a failure is not retried.
        synchronized (NativeLink.class) {

            if (true == initialized) {
                return;
            }
            initialized = true;

            // On any other OS, raise and lower return EUID_ERR_NOT_SUPPORTED unchanged.
            if (false == isMacOs()) {

                euidStatus = EUID_ERR_NOT_SUPPORTED;
            }
            else {

                try {

                    // This is the effective uid at first construction. lowerEuid returns to it.
                    savedEuid = nlGetEuid();

                    if (true == isRoot(savedEuid)) {
                        euidStatus = EUID_SUCCESS_USER_IS_ROOT;
                    }
                    else {
                        euidStatus = EUID_SUCCESS;
                    }
                }
                catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                    euidStatus = EUID_ERR_NOT_LOADED;
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                    euidStatus = EUID_ERR_UNKNOWN;
                }
            }
        }
    }

    private void ensurePermission() throws SecurityException
    {
        if (System.getSecurityManager() != null)
            System.getSecurityManager().checkPermission(new QnextPermission("NativeLink ensurePermission"));
    }

    /**
     * tries to raise access privelages to root
     */
    private int raiseEuid() throws SecurityException
    {
        // An error recorded by initialize is returned before any native call.
        if (false == isEuidSuccess(euidStatus)) {
            return euidStatus;
        }

        // A process that already runs as root has nothing to raise or lower, and this counts as
        // success.
        if (true == isRoot(savedEuid)) {
            return EUID_SUCCESS_USER_IS_ROOT;
        }
        int status = EUID_ERR_UNKNOWN;

        // A quiet probe comes first; if the effective uid is already 0, no change is made.
        if (true == isEuidSuccess(checkEuid(ROOT_UID, false)) ) {
            return EUID_SUCCESS_ALREADY_PERFORMED;
        }
        status = setEuid(ROOT_UID);
        if (true == isEuidSuccess(status)) {
            // The change is verified after setting, and any mismatch is printed.
            status = checkEuid(ROOT_UID, true);
        }
        if (false == isEuidSuccess(status)) {

            // This returns to the saved uid. Its own result is ignored, and the raise failure is
            // what gets reported.
            setEuid(savedEuid); // go back if something has gone wrong...
        }
        return status;
    }

    /**
     * tries to restore access privelages to non-privelaged saved status
     */
    private int lowerEuid() throws SecurityException
    {
        if (false == isEuidSuccess(euidStatus)) {
            return euidStatus;
        }

        if (true == isRoot(savedEuid)) {
            return EUID_SUCCESS_USER_IS_ROOT;
        }
        if (true == isEuidSuccess(checkEuid(savedEuid, false))) {
            return EUID_SUCCESS_ALREADY_PERFORMED;
        }
        // The result of setEuid is ignored; the check that follows decides the returned status.
        setEuid(savedEuid);
        return checkEuid(savedEuid, true);
    }

    /**
     * public interface method for raising access privelages to root
     */
    public final boolean increasePrivs() throws SecurityException
    {
        // The permission check runs before any change to the effective uid.
        ensurePermission();
        return isEuidSuccess(raiseEuid());
    }

    /**
     * public interface for lowering access privelages to non-privelaged saved status
     */
    public final boolean restorePrivs() throws SecurityException
    {
        ensurePermission();
        return isEuidSuccess(lowerEuid());
    }

    private static final boolean isMacOs()
    {
        return (Toolbox.getOS() == 4);
    }

    private static final boolean isRoot(int uid)
    {
        return (ROOT_UID == uid);
    }

    public static final boolean isEuidSuccess(int status)
    {
        // The success codes are 1 to 3 and the errors are negative, so anything at or above
        // EUID_SUCCESS counts as success.
        return (status >= EUID_SUCCESS);
    }

    private int setEuid(int cur)
    {
        int status = EUID_ERR_UNKNOWN;

        try {

            status = nlSetEuid(cur);
            // The native call returns 0 on success; any other value is reported as
            // EUID_ERR_FAILED_NATIVE.
            if (0 != status) {
                return EUID_ERR_FAILED_NATIVE;
            }
            status = EUID_SUCCESS;
        }

        // log native errors
        catch (Throwable ex) {
            // Every Throwable, including a missing native symbol, is reported as EUID_ERR_UNKNOWN
            // here, unlike checkEuid, which returns EUID_ERR_NOT_LOADED.
            ex.printStackTrace();
            status = EUID_ERR_UNKNOWN;
        }
        return status;
    }

    private int checkEuid(int req, boolean print)
    {
        int status = EUID_ERR_UNKNOWN;
        try {

            int cur = nlGetEuid();

            if (cur != req) {
                // Only the check after a set prints; quiet probes pass false.
                if (true == print) {
                    System.err.println("UID is not set properly: " + cur + "/" + req);
                }
                status = EUID_ERR_SET_INVALID;
            }
            else {
                status = EUID_SUCCESS;
            }
        }
        catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            status = EUID_ERR_NOT_LOADED;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            status = EUID_ERR_UNKNOWN;
        }
        return status;
    }

}
