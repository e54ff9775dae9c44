package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.ExternalPeerNode;

/**
 * Mouse and selection handling of the contact tree: hover popups as the pointer moves, the
 * popup menu of the row under the pointer, double clicks, and the skin's selection state. It is
 * also the listener of the popup menus' items, which carry their node in ContactTree.NODE_KEY
 * and a chosen group in ContactTree.GROUP_KEY.
 */
public class ContactMouseHandler implements MouseListener, MouseMotionListener, TreeSelectionListener, ActionListener
{
	private ContactTree tree;
	/** The row under the last press, which a drag that follows it moves. */
	private TreePath pressedPath;

	public ContactMouseHandler(ContactTree tree)
	{
		this.tree = tree;
	}

	private ContactTreePainter getPainter()
	{
		if (tree.getCellRenderer() instanceof ContactTreeCellRenderer)
			return ((ContactTreeCellRenderer)tree.getCellRenderer()).renderer;
		return null;
	}

	public void valueChanged(TreeSelectionEvent e)
	{
		tree.publishSelectionState();
	}

	public void mouseMoved(MouseEvent e)
	{
		ContactTreePainter painter = getPainter();
		if (painter == null || !tree.isLockEstablished())
			return;
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		DefaultMutableTreeNode node = (path == null) ? null : (DefaultMutableTreeNode)path.getLastPathComponent();
		painter.onNodeClick(node, path, e);
	}

	/**
	 * A left-button drag of the pressed row starts its drag on a view that can be edited: a copy
	 * with Ctrl held, a move without.
	 */
	public void mouseDragged(MouseEvent e)
	{
		TreePath path = pressedPath;
		if (path == null || !SwingUtilities.isLeftMouseButton(e) || !((ContactTreeModel)tree.getModel()).isEditable())
			return;
		((PeerTransferHandler)tree.getTransferHandler()).startDrag((DefaultMutableTreeNode)path.getLastPathComponent(), tree, e,
			e.isControlDown() ? TransferHandler.COPY : TransferHandler.MOVE);
	}

	public void mouseExited(MouseEvent e)
	{
		ContactTreePainter painter = getPainter();
		if (painter != null)
			painter.reloadIcons();
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * A press selects the row under the pointer, so the menu and the keys act on it.
	 */
	public void mousePressed(MouseEvent e)
	{
		pressedPath = null;
		if (e.isConsumed())
			return;
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		pressedPath = path;
		if (path != null && !tree.isPathSelected(path) && !tree.isEditing())
			tree.setSelectionPath(path);
		showPopup(path, e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if (e.isConsumed())
			return;
		showPopup(tree.getPathForLocation(e.getX(), e.getY()), e);
	}

	/**
	 * A double click opens a zone entry and receives a contact's waiting events (or runs its
	 * default action).
	 */
	public void mouseClicked(MouseEvent e)
	{
		if (e.isConsumed() || e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
			return;
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		Object object = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		if (object instanceof PeerNodeEntry)
			tree.startZoneAction((PeerNodeEntry)object, ContactTree.ACTION_ZONE_OPEN);
		else if (object instanceof ExternalPeerNode)
			tree.startExternalAction(null, (ExternalPeerNode)object, ContactTree.ACTION_EXTERNAL_RECEIVE);
		else if (object instanceof PeerNode && !((PeerNode)object).isGroup())
			tree.startActionThread(null, (PeerNode)object, null, ContactTree.ACTION_RECEIVE);
	}

	private void showPopup(TreePath path, MouseEvent e)
	{
		if (path == null || !e.isPopupTrigger() || !tree.isLockEstablished())
			return;
		Object object = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		SkinPopupMenu menu = tree.buildPopupMenu(this, object);
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * A popup item: renaming a zone edits the selected row here, every other item runs as a
	 * contact action on its own thread.
	 */
	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem item = (InstanceMenuItem)e.getSource();
		int action = tree.getServer().skin.skinMenu.getMenuItemID(item);
		if (action == ContactTree.ACTION_ZONE_RENAME)
		{
			TreePath path = tree.getSelectionPath();
			if (path != null)
				tree.editPath(path, true);
			return;
		}
		Object node = item.getClientProperty(ContactTree.NODE_KEY);
		Object group = item.getClientProperty(ContactTree.GROUP_KEY);
		new ContactMenuActionThread(tree,
			(node instanceof PeerNode) ? (PeerNode)node : null,
			(node instanceof PeerHistoryEntry) ? (PeerHistoryEntry)node : null,
			(group instanceof PeerNode) ? (PeerNode)group : null,
			(node instanceof PeerNodeEntry) ? (PeerNodeEntry)node : null,
			action).start();
	}
}
