/*
 * Handles keyboard, mouse and popup-menu input for the share-list tree of zones. F2 and the edit
 * menu item ask the controller to start in-place editing of the selected path. Delete and every
 * other menu item pass the zone's peer node to a ContactMenuActionThread. A left double-click
 * joins the zone. The popup is built by the user tree with this listener as its action listener,
 * so choosing one of its items comes back into actionPerformed. Each zone is turned into its peer
 * node entry the same way: the active account's own client node is fetched from its peer tree and
 * asked for the external node with the zone's uid.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;

public final class ShareListListener
	extends MouseAdapter
	implements ActionListener, KeyListener
{
	private QnextServer client;
	private InstanceTree tree;
	private ShareListController controller;

	public ShareListListener(
		QnextServer client,
		ShareListController controller,
		InstanceTree tree)
	{
		super();
		this.client = client;
		this.controller = controller;
		this.tree = tree;
	}

	public void keyReleased(KeyEvent e) {}

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e)
	{
		// F2 is consumed even when nothing is selected, so the tree never gets its own handling of
		// that key.
		if (e.getKeyCode() == KeyEvent.VK_F2)
		{
			TreePath path = tree.getSelectionPath();
			if (path != null)
			{
				controller.startEditing(path);
			}
			e.consume();
		}
		else if (e.getKeyCode() == KeyEvent.VK_DELETE)
		{
			// Delete acts only when the controller reports a selected zone; otherwise the event is
			// not consumed and goes on to other listeners.
			PeerZone zone = this.controller.selectedAccount();
			if (zone != null)
			{
				Account account = client.getAccountManager().getActiveAccount();
				PeerNodeEntry node = ((PeerNodeClient)account.getPeerTree().getNode(
					account.getUid())).getExternalNode(zone.getUid());

				// 31: delete menu action
				ContactMenuActionThread thread = new ContactMenuActionThread(
					client.qnextApp.getUserTree(),
					null, null, null,
					node,
					31);
				// The action runs on its own thread rather than on the event dispatch thread that
				// delivered the key press.
				thread.start();

				e.consume();
			}
		}
	}

	private void openOnDoubleClick(TreePath path, MouseEvent e)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		if (node == null)
		{
			return;
		}
		Object object = node.getUserObject();
		if (object == null)
		{
			return;
		}
		// All three conditions must hold: a zone node, the left button and a click count of
		// exactly 2.
		if (SwingUtilities.isLeftMouseButton(e)
			&& object instanceof PeerZone
			&& e.getClickCount() == 2)
		{
			Account account = client.getAccountManager().getActiveAccount();
			PeerNodeEntry node2 = ((PeerNodeClient)account.getPeerTree().getNode(
				account.getUid())).getExternalNode(((PeerZone)object).getUid());
			this.client.qnextApp.getUserTree().joinZone(node2);
		}
	}

	private void showPopupMenu(TreePath path, MouseEvent e)
	{
		// Swing reports the popup trigger on press on some platforms and on release on others,
		// which is why both mouse handlers call this method.
		if (e.isPopupTrigger())
		{
			SkinPopupMenu popup = null;

			/*
			 * Section: Get the node at the specified path.
			 ******************************************************************/
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			if (node == null)
			{
				return;
			}
			Object object = node.getUserObject();
			if (object == null)
			{
				return;
			}

			/*
			 * Section: Get the popup menu.
			 ******************************************************************/
			if (object instanceof PeerZone)
			{
				Account account = client.getAccountManager().getActiveAccount();
				PeerNodeEntry node2 = ((PeerNodeClient)account.getPeerTree().getNode(
					account.getUid())).getExternalNode(((PeerZone)object).getUid());
				// If the zone has no external node, no menu is built and nothing is shown.
				if (node2 != null)
				{
					popup = this.client.qnextApp.getUserTree().buildPopupMenu(
						this, node2);
				}
			}

			/*
			 * Section: Display the popup menu.
			 ******************************************************************/
			if (popup != null)
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null)
		{
			// Only the first click of a sequence changes the selection, so F2, Delete and the edit
			// item then act on the row under the mouse.
			if (e.getClickCount() == 1)
			{
				tree.setSelectionPath(path);
			}
			openOnDoubleClick(path, e);
			showPopupMenu(path, e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null)
		{
			this.showPopupMenu(path, e);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem menuItem = (InstanceMenuItem)e.getSource();
		int itemID = client.skin.skinMenu.getMenuItemID(menuItem);

		/*
		 * Section: Get the PeerNode.
		 ******************************************************************/
		Object object = menuItem.getClientProperty("node");
		PeerNodeEntry node = null;
		if (object instanceof PeerNodeEntry)
		{
			node = (PeerNodeEntry)object;
		}

		/*
		 * Section: Carry out the requested menu action.
		 ******************************************************************/
		// 30: edit menu action
		if (itemID == 30)
		{
			// Editing uses the tree's current selection, not the node carried by the menu item.
			TreePath path = tree.getSelectionPath();
			if (path != null)
			{
				controller.startEditing(path);
			}
		}
		else
		{
			ContactMenuActionThread thread = new ContactMenuActionThread(
				client.qnextApp.getUserTree(),
				null, null, null,
				node,
				itemID);
			thread.start();
		}
	}
}
