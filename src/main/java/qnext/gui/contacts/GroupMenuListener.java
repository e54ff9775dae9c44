/*
 * Attaches a drop-down options menu to the "MAIN.group.options" skin component and rebuilds that
 * menu on every mouse press. Each rebuild reads the current tree model and the active account's
 * display options, so the check marks shown always match the present settings. Choosing an item
 * does one of three things. It creates a group, or it swaps the tree's model class. Otherwise it
 * flips one display flag and asks the user tree to rebuild or resize.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import qnext.client.server.ConnectionSettings;
import qnext.client.server.QnextServer;

/**
 * Group Menu listener class
 *
 */
public class GroupMenuListener implements MouseListener, ActionListener
{

	/**
	 * Action IDs double as menu item IDs; buildMenu assigns them and actionPerformed switches on
	 * them, so both must use the same values.
	 */
	public static final int CREATE_GROUP     = 0;
	public static final int SORT_BY_GROUP    = 1;
	public static final int SORT_BY_STATUS   = 2;
	public static final int SORT_BY_PROTOCOL = 3;
	public static final int SHOW_DETAILS     = 4;
	public static final int SHOW_OFFLINE     = 5;
	public static final int SHOW_EMAIL       = 6;
	public static final int SHOW_BANNED      = 7;
	public static final int SHOW_EMPTY       = 8;

	/**
	 * Owner reference used for the skin menu factory, the user tree and the active account.
	 */
	private QnextServer client;

	/**
	 * Constructor
	 * @param client reference to owner
	 * @param window the window containing the menu component and menu item
	 */
	public GroupMenuListener(QnextServer client, SkinWindow window)
	{
		this.client = client;

		// Attach to component
		InstanceQuery q = window.findComponent("MAIN.group.options");
		// If the skin has no such component, no listener is attached and this menu can never be
		// shown.
		if (q != null)
		{
			JComponent comp = q.getBaseComponent();
            comp.addMouseListener(this);
		}
	}

	/**
	 * Returns the created item so callers can set its enabled or checked state.
	 */
	protected InstanceMenuItem addMenuItem(JComponent baseMenu, String key, int action)
	{
		return client.skin.skinMenu.constructMenuItem(key, "???", this, baseMenu, action);
	}

	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem m = (InstanceMenuItem) e.getSource();
		int itemID = client.skin.skinMenu.getMenuItemID(m);
		// Display options are read at click time, so a toggle applies to whichever account is
		// active at that moment.
		ConnectionSettings connset = client.getAccountManager().getActiveAccount().displayOptions;
		switch (itemID)
		{
			case CREATE_GROUP:
				client.qnextApp.getUserTree().createGroup();
				break;
			case SORT_BY_GROUP:
				client.qnextApp.getUserTree().selectModel(GroupModel.class);
				break;
			case SORT_BY_STATUS:
				client.qnextApp.getUserTree().selectModel(FlatModel.class);
				break;
			case SORT_BY_PROTOCOL:
				// Protocol sorting is a flag flip, not a model change; for example, true becomes
				// false and the tree is then rebuilt.
				boolean sortprot = !connset.isSortByProtocol();
				connset.setSortByProtocol(sortprot);
				client.qnextApp.getUserTree().establishTreeLock();
				break;
			case SHOW_DETAILS:
				// Showing details only changes row content, so the tree is resized rather than
				// rebuilt.
				boolean showdetails = !connset.isShowDetails();
				connset.setShowDetails(showdetails);
				client.qnextApp.getUserTree().updateSize();
				break;
			case SHOW_OFFLINE:
				boolean showoffline = !connset.isShowOffline();
				connset.setShowOffline(showoffline);
				client.qnextApp.getUserTree().establishTreeLock();
				break;
			case SHOW_EMAIL:
				boolean showemail = !connset.isShowEmail();
				connset.setShowEmail(showemail);
				client.qnextApp.getUserTree().establishTreeLock();
				break;
			case SHOW_BANNED:
				boolean showbanned = !connset.isShowBanned();
				connset.setShowBanned(showbanned);
				client.qnextApp.getUserTree().establishTreeLock();
				break;
			case SHOW_EMPTY:
				// Besides flipping the flag, this case clears the tree's show-always state before
				// rebuilding.
				boolean showempty = !connset.isShowEmpty();
				connset.setShowEmpty(showempty);
				client.qnextApp.getUserTree().clearShowAlways();
				client.qnextApp.getUserTree().establishTreeLock();
				break;
		}
	}

	protected SkinPopupMenu buildMenu()
	{
		ConnectionSettings connset = client.getAccountManager().getActiveAccount().displayOptions;

		SkinPopupMenu m = new SkinPopupMenu();
		client.skin.skinMenu.initializePopup(m);

		// The model must be a ContactTreeModel or this cast throws; Create is disabled when that
		// model is not editable.
		ContactTreeModel tempTreeModel = (ContactTreeModel) client.qnextApp.getUserTree().getModel();
		InstanceMenuItem mi = addMenuItem(m, "Menu.Group.Create", CREATE_GROUP);
		mi.setEnabled(tempTreeModel.isEditable());

		client.skin.skinMenu.addSeparator(m);

		mi = addMenuItem(m, "Menu.Group.Sort.Group", SORT_BY_GROUP);
		// The two sort entries are checked by testing the model's class, so at most one of them
		// can appear checked.
		mi.setState(client.qnextApp.getUserTree().getModel() instanceof GroupModel);
		mi = addMenuItem(m, "Menu.Group.Sort.Status", SORT_BY_STATUS);
		mi.setState(client.qnextApp.getUserTree().getModel() instanceof FlatModel);
		mi = addMenuItem(m, "Menu.Group.Sort.Protocol", SORT_BY_PROTOCOL);
		mi.setState(connset.isSortByProtocol());

		client.skin.skinMenu.addSeparator(m);

		mi = addMenuItem(m, "Menu.Group.Show.Details", SHOW_DETAILS);
		mi.setState(connset.isShowDetails());

		client.skin.skinMenu.addSeparator(m);

		mi = addMenuItem(m, "Menu.Group.Show.Offline", SHOW_OFFLINE);
		mi.setState(connset.isShowOffline());
		mi = addMenuItem(m, "Menu.Group.Show.Email", SHOW_EMAIL);
		mi.setState(connset.isShowEmail());
		mi = addMenuItem(m, "Menu.Group.Show.Banned", SHOW_BANNED);
		mi.setState(connset.isShowBanned());
		mi = addMenuItem(m, "Menu.Group.Show.Empty", SHOW_EMPTY);
		mi.setState(connset.isShowEmpty());

		return(m);
	}

	private void showMenu(MouseEvent ev)
	{
		try
		{
			SkinPopupMenu m = buildMenu();
			if ((m != null)&&(ev.getComponent().isVisible()))
			{
				// The menu drops down below the component's left edge, using the component height
				// as the y offset, rather than opening at the click point.
				m.show(ev.getComponent(), 0, ev.getComponent().getHeight());
			}
		}
		catch (Exception ise)
		{
			ise.printStackTrace();
		}
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	/**
	 * Opens on any press, for any mouse button, without checking for a popup trigger.
	 */
	public void mousePressed(MouseEvent ev)
	{
		showMenu(ev);
	}

	public void mouseReleased(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

}
