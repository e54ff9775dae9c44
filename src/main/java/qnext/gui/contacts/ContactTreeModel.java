package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.SkinFrame;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;

/**
 * A view of the contact tree: a sorted model whose nodes mirror the account's peer tree. The
 * subclass builds the view in lockEstablished and then follows the peer tree through the
 * TreeModelListener methods. While a row is edited (between onSelect and onToggle) the peer tree's
 * events are held back and replayed in order afterwards, so the row being edited stays put.
 */
public abstract class ContactTreeModel
	extends GenericTreeModel
	implements TreeModelListener, ContactCallback, GenericTreeModel.GenericTreeLock, GenericTreeModel.GenericTreeSort
{
	protected ContactTree tree;
	protected SkinFrame frame;
	protected DefaultMutableTreeNode rootNode;

	private boolean holding = false;
	private ArrayList heldEvents = new ArrayList();

	protected ContactTreeModel(ContactTree tree, SkinFrame frame, DefaultMutableTreeNode root)
	{
		super(root);
		this.tree = tree;
		this.frame = frame;
		this.rootNode = root;
	}

	/**
	 * Name of the view, stored as the account's display label.
	 */
	public abstract String getLabel();

	/**
	 * Whether groups can be made, renamed and moved in this view.
	 */
	public abstract boolean isEditable();

	/**
	 * Starts the action of dropping node on drop and returns whether the drop is accepted. copy is
	 * true for a copy rather than a move.
	 */
	public abstract boolean canMoveNode(DefaultMutableTreeNode node, DefaultMutableTreeNode drop, boolean copy);

	/**
	 * The group or label row that a drop on this node lands in, or null.
	 */
	public abstract DefaultMutableTreeNode tryFindNode(DefaultMutableTreeNode node);

	/**
	 * Told that a node is about to be removed from the peer tree.
	 */
	public abstract void onNewItem(Object node);

	/**
	 * Called when the view is shown again.
	 */
	public abstract void refreshAll();

	public synchronized void onSelect(Object value)
	{
		holding = true;
	}

	/**
	 * Editing has ended: the held events are replayed and the tree is read-only again.
	 */
	public synchronized void onToggle(boolean cancelled)
	{
		if (holding)
		{
			// Cleared first so the replayed events are handled, not held again.
			holding = false;
			for (int i = 0; i < heldEvents.size(); i++)
			{
				ContactTreeEvent held = (ContactTreeEvent)heldEvents.get(i);
				switch (held.type)
				{
					case 0: treeNodesChanged(held.event); break;
					case 1: treeStructureChanged(held.event); break;
					case 2: treeNodesInserted(held.event); break;
					case 3: treeNodesRemoved(held.event); break;
				}
			}
			heldEvents.clear();
		}
		tree.setEditable(false);
	}

	/**
	 * Holds a peer tree event while a row is edited. Returns true when it was held, and the caller
	 * must then leave it alone.
	 */
	protected boolean queueEvent(TreeModelEvent e, int type)
	{
		if (holding)
			heldEvents.add(new ContactTreeEvent(e, type));
		return holding;
	}

	/**
	 * An edited row's text renames what the row shows. On the user's own row the status message is
	 * edited instead of the name. The node keeps its user object.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		Object object = node.getUserObject();
		String text = (newValue == null) ? null : newValue.toString();
		if ((object instanceof PeerNodeClient || object instanceof EmailContact)
			&& ((PeerNode)object).getUID() == tree.getServer().getSession().getLocalUid())
		{
			if (text != null)
				tree.setStatusText(text);
		}
		else
			tree.renameNode(object, text);
		nodeChanged(node);
	}

	/**
	 * Puts a label row back under the root when it is not attached.
	 */
	protected void addNodeIfDetached(DefaultMutableTreeNode node)
	{
		if (node.getParent() == null)
			insertNodeInto(node, rootNode, rootNode.getChildCount());
	}

	/**
	 * The child of parent that shows the banned entry or peer with this uid, or null.
	 */
	protected DefaultMutableTreeNode findAccountNode(DefaultMutableTreeNode parent, int uid)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
			Object object = child.getUserObject();
			if (object instanceof PeerHistoryEntry && ((PeerHistoryEntry)object).getUid() == uid)
				return child;
			if (object instanceof PeerNode && ((PeerNode)object).getUID() == uid)
				return child;
		}
		return null;
	}

	/**
	 * The child of a peer's row that shows its entry with this index, or null.
	 */
	protected DefaultMutableTreeNode findGroupNodeById(DefaultMutableTreeNode parent, int index)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
			if (child.getUserObject() instanceof PeerNodeEntry
				&& ((PeerNodeEntry)child.getUserObject()).getIndex() == index)
				return child;
		}
		return null;
	}

	/**
	 * The first row below root, depth first, that shows a contact (not a group) with this uid.
	 */
	protected DefaultMutableTreeNode findContactNodeByUid(DefaultMutableTreeNode root, int uid)
	{
		Enumeration nodes = root.depthFirstEnumeration();
		while (nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			Object object = node.getUserObject();
			if (object instanceof PeerNode && !((PeerNode)object).isGroup() && ((PeerNode)object).getUID() == uid)
				return node;
		}
		return null;
	}

	/**
	 * The row below root (root included) whose user object is this very object, or null.
	 */
	protected DefaultMutableTreeNode findNodeByObject(DefaultMutableTreeNode root, Object object)
	{
		if (root == null || object == null)
			return null;
		Enumeration nodes = root.depthFirstEnumeration();
		while (nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			if (node.getUserObject() == object)
				return node;
		}
		return null;
	}

	/**
	 * Adds to list every row below root that shows a peer node with this uid.
	 */
	protected void collectNodesByUid(List list, DefaultMutableTreeNode root, int uid)
	{
		Enumeration nodes = root.preorderEnumeration();
		while (nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			if (node.getUserObject() instanceof PeerNode && ((PeerNode)node.getUserObject()).getUID() == uid)
				list.add(node);
		}
	}

	/**
	 * Sort key of a peer's network: Qnext's own peers 0, external contacts 1 plus their protocol
	 * number.
	 */
	protected int getProtocolOf(PeerNode node)
	{
		if (node instanceof ExternalPeerNode)
			return 1 + ((ExternalPeerNode)node).getSubscriber().getClient().getProtocol();
		return 0;
	}

	/**
	 * Selects and shows the row of the zone: the row holding the zone itself or a peer's entry
	 * with the zone's uid. Nothing happens when the view does not show it.
	 */
	public void selectAccountNode(PeerZone zone)
	{
		if (zone == null)
			return;
		DefaultMutableTreeNode found = findNodeByObject(rootNode, zone);
		Enumeration nodes = rootNode.preorderEnumeration();
		while (found == null && nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			if (node.getUserObject() instanceof PeerNodeEntry
				&& ((PeerNodeEntry)node.getUserObject()).getIndex() == zone.getUid())
				found = node;
		}
		if (found != null)
		{
			TreePath path = new TreePath(found.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}
}
