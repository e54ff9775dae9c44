/*
 * Builds a skinned File, Tools and Help menu and runs the command behind each item, keyed by a
 * numeric id. The constructor puts one copy into this zero-sized menu bar inside the query's base
 * component. It also hooks a mouse listener there, so each mouse press builds a fresh popup and
 * shows it at the click point. Every item is created with one of the id constants; actionPerformed
 * asks the skin menu for the clicked item's id, and handleCommand switches on it to open dialogs,
 * call the application or restart the client. Extension entries come from the server's live
 * extensions and HTTP applications each time a menu is built.
 */
package qnext.client;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuBar;

import qnext.client.about.AboutDialog;
import qnext.client.connection.ConnectionWizard;
import qnext.client.dialog.FeedbackDialog;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.properties.PropertyRegister;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.url.OpenUrlDialog;
import qnext.client.user.PeerNode;
import qnext.services.proxy.ComponentLookup;

/**
* Builds the main Qnext menu and handles all user clicks.
*/
public class MainMenu extends JMenuBar implements ActionListener
{
	/**
	 * Command ids sit in the 100s, 300s and 400s. handleCommand uses them as switch labels, so
	 * each value must stay distinct, and an id with no matching case is silently ignored.
	 */
	public static final int newFriend       	= 101;
	public static final int manageShares       	= 102;
	public static final int open       			= 103;
	public static final int toggleAlwaysOnTop   = 104;
	public static final int properties     		= 105;
	public static final int close     			= 106;
	public static final int editAccount			= 107;
	public static final int editContact         = 108;
	public static final int options          	= 301;
	public static final int search          	= 302;
	public static final int feedback          	= 303;
	public static final int connection         	= 304;
	public static final int about           	= 401;
	public static final int contents       		= 402;
	public static final int readMe       		= 403;
	public static final int qnextWeb       		= 404;
	/**
	 * Server context shared by every handler; set once in the constructor and read on each menu
	 * build and command.
	 */
	private QnextServer context=null;
	public MainMenu(QnextServer context, InstanceQuery query)
	{
		this.context=context;
		query.getBaseComponent().addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				showPopup(e);
			}
		});
		// The bar copy is built with top set, so its Properties item is always enabled; the zero
		// bounds give the bar no visible area of its own.
		add(buildMenu(true));
		setBounds(0,0,0,0);
		query.getBaseComponent().add(this);
	}
	private void showPopup(MouseEvent e)
	{
		try
		{
			// A new popup is built on every press, so the extension entries and the Properties
			// state match the moment of the click; it is dropped unshown when the pressed
			// component is hidden.
			SkinPopupMenu menu = buildMenu(false);
			if(menu != null)
			{
				if(e.getComponent().isVisible() == false)
					return;
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	private SkinPopupMenu buildMenu(boolean top)
	{
		SkinPopupMenu popup = new SkinPopupMenu();
		this.context.skin.skinMenu.initializePopup(popup);
		SkinMenu sm=this.context.skin.skinMenu;
		//
		// File menu
		//
		InstanceMenu menuFile = createMenu("Menu.Main.File");
		menuFile.add(createItem(menuFile, "Menu.Main.File.New.Friend", newFriend));
		menuFile.add(createItem(menuFile, "Menu.Main.File.Manage.Shares", manageShares));
		menuFile.add(createItem(menuFile, "Menu.Main.File.Open", open));
		//
		sm.addSeparator(menuFile);
		//
		menuFile.add(createItem(menuFile, "Menu.Main.File.Edit.Contact", editContact));
		menuFile.add(createItem(menuFile, "Menu.Main.File.Edit.Account", editAccount));
		//
		sm.addSeparator(menuFile);
		//
		InstanceMenuItem mi = createItem(menuFile, "Menu.Main.File.Properties", properties);
		// In the bar copy the item is always enabled; in a popup copy it is enabled only while
		// PropertyRegister reports enabled, which is why handleCommand checks again.
		mi.setEnabled( PropertyRegister.isEnabled() || top);
		menuFile.add(mi);
		//
		sm.addSeparator(menuFile);
		//
		menuFile.add(createItem(menuFile, "Menu.Main.File.Close", close));
		popup.add(menuFile);
		//
		// Tools menu.
		//
		InstanceMenu menuTools = createMenu("Menu.Main.Tools");
		menuTools.add(createItem(menuTools, "Menu.Main.Tools.Search", search));
		// Rebuilt on each call, so extensions added or removed since the last build appear in the
		// next menu.
		menuTools.add(buildExtensionMenu());
		//
		sm.addSeparator(menuTools);
		mi = createItem(menuTools, "Menu.Main.Tools.Connection", connection);
		menuTools.add(mi);
		mi = createItem(menuTools, "Menu.Main.Tools.Feedback", feedback);
		menuTools.add(mi);
		//
		sm.addSeparator(menuTools);
		//
		menuTools.add(createItem(menuTools, "Menu.Main.Tools.Options", options));
		popup.add(menuTools);
		//
		// Help menu
		//
		InstanceMenu menuHelp = createMenu("Menu.Main.Help");
		menuHelp.add(createItem(menuHelp, "Menu.Main.Help.Contents", contents));
		//
		sm.addSeparator(menuHelp);
		//
		menuHelp.add(createItem(menuHelp, "Menu.Main.Help.ReadMe", readMe));
		menuHelp.add(createItem(menuHelp, "Menu.Main.Help.QnextOnTheWeb", qnextWeb));
		//
		sm.addSeparator(menuHelp);
		//
		menuHelp.add(createItem(menuHelp, "Menu.Main.Help.About", about));
		popup.add(menuHelp);
		//
		return popup;
	}
	private InstanceMenu buildExtensionMenu()
	{
		InstanceMenu image=createMenu("Menu.Main.Tools.Extension");
		//
		ServiceManager sl=context.getLiveExtensions();
		for(int i=0;i<sl.size();i++)
		{
			try
			{
				// Each extension gets its own try, so a failing add, or an element that is not a
				// LiveZonePanel, is printed and skipped without losing the others.
				ComponentLookup.addLiveZoneMenu((LiveZonePanel)sl.get(i),image);
			}
			catch(Throwable x)
			{
				x.printStackTrace();
			}
		}
		// A separator follows the live-zone entries only when at least one was added; with no live
		// extensions, the HTTP application entries start at the top of the submenu.
		if(image.getMenuComponentCount()>0)
			context.skin.skinMenu.addSeparator(image);
		//
		sl=context.getHttpApplications();
		for(int i=0;i<sl.size();i++)
		{
			try
			{
				HTTPApplication app=(HTTPApplication)sl.get(i);
				app.createMenu(image);
			}
			catch(Throwable x)
			{
				x.printStackTrace();
			}
		}
		return image;
	}
	private InstanceMenuItem createItem(InstanceMenu parent, String name,int id)
	{
		// The item is tied to this listener and to its id; actionPerformed later recovers that id
		// through getMenuItemID.
		return context.skin.skinMenu.constructMenuItem(name, "???", this,parent,id);
	}
	private InstanceMenu createMenu(String name)
	{
		return context.skin.skinMenu.constructMenu(name, "???");
	}
	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem source=(InstanceMenuItem)e.getSource();
    	int id=this.context.skin.skinMenu.getMenuItemID(source);
    	handleCommand(id, e);
    }
    //
    // Dispatches a menu command by its id.
    //
	public void handleCommand(int id, ActionEvent e)
	{
		Skin.validateThread();
		switch(id)
		{
			case newFriend:
			{
				this.context.qnextApp.getUserTree().showDialog((PeerNode)null, (Window)null);
				break;
			}
			case manageShares:
			{
				this.context.qnextApp.manageQcasts(null);
				break;
			}
			case open:
			{
				// The dialog is made on the first Open and then reused, so a second Open calls
				// show on the same instance.
				if(urlWindow==null)
					urlWindow=new OpenUrlDialog(this.context);
				urlWindow.show();
				break;
			}
			case toggleAlwaysOnTop:
			{
				// Inverts the current state: an on-top window becomes normal and a normal window
				// becomes on-top.
				this.context.qnextApp.setNativeAlwaysOnTop(this.context.qnextApp.getNativeAlwaysOnTop() ? false : true);
				break;
			}
	        case properties:
	        {
	        	// Checked again here because the bar's item is enabled even when the register is
	        	// not.
	        	if(PropertyRegister.isEnabled() == true)
	        		PropertyRegister.trigger();
	        	break;
	        }
			case close:
			{
				new ShutdownDialog(this.context,this.context.getMainFrame()).show();
				break;
			}
			case editAccount:
			{
				this.context.qnextApp.editAccountProperties();
				break;
			}
			case options:
			{
				this.context.qnextApp.editOptions();
				break;
			}
            case editContact:
            {
				this.context.qnextApp.editContactSettings();
				break;
			}
			case contents:
			{
				// Only the third slot carries the placeholder token and the first two are empty;
				// the array length, 3, is passed along with the array.
				String[] files = {"", "", "%QNURL_CONTENTS%"};
				this.context.clientHandler.applicationBrowser(files, files.length);
				break;
			}
			case readMe:
			{
				String[] files = {"", "", "%QNURL_README%"};
				this.context.clientHandler.applicationBrowser(files, files.length);
				break;
			}
			case qnextWeb:
			{
				String[] files = {"", "", "%QNURL_QNEXT%"};
				this.context.clientHandler.applicationBrowser(files, files.length);
				break;
			}
			case search:
			{
				this.context.searchHandler.show();
				break;
			}
			case feedback:
			{
				FeedbackDialog fd=new FeedbackDialog(this.context);
				fd.close();
				break;
			}
			case connection:
			{
				// Nothing changes unless confirmRestart returns true; the proxy settings are
				// flagged and saved before the restart is requested.
				if (ConnectionWizard.confirmRestart(this.context))
				{
		        	ProxyAuthenticator.getInstance().setConfigure(true);
					ProxyAuthenticator.getInstance().saveConfig(this.context, null);
					this.context.clientHandler.applicationRestart();
				}
					
				break;
			}
			case about:
			{
				AboutDialog dialog = new AboutDialog(this.context);
				dialog.show();
				break;
			}
		}
	}
	/**
	 * Holds the single Open dialog; it stays null until the first Open command.
	 */
	private OpenUrlDialog urlWindow=null;
}
