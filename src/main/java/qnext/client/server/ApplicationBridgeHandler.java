/*
 * Implements the skin library's ApplicationBridge callbacks by passing them to the QnextServer
 * controller given at construction, and from there to its native link, user tree and dialogs.
 * registerWindow stores a native handle in each SkinWindow's userReference, and the region, flash
 * and unregister calls act only while that handle is present. Browser and resource commands arrive
 * as split parts that are joined back together. Instance queries are dispatched on their second
 * and third parts. initializeRegistry loads the language sets, registers the listed skin frame
 * files and lets external node menus add their own frames.
 */
package qnext.client.server;

import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinControlPaneBridge;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinRegistry;
import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.PeerNode;

public class ApplicationBridgeHandler implements ApplicationBridge
{
	/**
	 * Pairs a placeholder that skin commands may pass as a URL with the key that
	 * applicationBrowser hands to the bandwidth reporter to get the real address. Placeholders
	 * match ignoring case, and a URL that matches none is used as given.
	 */
	private static String urlMappings[][] = 
		{
			{"%QNURL_SKINCHOOSER%",	"URLSC"}, 
			{"%QNURL_DICTIONARY%",	"URLDC"},
			{"%QNURL_SERVER_NEWS%",	"URLSU"},
			{"%QNURL_CONTENTS%",	"URLQC"}, 
			{"%QNURL_README%",		"URLRM"}, 
			{"%QNURL_QNEXT%",		"URLQN"}, 
			{"%QNURL_AD%",			"URLSA"}, 
			{"%QNURL_FIREWALL%",	"URLFW"}, 
			{"%QNURL_PASSWORD%",	"URLPW"}, 
			{"%QNURL_PRIVACY%",		"URLPR"}
		};

	private QnextServer controller = null;
	
	public ApplicationBridgeHandler(QnextServer controller)
	{
		this.controller = controller;
	}

	public void applicationClose()
	{
		// Stops the client with false, where applicationRestart passes true, and then ends the JVM
		// with status 0.
		Skin.validateThread();
		controller.stopClient(false);
		System.exit(0);	
	}	
	
	public void applicationRestart()
	{
		Skin.validateThread();
		// Hides the application and disposes every connection first, so the pause below comes
		// after both and before stopClient(true).
		controller.qnextApp.hideApplication();
		controller.connectionManager.disposeAll();
		// wait needs the monitor of this object, hence the synchronized block. It pauses up to 600
		// ms unless notified, and an interruption only cuts the pause short, so the restart still
		// goes ahead.
		synchronized (this) {try {this.wait(600);} catch (java.lang.InterruptedException e) {}}
		controller.stopClient(true);
		System.exit(0);
	}

	public void startJmfDetection(JmfFormatDetector.JmfDetectListener l)
	{
		new JmfFormatDetector(l).startDetection();
	}
	
	public void applicationBrowser(String elements[], int count)
	{
		String url = "";
		// Joins the parts from index 2 up to count - 1 with colons. For parts {"a", "b", "qn",
		// "open"} and count 4 the URL becomes "qn:open". With a count of 2 or less it stays empty.
		for (int i = 2; i < count; i++)
		{
			url += elements[i];
			if (i < count-1) url += ":";
		}
		
		for (int i = 0; i < urlMappings.length; i++)
		{
			if (url.equalsIgnoreCase(urlMappings[i][0]))
			{
				// A recognised placeholder is replaced by the address the bandwidth reporter gives
				// for its key. The first match wins and the loop stops.
				url = controller.bandwidthReporter.getUrlOrFallback(urlMappings[i][1]);
				break;
			}
		}
		
		// The qn: check is case-sensitive and runs after mapping, so a placeholder may also
		// resolve to an address that opens in the live dialog. Everything else goes to the native
		// browser launcher.
		if (url.startsWith("qn:"))
		{
			controller.getLiveDialog().openUrlHere(url);
		}
		else
		{
			controller.nativeLink.activateBrowser(url);
		}
	}
	
	public void applicationResource(String elements[], int count)
	{
		// Builds the path the same way as applicationBrowser, but with no placeholder mapping and
		// no qn: routing.
		String url = "";
		for (int i = 2; i < count; i++)
		{
			url += elements[i];
			if (i < count-1) url += ":";
		}
		controller.nativeLink.activateResource(url);
	}

	public void setWindowRegion(SkinWindow window, int[][] region)
	{
		// userReference holds the Integer native handle stored by registerWindow. A window that
		// was never registered, or was unregistered, is skipped silently.
		if (window.userReference != null)
		{
			int handle = ((Integer)window.userReference).intValue();
			controller.nativeLink.setWindowRegion(handle, region);
		}
	}

	public void flashWindow(SkinWindow window, boolean start)
	{
		if (window.userReference != null)
		{
			int handle = ((Integer)window.userReference).intValue();
			controller.nativeLink.flashWindow(handle, start);
		}
	}

	public boolean getMaximizeRect(Rectangle r)
	{
		return controller.nativeLink.getMaximizeRect(r);
	}


	public void unregisterWindow(Component source, SkinWindow window)
	{
		// Clearing the reference after unregistering lets a later registerWindow look the handle
		// up again, and it turns a second unregister into a no-op.
		if (window.userReference != null)
		{
			int handle = ((Integer)window.userReference).intValue();
			controller.nativeLink.unregisterWindow(handle);
			window.userReference = null;
		}
	}
	
	public void registerWindow(Component source, SkinWindow window)
	{
		int handle = 0;
		
		// An already registered window is left as it is: handle stays 0, so nothing below runs.
		if (window.userReference == null)
		{
			// Temporarily retitle the window so the native layer can look up its handle
			if (source instanceof SkinDialog)
			{
				SkinDialog dialog = (SkinDialog)source;
				String old = dialog.getTitle();
				// The old title is put back right after the lookup, so the special title is in
				// place only while getWindowHandle runs.
				dialog.setTitleAbsolute("java_dialog_frame_dynamic_transparent");
				handle = controller.nativeLink.getWindowHandle(dialog.getTitle());
				dialog.setTitleAbsolute(old);
			}
			else if (source instanceof JFrame)
			{
				JFrame frame = (JFrame)source;
				String old = frame.getTitle();
				// A JFrame is retitled with setTitle where a SkinDialog uses setTitleAbsolute. The
				// order of retitle, lookup and restore is the same.
				frame.setTitle("java_dialog_frame_dynamic_transparent");
				handle = controller.nativeLink.getWindowHandle(frame.getTitle());
				frame.setTitle(old);
			}
		}

		// A zero handle, as when the source is neither a SkinDialog nor a JFrame, leaves
		// userReference null, so the other window calls skip this window.
		if (handle != 0)
		{
			window.userReference = Integer.valueOf(handle);
			controller.nativeLink.registerWindow(handle);
		}
	}

	public void initializeRegistry(final SkinRegistry registry)
	{
		// Each row holds a file name, a frame name, a flag string and a value passed through as
		// is. An optional fifth entry "true" marks the frame permanent. These files are read from
		// qnext/resources/main.
		String preload[][] = {	
								{"images.xml",			"postload",				"false",		null},
								{"main.xml",			"postload",				"false",		null},
								{"templates.xml",		"postload",				"false",		null},
								{"border.xml",			"postload",				"false",		null},
								{"components.xml",		"postload",				"false",		null}
						     };

		// Read from qnext/resources/xml. Only the menu rows carry the fifth column, so only they
		// are registered as permanent. main.xml also appears in the preload rows, but there it
		// resolves under a different directory.
		String frames[][] = {	
								{"menu.xml",		"",						"false",		null, "true"},
								{"menuedit.xml",	"",						"false",		null, "true"},
								{"menuim.xml",		"",						"false",		null, "true"},
								{"menuft.xml",		"",						"false",		null, "true"},
								{"menusearch.xml",	"",						"false",		null, "true"},
								{"menufriend.xml",	"",						"false",		null, "true"},
								{"menugroup.xml",	"",						"false",		null, "true"},
								{"menuprotocol.xml","",						"false",		null, "true"},
								{"main.xml",		"MAIN",					"false",		null},
								{"maintitle.xml",	"MAIN.Title",			"false",		null},
								{"acctlogon.xml",	"ACCOUNT_LOGON",		"false",		null},
								{"newacct1.xml",	"CREATE_ACCOUNT_1",		"false",		null},
								{"newacct2.xml",	"CREATE_ACCOUNT_2",		"false",		null},
								{"newacct3.xml",	"CREATE_ACCOUNT_3",		"false",		null},
								{"alert.xml",		"ALERT",				"false",		null},
								{"version.xml",		"VERSION",				"false",		null},
								{"shutdown.xml",	"SHUTDOWN",				"false",		null},
								{"openurl.xml",		"OPEN_URL",				"false",		null},
								{"wizard.xml",		"WIZARD",				"false",		null},
								{"about.xml",		"ABOUT",				"false",		null},
								{"noconnect.xml",	"NO_CONNECT",			"false",		null},
								{"addacct.xml",		"ADD_ACCOUNT",			"false",		null},
								{"removeacct.xml",	"REMOVE_ACCOUNT",		"false",		null},
								{"search.xml",		"SEARCH",				"false",		null},
								{"feedback.xml",	"FEEDBACK",				"false",		null},
								{"settings.xml",	"SETTINGS",				"false",		null},
								{"acctstate.xml",	"ACCOUNT_STATE",		"false",		null},
								{"addpeer.xml",		"ADD_PEER",				"false",		null},
								{"addcontact.xml",	"ADD_CONTACT",			"false",		null},
								{"import.xml",		"IMPORT",				"false",		null},
								{"emailacct.xml",	"EMAIL_ACCOUNT",		"false",		null},
								{"emailcontacts.xml","EMAIL_CONTACTS",		"false",		null},
								{"emailnew.xml",	"EMAIL_NEW",			"false",		null},
								{"restart.xml",		"RESTART",				"false",		null},
								{"peerprop.xml",	"PEER_PROPERTIES",		"false",		null},
								{"zonesearch.xml",	"ZONE_SEARCH",			"false",		null},
								{"close.xml",		"CLOSE_APP",			"false",		null},
								{"zoneprop.xml",	"ZONE_PROPERTIES",		"false",		null},
								{"automatic.xml",	"AUTOMATIC",			"false",		null},
								{"connectwizard1.xml","CONNECTION_WIZARD_1","false",		null},
								{"connectwizard2.xml","CONNECTION_WIZARD_2","false",		null},
								{"connectwizard3.xml","CONNECTION_WIZARD_3","false",		null},
								{"connectwizard4.xml","CONNECTION_WIZARD_4","false",		null},
								{"connectwizard5.xml","CONNECTION_WIZARD_5","false",		null},
								{"connectwizard6.xml","CONNECTION_WIZARD_6","false",		null},
								{"connectwizard7.xml","CONNECTION_WIZARD_7","false",		null},
								{"connectinfo.xml",	"CONNECTION_WIZARD_INFO","false",	null},
								{"manage.xml",		"MANAGE_QCAST",			"false",		null},
								{"invite.xml",		"INVITE_QCAST",			"false",		null},
								{"create.xml",		"CREATE_WIZARD",		"false",		null},
								{"createwizard1.xml",	"CREATE_WIZARD_1",	"false",		null},
								{"createwizard2.xml",	"CREATE_WIZARD_2",	"false",		null},
								{"waitlogon.xml",	"WAIT_LOGON",			"false",		null},
								{"cpanel.xml",		"CPANEL",				"false",		null},
								{"gameoffer.xml",	"GAMEOFFER",			"false",		null},
								{"gamehost.xml",	"GAMEHOST",				"false",		null},
							};
		
		// Both language sets are loaded before any frame is added.
		registry.loadLanguage("qnext");
		registry.loadLanguage("size");
		
		for (int i = 0; i < preload.length; i++)
		{
			// A row without a fifth entry is not permanent. The flag column counts as true only
			// when it is exactly "true", so every row here passes false.
			boolean permanent = (preload[i].length == 5) ? preload[i][4].equals("true") : false;
			// All frames share the controller's jar path. The resource path is the directory plus
			// the file name, for example qnext/resources/main/images.xml.
			registry.add(new SkinRegisteredFrame(preload[i][1], preload[i][2].equals("true"), preload[i][3], controller.getJarPath(), "qnext/resources/main/" + preload[i][0], "qnext/resources/main", permanent));
		}

		for (int i = 0; i < frames.length; i++)
		{
			boolean permanent = (frames[i].length == 5) ? frames[i][4].equals("true") : false;
			registry.add(new SkinRegisteredFrame(frames[i][1], frames[i][2].equals("true"), frames[i][3], controller.getJarPath(), "qnext/resources/xml/" + frames[i][0], "qnext/resources/xml", permanent));
		}
		
		// External node menus register their frames last, into the same registry.
		for (int i = 0; i < controller.getExternalNodeMenus().size(); i++)
		{
			((PeerNodeMenu) controller.getExternalNodeMenus().get(i)).initializeSkinRegistry(registry);
		}
	}

	/**
	 * Returns two key=value strings. The first is the user tree's selection state, or
	 * SelectedFriend=none when there is no tree. The second is MainConsole= followed by the main
	 * window's state string.
	 */
	private String[] getStateStrings()
	{
		String states[] = new String[2];
		if (controller.qnextApp.getUserTree() != null)
			states[0] = controller.qnextApp.getUserTree().getSelectionState();
		else
			states[0] = "SelectedFriend=none";
		states[1] = "MainConsole=" + controller.qnextApp.getWindowStateString();
		return states;
	}
	
	public void synchronizeState(SkinFrame frame, ArrayList stateList)
	{
		String states[] = getStateStrings();
		for (int i = 0; i < states.length; i++)
		{
			// Each state string is offered to the skin on its own: the selection state first, then
			// the console state.
			controller.skin.synchronizeState(frame, stateList, states[i]);
		}
	}

	/**
	 * True when the given state equals either current string, ignoring case. With no user tree,
	 * "selectedfriend=NONE" matches. A partial match such as "SelectedFriend" alone gives false.
	 */
	public boolean evaluateState(SkinFrame frame, String state)
	{
		String states[] = getStateStrings();
		for (int i = 0; i < states.length; i++)
		{
			if (states[i].equalsIgnoreCase(state))
			{
				return true;
			}
		}
		return false;
	}

	public JFrame getApplicationFrame()
	{
		return controller.getMainFrame();
	}

	public SkinControlPaneBridge getControlPaneBridge(String type)
	{
		return null;
	}

	/**
	 * Sends the action, with the selected node's UID, to every external menu whose name matches
	 * ignoring case. If several menus share the name, each one receives it, and if none matches,
	 * nothing happens.
	 */
	private void sendPeerNodeAction(String menu, String action)
	{
		PeerNode node = controller.qnextApp.getUserTree().getSelectedNode();
		ServiceManager menus = controller.getExternalNodeMenus();
		for (int i=0; i<menus.size(); i++)
		{
			PeerNodeMenu men = (PeerNodeMenu)menus.get(i);
			if (men.getName().equalsIgnoreCase(menu))
			{
				men.actionPerformed(node.getUID(), action);
			}
		}
	}
	
	/**
	 * parts[0] is never read. parts[1] picks the area and parts[2] the command, and each count
	 * check keeps the code from reading beyond what the query holds. Unknown areas or commands are
	 * ignored without error.
	 */
	public void handleInstanceQuery(InstanceQuery iq, String[] parts, int count)
	{
		Skin.validateThread();
		
		if (count >= 2)
		{
			if (parts[1].equals("LIVE"))
			{
				// LIVE queries go to the live dialog whole, together with the InstanceQuery, so
				// the dialog parses the remaining parts itself.
				controller.getLiveDialog().parseAction(iq, parts, count);					
			}
			else if (parts[1].equals("account"))
			{
				if (count >= 3)
				{
					if (parts[2].equals("settings"))
					{
						controller.qnextApp.editContactSettings();
					}
					else if (parts[2].equals("properties"))
					{
						controller.qnextApp.editAccountProperties();
					}
				}
			}
			else if (parts[1].equals("help"))
			{
				if (count >= 3)
				{
					if (parts[2].equals("contents"))
					{
						// The two empty leading entries are needed because applicationBrowser
						// starts reading at index 2. The placeholder then maps through
						// urlMappings.
						String arguments[] = new String[]{ "", "", "%QNURL_CONTENTS%"};
						applicationBrowser(arguments, arguments.length);
					}
				}
			}
			else if (parts[1].equals("embed"))
			{
				if (count >= 3)
				{
					if (parts[2].equals("toggle"))
					{
						controller.qnextApp.toggleCollapse();
					}
				}
			}
			else if (parts[1].equals("friend"))
			{
				if (count >= 3)
				{
					if (parts[2].equals("tool"))
					{
						if (count >= 4)
						{
							// The fourth part names the user tree action to perform.
							controller.qnextApp.getUserTree().performAction(parts[3]);
						}
					}
					else if (parts[2].equals("peernode"))
					{
						if (count >= 5)
						{
							// parts[3] is the menu name to match and parts[4] the action to send.
							sendPeerNodeAction(parts[3], parts[4]);
						}
					}
					else if (parts[2].equals("add"))
					{
						controller.qnextApp.getUserTree().showDialog((PeerNode)null, (Window)null);
					}
				}
			}
			else if (parts[1].equals("zone"))
			{
				if (count >= 3)
				{
					if (parts[2].equals("search"))
					{
						controller.searchHandler.openSearch();
					}
					else if (parts[2].equals("wizard"))
					{
						controller.qnextApp.getMainMenu().handleCommand(102, null);
					}
				}
			}
		}
	}

    public Double evaluateExpressionToken(String function, JComponent component, Border border)
    {
        return null;
    }

	public String browseForFolder(int style, JFrame fr, String title, String initialPath)
	{
		return controller.nativeLink.browseForFolder(style, fr, title, initialPath);
	}

	public String[] getOpenFileName(int mode, JFrame fr, String titles, String initialPath, String message, String filters[], int  filterIndex, boolean multiSelect, boolean dirsOnly)
	{
		return controller.nativeLink.getOpenFileName(mode, fr, titles, initialPath, message, filters, filterIndex, multiSelect, dirsOnly);
	}

	/**
	 * Declared synchronized, so save dialogs requested through the same handler run one at a time.
	 * The open and folder dialogs above carry no such lock.
	 */
	public synchronized String getSaveFileName(int mode, JFrame fr, String title, String initialPath, String defaultFilename, String filters[], int filterIndex)
	{
		return controller.nativeLink.getSaveFileName(mode, fr, title, initialPath, defaultFilename, filters, filterIndex);
	}
}
