package qnext.client.server;

import com.zalrelix.cache.CacheManager;
import com.zalrelix.dependent.NativeLink;
import com.zalrelix.sax.Utility;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.theme.Theme;
import com.zalrelix.spellchecker.SpellChecker;
import com.zalrelix.spellchecker.UserDictionary;
import com.zalrelix.spellchecker.WordDictionary;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;
import com.sun.media.JMFSecurityManager;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.AppProperties;
import qnext.client.JarClassLoader;
import qnext.client.JarVerifier;
import qnext.client.PeerConstants;
import qnext.client.Qnext;
import qnext.client.ServerListLoader;
import qnext.client.proxy2.LocalProxyManager;
import qnext.client.proxy2.ProxyManager;
import qnext.client.dialog.LiveContentDialog;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEventHandler;
import qnext.client.http.ServiceRegistry;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.internal.ParserExtension;
import qnext.client.internal.PeerDataParser;
import qnext.client.internal.QNextServerLayer;
import qnext.client.izones.GameRequestMenu;
import qnext.client.izones.GameZoneMenu;
import qnext.client.live.HTTPCommandParser;
import qnext.client.live.JavaHTTPWrapper;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.pending.PendingManager;
import qnext.client.properties.PropertyClient;
import qnext.client.properties.ZonePropertiesDialog;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.proxy.UpnpManager;
import qnext.client.update.FileEntryList;
import qnext.client.search.SearchManager;
import qnext.client.security.AppSecurityManager;
import qnext.client.security.VerificationState;
import qnext.client.server.parser.PeerData;
import qnext.client.udp.UDPManager;
import qnext.client.udp.UDPTestInterface;
import qnext.client.url.URLConnectionManager;
import qnext.client.user.Account;
import qnext.client.user.NodeEvent;
import qnext.client.user.NodeEventMonitor;
import qnext.client.user.PeerAddress;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceCollection;
import qnext.client.user.ServiceNode;
import qnext.client.user.ZoneManager;
import qnext.client.zone.ZonePanelManager;
import qnext.gui.SkinnedTabbedPane;
import qnext.gui.contacts.ContactActions;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionCache;
import qnext.gui.contacts.StateIconCache;
import qnext.services.api.ClientAPI;
import qnext.services.api.ConfigurationAPI;
import qnext.services.api.HTTPAPI;
import qnext.services.api.IconAPI;
import qnext.services.api.LiveExtensionAPI;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.ServiceAPI;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.ClientSubscriberList;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ComponentLookup;
import qnext.services.proxy.ConfigurationProxyCalls;
import qnext.services.proxy.ProxyCallWorker;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * Central server object of the peer client.  It holds the loaded extensions,
 * the connection handling components and the account state.
 */
public final class QnextServer {

	/**
	 * Relation value meaning that no shared network was found between two peers.
	 */
	public static final int RELATION_NONE = 0;

	/**
	 * Relation value meaning that two peers share a network.
	 */
	public static final int RELATION_SUBNET = 1;

	/** Key of the persisted user dictionary. */
	private final static String USER_DICTIONARY_KEY = "UserDictionary";
	/** Key of the persisted pending manager. */
	private final static String PENDING_MANAGER_KEY = "PendingManager";
	/** Key of the persisted event persist data. */
	private final static String PEER_NODE_EVENT_PERSIST_KEY = "PeerNodeEventPersist";
	/** Key of the persisted avatar package of the account. */
	private final static String ACCOUNT_AVATAR_KEY = "AccountAvatarPackage";

	/**
	 * Throttle for local host.
	 */
	public static final int THROTTLE_LOCALHOST = 0;

	/**
	 * Throttle for a local area network.
	 */
	public static final int THROTTLE_LAN = 1;

	/**
	 * Throttle for the Internet.
	 */
	public static final int THROTTLE_INTERNET = 2;

	/**
	 * Throttle for proxy subscribers.
	 */
	public static final int THROTTLE_PROXY = 3;

	/**
	 * Reference to this instance, used by the inner runnables.
	 */
	private QnextServer self = this;

	/**
	 * Layer used to communicate with the redirect server.
	 */
	public QNextServerLayer serverLayer = null;

	/**
	 * The OEM ID being used by this client.
	 */
	private int oemId = 1000;

	/**
	 * Thread group of the socket threads.
	 */
	protected ThreadGroup socketThreads = new ThreadGroup("Peer Socket Threads");

	/**
	 * Thread group of the threads initiating outgoing connections.
	 */
	protected ThreadGroup connectionInitiators = new ThreadGroup("Peer Connection Initiators");

	/**
	 * Thread group of short lived utility threads.
	 */
	public final ThreadGroup utilityThreads = new ThreadGroup("Peer Utility Threads");

	/**
	 * Thread group of the bandwidth throttle threads.
	 */
	protected final ThreadGroup throttleThreads = new ThreadGroup("Peer Throttle Threads");

	/**
	 * Set of diagnostic keywords that are active.
	 */
	public ArrayList debugTokens = new ArrayList();

	public ApplicationBridgeHandler clientHandler = new ApplicationBridgeHandler(this);

	/**
	 * Class names found in each jar file, keyed by the jar path.
	 */
	private Hashtable jarClassNameCache = new Hashtable();

	/**
	 * Class loaders of the plugin jar files, keyed by the jar path.
	 */
	private Hashtable pluginLoaders = new Hashtable();

	/**
	 * Settings panel model.
	 */
	private SkinnedTabbedPane settingsModel = new SkinnedTabbedPane();

	/**
	 * Auxiliary settings panel model.
	 */
	private SkinnedTabbedPane auxModel = new SkinnedTabbedPane();

	/**
	 * Manager of the listening connections.
	 */
	public PeerConnectionManager connectionManager = new PeerConnectionManager(this);

	/**
	 * Collection of the accounts hosted by this server.
	 */
	private ServiceCollection accountManager = new ServiceCollection(this);

	private ZonePanelManager zoneManager = new ZonePanelManager(this);

	/**
	 * Manager that creates outbound peer connection attempts.
	 */
	private ConnectionManager connector = new ConnectionManager(this);

	/**
	 * Registry of pending link requests.
	 */
	private ConnectorRegistry statusManager = new ConnectorRegistry(this);

	/**
	 * Null until ensureServerConnection starts one; shutdown halts it and clears the reference.
	 */
	private PollingThread pollingThread = null;

	/**
	 * Loaded PeerDataParser instances.
	 */
	private ServiceManager dataParsers = null;

	/**
	 * Loaded PeerService instances.
	 */
	private ServiceManager hostServices = null;

	/**
	 * Loaded PeerConfiguration instances.
	 */
	private ServiceManager hostConfigurations = null;

	/**
	 * Loaded PeerClient instances.
	 */
	private ServiceManager hostClients = null;

	/**
	 * Loaded PeerNodeMenu instances.
	 */
	private ServiceManager externalNodeMenus = null;

	/**
	 * Loaded ParserExtension instances.
	 */
	private ServiceManager nativeParserExtensions = null;

	/**
	 * Loaded LiveZonePanel instances.
	 */
	private ServiceManager liveExtensions = null;

	/**
	 * Loaded HTTPApplication instances.
	 */
	private ServiceManager httpApplications = null;

	/**
	 * Root node of the tree model.
	 */
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(this);

	/**
	 * The model which holds the master tree structure.
	 */
	private GenericTreeModel treeModel = new GenericTreeModel(rootNode);

	/**
	 * Path of the installation directory.
	 */
	private String installDir = "";

	/**
	 * Path of the jar file containing the client.
	 */
	private String jarPath = "";

	public IdentityCache serverState = new IdentityCache(this);

	/** Persistent store of the client instance data. */
	private InstanceDataMonitor persistentStore = new InstanceDataMonitor(self);

	/** Main frame of the client. */
	private JFrame mainFrame = null;

	public UDPManager udpListener = new UDPManager(this);

	/** Default mouse cursor. */
	public Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/** Wait mouse cursor. */
	public Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

	public FileEntryList resourceLoader = null;

	/**
	 * The active skin being used by this client.
	 */
	public Skin skin = null;

	/**
	 * Name of the user.
	 */
	public String userName = null;

	/**
	 * Reference to the application instance.
	 */
	public Qnext application = null;

	/**
	 * The same application under the other names callers use.
	 */
	public Qnext qnextApp = null, mainApp = null, client = null;

	/**
	 * Dictionary used by the spell checker.
	 */
	public WordDictionary wordDictionary = null;

	/**
	 * Spell checker using the word dictionary.
	 */
	public SpellChecker spellChecker = null;

	/**
	 * Dictionary of the words added by the user.
	 */
	public UserDictionary userDictionary = null;

	/**
	 * Name of the redirect class used by this client.
	 */
	private String redirectType = "Redirect";

	/**
	 * Name of the skin.
	 */
	private String skinName = "brockton";

	public BanManager contactFilter = new BanManager(this);

	public URLConnectionManager urlHandler = new URLConnectionManager(this);

	public SearchManager searchHandler = new SearchManager(this);

	public UDPTestInterface udpSender = new qnext.client.udp.UDPTestInterface(this);

	/**
	 * Chooser used to select files from the file system.
	 */
	private JFileChooser fileChooser = null;

	public ChildConnectRegistry tracker = new ChildConnectRegistry(this);

	public ServerUrls bandwidthReporter = new ServerUrls(this);

	/**
	 * Manager of the pending events.
	 */
	public PendingManager pendingManager = null;

	/**
	 * Manager of the persisted peer node events.
	 */
	public PeerNodeEventPersist eventPersist = null;

	/**
	 * Keys used to verify the service jar files.
	 */
	private PublicKey[] publicKeys = null;

	/**
	 * Static and shared by every server instance.
	 */
	public static final NetworkHosts networkHosts = new NetworkHosts();

	/**
	 * Cache of the account data.
	 */
	private CacheManager cacheManager = null;

	/**
	 * Cache of the peer descriptions.
	 */
	private CacheManager peerDataCache = null;

	public final NodeEventMonitor peerTracker = new NodeEventMonitor(this);

	/**
	 * Window which maintains generic properties.
	 */
	private PropertyClient propertiesWindow = null;

	/**
	 * Window which maintains properties of peer zones.
	 */
	private ZonePropertiesDialog peerPropertiesWindow = null;

	/**
	 * Stays null when the NativeLink constructor throws.
	 */
	public NativeLink nativeLink = null;

	/**
	 * Handler of the peer events.
	 */
	public final PeerEventHandler peerEvents = new PeerEventHandler();

	/**
	 * The same handler under the other names callers use.
	 */
	public final PeerEventHandler eventBroadcaster = peerEvents, eventSource = peerEvents;

	/**
	 * Set by ensureServerConnection; shutdown pauses it but keeps the reference.
	 */
	private MaintenanceThread connectionWorker = null;

	/**
	 * Set once the server was started.
	 */
	private boolean serverStarted = false;

	/**
	 * Set once the startup sequence has ended.
	 */
	private boolean startupComplete = false;

	/**
	 * Throttle of the proxy subscribers.
	 */
	private SocketWriter proxyThrottle = new SocketWriter(throttleThreads, "Bandwidth Throttle - Proxy subscribers", true, 24576);

	/**
	 * Throttle of the local area network.
	 */
	private SocketWriter lanThrottle = new SocketWriter(throttleThreads, "Bandwidth Throttle - Local area network", false, 10240);

	/**
	 * Throttle of the Internet.
	 */
	private SocketWriter internetThrottle = new SocketWriter(throttleThreads, "Bandwidth Throttle - Internet", false, 10240);

	/**
	 * Throttle of the local host.
	 */
	private SocketWriter localThrottle = new SocketWriter(throttleThreads, "Bandwidth Throttle - Localhost", false, 10240);

	/**
	 * Security manager of the client.
	 */
	private AppSecurityManager securityManager = new AppSecurityManager(self);

	/**
	 * Static, so it is shared by every QnextServer; createServerLayer and saveConfig read it.
	 */
	private static boolean productionMode = false;

	/** Cached local client node. */
	private PeerNodeClient localClient = null;

	/**
	 * Null until startServer.
	 */
	private EmoticonManager emoticonManager = null;

	/**
	 * Created in the constructor; TCP port and proxy checks read it.
	 */
	private UpnpManager connectionSettings = null;

	private LocalProxyManager statusChecker = new LocalProxyManager(this);

	private ServerListLoader fileIndex = null;

	private ClientSubscriberList subscriberList = new ClientSubscriberList();

	/** Lazily created HTTP wrapper. */
	private JavaHTTPWrapper httpWrapper = null;

	private HTTPCommandParser commandParser = new HTTPCommandParser(this);

	/** Flag that indicates if the shutdown sequence has started. */
	private boolean shuttingDown = false;

	private ProxyManager peerAccess = new ProxyManager(this);

	private ServiceRegistry httpClient = new ServiceRegistry();

	private StateIconCache contactsPanel = new StateIconCache();

	/** Name of the active theme. */
	private String themeName = "";

	private ContactWindowManager contactWindows = new ContactWindowManager(self);

	private ContactActions contactList = new ContactActions(self);

	private AccountSyncHandler peerListener = new AccountSyncHandler(self);

	private GameZoneMenu izoneRegistry = new GameZoneMenu(self);

	/**
	 * Set only by loadServices, and only when the services directory can be listed.
	 */
	private GameRequestMenu izoneMenu = null;

	public IconAPI iconApi = new IconAPI(this);

	/**
	 * Creates the server and loads the internal and external extensions.
	 *
	 * @param application instance of the application
	 * @param publicKeys keys used to verify the service jars
	 * @param installDir path to the installation directory
	 * @param jarPath path to the runtime jar
	 */
	public QnextServer(Qnext application, PublicKey[] publicKeys, String installDir, String jarPath) {
		this.application = qnextApp = mainApp = client = application;
		this.publicKeys = publicKeys;

		try {
			// The JMF security lookup and installing the security manager share one try block. Any
			// Throwable from either exits the process with status 2.
			JMFSecurityManager.getJMFSecurity();

			// The client cannot run without its security manager
			System.setSecurityManager(securityManager);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("JMF security issue");
			System.exit(2);
		}

		// This runs only after the security manager was installed as the system security manager.
		securityManager.initialize();

		// Failure to create the native link is ignored
		try {
			// nativeLink stays null when the constructor throws an Exception.
			nativeLink = new NativeLink(utilityThreads, true);
		} catch (Exception t) {
		}

		connectionSettings = new UpnpManager(self);

		// The redirect type must be set before refreshServerLayer, which loads the class named by
		// it. serverLayer is still null at that point, so the default address is used.
		this.setRedirectType(AppProperties.getProperty("redirect", "Redirect"));

		this.refreshServerLayer();

		this.connectionSettings.startMapping();

		this.connectionSettings.onStageDone(1);

		fileIndex = new ServerListLoader(self);

		PeerNodeEventPersist.setServer(self);

		application.setSplashMessage(Qnext.getString("splash.loading.internal"));

		// installDir and jarPath are stored only here, after the server layer, UPnP manager and
		// file index were created. getInstallDir returns "" until then.
		this.installDir = installDir;
		this.jarPath = jarPath;

		resourceLoader = new FileEntryList(self, installDir);

		peerEvents.addListener(peerListener);

		// Load the data parsers from the runtime jar
		dataParsers = this.loadExtensions(jarPath, "qnext.client.server.parser", "qnext.client.internal.PeerDataParser", "", false, null);

		// Containers filled while loading the external services
		this.httpApplications = new ServiceManager();
		this.hostClients = new ServiceManager();
		this.hostServices = new ServiceManager();
		this.hostConfigurations = new ServiceManager();
		this.externalNodeMenus = new ServiceManager();

		// liveExtensions and nativeParserExtensions start with the runtime jar's own classes.
		// loadServices then appends the external ones, so it must run after these assignments.
		this.liveExtensions = this.loadExtensions(jarPath, "qnext.client.live", "qnext.client.implement.LiveZonePanel", "", false, null);

		this.nativeParserExtensions = this.loadExtensions(jarPath, "qnext.client.server.parser.extension", "qnext.client.internal.ParserExtension", "", false, null);

		application.setSplashMessage(Qnext.getString("splash.loading.external"));

		// Load the services found in the installation directory
		this.loadServices(installDir);

		// The zone panel manager is registered only after every extension was loaded.
		settingsModel.addChangeListener(zoneManager);

		application.setSplashMessage(Qnext.getString("splash.server.initialization"));
	}

	public GameRequestMenu getIzoneMenu() {
		return izoneMenu;
	}

	/**
	 * Returns the icon api for the server instance.
	 *
	 * @return icon api for this server instance
	 */
	public IconAPI getIconApi() {
		return iconApi;
	}

	/**
	 * Returns the listener registered with the peer event handler.
	 *
	 * @return listener registered with the peer event handler
	 */
	public AccountSyncHandler getPeerListener() {
		return peerListener;
	}

	/**
	 * Returns the active izone registration logic.
	 *
	 * @return active izone registration logic
	 */
	public GameZoneMenu getIzoneRegistry() {
		return izoneRegistry;
	}

	/**
	 * Acquires the base TCP port used by the server; exits when it cannot be acquired.
	 */
	public void acquireBasePort() {
		// System.exit(-1) ends the process with a nonzero status, so the caller never sees a
		// return when the base port cannot be acquired.
		if (!connectionManager.addConnection(this.getConnectionSettings().getTcpPort(), true)) {
			System.err.println("Cannot acquire base TCP port");
			System.exit(-1);
		}

		// With the HTTP monitor on port 443, port 80 is opened as well
		if (ProxyAuthenticator.getInstance().isHttpMonitor() && this.getConnectionSettings().getTcpPort() == 443) {
			// A failure to open port 80 is ignored; only the base port is required.
			connectionManager.addConnection(80, false);
		}
	}

	public void startConnections() {
		connectionManager.closeAllConnections();
	}

	/**
	 * Returns the current contact list model.
	 *
	 * @return contact list model
	 */
	public ContactActions getContactList() {
		return contactList;
	}

	/**
	 * Returns the cache manager of the account data.
	 *
	 * @return cache manager for the client data
	 */
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	/**
	 * Returns the cache manager of the peer descriptions.
	 *
	 * @return cache manager for the peer data
	 */
	public CacheManager getPeerDataCache() {
		return peerDataCache;
	}

	/**
	 * Returns the web command parser.
	 */
	public HTTPCommandParser getCommandParser() {
		return commandParser;
	}

	/**
	 * Returns the HTTP wrapper, creating it on first use.
	 *
	 * @return HTTP wrapper instance
	 */
	public JavaHTTPWrapper getHttpWrapper() {
		if (httpWrapper == null) {
			// Created once through the live extension lookup by identifier; the command parser is
			// attached only at creation.
			httpWrapper = (JavaHTTPWrapper) createLivePanel("QNLIVE.JAVA_HTTP_WRAPPER");
			httpWrapper.setParser(commandParser);
		}

		return httpWrapper;
	}

	/**
	 * Returns the instance of the contact window manager used for this active server.
	 *
	 * @return contact window manager used for this active server.
	 */
	public ContactWindowManager getContactWindows() {
		return contactWindows;
	}

	/**
	 * Returns the client subscriber list.
	 */
	public ClientSubscriberList getSubscriberList() {
		return subscriberList;
	}

	public StateIconCache getContactsPanel() {
		return contactsPanel;
	}

	/**
	 * Returns the file index of the server.
	 */
	public ServerListLoader getFileIndex() {
		return fileIndex;
	}

	/**
	 * Marks the loader as validated when its jar, relative to the installation
	 * directory, is listed in the file index.
	 */
	private void updateValidationFlag(JarClassLoader targetLoader) {
		try {
			// With installDir "/opt/app/" and jar "/opt/app/services/a.jar" this gives
			// "services/a.jar", with backslashes turned into '/'. Any failure, such as a null
			// loader or a path outside the install directory, leaves the flag unchanged.
			String modifiedPath = targetLoader.getJarPath().substring(getInstallDir().length()).replace('\\', '/');

			targetLoader.setValidated(this.getFileIndex().getFileList().findEntry(modifiedPath) != null);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sets the skin to the specified theme.
	 *
	 * @param theme theme to apply to the skin
	 */
	public void setTheme(String theme) {
		// null and "" both select the theme named "theme"; resetTheme relies on this.
		if (theme == null) {
			theme = "theme";
		}

		if (theme.length() == 0) {
			theme = "theme";
		}

		// Only initiate the change if the theme specified is other than the active theme
		if (theme.equalsIgnoreCase(themeName)) {
			return;
		}

		// With installDir "/opt/app/" and theme "dark" this gives
		// "/opt/app/resources/themes/dark.jar".
		String filename = getInstallDir() + "resources/themes/" + theme + ".jar";

		try {
			// Load the theme then configure the active theme
			Theme t = skin.getThemeManager().loadTheme(filename);

			skin.getThemeManager().setActiveTheme(t);
			// themeName changes only after the theme was loaded and activated. On failure the old
			// name stays, so the same name can be tried again.
			themeName = theme;
		} catch (Throwable t) {
		}
	}

	/**
	 * Resets the theme to the standard theme for the application.
	 */
	public void resetTheme() {
		// This does nothing when "theme" is already active, since setTheme compares names first,
		// ignoring case.
		setTheme((String) null);
	}

	/**
	 * Returns the active theme of the skin.
	 */
	public Theme getActiveTheme() {
		return skin.getThemeManager().getActiveTheme();
	}

	/**
	 * Returns the name of the active theme, or an empty string if
	 * no theme was loaded.
	 *
	 * @return name of the active theme
	 */
	public String getThemeName() {
		return themeName;
	}

	public ServiceRegistry getHttpClient() {
		return httpClient;
	}

	public LocalProxyManager getStatusChecker() {
		return statusChecker;
	}

	public UpnpManager getConnectionSettings() {
		return this.connectionSettings;
	}

	/**
	 * Returns the security manager of the client.
	 *
	 * @return security manager of the client
	 */
	public AppSecurityManager getSecurityManager() {
		return securityManager;
	}

	/**
	 * Returns true once the server was started.
	 *
	 * @return true if the server was started
	 */
	public boolean isServerStarted() {
		return serverStarted;
	}

	/**
	 * Returns true once the startup sequence has ended.
	 *
	 * @return true if the startup sequence has ended
	 */
	public boolean isStartupComplete() {
		return startupComplete;
	}

	public ProxyManager getPeerAccess() {
		return peerAccess;
	}

	/**
	 * Returns the file chooser, creating it on first use.
	 */
	public JFileChooser getFileChooser() {
		if (fileChooser == null) {
			// Created on first use and then reused, so the current directory carries over between
			// calls.
			fileChooser = new JFileChooser();
		}

		return fileChooser;
	}

	/**
	 * Returns the manager that creates outbound connection attempts.
	 *
	 * @return the manager that creates outbound connection attempts
	 */
	public ConnectionManager getConnector() {
		return connector;
	}

	/**
	 * Returns the emoticon manager that is used for the active session.
	 *
	 * @return emoticon manager used for the active session
	 */
	public EmoticonManager getEmoticonManager() {
		return emoticonManager;
	}

	/**
	 * Adds a diagnostic token if it is not present yet.
	 *
	 * @param token  String keyword associated with the token diagnostic
	 */
	public void addDebugToken(String token) {
		if (!debugTokens.contains(token)) {
			// Duplicates are not added; tokens are compared with String.equals.
			debugTokens.add(token);
		}
	}

	/**
	 * Returns the requested bandwidth throttle.
	 *
	 * @param throttleType type of throttle to use
	 * @return the requested bandwidth throttle
	 */
	public SocketWriter getThrottle(int throttleType) {
		// Any value other than INTERNET, PROXY or LAN, including out-of-range values, gets the
		// localhost throttle.
		if (throttleType == THROTTLE_INTERNET) {
			return internetThrottle;
		} else if (throttleType == THROTTLE_PROXY) {
			return proxyThrottle;
		} else if (throttleType == THROTTLE_LAN) {
			return lanThrottle;
		}

		return localThrottle;
	}

	/**
	 * Returns a boolean indicating if the token is active.  The tokens
	 * "initiator", "connect" and "proxy" are always active.
	 *
	 * @param token  String keyword associated with the token diagnostic
	 */
	public boolean hasDebugToken(String token) {
		// Because these three always return true, adding or removing them in debugTokens changes
		// nothing here.
		if (token.equals("initiator")) {
			return true;
		} else if (token.equals("connect")) {
			return true;
		} else if (token.equals("proxy")) {
			return true;
		}

		return debugTokens.contains(token);
	}

	/**
	 * Returns the name of the redirect class.
	 *
	 * @return redirect class name
	 */
	public String getRedirectType() {
		return redirectType;
	}

	/**
	 * Returns the OEM id that is used by the application.
	 *
	 * @return the OEM id that is used by the application
	 */
	public int getOemId() {
		return oemId;
	}

	/**
	 * Sets the OEM id that is used by the client.
	 *
	 * @param oemId the OEM id that is used by the client
	 */
	public void setOemId(int oemId) {
		this.oemId = oemId;

		// Update the server layer to reflect this
		if (serverLayer != null) {
			// New layers also get the OEM id in createServerLayer, so the id applies whichever
			// happens first.
			serverLayer.setOemID(this.getOemId());
		}
	}

	/**
	 * Creates a new server layer instance of the redirect type.
	 *
	 * @param address  address of the server to connect to.  <code>null</code>
	 * will cause the default address to be used
	 * @return server layer instance, or <code>null</code> if the instance
	 * could not be created
	 */
	public QNextServerLayer createServerLayer(String address) {
		try {
			// The field is assigned before the instance is configured. The class is resolved
			// through the system class loader, so plugin jars cannot supply it. The default type
			// gives "qnext.client.redirect.Redirect".
			serverLayer = (QNextServerLayer) ClassLoader.getSystemClassLoader().loadClass("qnext.client.redirect." + this.getRedirectType()).newInstance();
			// Debug is on only when the "redirect_debug" property equals "true", ignoring case.
			serverLayer.setDebug(AppProperties.getProperty("redirect_debug", "false").equalsIgnoreCase("true"));

			if (address != null) {
				serverLayer.setServer(address);
			} else {
				serverLayer.setServer(productionMode ? "https://redirect-test.example/service/redirect"
						: "https://redirect.example/service/redirect");
			}

			serverLayer.setOemID(this.getOemId());
			return serverLayer;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Replaces the server layer with a new instance, using the same
	 * host as the existing layer.
	 */
	public void refreshServerLayer() {
		String host = null;

		if (serverLayer != null) {
			// The first call finds no layer and passes null, which selects the default address.
			host = serverLayer.getServer();
		}

		// When creation fails this becomes null, so a failed refresh leaves no server layer rather
		// than the old one.
		serverLayer = createServerLayer(host);
	}

	/**
	 * Sets the name of the redirect class.  It is loaded using the system
	 * class loader.
	 *
	 * @param redirectType simple name of the redirect class
	 */
	private void setRedirectType(String redirectType) {
		this.redirectType = redirectType;
	}

	public static void setProduction(boolean productionMode) {
		QnextServer.productionMode = productionMode;
	}

	public static boolean isProduction() {
		return productionMode;
	}

	/**
	 * Loads the spell dictionary for the client.
	 *
	 * @return  true if an instance was loaded, false otherwise.
	 */
	public boolean loadSpellDictionary() {
		String[] cultureArray = new String[] { Skin.getFullLanguageToken(), Skin.getPartialLanguageToken(), 
			"default" };
		String filename;
		File dictionaryFile;

		for (int index=0; index<cultureArray.length; index++) {
			// Candidates are tried in order: full language token, partial token, then "default". A
			// file that exists but fails to load falls through to the next candidate. If
			// SpellChecker throws, wordDictionary keeps the dictionary just read.
			filename = installDir + "dictionaries/" + cultureArray[index] + ".dic";
			dictionaryFile = new File(filename);

			if (dictionaryFile.exists()) {
				try {
					wordDictionary = new WordDictionary(filename, null);
					spellChecker = new SpellChecker(wordDictionary);

					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Returning false leaves spellChecker unchanged; startServer ignores the result.
		return false;
	}

	/**
	 * Returns the path of the "qnext" entry in the installation directory.
	 *
	 * @return the path of the "qnext" entry in the installation directory
	 */
	public String getProgramPath() {
		// installDir is used as a prefix without an added separator, here and in every path built
		// from it, so it must end with one.
		return installDir + "qnext";
	}

	/**
	 * Clears the property with the specified ID in the properties window, if
	 * the window exists.
	 *
	 * @param id  id of the property that is being cleared
	 * @param errTxt text passed to the properties window
	 */
	public void clearProperty(final int id, final String errTxt) {
		// invokeAndWait blocks the caller until the UI thread has run this. Nothing happens if the
		// window was never created; only setProperty creates it.
		Toolbox.invokeAndWait(new Runnable() {
		public void run() {
			if (propertiesWindow != null) {
				propertiesWindow.clearProperty(id, errTxt);
			}
		}});
	}

	/**
	 *  Sets the property with the specified ID, creating the properties window
	 *  when needed.
	 *
	 *  @param id The unique ID of the property relative to the UI
	 *  @param errTxt  text passed to the properties window
	 */
	public void setProperty(final int id, final String errTxt) {
		Toolbox.invokeAndWait(new Runnable() {
		public void run() {
			if (propertiesWindow == null) {
				propertiesWindow = new PropertyClient(self);
			}

			propertiesWindow.setProperty(id, errTxt);
		}});
	}

	/**
	 * Passes a zone property update to the peer properties window, if the window exists.
	 *
	 * @param propertyId  id of the property that is being set
	 * @param resultCode  result of the update
	 * @param zone  zone the property belongs to
	 */
	public void updateUserZoneProperty(final int propertyId, final int resultCode, final PeerZone zone) {
		Toolbox.invokeAndWait(new Runnable() {
		public void run() {
			// Updates are dropped while the zone properties window does not exist;
			// showPeerProperties creates it.
			if (peerPropertiesWindow != null) {
				peerPropertiesWindow.handleResult(propertyId, resultCode, zone);
			}
		}});
	}

	/**
	 * Shows the peer properties window, creating it when needed.
	 */
	public void showPeerProperties(final PeerNodeClient client, final PeerNodeEntry targetNode, final Window parent) {
		Toolbox.invokeAndWait(new Runnable() {
		public void run() {
			if (peerPropertiesWindow == null) {
				peerPropertiesWindow = new ZonePropertiesDialog(self);
			}

			peerPropertiesWindow.show(parent, client, targetNode, true);
		}});
	}

	/**
	 * Returns the name of the skin being used by the client.
	 *
	 * @return the current skin name
	 */
	public String getSkinName() {
		return skinName;
	}

	/**
	 * Sets the name of the skin.
	 *
	 * @param skinName  name of the skin to apply to the client
	 */
	public void setSkinName(String skinName) {
		this.skinName = skinName;
	}

	/**
	 * Sets the current user.
	 *
	 * @param userName name to which the user will be set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the name of the user of this client.
	 *
	 * @return  name for the client instance
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Requests the client to be stopped.
	 *
	 * @param exit  flag passed to the application
	 */
	public void stopClient(boolean exit) {
		application.stop(exit);
	}

	/**
	 * Returns the main frame of this client.
	 *
	 * @return main frame of the application
	 */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * Sets the main frame of this client.
	 *
	 * @param frame frame used for the client
	 */
	public void setMainFrame(JFrame frame) {
		mainFrame = frame;
	}

	/**
	 * Returns the application data directory in the user's home directory.
	 *
	 * @return  path for the user's application data directory
	 */
	public static String getDataDirectory() {
		// A home of "C:\Users\me" gives "C:/Users/me/.qnext/"; the result always ends with '/'.
		String homeDir = System.getProperty("user.home");

		// Normalize the separators
		return (homeDir.replace('\\', '/') + "/.qnext/");
	}

	/**
	 * Returns the path of the installation directory.
	 *
	 * @return path to the installation directory
	 */
	public String getInstallDir() {
		return this.installDir;
	}

	/**
	 * Returns the data directory of the active account.
	 *
	 * @return the data directory of the active account
	 */
	public String getActiveAccountDir() {
		// Account directories end with '/' so file names can be appended directly.
		return getDataDirectory() + accountManager.getCurrentKey() + "/";
	}

	/**
	 * Returns the data directory of the specified account.
	 *
	 * @param targetAccount Account for which the directory will be located.
	 * @return the data directory of the account
	 */
	public String getAccountDir(Account targetAccount) {
		return getDataDirectory() + targetAccount.getUid() + "/";
	}

	/**
	 * Returns the path of the jar specified when the client was started.
	 *
	 * @return the path of the jar specified when the client was started
	 */
	public String getJarPath() {
		return jarPath;
	}

	/**
	 * Returns the name (without a directory) of the running jar file.
	 *
	 * @return name of the executing jar
	 */
	public String getJarName() {
		try {
			// lastIndexOf returns -1 when there is no '/', so the whole path is returned; only '/'
			// counts as a separator. Only a null jarPath reaches the fallback name. For example,
			// "/opt/app/qnext.jar" gives "qnext.jar".
			return jarPath.substring(jarPath.lastIndexOf("/") + 1);
		} catch (Exception e) {
		}

		return "qnext.jar";
	}

	/**
	 * Returns the tree model currently being used by this client.
	 *
	 * @return tree model currently being used by this client
	 */
	public GenericTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * Returns the account manager model.
	 *
	 * @return account manager model
	 */
	public ServiceCollection getAccountManager() {
		return accountManager;
	}

	/*
	 * Other names callers use for the members of this class.
	 */
	public ServiceCollection getSession() { return accountManager; }
	public ServiceCollection getUserManager() { return accountManager; }
	public ServiceCollection getUser() { return accountManager; }
	public boolean isDebugEnabled(String token) { return hasDebugToken(token); }
	public boolean hasFlag(String token) { return hasDebugToken(token); }
	public boolean isDebug(String token) { return hasDebugToken(token); }
	public CacheManager getAssetCache() { return cacheManager; }
	public Theme getActiveTheme2() { return getActiveTheme(); }
	public AccountSyncHandler getServerState() { return peerListener; }
	public NodeEventMonitor getPeerState() { return peerTracker; }

	/**
	 * Returns the persistent store of the client instance data.
	 *
	 * @return persistent store for client instance data
	 */
	public InstanceDataMonitor getPersistentStore() {
		return this.persistentStore;
	}

	/**
	 * Returns the settings model.
	 */
	public SkinnedTabbedPane getSettingsModel() {
		return settingsModel;
	}

	/**
	 * Returns the auxiliary settings model.
	 */
	public SkinnedTabbedPane getAuxModel() {
		return auxModel;
	}

	/**
	 * Returns the current zone manager.
	 *
	 * @return current zone manager
	 */
	public ZonePanelManager getZoneManager() {
		return zoneManager;
	}

	/**
	 * Returns the registry of pending link requests.
	 *
	 * @return the registry of pending link requests
	 */
	public ConnectorRegistry getStatusManager() {
		return statusManager;
	}

	/**
	 * Returns the registered PeerNodeMenu instances.
	 *
	 * @return manager used to track PeerNodeMenu-derived instances.
	 */
	public ServiceManager getExternalNodeMenus() {
		return externalNodeMenus;
	}

	/**
	 * Returns the registered PeerService instances.
	 *
	 * @return manager of the PeerService objects
	 */
	public ServiceManager getHostServices() {
		return hostServices;
	}

	/**
	 * Returns the registered HTTPApplication instances.
	 *
	 * @return manager of the HTTPApplication objects
	 */
	public ServiceManager getHttpApplications() {
		return httpApplications;
	}

	/**
	 * Returns the registered PeerClient instances.
	 *
	 * @return manager of the PeerClient objects
	 */
	public ServiceManager getHostClients() {
		return hostClients;
	}

	/**
	 * Returns the registered LiveZonePanel instances.
	 *
	 * @return manager of the LiveZonePanel objects
	 */
	public ServiceManager getLiveExtensions() {
		return liveExtensions;
	}

	/**
	 * Returns the registered PeerConfiguration instances.
	 *
	 * @return manager of the PeerConfiguration objects
	 */
	public ServiceManager getHostConfigurations() {
		return hostConfigurations;
	}

	/**
	 * Selects the node with the specified id in the user tree.
	 *
	 * @param uid id of the node
	 */
	public void selectUserTreeNode(int uid) {
		application.getUserTree().selectNode(uid);
	}

	/**
	 * Dispatches a node event to the external node menus until one of them
	 * handles it.  Nothing happens if the node or the event is null.
	 *
	 * @param node   node the event relates to
	 * @param event   event that is being dispatched
	 */
	public void dispatchNodeEvent(final PeerNode node, final NodeEvent event) {
		if (event == null) {
			return ;
		} else if (node == null) {
			return;
		}

		Toolbox.invokeLater(new Runnable() {
		public void run() {
			// The node and event are captured now and read later on the UI thread.
			Object[] menuArray = externalNodeMenus.toArray();

			for (int index=0; index<menuArray.length; index++) {
				// The first menu whose eventActivated returns true consumes the event, so menus
				// are asked in the order they were added.
				if (((PeerNodeMenu) menuArray[index]).eventActivated(node.getUID(), event)) {
					break;
				}
			}
		}});
	}

	/**
	 * Notifies the external node menus that a node has changed.
	 *
	 * @param userNode   node that has changed
	 */
	public void notifyNodeChanged(final PeerNode userNode) {
		Toolbox.invokeLater(new Runnable() {
		public void run() {
			Object[] menuArray = externalNodeMenus.toArray();

			for (int index=0; index<menuArray.length; index++) {
				((PeerNodeMenu) menuArray[index]).nodeChanged(userNode.getUID());
			}
		}});
	}

	/**
	 * Invokes an action on the specified menu on the UI thread.
	 *
	 * @param targetHost menu the action is performed on
	 * @param actionType  the action argument
	 * @param userData  string passed with the action
	 */
	public void dispatchMenuAction(final PeerNodeMenu targetHost, final int actionType, final String userData) {
		Toolbox.invokeLater(new Runnable() {
		public void run() {
			targetHost.actionPerformed(actionType, userData);
		}});
	}

	/**
	 * Posts a friend event for the node and notifies the external node menus
	 * of the update.
	 *
	 * @param userNode   User node object that has been updated
	 * @param indicateEvent  true if the pending events of the node are processed
	 */
	public void notifyNodeUpdate(final PeerNode userNode, final boolean indicateEvent) {
		// The friend event is posted at once on the calling thread; the menus are notified later
		// on the UI thread.
		peerEvents.postEvent(new FriendEvent(userNode.getUID(), FriendEvent.STATE_CHANGE));

		Toolbox.invokeLater(new Runnable() {
		public void run() {
			// Pending items are processed before the menus are notified
			if (indicateEvent) {
				pendingManager.process(userNode.getUID());
			}

			Object[] menuArray = externalNodeMenus.toArray();

			for (int index=0; index<menuArray.length; index++) {
				((PeerNodeMenu) menuArray[index]).nodeUpdate(userNode.getUID(), indicateEvent);
			}
		}});
	}

	/**
	 * Removes the pending items of a node and notifies the external node
	 * menus of its removal.
	 *
	 * @param uid  ID of the node that was removed
	 */
	public void notifyNodeRemoved(final int uid) {
		Toolbox.invokeLater(new Runnable() {
		public void run() {
			// Pending items are dropped before the menus hear of the removal.
			pendingManager.remove(uid);

			Object[] menuArray = externalNodeMenus.toArray();

			for (int index=0; index<menuArray.length; index++) {
				((PeerNodeMenu) menuArray[index]).nodeRemove(uid);
			}
		}});
	}

	/**
	 * Notifies the external node menus that a node was added.
	 *
	 * @param targetUid  ID of the node that was added
	 */
	public void notifyNodeAdded(final int targetUid) {
		Toolbox.invokeLater(new Runnable() {
		public void run() {
			Object[] menuArray = externalNodeMenus.toArray();

			for (int index=0; index<menuArray.length; index++) {
				((PeerNodeMenu) menuArray[index]).nodeAdd(targetUid);
			}
		}});
	}

	/**
	 * Attempt to locate a menu based on its class.  This method will
	 * return <code>null</code> if no menu is found.
	 * 
	 * @param findClass   type of class to locate
	 * @return a <code>PeerNodeMenu</code> instance that is of the specified class,
	 * or <code>null</code> if no instance can be found.
	 */
	public PeerNodeMenu findMenuByClass(Class findClass) {
		Object[] menuArray = externalNodeMenus.toArray();

		for (int index=0; index<menuArray.length; index++) {
			// This is an exact class match; subclasses of findClass are not returned.
			if (menuArray[index].getClass() == findClass) {
				return (PeerNodeMenu) menuArray[index];
			}
		}

		return null;
	}

	/**
	 * Locates the menu with the specified name, ignoring case.
	 *
	 * @param targetName name of the menu
	 * @return the first matching menu, or <code>null</code>
	 */
	public PeerNodeMenu findMenuByName(String targetName) {
		Object[] menuArray = externalNodeMenus.toArray();

		for (int index=0; index<menuArray.length; index++) {
			// When several menus share a name, the first one added wins.
			if (((PeerNodeMenu) menuArray[index]).getName().equalsIgnoreCase(targetName)) {
				return (PeerNodeMenu) menuArray[index];
			}
		}

		return null;
	}

	/**
	 * Returns the current active account identifier.
	 *
	 * @return user identifier
	 */
	public int getActiveAccountId() {
		return accountManager.getCurrentKey();
	}

	/**
	 * Returns the node of the local client, cached after the first lookup.
	 *
	 * @return local client instance
	 */
	public PeerNodeClient getLocalClient() {
		if (localClient != null) {
			return localClient;
		}

		try {
			// Only a PeerNodeClient result is cached. Any other result returns null without
			// caching, so the lookup repeats on the next call.
			PeerNode user = accountManager.getCurrentItem().getPeerTree().findNode(this.getActiveAccountId());

			if (!(user instanceof PeerNodeClient)) {
				return null;
			}

			localClient = (PeerNodeClient) user;
		} catch (Exception e) {
			e.printStackTrace();
			localClient = null;
		}

		return localClient;
	}

	/**
	 * Classifies the connection of a thread for throttling.
	 *
	 * @param targetThread   thread that is being classified
	 * @param targetClient   client on the other end
	 * @return  0 for the local account; 1 for the same subnet; 2 otherwise.
	 * The values are those taken by getThrottle(<i>value</i>)
	 */
	public int classifyConnection(PeerThread targetThread, PeerNodeClient targetClient) {
		// A thread to the local account always uses the localhost throttle, whatever its address.
		if (targetThread.getNodeId() == this.getActiveAccountId()) {
			return THROTTLE_LOCALHOST;
		}

		int access = this.getNetworkRelation(targetClient);

		if (access == QnextServer.RELATION_SUBNET) {
			return THROTTLE_LAN;
		}

		// Only RELATION_SUBNET gives the LAN throttle. Everything else, including missing
		// addresses, uses the Internet throttle. THROTTLE_PROXY is never returned here.
		return THROTTLE_INTERNET;
	}

	/**
	 * Returns the host part of a peer address.
	 */
	private String getNetworkAddress(String host) {
		return new PeerAddress(host).getHost();
	}

	/**
	 * Checks whether the specified address is in the local subnet or in the
	 * subnet of the external address of the local client.
	 *
	 * @param targetAddress  address, optionally followed by "-" and a port
	 * @return 1 if the host is local, 0 otherwise
	 */
	public int isLocalSubnet(String targetAddress) {
		// Strip the port
		if (targetAddress.indexOf("-") > 0) {
			targetAddress = targetAddress.substring(0, targetAddress.indexOf("-"));
		}

		// The localhost instance will always be local
		if (targetAddress.equals("127.0.0.1")) {
			return 1;
		}

		try {
			boolean local = NetworkHosts.isSubnet(networkHosts.localHost().getHostAddress(), targetAddress, ProxyAuthenticator.getInstance().getLocalMask());

			if (!local) {
				// getLocalClient can return null. The resulting exception is caught below and
				// reported as not local.
				PeerNodeClient localClient = this.getLocalClient();

				// Only the second entry of the local client's address list is compared, against
				// the external mask. With fewer than two entries the host counts as not local.
				if (localClient.isIPSet()) {
					String[] addressArray = localClient.getIPList(false);

					if (addressArray.length > 1) {
						local = NetworkHosts.isSubnet(getNetworkAddress(addressArray[1]), targetAddress, ProxyAuthenticator.getInstance().getExternalMask());
					}
				}
			}

			return local ? 1 : 0;
		} catch (Throwable t) {
			// Any failure, including an unknown local host, counts as not local.
			return 0;
		}
	}

	/**
	 * Returns one of the <i>RELATION</i> values telling how the client is
	 * related to the local client from a network perspective.
	 *
	 * @param targetClient  remote client that is being checked against
	 * @return  RELATION_NONE if no relationship could be detected; RELATION_SUBNET
	 * if the clients share a network
	 */
	public int getNetworkRelation(PeerNodeClient targetClient) {
		PeerNodeClient localClient = this.getLocalClient();

		// The local client counts as sharing its own network before any address is inspected.
		if (targetClient.getUID() == localClient.getUID()) {
			return RELATION_SUBNET;
		} else if (!targetClient.isIPSet()) {
			return RELATION_NONE;
		} else if (!localClient.isIPSet()) {
			return RELATION_NONE;
		}

		// Entry 0 of an address list is used as the internal address and entry 1 as the external
		// one. Both lists need at least two entries.
		String[] localIPArray = localClient.getIPList(false);

		if (localIPArray.length < 2) {
			return RELATION_NONE;
		}

		String[] remoteIPArray = targetClient.getIPList(false);

		if (remoteIPArray.length < 2) {
			return RELATION_NONE;
		}

		// Matching external addresses
		if (localIPArray[1].equals(remoteIPArray[1])) {
			return RELATION_SUBNET;
		}

		// The internal addresses must share the local subnet
		if (!NetworkHosts.isSubnet(getNetworkAddress(localIPArray[0]), getNetworkAddress(remoteIPArray[0]), ProxyAuthenticator.getInstance().getLocalMask())) {
			return RELATION_NONE;
		}

		// Both hosts use the same address internally and externally
		if (remoteIPArray[0].equals(remoteIPArray[1]) && localIPArray[0].equals(localIPArray[1])
				&& NetworkHosts.isSubnet(getNetworkAddress(localIPArray[0]), getNetworkAddress(remoteIPArray[0]), ProxyAuthenticator.getInstance().getLocalMask())) {
			return RELATION_SUBNET;
		}

		// The external addresses share the external subnet
		if (NetworkHosts.isSubnet(getNetworkAddress(localIPArray[1]), getNetworkAddress(remoteIPArray[1]), ProxyAuthenticator.getInstance().getExternalMask())) {
			return RELATION_SUBNET;
		}

		return RELATION_NONE;
	}

	/**
	 * Returns the proxy flag (1 if a proxy is required) added to the
	 * connection flags.
	 *
	 * @return the proxy flags attached to this client instance.
	 */
	public int getProxyFlags() {
		// This adds 1 to the configured value when a proxy is required. A configured 2 with a
		// proxy gives 3.
		return (this.isProxyRequired() ? 1 : 0) + this.getConnectionFlags();
	}

	/**
	 * Returns the port configuration attached to this instance of the client.
	 *
	 * @return the port configuration attached to this instance of the client
	 */
	public int getConnectionFlags() {
		return this.connectionSettings.getConfiguredPort();
	}

	/**
	 * Returns false when no proxy is required and the TCP port is 443,
	 * true otherwise.
	 *
	 * @return true if direct connections are allowed
	 */
	public boolean allowsDirectConnect() {
		// The only case that forbids direct connects is a mapping that needs no proxy on TCP port
		// 443.
		if (!this.isProxyRequired() && (this.getConnectionSettings().getTcpPort() == 443)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the proxy flag of the connection settings.
	 *
	 * @return the proxy flag
	 */
	public boolean isProxyRequired() {
		return connectionSettings.awaitMapping();
	}

	/**
	 * Logs the proxy flag and updates the peer access manager.
	 */
	public void reportProxyStatus() {
		// hasDebugToken always returns true for "proxy", so this line is always printed.
		if (hasDebugToken("proxy")) {
			System.out.println("Proxy required set to: " + this.isProxyRequired());
		}

		peerAccess.updateConnectionStatus();
	}

	/**
	 * Returns the root node of the tree model.
	 *
	 * @return root node of the tree model
	 */
	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	/**
	 * Returns a generic string representation of the server.
	 *
	 * @return generic string representation of the server
	 */
	@Override
	public String toString() {
		return "Peer Server";
	}

	/**
	 * Prints all instances within the list to System.out.
	 */
	private void printList(List sourceList, String typeName) throws Exception {
		if (sourceList != null) {
			System.out.println(typeName + " found: " + sourceList.size());

			for (int index=0; index<sourceList.size(); index++) {
				Object listInstance = sourceList.get(index);

				System.out.println("Class name: " + listInstance.getClass().getName());

				System.out.println("Class loader: " + listInstance.getClass().getClassLoader());

				System.out.println("Object response: \"" + listInstance.toString() + "\"");
			}
		}

		System.out.println("");
	}

	/**
	 * Prints the accounts, peers, zones, services and loaded extensions.
	 */
	private void printDiagnostics() {
		System.out.println("");
		// Account index 0 is skipped here and in saveConfig, so the count printed is one less than
		// getAccountCount.
		System.out.println("Host user account(s): " + (accountManager.getAccountCount() - 1));

		for (int accountNo = 1; accountNo < accountManager.getAccountCount(); accountNo++) {
			Account currentAccount = accountManager.getAccount(accountNo);
			System.out.println("" + currentAccount.getName() + "-UID:" + currentAccount.getUid());
		}

		System.out.println("");
		System.out.println("Active account");
		System.out.println("" + accountManager.getCurrentItem().getName() + "-UID: " + accountManager.getCurrentKey());

		System.out.println("");

		if (this.isProxyRequired()) {
			System.out.println("The server reported this connection requires peer proxy management");
		} else {
			System.out.println("The server reported this connection does not require peer proxy management");
		}

		System.out.println("");
		System.out.println("" + accountManager.getCurrentItem().getPeerTree().getNodeCount() + " base peer nodes in tree model");

		ArrayList peerArray = accountManager.getCurrentItem().getPeerTree().getPeers(false, true, false, false, false, false, false);

		System.out.println("" + peerArray.size() + " unique peer node(s) in active account");

		for (int peerNo = 0; peerNo < peerArray.size(); peerNo++) {
			PeerNodeClient currentClient = (PeerNodeClient) peerArray.get(peerNo);
			System.out.println("" + currentClient.getName() + "-UID:" + currentClient.getUID());
			System.out.println("\tIP Resolution: " + currentClient.getIP());

			ArrayList zoneArray = accountManager.getCurrentItem().getZonesForPeer(currentClient.getUID());

			System.out.println("\tUser has access to " + zoneArray.size() + " zone(s)");

			for (int zoneNo=0; zoneNo<zoneArray.size(); zoneNo++) {
				PeerZone currentZone = (PeerZone) zoneArray.get(zoneNo);

				if (currentZone != null) {

					System.out.println("\t" + currentZone.getZoneName() + "-UID:" + currentZone.getUid());
				}
			}
		}

		System.out.println("");

		ZoneManager zoneMgr = accountManager.getCurrentItem().getZones();

		System.out.println("" + zoneMgr.getZoneCount() + " user zone(s) attached to active account");

		for (int zoneNo = 0; zoneNo < zoneMgr.getZoneCount(); zoneNo++) {
			PeerZone zoneInstance = zoneMgr.getZone(zoneNo);

			System.out.println("");
			System.out.println("" + zoneInstance.getZoneName() + "-UID:" + zoneInstance.getUid());
			System.out.println("\t" + zoneInstance.getServiceCount() + " service(s) attached to this zone");

			for (int serviceNo = 0; serviceNo < zoneInstance.getServiceCount(); serviceNo++) {
				try {
					ServiceNode currentService = zoneInstance.getService(serviceNo);

					System.out.println("\tService ID: " + currentService.getServiceId());
					// A fresh service instance is created only to read its identification data.
					PeerService serviceElement = this.createService(currentService.getServiceId());

					if (serviceElement != null) {
						System.out.println("\tService Status: OK");
						System.out.println("\tService Name: " + ServerServiceMessenger.getName(serviceElement));
						System.out.println("\tService Version: " + ServerServiceMessenger.getVersion(serviceElement));
						System.out.println("\tService Client ID: " + ServerServiceMessenger.getClientId(serviceElement));
						System.out.println("\tService Client Version: " + ServerServiceMessenger.getClientVersion(serviceElement));
					} else {
						System.out.println("\tService Status: ERROR - unable to initialize");
					}

					System.out.println("\tWidth: " + currentService.getWidth());
					System.out.println("\tHeight: " + currentService.getHeight());
					System.out.println("\tAnchor: " + currentService.getAnchor());

					System.out.println("\tClient Instance Data: " + currentService.getData().length() + " bytes");

					if (serviceNo != (zoneInstance.getServiceCount() - 1)) {
						System.out.println("");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("");

		try {
			// An exception from one list stops the lists after it.
			this.printList(this.dataParsers, "Data Parsers");
			this.printList(this.hostServices, "Host Services");
			this.printList(this.hostClients, "Host Clients");
			this.printList(this.hostConfigurations, "Host Configurations");
			this.printList(this.liveExtensions, "Live Extensions");
			this.printList(this.externalNodeMenus, "External Node Menus");
			this.printList(this.nativeParserExtensions, "Native Parser Extensions");
			this.printList(this.httpApplications, "HTTP Applications");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the main frame.
	 *
	 * @return parent frame instance
	 */
	public JFrame getFrame() {
		return this.getMainFrame();
	}

	/**
	 * Returns the main frame as the parent of dialogs.
	 *
	 * @return frame instance that can be used as the dialog parent
	 */
	public JFrame getDialogParent() {
		return this.getMainFrame();
	}
	
	/**
	 * Returns the live frame of the application.
	 */
	public LiveContentDialog getLiveDialog() {
		return application.getLiveFrame();
	}
			
	/**
	 * Stores the avatar package of the active account in the persistent store.
	 */
	public void saveAccountAvatar() {
		PeerDescription description = PeerDescriptionCache.getDescription(this.getActiveAccountId());

		if (description == null) {
			// Without a cached description, the package of an empty description is stored.
			description = new PeerDescription();
		}

		byte[] avatarBundle = description.getPackage();

		getPersistentStore().setCookie(ACCOUNT_AVATAR_KEY, avatarBundle, false);
		getPersistentStore().markDirty();

		application.getAccountPanel().refreshAvatar();
	}

	/**
	 * Loads the avatar package of the active account from the persistent store.
	 */
	private void loadAccountAvatar()  {
		byte[] avatarBundle = (byte[]) this.persistentStore.getCookie(ACCOUNT_AVATAR_KEY);

		// Without a stored package, the cached description and the account panel are left
		// unchanged.
		if (avatarBundle != null) {
			try {
				PeerDescription description = new PeerDescription(avatarBundle, false);

				PeerDescriptionCache.putDescription(this.getActiveAccountId(), description);

				this.getAccountManager().getCurrentItem().refreshFromServer(false);

				this.application.getAccountPanel().refreshAvatar();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Starts the server for the active account.
	 *
	 * @return true if the server was started, false otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean startServer() {
		try {
			ProxyCallWorker.setDebugMode(this.hasDebugToken("service"));

			synchronized (this) {
				emoticonManager = new EmoticonManager(this.skin.getFocusColor());

				// Load the spelling data, if any is available
				this.loadSpellDictionary();

				persistentStore.startBackgroundLoad();
				// 400 MB, 30 days
				cacheManager = new CacheManager(new File(this.getActiveAccountDir() + "cache/index.dat"), 419430400L, 2592000000L, hasDebugToken("cache"));
				peerDataCache = new CacheManager(new File(this.getActiveAccountDir() + "peerdata/index.dat"), 419430400L, 2592000000L, hasDebugToken("cache"));
				// The description cache gets this account's peer data cache before
				// loadAccountAvatar puts the avatar description into it.
				PeerDescriptionCache.setCacheManager(this.peerDataCache);

				this.loadAccountAvatar();

				Object[] userDictArray = (Object[]) persistentStore.getCookie(USER_DICTIONARY_KEY);

				userDictionary = new UserDictionary();
				userDictionary.add(userDictArray);

				// From here on, the cookie holds the dictionary object rather than the array it
				// was read as.
				persistentStore.setCookie(USER_DICTIONARY_KEY, userDictionary, false);

				try {
					// Returning here still runs the finally block, so startupComplete becomes true
					// while serverStarted stays false.
					if (connectionManager == null) {
						return false;
					}

					connectionManager.refreshLists();
				} catch (Exception e) {
					e.printStackTrace();
				}

				accountManager.getCurrentItem().refreshAll();

				// Restore the pending items of the active user
				Object pendingArray[] = (Object[]) persistentStore.getCookie(PENDING_MANAGER_KEY);

				// Items read from the store go into a fresh manager. The manager gets its server
				// before they are added. The cookie is then replaced by the manager itself.
				pendingManager = new PendingManager();
				pendingManager.setServer(this);
				pendingManager.add(pendingArray);

				persistentStore.setCookie(PENDING_MANAGER_KEY, pendingManager, false);

				// Restore the persisted node events
				Object[] persistArray = (Object[]) persistentStore.getCookie(PEER_NODE_EVENT_PERSIST_KEY);

				eventPersist = new PeerNodeEventPersist();

				// The static server reference is set again right before the restored events are
				// added; the constructor already set it once.
				PeerNodeEventPersist.setServer(self);

				eventPersist.add(persistArray);

				persistentStore.setCookie(PEER_NODE_EVENT_PERSIST_KEY, eventPersist, false);

				// Code added to this runnable must not synchronize on the server. The calling
				// thread holds the server's monitor and waits here until the UI thread has
				// finished the runnable.
				Toolbox.invokeAndWait(new Runnable() {
				public void run() {
					for (int index=0; index<httpApplications.size(); index++) {
						try {
							// Each extension is guarded on its own, so one failing initialize does
							// not stop the rest. Exceptions are printed; Errors are dropped
							// silently.
							HTTPApplication httpService = (HTTPApplication) httpApplications.get(index);

							httpService.initialize(accountManager.getCurrentItem().getHttpConfig(httpService.getIdentification()));
						} catch (Exception t) {
							t.printStackTrace();
						} catch (Error t) {
						}
					}

					// Notify all live panels of the initialization
					for (int index=0; index<liveExtensions.size(); index++) {
						try {
							((LiveZonePanel) liveExtensions.get(index)).serverInitialized();
						} catch (Exception t) {
							t.printStackTrace();
						} catch (Error t) {
						}
					}

					if (hasDebugToken("log")) {
						printDiagnostics();
					}

					peerAccess.updateConnectionStatus();

					Object[] menuArray = externalNodeMenus.toArray();

					for (int index=0; index<menuArray.length; index++) {
						PeerNodeMenu currentMenu = (PeerNodeMenu) menuArray[index];

						try {
							currentMenu.initialize();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}});

				// Everything from here on runs only if every step above completed without
				// throwing. saveConfig then writes the configuration with the state just loaded.
				accountManager.getCurrentItem().getMappings().register(self);
				application.getAccountPanel().setServerStarted(true);
				serverStarted = true;

				saveConfig();
			}
		} finally {
			// This is set even when startup throws or returns false early. isStartupComplete only
			// says the attempt ended; isServerStarted says it succeeded.
			startupComplete = true;
		}

		return true;
	}

	/**
	 * Closes all HTTP applications.
	 */
	private void closeHttpApplications() {
		for (int index=0; index<httpApplications.size(); index++) {
			try {
				HTTPApplication httpService = (HTTPApplication) httpApplications.get(index);

				if (httpService != null) {
					httpService.close();
				}
			} catch (Exception t) {
			}
		}
	}

	/**
	 * Sets the state of the client for shutting down.
	 */
	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	/**
	 * Returns a boolean indicating if the client is shutting down.
	 *
	 * @return true if the client is shutting down.
	 */
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * Stops the threads, closes the menus and HTTP applications and releases
	 * the connections.
	 */
	public void shutdown() {
		Skin.validateThread();

		synchronized (this) {
			try {
				// These steps run in order inside one try. A Throwable from any step, such as a
				// menu's close, skips every later step, including disposal of the connections.
				if (pollingThread != null) {
					pollingThread.halt();
					pollingThread = null;
				}

				Object[] menuArray = externalNodeMenus.toArray();

				for (int index=0; index<menuArray.length; index++) {
					PeerNodeMenu currentMenu = (PeerNodeMenu) menuArray[index];

					currentMenu.close();
				}

				accountManager.getCurrentItem().refreshZones();

				if (this.connectionWorker != null) {
					// The maintenance thread is paused, not stopped, and the reference is kept.
					this.connectionWorker.pause();
				}

				this.closeHttpApplications();

				connector.pulseAll();
				// Outbound attempts are pulsed before the listening connections are disposed.
				connectionManager.disposeAll();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Reconnects the node and its children on a worker thread.
	 *
	 * @param targetNode   node to reconnect
	 */
	public void startReconnect(PeerNode targetNode) {
		new NodeReconnector(targetNode).start();
	}

	/**
	 * Updates the zone threads and optionally sends zone updates for the online
	 * client nodes of the tree under the specified node.
	 *
	 * @param targetNode   root of the nodes to update
	 * @param targetZone   zone whose threads are stopped, may be null
	 * @param sendContacts   flag indicating if a zone update is sent to each online node
	 * @param reconnect   flag indicating if the zone thread is stopped even when
	 * the node is in the zone
	 * @param sync   <code>true</code> to send the updates on a background task
	 */
	public void updateZoneConnections(PeerNode targetNode, PeerZone targetZone, boolean sendContacts, boolean reconnect, boolean sync) {
		// Handle the children first
		Object[] children = targetNode.getChildren();

		// Children are handled before their parent, depth first.
		for (int nodeNo = 0; nodeNo < children.length; nodeNo++) {
			this.updateZoneConnections((PeerNode) children[nodeNo], targetZone, sendContacts, reconnect, sync);
		}

		if (targetNode.isPeerClient() && targetNode.isOnline()) {
			if (targetZone != null) {
				// With reconnect, the zone thread is always stopped. Without it, the thread is
				// stopped only when the node no longer has access to the zone.
				if (reconnect) {
					targetZone.stopThread(targetNode.getUID());
				} else {
					if (this.getAccountManager().getCurrentItem().findZone(targetNode.getUID(), targetZone.getUid()) == null) {
						targetZone.stopThread(targetNode.getUID());
					}
				}
			}

			if (sendContacts) {
				final PeerThread uiThread = targetNode.threads.getThread();

				if (uiThread != null) {
					final PeerData peerData = (PeerData) uiThread.getParser();

					if (peerData != null) {
						// When sync is false the list is sent on the calling thread. When it is
						// true the send runs as a background task in the utility thread group.
						if (!sync) {
							peerData.sendContactList(28, true);
						} else {
							new BackgroundTask(this.utilityThreads, "Update Zones: " + targetNode.getUID(), true) {
							@Override
							public void performTask() {
								peerData.sendContactList(28, true);
							}}.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Restarts the connection handling when the base port listener is not released,
	 * then starts the maintenance thread.
	 */
	protected synchronized void ensureServerConnection() {
		PortListener localPort = connectionManager.findConnection(this.getConnectionSettings().getTcpPort());

		// Without a listener on the configured TCP port nothing happens at all, and no maintenance
		// thread is started.
		if (localPort != null) {
			if (!localPort.isReleased()) {
				connectionManager.setAllEnabled(false);
				this.requestProxyConnection();

				try {
					// wait releases this server's monitor for up to 5000 ms. Other synchronized
					// methods, such as connectAllPeers, connectPeerFast and shutdown, can run in
					// the meantime. An interrupt ends the wait early and is ignored.
					wait(5000);
				} catch (InterruptedException e) {
				}

				// This passes performAll as false, so connectAllPeers never calls back into this
				// method from here, even when it starts no attempt.
				this.connectAllPeers(false, 0, true);

				// Restart the polling thread
				pollingThread = new PollingThread(this);
				this.pollingThread.start();

				nativeLink.setCallback(application);
			}

			// This runs whether or not the listener was released. Each call creates and starts a
			// new maintenance thread and replaces the reference.
			connectionWorker = new MaintenanceThread(this);
			connectionWorker.start();
		}
	}

	/**
	 * Checks whether the listener of the specified port is accepting and released.
	 *
	 * @param targetPort   port to verify
	 */
	public boolean isPortActive(int targetPort) {
		if (connectionManager != null) {
			PortListener localPort = connectionManager.findConnection(targetPort);

			// The listener must be both accepting and released.
			if ((localPort != null) && (localPort.isAccepting() && localPort.isReleased())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reconnects the specified peer if it is an offline client node.  For the
	 * local account a proxy connection is requested instead.
	 *
	 * @param uid   id of the node that is being reconnected
	 * @param verifyFailure   flag passed to the connection attempt
	 */
	public void reconnectPeerNode(int uid, boolean verifyFailure) {
		// UID 0, and any request made during shutdown, is ignored.
		if (uid == 0) {
			return;
		} else if (this.isShuttingDown()) {
			return;
		}

		PeerNode peerNode = this.getAccountManager().getCurrentItem().getPeerTree().findNode(uid);

		if (peerNode == null) {
			return;
		} else if (peerNode.isOnline()) {
			return;
		} else if (!peerNode.isPeerClient()) {
			return;
		}

		// The local account is not connected to directly; a proxy connection to itself is
		// requested instead.
		if (peerNode.getUID() != this.getAccountManager().getCurrentKey()) {
			ConnectionAttempt attempt = connector.initiateConnection((PeerNodeClient) peerNode, true);

			if (attempt != null) {
				attempt.setVerifyFailure(verifyFailure);
				attempt.setSendStatus(true);
				attempt.setReason(0);
				attempt.setRequestId(0);
				attempt.setBackground(true);

				attempt.start();
			}
		} else {
			requestProxyConnection();
		}
	}

	/**
	 * Returns the peer thread instance for the specified user.
	 *
	 * @param uid   UID of the user that is being used
	 * @return the associated peer thread instance, or <code>null</code> if the node is not found
	 */
	public PeerThread getPeerThread(int uid) {
		PeerNode targetNode = this.getAccountManager().getCurrentItem().getPeerTree().findNode(uid);

		// Null for an unknown UID.
		if (targetNode == null) {
			return null;
		}

		return targetNode.threads.getThread();
	}

	/**
	 * Removes the specified link request and fires its callback with a failure.
	 */
	private void closeLinkRequest(int linkID) {
		PeerRequest peerRequest = this.getStatusManager().findById(linkID);

		if (peerRequest != null) {
			// The request is removed before its callback runs, so the callback no longer finds it
			// in the registry.
			this.getStatusManager().removeConnector(peerRequest);
			peerRequest.fireCallback(false);
		}
	}

	/**
	 * Initiates an asynchronous attempt to establish a connection with a peer.
	 *
	 * @param targetClient   client to connect to
	 * @param otherID   reason passed to the connection attempt
	 * @param requestID   id of the link request
	 * @param direct   true to send a direct link request when the thread is not direct
	 */
	public void connectPeer(PeerNodeClient targetClient, int otherID, int requestID, boolean direct) {
		if (targetClient == null) {
			// A missing client or thread fails the link request at once and fires its callback
			// with false.
			this.closeLinkRequest(requestID);
			return;
		}

		PeerThread remoteSocket = targetClient.threads.getThread();

		if (remoteSocket == null) {
			this.closeLinkRequest(requestID);
			return;
		}

		if (direct && remoteSocket.isProxied()) {
			// The request is forwarded over the existing non-direct thread as a message carrying
			// the request id. No attempt is started and the link request stays registered.
			remoteSocket.sendObject((Object) new PeerWrapper(11, Integer.toString(requestID), null));
			return;
		}

		// When no attempt can be created, the link request is failed as well.
		ConnectionAttempt peerAttempt = connector.initiateConnection(targetClient, false);

		if (peerAttempt != null) {
			peerAttempt.setVerifyFailure(false);
			peerAttempt.setSendStatus(false);
			peerAttempt.setThread(remoteSocket);
			peerAttempt.setReason(otherID);
			peerAttempt.setRequestId(requestID);
			peerAttempt.setBackground(false);

			peerAttempt.start();
		} else {
			this.closeLinkRequest(requestID);
		}
	}

	/**
	 * Initiates a connection attempt with a peer without using an existing thread.
	 *
	 * @param targetClient   client to connect to
	 * @param otherID   reason passed to the connection attempt
	 * @param requestID   ID assigned to the request
	 */
	public synchronized void connectPeerFast(PeerNodeClient targetClient, int otherID, int requestID) {
		// Unlike connectPeer, no existing thread is required or attached.
		ConnectionAttempt peerAttempt = connector.initiateConnection(targetClient, false);

		if (peerAttempt != null) {
			peerAttempt.setVerifyFailure(false);
			peerAttempt.setSendStatus(false);
			peerAttempt.setReason(otherID);
			peerAttempt.setRequestId(requestID);
			peerAttempt.setBackground(false);

			peerAttempt.start();
		} else {
			this.closeLinkRequest(requestID);
		}
	}

	/**
	 * Starts a connection attempt to the node of the local account, using the
	 * local host address and TCP port for that attempt only.
	 */
	public void requestProxyConnection() {
		ArrayList resultArray = accountManager.getCurrentItem().getPeerTree().findNodes(accountManager.getCurrentKey());

		// Only the first node found with the local account's key is used.
		if (resultArray.size() > 0) {
			PeerNode localRecord = (PeerNode) resultArray.get(0);

			if (localRecord.isPeerClient()) {
				String oldIP = ((PeerNodeClient) localRecord).getIP();

				try {
					String testIP = networkHosts.localHost().getHostAddress() + "-" + getConnectionSettings().getTcpPort();
					testIP += (":" + testIP);

					((PeerNodeClient) localRecord).setIP(testIP);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

				ConnectionAttempt attempt = connector.initiateConnection((PeerNodeClient)
						localRecord, true);

				if (attempt != null) {
					attempt.setVerifyFailure(false);
					attempt.setSendStatus(false);
					attempt.setReason(4);
					attempt.setRequestId(0);
					attempt.setBackground(true);

					attempt.start();
				}

				// Restore the IP
				((PeerNodeClient)localRecord).setIP(oldIP);
			}
		}
	}

	/**
	 * Returns a boolean indicating if the specified client can be connected to directly.
	 *
	 * @param peerClient   client that is being checked
	 * @return true if a direct connection attempt can be attempted
	 */
	public boolean canDirectConnect(PeerNodeClient peerClient) {
		if (peerClient == null) {
			return false;
		} else if (this.isProxyRequired()) {
			return false;
		}

		// Only the bits with values 2 and 4 of the connect attributes are inspected. With neither
		// set, a direct attempt is allowed. With only the 2 bit set, one is allowed when the local
		// TCP port is 443.
		if ((peerClient.getConnectAttributes() & 6) == 0) {
			return true;
		}

		if ((this.getConnectionSettings().getTcpPort() == 443) && ((peerClient.getConnectAttributes() & 6) == 2)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a boolean indicating if the specified client is reachable.
	 *
	 * @param peerClient   client that is being checked for reachability
	 * @return   true if the client can be connected to (directly or through a proxy)
	 */
	public boolean isReachable(PeerNodeClient peerClient) {
		if (!peerClient.isIPSet()) {
			return false;
		} else if ((this.getConnectionFlags() & 6) == 4) {
			return false;
		}

		String[] addressArray = peerClient.getIPList(false);

		if (!peerClient.getRequiresProxy()) {
			// A peer that needs no proxy is refused only in one case. The local flags have just
			// the 2 bit, its first address does not use port 443, and the peer access manager
			// reports no availability.
			if (((this.getConnectionFlags() & 6) == 2) && (new PeerAddress(addressArray[0]).getPort() != 443) && !peerAccess.hasProxies()) {
				return false;
			}

			return true;
		}

		// A proxied peer with more than two addresses counts as reachable. Otherwise it must share
		// a network with the local client.
		if (addressArray.length > 2) {
			return true;
		}

		return this.getNetworkRelation(peerClient) != QnextServer.RELATION_NONE;
	}

	/**
	 * Starts connection attempts to the offline client nodes of the active
	 * account other than the local one.
	 *
	 * @param performAll   true to connect all peers, false to skip peers the
	 * status checker has a proxy for
	 * @param reason   reason passed to the connection attempts
	 * @param sendStatus   flag passed to the connection attempts
	 */
	public synchronized void connectAllPeers(boolean performAll, int reason, boolean sendStatus) {
		int connectCount = 0;
		ArrayList initiatorArray = new ArrayList();

		List peerArray = accountManager.getCurrentItem().getPeerTree().getPeers(false, true, false, true, false, false, false);

		for (int peerNo = 0; peerNo < peerArray.size(); peerNo++) {
			PeerNodeClient subNode = (PeerNodeClient) peerArray.get(peerNo);

			// With performAll false, peers the status checker already has a proxy for are skipped.
			boolean connectionNeeded = performAll || !this.getStatusChecker().hasProxy(subNode.getUID());

			// The local account and peers already online are never connected here.
			if (connectionNeeded && (subNode.getUID() != this.getAccountManager().getCurrentKey()) && !subNode.isOnline()) {
				ConnectionAttempt peerAttempt = connector.initiateConnection(subNode, true);

				if (peerAttempt != null) {
					peerAttempt.setPerformAll(performAll);
					peerAttempt.setVerifyFailure(sendStatus);
					peerAttempt.setSendStatus(sendStatus);
					peerAttempt.setReason(reason);
					peerAttempt.setRequestId(0);
					peerAttempt.setBackground(true);

					initiatorArray.add(peerAttempt);

					connectCount++;
				}
			}
		}

		// All attempts are created and configured before the first one starts.
		for (int index=0; index<initiatorArray.size(); index++) {
			((ConnectionAttempt) initiatorArray.get(index)).start();
		}

		// Nothing was started although all peers were requested
		if ((connectCount == 0) && performAll) {
			// This runs only when performAll is true. ensureServerConnection calls back with
			// false, which ends the recursion. Both methods synchronize on this server, and the
			// monitor is re-entrant.
			this.ensureServerConnection();
		}
	}

	/**
	 * Returns a new instance of the first data parser able to parse the type,
	 * with the matching parser extensions registered.
	 *
	 * @param targetThread   thread that the parser will be used with
	 * @param targetType   type of data that the parser is required to process.
	 * @return data parser instance, or <code>null</code>
	 */
	public PeerDataParser createDataParser(PeerThread targetThread, String targetType) {
		// Parsers are tried in load order, and the first that accepts the type wins. If creating
		// its copy fails, the next parser is tried.
		for (int parserNo = 0; parserNo < dataParsers.size(); parserNo++) {
			PeerDataParser parser = (PeerDataParser) dataParsers.get(parserNo);

			// The shared prototype's parent is set to the thread before isParseable is asked; the
			// copy gets its parent set again below.
			parser.setParent(targetThread);

			if (parser.isParseable(targetType)) {
				try {
					// The prototype is never handed out; every caller gets a fresh instance from
					// the no-argument constructor.
					PeerDataParser newParser = (PeerDataParser) parser.getClass().newInstance();

					// Register the extensions made for this parser class
					for (int extNo=0; extNo<nativeParserExtensions.size(); extNo++) {
						ParserExtension wrapper = (ParserExtension) nativeParserExtensions.get(extNo);

						// Only extensions for exactly this class are attached; an extension
						// declared for a superclass does not match.
						if (wrapper.forClass() == newParser.getClass()) {
							newParser.registerExtension((ParserExtension) wrapper.getClass().newInstance());
						}
					}

					newParser.setParent(targetThread);

					return newParser;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a new instance of the specified service.
	 *
	 * @param targetId  service ID, compared ignoring case
	 * @return an instance of the service, or <code>null</code> if it cannot be initialized.
	 */
	public PeerService createService(String targetId) {
		for (int serviceNo = 0; serviceNo < hostServices.size(); serviceNo++) {
			PeerService baseService = (PeerService) hostServices.get(serviceNo);

			if (ServerServiceMessenger.getIdentification(baseService).compareToIgnoreCase(targetId) == 0) {
				try {
					return (PeerService) baseService.getClass().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a new instance of the specified configuration with its API set.
	 *
	 * @param targetId   identification of the configuration
	 * @return an instance of the configuration, or <code>null</code>
	 * if it cannot be initialized
	 */
	public PeerConfiguration createConfiguration(String targetId) {
		for (int configNo = 0; configNo < hostConfigurations.size(); configNo++) {
			try {
				PeerConfiguration baseClient = (PeerConfiguration) hostConfigurations.get(configNo);

				if (ConfigurationProxyCalls.getIdentification(baseClient).compareToIgnoreCase(targetId) == 0) {

					PeerConfiguration newClient = (PeerConfiguration) baseClient.getClass().newInstance();

					newClient.setAPI(new ConfigurationAPI(self));

					return newClient;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns a new instance of the specified PeerClient.
	 *
	 * @param targetId   identification of the client
	 * @return an instance of the client, or <code>null</code>
	 * if it cannot be initialized
	 */
	public PeerClient createClient(String targetId) {
		for (int clientNo = 0; clientNo < hostClients.size(); clientNo++) {
			PeerClient baseClient = (PeerClient) hostClients.get(clientNo);

			if (ClientProxyCalls.getClientIdentification(baseClient).compareToIgnoreCase(targetId) == 0) {
				try {
					return (PeerClient) baseClient.getClass().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a new instance of the live panel with the specified ID and its API set.
	 *
	 * @param targetId   identification of the panel
	 * @return an instance of the panel, or <code>null</code> if it cannot be initialized
	 */
	public LiveZonePanel createLivePanel(String targetId) {
		for (int componentNo = 0; componentNo < liveExtensions.size(); componentNo++) {
			LiveZonePanel baseComponent = (LiveZonePanel) liveExtensions.get(componentNo);

			if (ComponentLookup.getIdentification(baseComponent).compareToIgnoreCase(targetId) == 0) {
				try {
					LiveZonePanel newComponent = (LiveZonePanel) baseComponent.getClass().newInstance();

					LiveExtensionAPI lzAPI = new LiveExtensionAPI(new SkinAPI(self));

					lzAPI.setServer(this);

					ComponentLookup.setAPI(newComponent, lzAPI);

					return newComponent;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a new instance of the HTTPApplication whose getIdentification()
	 * matches the target ID.
	 *
	 * @param targetId   identification of the application
	 * @return an instance of the application, or <code>null</code> if it cannot be initialized
	 */
	public HTTPApplication createHttpApplication(String targetId) {
		for (int componentNo = 0; componentNo < httpApplications.size(); componentNo++) {
			HTTPApplication baseComponent = (HTTPApplication) httpApplications.get(componentNo);

			if (baseComponent.getIdentification().compareToIgnoreCase(targetId) == 0) {
				try {
					return (HTTPApplication) baseComponent.getClass().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Reads the manifest attributes key-0, key-1, ... until one is missing.
	 * Errors end the read.
	 *
	 * @param referenceFile   jar file to read
	 * @param baseKey   base attribute name
	 */
	private ArrayList readManifestEntries(File referenceFile, String baseKey) {
		ArrayList resultArray = new ArrayList();
		int count = 0;
		String actualKey = null;

		try {
			// A jar without a readable manifest throws inside the loop and yields whatever entries
			// were read so far, possibly none.
			JarFile targetJar = new JarFile(referenceFile, false);

			while (true) {
				// This reads Key-0, Key-1 and so on, and stops at the first gap. With Server-0 and
				// Server-2 only Server-0 is returned.
				actualKey = baseKey + "-" + count++;

				String lookupValue = targetJar.getManifest().getMainAttributes().getValue(actualKey);

				if (lookupValue == null) {
					break;
				}

				resultArray.add(lookupValue);
			}
		} catch (Exception e) {
		}

		return resultArray;
	}

	/**
	 * Verifies and loads the extensions of the jar files in the services directory.
	 *
	 * @param installDir   installation directory
	 */
	private void loadServices(String installDir) {
		File dirRefHandle = new File(installDir + "services");

		if (dirRefHandle == null) {
			return;
		}

		File[] jarList = dirRefHandle.listFiles();

		if (jarList == null) {
			return;
		}

		// The game request menu is the first external node menu added, but only when the services
		// directory can be listed. Otherwise izoneMenu stays null.
		izoneMenu = new GameRequestMenu();
		izoneMenu.setAPI(new PeerMenuAPI(self));

		externalNodeMenus.add(izoneMenu);

		for (int fileNo = 0; fileNo < jarList.length; fileNo++) {
			// Any name ending in "jar" matches, with or without a dot before it.
			if (jarList[fileNo].getName().endsWith("jar")) {
				application.setSplashMessage(Qnext.getString("splash.validating") + jarList[fileNo].getName());
				// The loader is created and cached before verification, so it exists even for a
				// jar that is then rejected, until removeLoader drops it.
				JarClassLoader checkLoader = this.getOrCreateLoader(jarList[fileNo].getAbsolutePath());
				this.updateValidationFlag(checkLoader);

				int loaderType = this.securityManager.getVerificationRegistry().getState(jarList[fileNo].getAbsolutePath());

				try {
					// The last argument is true only when the registry already holds state 1 for
					// this path.
					JarVerifier.verifyJar(jarList[fileNo].getAbsolutePath(), publicKeys, checkLoader, true, true, loaderType == 1);
					// On success the loader gets state 1 and the registry records state 1 for this
					// path. The second flag is true unless the jar already had state 1.
					checkLoader.setVerification(1, loaderType != 1);
					this.securityManager.getVerificationRegistry().setState(jarList[fileNo].getAbsolutePath(), VerificationState.of(1));
				} catch (Exception e) {
					e.printStackTrace();
					checkLoader.setVerification(loaderType, false);

					// Jars in state 0 that fail verification are skipped
					if (loaderType == 0) {
						// The loader is also dropped from the plugin loaders, so findLoadedClass
						// cannot reach this jar. Jars in any other state are still loaded after a
						// failed verification and keep their old state.
						this.removeLoader(jarList[fileNo].getAbsolutePath());
						continue;
					}
				}

				// The classes of each extension type are listed in the manifest
				ArrayList menuList = this.readManifestEntries(jarList[fileNo], "PeerNode");
				// An empty manifest list is not null, so loadExtensions loads nothing for that
				// type instead of scanning the jar. Manifest keys and class suffixes differ per
				// type: "Server" entries must end in "Service", "Config" entries in
				// "Configuration", "Client" in "Client" and "Live" in "Live". PeerNode and HTTP
				// entries need no suffix.
				ServiceManager result = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.PeerNodeMenu", "", true, menuList);

				for (int index=0; index<result.size(); index++) {
					PeerNodeMenu currentMenu = (PeerNodeMenu) result.get(index);

					// Every loaded extension gets its own API object bound to this server.
					currentMenu.setAPI(new PeerMenuAPI(self));

					externalNodeMenus.add(currentMenu);
				}

				ArrayList clientList = this.readManifestEntries(jarList[fileNo], "Client");
				ServiceManager result2 = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.PeerClient", "Client", true, clientList);

				for (int index=0; index<result2.size(); index++) {
					((PeerClient) result2.get(index)).setAPI(new ClientAPI(self));

					hostClients.add(result2.get(index));
				}

				ArrayList serviceList = this.readManifestEntries(jarList[fileNo], "Server");
				ServiceManager result3 = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.PeerService", "Service", true, serviceList);

				for (int index=0; index<result3.size(); index++) {
					PeerService currentService = (PeerService) result3.get(index);

					currentService.setAPI(new ServiceAPI(self));

					hostServices.add(result3.get(index));
				}

				ArrayList configList = this.readManifestEntries(jarList[fileNo], "Config");
				ServiceManager result4 = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.PeerConfiguration", "Configuration", true, configList);

				for (int index=0; index<result4.size(); index++) {
					PeerConfiguration currentConfiguration = (PeerConfiguration) result4.get(index);

					currentConfiguration.setAPI(new ConfigurationAPI(self));

					hostConfigurations.add(currentConfiguration);
				}

				ArrayList liveList = this.readManifestEntries(jarList[fileNo], "Live");
				ServiceManager result6 = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.LiveZonePanel", "Live", true, liveList);

				for (int index=0; index<result6.size(); index++) {
					LiveZonePanel lzPanel = (LiveZonePanel) result6.get(index);

					LiveExtensionAPI api = new LiveExtensionAPI(new SkinAPI(self));

					api.setServer(this);

					ComponentLookup.setAPI(lzPanel, api);

					liveExtensions.add(lzPanel);
				}

				ArrayList httpList = this.readManifestEntries(jarList[fileNo], "HTTP");
				ServiceManager result7 = this.loadExtensions(jarList[fileNo].getAbsolutePath(), "", "qnext.client.implement.HTTPApplication", "", true, httpList);

				for (int index=0; index<result7.size(); index++) {
					HTTPApplication httpApp = (HTTPApplication) result7.get(index);

					HTTPAPI api = new HTTPAPI(null, new SkinAPI(self));

					api.setServer(this);

					httpApp.setAPI(api);

					httpApplications.add(httpApp);
				}
			}
		}
	}

	/**
	 * Asks the plugin loaders for the class with the specified name and
	 * returns the result of the first loader that does not fail.
	 *
	 * @param targetClass name of the class
	 * @return <code>Class</code> instance, or <code>null</code> if no loader
	 * could provide it.
	 */
	public Class findLoadedClass(String targetClass) {
		Enumeration values = pluginLoaders.elements();

		while (values.hasMoreElements()) {
			final JarClassLoader checkLoader = (JarClassLoader) values.nextElement();

			try {
				// Loaders are tried in Hashtable order, which is unspecified. The first loader
				// that does not throw ends the search, even if it returns null.
				return checkLoader.lookupClass(targetClass, false);
			} catch (Throwable t) {
			}
		}

		return null;
	}

	/**
	 * Removes the plugin jar loader attached to the specified filename.
	 *
	 * @param filename name of the file
	 */
	private void removeLoader(String filename) {
		try {
			// The class-name list cached for the same path in jarClassNameCache is kept.
			pluginLoaders.remove(filename);
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns the class loader of the specified jar file, creating and caching
	 * it when needed.
	 *
	 * @param jarFilename   path of the jar file
	 * @return loader of the jar file, or <code>null</code> if it could not be created.
	 */
	private JarClassLoader getOrCreateLoader(String jarFilename) {
		JarClassLoader targetLoader = (JarClassLoader) pluginLoaders.get(jarFilename);

		if (targetLoader == null) {
			try {
				targetLoader = new JarClassLoader(self, jarFilename);

				// Only a successfully created loader is cached. After a failure null is returned
				// and the next call tries again.
				pluginLoaders.put(jarFilename, targetLoader);
			} catch (Exception e) {
			}
		}

		return targetLoader;
	}

	/**
	 * Instantiates the classes of a jar file whose names match the prefix and
	 * suffix and which are assignable to the base class.  Failures of single
	 * classes are printed and skipped.
	 *
	 * @param jarFilename name of the jar file that the classes will be loaded from
	 * @param prefix prefix the class names must start with
	 * @param baseClassName name of the class the instances must be assignable to
	 * @param suffix   suffix the class names must end with
	 * @param forceLoad   <code>true</code> to use the plugin loader of the jar, or
	 * <code>false</code> to use the system classloader
	 * @param nameList   class names to consider, or <code>null</code> to read them from the jar
	 */
	private ServiceManager loadExtensions(String jarFilename, String prefix, String baseClassName, String suffix, boolean forceLoad, ArrayList nameList) {
		JarClassLoader targetLoader = null;
		ArrayList listValue = null;

		try {
			if (nameList != null) {
				listValue = nameList;
			} else {
				// Scanned names are cached per jar path and shared by every prefix, suffix and
				// base class, so a jar scanned without a name list is scanned only once.
				listValue = (ArrayList) jarClassNameCache.get(jarFilename);
			}

			// Read the class names from the jar file
			if (listValue == null) {
				listValue = new ArrayList();

				JarFile targetJar = new JarFile(new File(jarFilename), false);

				Enumeration classList = targetJar.entries();

				while (classList.hasMoreElements()) {
					String className = ((JarEntry) classList.nextElement()).toString();

					// Must be a top-level class
					if (className.endsWith(".class") && className.indexOf('$') < 0) {
						// The entry "qnext/client/live/Foo.class" becomes "qnext.client.live.Foo".
						// Separators become dots and the 6 characters of ".class" are cut. Names
						// containing '$' are skipped, so nested classes are never instantiated
						// directly.
						listValue.add(className.replace('/', '.').substring(0, className.length() - 6));
					}
				}

				targetJar.close();
				jarClassNameCache.put(jarFilename, listValue);
			}

			Class targetClass = Class.forName(baseClassName);

			ServiceManager resultContainer = new ServiceManager();

			for (int index = 0; index < listValue.size(); index++) {
				String testClassName = (String) listValue.get(index);

				// Only load classes that have the proper suffix and prefix
				if (!testClassName.endsWith(suffix) || !testClassName.startsWith(prefix)) {
					continue;
				}

				try {
					Class generatedClass = null;

					// The plugin loader is fetched lazily, only once a class passes the name
					// filter. Without forceLoad the system class loader is used, which only sees
					// the classpath.
					if (forceLoad) {
						if (targetLoader == null) {
							targetLoader = this.getOrCreateLoader(jarFilename);
						}

						generatedClass = targetLoader.loadClass(testClassName);
					} else {
						generatedClass = ClassLoader.getSystemClassLoader().loadClass(testClassName);
					}

					if (targetClass.isAssignableFrom(generatedClass)) {
						// This needs an accessible no-argument constructor. Any Throwable,
						// including linkage errors, skips just this class.
						Object resultClass = generatedClass.newInstance();

						if (resultClass != null) {
							resultContainer.add(resultClass);
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			return resultContainer;
		} catch (Exception e) {
		}

		// A jar that cannot be opened, or a base class that cannot be found, yields an empty
		// manager, never null.
		return new ServiceManager();
	}

	/**
	 * Writes a line preceded by the given number of tabs and followed by CRLF.
	 *
	 * @param writer The writer used to write data to the file
	 * @param tabCount The number of leading tabs to place before the text
	 * @param text The text that will be written
	 */
	public void writeIndentedLine(OutputStreamWriter writer, int tabCount, String text) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();

		for (; tabCount > 0; tabCount--) {
			stringBuffer.append('\t');
		}

		// With tabCount 2 and "<x>" this writes "\t\t<x>\r\n". A zero or negative count writes no
		// tabs.
		writer.write(stringBuffer.toString() + text + "\r\n");
	}

	/**
	 * Writes the configuration to config.xml.new and, when the write succeeded,
	 * moves config.xml to config.xml.bak and config.xml.new to config.xml.
	 */
	public void saveConfig() {
		OutputStreamWriter configWriter = null;
		boolean updateFiles = false;

		try {
			if (this.hasDebugToken("config")) {
				System.out.println("*** Initiating creation of config: " + getDataDirectory() + "config.xml.new");
			}

			// The new file is written next to config.xml first; the live config is touched only
			// after a complete write.
			File configFile = new File(getDataDirectory() + "config.xml.new");

			configWriter = new OutputStreamWriter(new FileOutputStream(configFile), "utf-8");

			writeIndentedLine(configWriter, 0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writeIndentedLine(configWriter, 0, "");
			writeIndentedLine(configWriter, 0, "<qnext>");

			writeIndentedLine(configWriter, 1, "<version>1001</version>");
			writeIndentedLine(configWriter, 1, "<oem>" + this.getOemId() + "</oem>");
			writeIndentedLine(configWriter, 1, "<skin>" + Utility.xmlEncode(getSkinName()) + "</skin>");
			writeIndentedLine(configWriter, 1, "<production>" + !QnextServer.isProduction() + "</production>");
			writeIndentedLine(configWriter, 0, "");

			writeIndentedLine(configWriter, 1, "<skintest></skintest>");
			writeIndentedLine(configWriter, 0, "");

			// Write the throttle values
			writeIndentedLine(configWriter, 1, "<bandwidth>");
			writeIndentedLine(configWriter, 2, "<external>");
			writeIndentedLine(configWriter, 3, "<throttle>" + internetThrottle.isThrottled() + "</throttle>");
			writeIndentedLine(configWriter, 3, "<bps>" + internetThrottle.getRate() + "</bps>");
			writeIndentedLine(configWriter, 2, "</external>");
			writeIndentedLine(configWriter, 2, "<local>");
			writeIndentedLine(configWriter, 3, "<throttle>" + lanThrottle.isThrottled() + "</throttle>");
			writeIndentedLine(configWriter, 3, "<bps>" + lanThrottle.getRate() + "</bps>");
			writeIndentedLine(configWriter, 2, "</local>");
			writeIndentedLine(configWriter, 2, "<proxy>");
			writeIndentedLine(configWriter, 3, "<throttle>" + proxyThrottle.isThrottled() + "</throttle>");
			writeIndentedLine(configWriter, 3, "<bps>" + proxyThrottle.getRate() + "</bps>");
			writeIndentedLine(configWriter, 2, "</proxy>");
			writeIndentedLine(configWriter, 1, "</bandwidth>");
			writeIndentedLine(configWriter, 0, "");

			writeIndentedLine(configWriter, 1, "<debug>");

			// Write the active tokens
			for (int tokenNo = 0; tokenNo < debugTokens.size(); tokenNo++) {
				writeIndentedLine(configWriter, 2, "<token>" + (String) debugTokens.get(tokenNo) + "</token>");
			}

			// Write the known tokens that are not listed, prefixed with "-"
			for (int tokenNo = 0; tokenNo < qnext.client.PeerConstants.DEBUG_TOKEN_LIST.length; tokenNo++) {
				// With debugTokens ["log"] and a known list of "log" and "cache", the file gets
				// "log" and "-cache". A token already stored with a leading "-" is written once,
				// by the loop above.
				if (!debugTokens.contains(qnext.client.PeerConstants.DEBUG_TOKEN_LIST[tokenNo]) && !debugTokens.contains("-" + qnext.client.PeerConstants.DEBUG_TOKEN_LIST[tokenNo])) {
					writeIndentedLine(configWriter, 2, "<token>-" + qnext.client.PeerConstants.DEBUG_TOKEN_LIST[tokenNo] + "</token>");
				}
			}

			writeIndentedLine(configWriter, 1, "</debug>");
			writeIndentedLine(configWriter, 0, "");

			writeIndentedLine(configWriter, 1, "<accounts>");

			int currentID = accountManager.getCurrentKey();

			// Without an active account index, the last key is written as active.
			if (!accountManager.hasActiveIndex()) {
				currentID = accountManager.getLastKey();
			}

			writeIndentedLine(configWriter, 2, "<active>" + currentID + "</active>");
			writeIndentedLine(configWriter, 0, "");

			// Accounts start at index 1, as in printDiagnostics.
			for (int accountNo = 1; accountNo < accountManager.getAccountCount(); accountNo++) {
				Account account = accountManager.getAccount(accountNo);

				if (hasDebugToken("config")) {
					System.out.println("Writing account: " + account.getName() + " : " + account.getUid());
				}

				account.writeConfig(self, configWriter, 2);
			}

			writeIndentedLine(configWriter, 1, "</accounts>");
			writeIndentedLine(configWriter, 0, "</qnext>");
			writeIndentedLine(configWriter, 0, "");

			// This is set only after the last line. Any exception above leaves config.xml alone
			// and config.xml.new partly written.
			updateFiles = true;

			if (this.hasDebugToken("config")) {
				System.out.println("Creation of configuration complete");
			}
		} catch (Exception e) {
			System.err.println("*** Error writing configuration");
			e.printStackTrace();
		} finally {
			if (configWriter != null) {
				try {
					// A failure to close skips the renames, since they share this try.
					configWriter.close();

					// The files are only replaced when the write succeeded
					if (updateFiles) {
						try {
							File fileInstance = new File(getDataDirectory() + "config.xml.bak");

							if (this.hasDebugToken("config")) {
								System.out.println("Deleting: " + fileInstance.getAbsolutePath());
							}

							// Between the two renames below no config.xml exists. renameTo reports
							// failure by returning false, which is ignored, so a missing
							// config.xml only means no backup is made.
							fileInstance.delete();
						} catch (Exception e) {
						}

						try {
							File fileInstance = new File(getDataDirectory() + "config.xml");
							File renamedFile = new File(getDataDirectory() + "config.xml.bak");

							if (this.hasDebugToken("config")) {
								System.out.println("Renaming: " + fileInstance.getAbsolutePath() + " to " + renamedFile.getAbsolutePath());
							}

							fileInstance.renameTo(renamedFile);
						} catch (Exception e) {
						}

						try {
							File fileInstance = new File(getDataDirectory() + "config.xml.new");
							File renamedFile = new File(getDataDirectory() + "config.xml");

							if (this.hasDebugToken("config")) {
								System.out.println("Renaming: " + fileInstance.getAbsolutePath() + " to " + renamedFile.getAbsolutePath());
							}

							fileInstance.renameTo(renamedFile);
						} catch (Exception e) {
						}
					}
				} catch (Exception ignoredException) {
				}
			}

			try {
				// This runs on every call, whether or not the configuration was written.
				this.securityManager.saveState();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Worker thread that reconnects a node and its children.
	 */
	private class NodeReconnector extends Thread {
		/** Node that is being reconnected. */
		PeerNode targetNode = null;

		/**
		 * Creates a new instance of the reconnection worker thread.
		 *
		 * @param targetNode   node that the thread will be operating with.
		 */
		public NodeReconnector(PeerNode targetNode) {
			// The thread name carries the node UID, so the constructor needs a non-null node.
			this.setName("Node reconnection worker thread: " + targetNode.getUID());

			this.targetNode = targetNode;
		}

		/**
		 * Reconnects the children of the node, then the node itself if it is an
		 * offline client node, after waiting for its active threads to end.
		 */
		public void reconnectNode(PeerNode targetNode) {
			if (targetNode == null) {
				return;
			}

			// First, reconnect any children of the node instance
			for (int index=0; index<targetNode.getChildCount(); index++) {
				this.reconnectNode(targetNode.indexToChild(index));
			}

			// If the node is online, no need to reconnect anything
			if (targetNode.isOnline()) {
				return;
			}

			if (!targetNode.isPeerClient()) {
				return;
			}

			int attempt = 0;

			// Wait up to 5 seconds for existing threads of the node
			synchronized (this) {
				// This waits at most 20 * 250 ms = 5 seconds, and an interrupt still counts as one
				// attempt. Holding this thread object's monitor is what allows wait to be called.
				while ((targetNode.threads.getThreadCount() > 0) && !targetNode.isOnline() && (attempt < 20)) {
					try {
						attempt++;
						wait(250);
					} catch (InterruptedException e) {
					}
				}
			}

			if (targetNode.isOnline()) {
				return;
			}

			if (targetNode.getUID() == getAccountManager().getCurrentKey()) {
				PortListener portHandler = connectionManager.findConnection(getConnectionSettings().getTcpPort());

				// For the local account, a proxy connection is requested only when the base port
				// listener is released; otherwise nothing is done.
				if ((portHandler != null) && portHandler.isReleased()) {
					requestProxyConnection();
				}
			} else {
				reconnectPeerNode(targetNode.getUID(), false);
			}
		}

		/**
		 * Main entrance point for the reconnection operation.
		 */
		@Override
		public void run() {
			reconnectNode(targetNode);
		}
	}
}
