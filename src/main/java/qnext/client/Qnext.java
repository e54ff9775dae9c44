package qnext.client;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinLanguage;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.splash.SplashDialog;
import com.zalrelix.utility.Toolbox;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.PublicKey;
import java.util.Hashtable;

import javax.swing.JViewport;
import javax.swing.WindowConstants;

import qnext.client.audience.QcastManagerDialog;
import qnext.client.account.AccountDialog;
import qnext.client.dialog.AccountStateDialog;
import qnext.client.dialog.CloseAppDialog;
import qnext.client.dialog.LiveContentDialog;
import qnext.client.dialog.SettingsDialog;
import qnext.client.dialog.WindowStateHandler;
import qnext.client.server.ConnectionSettings;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerZone;
import qnext.client.zone.PanelPool;
import qnext.gui.contacts.AccountPanel;
import qnext.gui.contacts.ContactTree;

/**
 * Starts the client and is its main window: the skinned MAIN frame holding the contact tree, the
 * account bar, the main menu and the live panel.
 */
public class Qnext extends SkinApplication implements SkinFrame, NativeLink.TriggerListener
{
	/** Name of the runtime jar; outside a jar it is looked for in the working directory. */
	private static final String JAR_NAME = "qnext.jar";

	/** Splash definition inside the runtime jar. */
	private static final String SPLASH_PATH = "qnext/resources/splash/splash.xml";

	/** Skin state key of the main window (focus actions and the MainConsole state). */
	private static final String STATE_KEY = "MainConsole";

	/** Strings of language/qnext.*.xml, read on first use since the skin is not loaded yet. */
	private static Hashtable strings = null;

	private PublicKey[] publicKeys;
	private String installDir;
	private String jarPath;
	private QnextServer server = null;
	private SplashDialog splash = null;

	private ContactTree userTree = null;
	private AccountPanel accountPanel = null;
	private MainMenu mainMenu = null;
	private LiveContentDialog liveFrame = null;
	private WindowStateHandler stateHandler = null;
	private InstanceSplitter splitter = null;

	private AccountStateDialog contactSettings = null;
	private SettingsDialog options = null;
	private QcastManagerDialog qcastManager = null;

	private boolean shutDown = false;
	private boolean collapsed = false;
	private boolean nativeAlwaysOnTop = false;
	/** Width the live pane took when the window was last collapsed. */
	private int liveWidth = 0;

	private volatile long lastEventTime = System.currentTimeMillis();
	private volatile boolean eventLatchSetAway = false;

	private Qnext(PublicKey[] publicKeys, String installDir, String jarPath)
	{
		super();
		this.publicKeys = publicKeys;
		this.installDir = installDir;
		this.jarPath = jarPath;
	}

	public static void main(String[] args) throws Exception
	{
		SwingKeyBindings.initLookAndFeel();

		String dataDir = QnextServer.getDataDirectory();
		new File(dataDir).mkdirs();
		openConsoleLog(dataDir);
		AppProperties.loadFile(dataDir + "qnext.properties");

		final String installDir = JarVerifier.getClassBaseDir(Qnext.class);
		final String jarPath = JarVerifier.getJarPath(Qnext.class, false, JAR_NAME);

		// The licence check runs at every start. Without its keys no service jar verifies and the
		// messaging SDK stays unlicensed; the rest of the client starts all the same.
		PublicKey[] keys = new PublicKey[0];
		try {
			keys = new LicenseVerifier().getPublicKeys();
		} catch (Throwable t) {
			System.err.println("Licence check failed, service jars will not verify: " + t);
		}

		final PublicKey[] jarKeys = keys;
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				new Qnext(jarKeys, installDir, jarPath).start();
			}
		});
	}

	/**
	 * Copies standard output and error into console.txt of the data directory, which feedback
	 * reports attach.
	 */
	private static void openConsoleLog(String dataDir)
	{
		try {
			final OutputStream log = new FileOutputStream(dataDir + "console.txt");
			System.setOut(new PrintStream(new ConsoleStream(System.out, log), true));
			System.setErr(new PrintStream(new ConsoleStream(System.err, log), true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static class ConsoleStream extends OutputStream
	{
		private OutputStream console;
		private OutputStream log;

		ConsoleStream(OutputStream console, OutputStream log)
		{
			this.console = console;
			this.log = log;
		}

		public void write(int b) throws IOException
		{
			write(new byte[] { (byte)b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			console.write(b, off, len);
			// Both streams share the file, so their writes go in one at a time.
			synchronized (log) {
				log.write(b, off, len);
			}
		}

		public void flush() throws IOException
		{
			console.flush();
			synchronized (log) {
				log.flush();
			}
		}
	}

	/**
	 * Runs on the event thread: server, configuration, skin and logon, then the main window.
	 */
	private void start()
	{
		splash = new SplashDialog(null, "", jarPath, SPLASH_PATH);
		showSplash();
		// the panels the live zones and extensions take (PanelPool refills itself from then on)
		PanelPool.getInstance().fillPool();

		server = new QnextServer(this, publicKeys, installDir, jarPath);

		StartupController controller = new StartupController();
		if (!controller.initialize(this, server))
		{
			hideSplash();
			System.exit(0);
		}

		try {
			buildMainWindow();
		} catch (SkinException e) {
			e.printStackTrace();
			hideSplash();
			System.exit(1);
		}

		controller.setupContactGroup(this, server);

		hideSplash();
		splash.dispose();
		splash = null;

		setVisible(true);
		setNativeAlwaysOnTop(server.getAccountManager().getCurrentAccount().isAlwaysOnTop());
	}

	/**
	 * Builds the MAIN frame and the pieces that live in it. The contact tree takes the place of
	 * the frame's MAIN.friends tree; the main menu opens from MAIN.menu.
	 */
	private void buildMainWindow() throws SkinException
	{
		initializeSkin(server.skin, null, "MAIN", false, true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeApplication();
			}
		});

		SkinWindow window = getSkinContentPane();
		splitter = (InstanceSplitter)window.findComponent("MAIN.splitter", InstanceSplitter.class);

		// The tree comes first: the account bar's share list reads its renderer.
		InstanceTree frameTree = (InstanceTree)window.findComponent("MAIN.friends", InstanceTree.class, true);
		FrameTree component = (FrameTree)frameTree.getFrameComponent();
		ComponentTree template = (ComponentTree)frameTree.getComponentTemplate();
		userTree = new ContactTree(server, this, template, component, component.getBorderInsets(server.skin, template));
		userTree.setBorder(frameTree.getBorder());
		Container parent = frameTree.getParent();
		if (parent instanceof JViewport)
			((JViewport)parent).setView(userTree);
		else {
			int index = 0;
			while (parent.getComponent(index) != frameTree)
				index++;
			parent.remove(index);
			parent.add(userTree, index);
			userTree.setBounds(frameTree.getBounds());
		}
		// The list follows the account's peer tree from here on.
		userTree.setTreeModel(server.getAccountManager().getCurrentAccount().getPeerTree().getTreeModel());

		accountPanel = new AccountPanel(server, window);
		mainMenu = new MainMenu(server, window.findComponent("MAIN.menu", true));
		liveFrame = new LiveContentDialog(server, window);

		stateHandler = new WindowStateHandler(this, server, STATE_KEY);
		stateHandler.addFocusListener();
		new WindowBoundsTracker(server, this);

		// Last saved layout of the account: expanded bounds and splitter
		Account account = server.getAccountManager().getCurrentAccount();
		Rectangle bounds = account.getBounds(0);
		if (bounds != null && bounds.width > 0 && bounds.height > 0)
			setBounds(bounds);
		if (splitter != null && account.getSplitter() > 0)
			splitter.setDividerLocation(account.getSplitter());

		// Dialogs opened before this had no owner, since a shown owner could no longer take the
		// skin's undecorated frame.
		server.setMainFrame(this);

		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				triggerEvent();
			}
		}, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Returns a string of language/qnext.*.xml; these are needed before the skin is loaded. A key
	 * without an entry is returned as it is.
	 */
	public static synchronized String getString(String key)
	{
		if (strings == null)
			strings = new SkinLanguage().loadLanguage("qnext");
		String value = (String)strings.get(key);
		return (value != null) ? value : key;
	}

	public void setSplashMessage(String message)
	{
		if (splash != null)
			splash.setText(message);
	}

	public void showSplash()
	{
		// Every show of the dialog starts another animation thread, so a shown splash is left alone.
		if (splash != null && !splash.isVisible())
			splash.setVisible(true);
	}

	public void hideSplash()
	{
		if (splash != null && splash.isVisible())
			splash.setVisible(false);
	}

	/**
	 * Loads every class of the runtime jar, for when an update is about to replace it.
	 */
	public void preloadMain()
	{
		try {
			JarVerifier.verifyJar(jarPath, publicKeys, null, true, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the signatures of a jar against the keys of the licence check.
	 */
	public void verifyJar(String path) throws Exception
	{
		JarVerifier.verifyJar(path, publicKeys, null, false, true, false);
	}

	/**
	 * Marks the next close of the main window as a shutdown, without the close dialog.
	 */
	public void setShutDown()
	{
		shutDown = true;
	}

	/**
	 * The close dialog decides, unless the user turned it off or a shutdown was asked for, whether
	 * closing ends the client or only puts the window away.
	 */
	private void closeApplication()
	{
		if (!shutDown)
		{
			ConnectionSettings settings = server.getAccountManager().getCurrentAccount().displayOptions;
			if (!settings.isCloseDialogSuppressed())
			{
				CloseAppDialog dialog = new CloseAppDialog(server, this);
				dialog.show();
				boolean applied = dialog.applied;
				dialog.dismiss();
				if (!applied)
					return;
			}
			if (settings.getCloseAction() == 1)
			{
				if (settings.isCloseToTray() && NativeLink.isSystemTraySupported())
					hideApplication();
				else
					super.setWindowState(SkinFrame.WINDOW_MINIMIZE);
				return;
			}
		}
		shutdown(true);
	}

	/**
	 * Stops the client and, with exit, ends the program. May be called from any thread.
	 */
	public void shutdown(final boolean exit)
	{
		if (!EventQueue.isDispatchThread())
		{
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					shutdown(exit);
				}
			});
			return;
		}
		shutDown = true;
		stop(false);
		if (exit)
			System.exit(0);
	}

	/**
	 * Hides the windows, saves the configuration and stops the server; with restart the client is
	 * started again.
	 */
	public void stop(boolean restart)
	{
		Skin.validateThread();
		hideApplication();
		server.saveConfig();
		server.shutdown();
		if (restart && server.nativeLink != null)
			server.nativeLink.restart(installDir);
	}

	public void hideApplication()
	{
		hideSplash();
		if (stateHandler != null)
			stateHandler.applyState(1);
		else
			setVisible(false);
	}

	/**
	 * A close from the skin takes the same way as the window's close box.
	 */
	public void setWindowState(int state)
	{
		if (state == SkinFrame.WINDOW_CLOSE)
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		else
			super.setWindowState(state);
	}

	public String getWindowStateString()
	{
		return WindowStateHandler.describeState(stateHandler != null ? stateHandler.getState() : 1);
	}

	public ContactTree getUserTree()
	{
		return userTree;
	}

	public AccountPanel getAccountPanel()
	{
		return accountPanel;
	}

	public MainMenu getMainMenu()
	{
		return mainMenu;
	}

	public LiveContentDialog getLiveFrame()
	{
		return liveFrame;
	}

	public void editContactSettings()
	{
		if (contactSettings == null)
			contactSettings = new AccountStateDialog(server);
		contactSettings.show();
	}

	public void editAccountProperties()
	{
		new AccountDialog(server, this, true).show();
	}

	public void editOptions()
	{
		if (options == null)
			options = new SettingsDialog(server);
		options.showDialog();
	}

	/**
	 * Opens the qcast manager, with the given qcast selected when it is not null.
	 */
	public void manageQcasts(PeerZone qcast)
	{
		if (qcastManager == null)
			qcastManager = new QcastManagerDialog(server);
		boolean showing = qcastManager.isShowing();
		qcastManager.showFor(qcast);
		if (showing)
			qcastManager.bringToFront();
	}

	/**
	 * Keeps the window above others, through the native library when it can.
	 */
	public void setNativeAlwaysOnTop(boolean top)
	{
		Skin.validateThread();
		nativeAlwaysOnTop = top;
		Object handle = getSkinContentPane().userReference;
		if (handle == null || server.nativeLink == null || !server.nativeLink.setAlwaysOnTop(((Integer)handle).intValue(), top))
			setAlwaysOnTop(top);
	}

	/**
	 * Until the main window is built this is the account's saved setting.
	 */
	public boolean getNativeAlwaysOnTop()
	{
		if (stateHandler == null)
		{
			Account account = server.getAccountManager().getCurrentAccount();
			return account != null && account.isAlwaysOnTop();
		}
		return nativeAlwaysOnTop;
	}

	public int getSplitterLocation()
	{
		if (splitter == null)
		{
			Account account = server.getAccountManager().getCurrentAccount();
			return (account != null) ? account.getSplitter() : 0;
		}
		return splitter.getDividerLocation();
	}

	/**
	 * Hides or shows the live pane, the right side of the splitter, and sizes the window to the
	 * bounds last saved for the new mode.
	 */
	public void toggleCollapse()
	{
		Skin.validateThread();
		if (splitter == null || splitter.getRightComponent() == null)
			return;
		Component live = splitter.getRightComponent();
		Rectangle bounds = getBounds();
		if (!collapsed)
			liveWidth = live.getWidth() + splitter.getDividerSize();
		collapsed = !collapsed;
		live.setVisible(!collapsed);

		Rectangle saved = server.getAccountManager().getCurrentAccount().getBounds(collapsed ? 1 : 0);
		if (saved != null && saved.width > 0 && saved.height > 0)
			bounds = saved;
		else
			bounds.width += collapsed ? -liveWidth : liveWidth;
		setBounds(bounds);
		SkinWindow.updateSizedWindow(this, true, true);
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * Null unless the window is shown expanded in its normal state; the account's saved bounds
	 * are used then.
	 */
	public Rectangle getExpandBounds()
	{
		if (stateHandler == null || collapsed || getWindowState() != SkinFrame.WINDOW_NORMAL)
			return null;
		return getBounds();
	}

	public Rectangle getCollapsedBounds()
	{
		if (stateHandler == null || !collapsed || getWindowState() != SkinFrame.WINDOW_NORMAL)
			return null;
		return getBounds();
	}

	/**
	 * Sets the account state (0 online to 5) and sends it to the peers.
	 */
	public void setStatus(int status)
	{
		if (accountPanel != null)
			accountPanel.updateMenuState(status);
	}

	/**
	 * Shows the account's state and connection again after either changed.
	 */
	public void updateStatus()
	{
		if (accountPanel != null)
			accountPanel.refreshAccountLabels();
	}

	public boolean getEventLatchSetAway()
	{
		return eventLatchSetAway;
	}

	public void setEventLatchSetAway(boolean set)
	{
		eventLatchSetAway = set;
	}

	public long getLastEventTime()
	{
		return lastEventTime;
	}

	/**
	 * Input from the user, reported by the native library or the window's own events. Ends an
	 * automatic away.
	 */
	public void triggerEvent()
	{
		lastEventTime = System.currentTimeMillis();
		if (eventLatchSetAway)
		{
			eventLatchSetAway = false;
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					setStatus(0);
				}
			});
		}
	}
}
