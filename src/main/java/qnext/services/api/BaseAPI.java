package qnext.services.api;

import com.zalrelix.audio.AudioFileManager;
import com.zalrelix.cache.CacheManager;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.spellchecker.SpellChecker;
import com.zalrelix.spellchecker.UserDictionary;
import com.zalrelix.spellchecker.WordDictionary;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.JarClassLoader;
import qnext.client.dialog.AlertDialog;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionCache;
import qnext.services.emoticon.EmoticonManager;

/**
 * The base API that all (or most) module APIs derive from
 * which provides access to common APIs
 */
public class BaseAPI {

    /*
     * Standard image dimensions
     */
    public static final int IMAGE_WIDTH_LARGE = 12 * 10;
    /**
     * Each size keeps a 10:8 ratio. Large is 120 x 96, regular 60 x 48 and small 30 x 24, each
     * half the one above.
     */
    public static final int IMAGE_HEIGHT_LARGE = 12 * 8;
    public static final int IMAGE_WIDTH = 6 * 10;
    public static final int IMAGE_HEIGHT = 6 * 8;
    public static final int IMAGE_WIDTH_SMALL = 3 * 10;
    public static final int IMAGE_HEIGHT_SMALL = 3 * 8;

    public static final int ID_CONTEXT_MAXIMIZED = 40010;
    public static final int ID_CONTEXT_RESTORE = 40011;

    public static final String INSTANCE_CATEGORY_GAME = "Games";

    /**
     * Shared by the whole API group and set through setServer. Nearly every method dereferences
     * it, so calls made before setServer throw NullPointerException. Only getLastEventTime and the
     * static getHomePath work without it.
     */
    protected QnextServer server = null;

    /**
     * Set the shared server between the API group
     * @param server Server to be set
     */
    public final void setServer(QnextServer server) {
	// final, so subclasses cannot change how the shared server is stored.
	this.server = server;
    }

    /**
     * Get the base path to all components
     * @return The absolute path to the base system
     */
    public String getBasePath() { return server.getInstallDir(); }

    /**
     * Return the user's account path (data folder is <accountPath/data>)
     * @return The absolute path to the user-specific components
     */
    public String getAccountPath() { return server.getActiveAccountDir(); }

    /**
     * Return user's home path for expanded data storage
     * @return The absolute path to the user's home folder
     */
    public static String getHomePath() { return QnextServer.getDataDirectory(); }

    /*
     * Data access methods
     */

    /**
     * Get a reference to the primary word dictionary
     * @return The main word dictionary
     */
    public WordDictionary getDictionary() { return server.wordDictionary; }

    /**
     * Get a reference to the user dictionary
     * @return The user dictionary
     */
    public UserDictionary getUserDictionary() { return server.userDictionary; }

    /**
     * Get a reference to the spell checker
     * @return The spell checker
     */
    public SpellChecker getSpellChecker() { return server.spellChecker; }

    /**
     * Get a reference to the cache manager
     * @return The cache manager
     */
    public CacheManager getCacheManager() { return server.getCacheManager(); }

    /**
     * Get a reference to the emoticon manager
     * @return The emoticon manager
     */
    public EmoticonManager getEmoticonManager() { return server.getEmoticonManager();
                                                }

    /**
     * Get the audio file manager
     * @return The audio file manager
     */
    public AudioFileManager getAudioFileManager() { return server.skin.audio.audioFiles;
                                                   }

    /*
     * Try to keep access to high level server functions here
     */

    /**
     * Access server peer node API
     * @param id The depot ID for the peer node API to be wrapped around
     * @return The depot and node wrapper API
     */
    public PeerNodeAPI accessPeerNodeAPI(String id) {
        return PeerNodeAPI.accessPeerNodeAPI(server, id);
    }

    /**
     * Activate a web browser with the specified URL
     * @param url Full URL of browsable location
     * @return True if activated browser with URL address
     */
    public boolean activateBrowser(String url) {
        return server.nativeLink.activateBrowser(url);
    }

    /**
     * Activate a resource
     * @param resource The resource to activate
     * @return True if the resource was activated
     */
    public boolean activateResource(String resource) { return server.nativeLink.activateResource(resource);
                                                     }

    /**
     * Explore a directory
     * @param directoryPath The directory to explore
     * @return True if the directory was opened
     */
    public boolean exploreDirectory(String directoryPath) {
        return server.nativeLink.exploreDirectory(directoryPath);
    }

    /**
     * Get a new unique client thread ID
     * @return New unique client thread ID
     */
    public synchronized int getClientThreadID() {
        // synchronized on this API object, which orders calls made through the same instance only.
        // Other API instances sharing the server are not covered by this lock.
        return server.getSession().nextThreadId();
    }

    /**
     * Get client active name
     * @return Client active name
     */
    public synchronized String getClientName() {
        return server.getSession().getActiveUser().getActiveName();
    }

    /**
     * Get system time of the last user event that occurred on any server
     * window
     * @return Time in milliseconds that last user event occurred
     */
    public long getLastEventTime() {
        // Without a server the current time is returned, so a caller measuring idle time as now
        // minus this value gets zero.
        if (server == null) return System.currentTimeMillis();
        return server.mainApp.getLastEventTime();
    }

    /*
     * Cursor methods
     */

    /**
     * Get normal pointer cursor for peers
     * @return The standard pointer cursor
     */
    public Cursor getCursorNormal() { return server.defaultCursor; }

    /**
     * Get wait cursor for peers
     * @return The wait cursor
     */
    public Cursor getCursorWait() { return server.waitCursor; }

    /*
     * Persistent data store access
     */

    /**
     * Write configuration files
     */
    public void writeConfiguration() {
        // Allow access to the config files
        AccessController.doPrivileged(new PrivilegedAction() {
            // Runs with this class's own permissions, so a calling module whose protection domain
            // lacks file access can still have the configuration saved.
            public Object run() {
                server.saveConfig();
                return null;
            }
        });
    }

    /**
     * Get persistently stored instance data specific to module on this computer
     * @param id The unique identifier module instance
     * @return The object that was persistently stored
     */
    public Object getInstanceData(String id) {
        return server.getPersistentStore().getCookie(id);
    }

    /**
     * Persistently store instance data specific to module for this computer
     * @param id The unique identifier module instance
     * @param data The object to be persistently stored
     * @param flush Flush data to disk immediately
     * @return True if successful
     */
    public boolean setInstanceData(String id, Object data, boolean flush) {
        return server.getPersistentStore().setCookie(id, data, flush);
    }

    /**
     * Remove persistently stored instance data specific to module for this computer
     * @param id The unique identifier module instance
     */
    public void removeInstanceData(String id) {
        server.getPersistentStore().removeCookie(id);
    }

    /**
     * Save data immediately regardless whether it marked as "dirty"
     */
    public void saveInstanceData() {
        server.getPersistentStore().saveCookies();
    }

    /**
     * Mark persistent store as dirty so it will be written on the
     * next occurring save interval
     */
    public void markInstanceDataDirty() {
        server.getPersistentStore().markDirty();
    }

    /*
     * Alert dialog
     */

    /**
     * Create alert message dialog with specified parameters displayed as "application modal"
     * @param parent Parent frame
     * @param icon Main icon on dialog
     * @param title Title of the dialog
     * @param message Main message to be displayed on dialog
     * @param detail Detail message text to be displayed on dialog
     * @param buttonString Array of button strings or null to perform default behavior
     * @param defaultButtonIndex Index of default button in array of buttons (zero based)
     * @return Button pressed or -1 if another is 0 and OK/CANCEL buttons used
     */
    public int doAlertDialog(JFrame parent, ImageIcon icon, String title, String message,
                             String detail, String[] buttonString, int defaultButtonIndex) {
        // The parent is passed after the title here, unlike this method's parameter order.
        return AlertDialog.doAlert(server, icon, title, parent, message, detail, buttonString,
                                   defaultButtonIndex);
    }

    /**
     * Create alert message dialog with specified parameters
     * @param parent Parent dialog
     * @param icon Main icon on dialog
     * @param title Title of the dialog
     * @param message Main message to be displayed on dialog
     * @param detail Detail message text to be displayed on dialog
     * @param buttonString Array of button strings or null to perform default behavior
     * @param defaultButtonIndex Index of default button in array of buttons (zero based)
     * @return Button pressed or -1 if another is 0 and OK/CANCEL buttons used
     */
    public int doAlertDialog(JDialog parent, ImageIcon icon, String title, String message,
                             String detail, String[] buttonString, int defaultButtonIndex) {
        return AlertDialog.doAlert(server, icon, title, parent,
                                   message, detail, buttonString, defaultButtonIndex);
    }

    /**
     * Create alert message dialog with specified parameters
     * @param parent Parent frame
     * @param icon Main icon on dialog
     * @param title Title of the dialog
     * @param message Main message to be displayed on dialog
     * @param detail Detail message text to be displayed on dialog
     * @param buttonString Array of button strings or null to perform default behavior
     * @param defaultButtonIndex Index of default button in array of buttons (zero based)
     * @param awtModal Make modal at AWT level
     * @return The alert dialog or null if unable to create the dialog
     */
    public AlertDialog createAlertDialog(JFrame parent, ImageIcon icon, String title,
                                         String message, String detail, String[] buttonString,
                                         int defaultButtonIndex, boolean awtModal) {
        return AlertDialog.createAlert(server, icon, title, parent, message, detail, buttonString,
                                       defaultButtonIndex, awtModal);
    }

    /**
     * Create alert message dialog with specified parameters
     * @param parent Parent dialog
     * @param icon Main icon on dialog
     * @param title Title of the dialog
     * @param message Main message to be displayed on dialog
     * @param detail Detail message text to be displayed on dialog
     * @param buttonString Array of button strings or null to perform default behavior
     * @param defaultButtonIndex Index of default button in array of buttons (zero based)
     * @param awtModal Make modal at AWT level
     * @return The alert dialog or null if unable to create the dialog
     */
    public AlertDialog createAlertDialog(JDialog parent, ImageIcon icon, String title,
                                         String message, String detail, String[] buttonString,
                                         int defaultButtonIndex, boolean awtModal) {
        return AlertDialog.createAlert(server, icon, title, parent,
                                       message, detail, buttonString, defaultButtonIndex, awtModal);
    }

    /**
     * Register window controls with a callback for maximize and minimize functions
     * @param windowTitle Title of the window to register
     * @param listener Callback for the window's context actions
     * @param enableMinimize True if should enable minimize option
     * @param enableMaximize True if should enable maximize option
     */
    public void registerWindowControls(String windowTitle, ActionListener listener,
                                                              boolean enableMinimize,
                                                              boolean enableMaximize) {
        // The native handle is found from the window title, and both the control menu and the
        // context callback are attached to that one handle.
        int winh = server.nativeLink.getWindowHandle(windowTitle);
        server.nativeLink.setControlMenu(winh, enableMinimize, enableMaximize);
        server.nativeLink.addContextCallback(listener, winh);
    }

    /**
     * Connect to the specified zone
     * @param zoneName Human readable zone name for connection alias
     * @return True if connection started successfully
     */
    public boolean connectToZone(String zoneName) {
        // Returns true once the connect request is handed to the live dialog, whatever the outcome
        // of the connection.
        server.getLiveDialog().openUrlHere(zoneName);
        return true;
    }

    /**
     * Inform the live dialog how to connect to the specified zone
     * @param zoneName Human readable zone name for connection alias
     */
    public void connectToZoneLazy(String zoneName) {
        server.getLiveDialog().loadUrlInBackground(zoneName);
    }

    /**
     * Adds the specified jar package:
     * This function is required when external classes, which
     * will be utilized by the JarClassLoader when
     * loading the class are stored within a packaged jar file.
     * Inform the class loader to include the specified package.
     * @param servicesClass Class whose class loader should receive the package
     * @param absoluteJarPath Absolute path to the jar package
     */
    public void addPackage(Class servicesClass, String absoluteJarPath) {

        // Only a JarClassLoader can take additional packages
        if ( (servicesClass.getClassLoader()) instanceof JarClassLoader) {
            ( (JarClassLoader) servicesClass.getClassLoader()).addPackage(absoluteJarPath);
            // Classes from any other class loader are left as they are, and the call returns
            // without any report.
            return;
        }
        return;
    }

    /**
     * Get default avatar icon in specified dimension
     * @param dimension Size of icon (SMALL, REGULAR, or LARGE)
     * @return The default avatar icon
     */
    public Icon getDefaultAvatar(int dimension) {
        return PeerDescriptionCache.iconForSize(dimension);
    }

    /**
     * Get peer avatar icon for depot and node id
     * @param id The peer node id
     * @param dimension Size of icon (0 = SMALL, 1 = REGULAR, 2 = LARGE, 3 = ANIMATION)
     * @param defaultIfNull If value is null get default user avatar by dimension
     * @return The peer avatar icon or null if non-existent (and defaultIfNull set to false)
     */
    public Icon getPeerAvatar(int id, int dimension, boolean defaultIfNull) {
        // Falls back to the default only when defaultIfNull is set. An unknown id and a missing
        // icon of that size both give null otherwise.
        Icon icon = getPeerAvatar(id, dimension);
        if (defaultIfNull && icon == null) icon = getDefaultAvatar(dimension);
        return icon;
    }

    /**
     * Get peer avatar icon for depot and node id
     * @param id The peer node id
     * @param dimension Size of icon (0 = SMALL, 1 = REGULAR, 2 = LARGE, 3 = ANIMATION)
     * @return The peer avatar icon
     */
    public Icon getPeerAvatar(int id, int dimension) {
        PeerDescription pd = PeerDescriptionCache.getDescription(id);
        if (pd != null) {
            // Only 0, 2 and 3 are mapped explicitly. 1 and any other value, including out of range
            // ones, return the regular avatar.
            switch (dimension) {
                case 0:
                    return pd.avatar_small;
                case 2:
                    return pd.avatar_large;
                case 3:
                    return pd.avatar_animation;
                default:
                    return pd.avatar;
            }
        }
        return null;
    }


    /**
     * Get peer avatar icon for node id
     * @param id The peer node id
     * @return The peer avatar icon
     */
    public Icon getPeerAvatar(int id) {
       // 1 selects the regular avatar.
       return getPeerAvatar(id, 1);
    }

    /**
     * Get contact display name, email and phone
     * @param id The peer node id
     * @return String[3] with display name, email, and phone
     */
    public String[] getPeerDescription(int id) {
    	// An unknown id yields three empty strings instead of null, and the array always has
    	// length 3.
    	String[] sa = {"", "", ""};
        PeerDescription pd = PeerDescriptionCache.getDescription(id);
        if (pd != null) {
        	sa[0] = pd.name;
        	sa[1] = pd.email;
        	sa[2] = pd.phone; 
        }
        return sa;
    }
    
    /**
     * Get contact tool tip
     * @param id The peer node id
     * @return The tool tip text
     */
    public String getPeerToolTip(int id) {
        // Looked up in the active user's contacts, not in the description cache used by the avatar
        // methods.
        PeerNode node = server.getSession().getActiveUser().getContacts().findNode(id);
        if (node != null) {
            return server.mainApp.getUserTree().getNodeText(node);
        }
        return ""; // need a non-null value so caller won't get the idea the contact doesn't exist
    }
    
    /**
     * Get absolute URL (prepended with proxy address if needed)
     * @param urlSource The URL to resolve
     * @return The absolute URL
     */
    public String getURL(String urlSource) {
        return server.bandwidthReporter.getUrlOrFallback(urlSource);
    }

    /**
     * Show the contact popup menu for a peer
     */
    public void performContactPopup(SkinPopupMenu menu, int id, MouseEvent evt) {
        server.mainApp.getUserTree().getContactPopup().show(menu, id, evt);
    }

    /**
     * Show the contact popup menu for a peer
     */
    public void performContactPopup(int id, MouseEvent evt) {
        server.mainApp.getUserTree().getContactPopup().show(id, evt);
    }


    /**
     * Add user group to contacts
     * @return True if group created
     */
    public boolean addGroup(final String groupName, boolean performEvent) {
        // The caller's own permission is checked first. Only then does the privileged block below
        // let the tree change run with this class's permissions.
        SecurityManager sm = System.getSecurityManager();
        sm.checkPermission(new QnextPermission("addgroup"));
        Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Boolean run() {
                return server.mainApp.getUserTree().createNamedGroup(groupName);
            }
        });
        // The group notifier and tree refresh run only when the group was actually created and
        // performEvent is set. The method returns only after Toolbox.invokeAndWait has returned.
        if (result.booleanValue() && performEvent) {
            Runnable runme = new Runnable() {
                public void run() {
                    server.getSession().getActiveUser().getGroupNotifier().groupAdded(groupName);
                    server.mainApp.getUserTree().establishTreeLock();
                }
            };
            Toolbox.invokeAndWait(runme);
        }
        return result.booleanValue();
    }

    /**
     * Remove user group from contacts
     * @return True if group removed
     */
    public boolean removeGroup(final String groupName, final boolean performEvent) {
        SecurityManager sm = System.getSecurityManager();
        // Same order as addGroup: the permission check comes first, then lookup and removal inside
        // the privileged block.
        sm.checkPermission(new QnextPermission("removegroup"));
        PeerNode node = (PeerNode) AccessController.doPrivileged(new PrivilegedAction() {
            public PeerNode run() {
                PeerNode node = server.getSession().getActiveUser().getContacts().findNodeByName(-103, groupName);
                if (node != null) {
                    server.mainApp.getUserTree().removeGroup(node, performEvent, false);
                }
                return node;
            }
        });
        // True when a group with that name was found and passed to the tree's removeGroup.
        // The outcome of that removal is not reported.
        return node != null;
    }

    /**
     * Show the peer properties
     */
    public void showPeerProperties(int id) {
        PeerNode node = server.getSession().getActiveUser().getContacts().findNode(id);
        // An id not among the contacts is ignored without any message.
        if (node != null) {
            server.setProperty(id, node.getName());
        }
    }

    /**
     * Set avatar for self
     * @param avatar Avatar file
     */
    public boolean setLocalAvatar(File avatar) {
        return server.mainApp.getUserTree().importImageFile(avatar);
    }

    /**
     * Show the game menu for a particular control
     */
    public void showGameMenu(JComponent owner, int tag) {
        server.getIzoneRegistry().showGameMenu(owner, tag);
    }

    public IconAPI getIconAPI() { return server.getIconApi(); }

    public PeerNodeMenu getPeerNodeMenu(String name) { return server.findMenuByName(name); }
}
