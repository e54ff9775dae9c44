/*
 * A Swing tree model that regroups the session's peer tree by contact group and adds a "visitors"
 * label node and a "banned" label node. lockEstablished builds the whole tree from the friends,
 * protocols and anonymous nodes and the ban list; the first call also registers listeners, and
 * later calls rebuild it in place. After that, the treeNodes* handlers copy inserts, removals and
 * changes from the model returned by tree.getTreeModel() into this model, and updateEvent applies
 * ban-list changes. Drops are resolved by tryFindNode and dispatched by canMoveNode to helpers
 * that start background action threads. pendingMoves and lastEmptyTime carry expansion state from
 * a removal event to the insert event that follows it.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberPeerNode;
import qnext.client.user.ExternalPeerNode;

public final class GroupModel
	extends qnext.gui.contacts.ContactTreeModel
	implements qnext.client.events.PeerEventListener
{
    /**
     * Returned by getLabel.
     */
    public static final String GROUP_TYPE   = "group";

    private static final boolean ALLOW_DRAG = false;
    private static final boolean ALLOW_DROP = false;

    /**
     * Built once in the constructor and matched by identity (==). It joins the tree only through
     * addNodeIfDetached when an unknown anonymous peer appears, and treeNodesRemoved detaches it
     * again once it has no children.
     */
    private DefaultMutableTreeNode visitorsNode = null;
    /**
     * Holds PeerHistoryEntry nodes from the ban list, and only when show-banned is on;
     * removeBanEntry detaches it when its last entry goes.
     */
    private DefaultMutableTreeNode bannedNode = null;

// if moving a peer, we cannot know (in insert event) if it
// was previously expanded, so remember it in here
// then check again when creating the new node.

    private Hashtable pendingMoves = new Hashtable();

// keep a note of when we empty out an expanded node, so it can be
// expanded again when it is refilled shortly after.

    private Hashtable lastEmptyTime = new Hashtable();
    /**
     * Re-expansion window for a contact that lost its last entry. Example: emptied at time t and
     * refilled at t+1500 gives 1500 < 2000, so it is expanded again; refilled at t+2500 is not.
     */
    private static final int EXPAND_DELAY_MS = 2000;

// save state of current connection settings, so we can
// rebuild the tree on the fly when they change

     private qnext.client.server.ConnectionSettings permissions = null;

    public GroupModel (ContactTree tree, SkinFrame parent,
		DefaultMutableTreeNode root)
    {
	super (tree, parent, root);

	// compareNodes therefore decides the order of siblings in this model.
	setSortInterface (this);

	Skin s = tree.getServer ().skin;

	// Neither label node is attached to the root here; lockEstablished and the event handlers
	// attach them only when they have something to show.
	this.visitorsNode = new DefaultMutableTreeNode ((Object) new ContactGroupType (s.findStringTableEntry ("node.label.visitors"), 1));
	this.bannedNode = new DefaultMutableTreeNode ((Object) new ContactGroupType (s.findStringTableEntry ("node.label.banned"), 1));
    }

    @Override
    public String getLabel ()
    {
	return (GroupModel.GROUP_TYPE);
    }

    @Override
    public boolean isEditable ()
    {
	return (true);
    }

    /**
     * Handles a PeerNodeClient dropped on a resolved target node. It returns true when the drop is
     * accepted, even if no action is started (a known peer with BLOCKDELETE dropped on visitors,
     * or the local user dropped on banned), and false for any other target. The worker thread runs
     * the action, so true reflects acceptance, not the outcome.
     */
    private boolean dropPeerClient (DefaultMutableTreeNode pickedPath,
				    DefaultMutableTreeNode rawPath, boolean inverted)
    {
	int code = 0;

	// Code 15 is used unless the drop is inverted and the peer is known. Example: inverted=true
	// with a known peer gives 16; inverted=true with an unknown peer still gives 15.
	boolean delete = !inverted;
	PeerNodeClient peer = (PeerNodeClient) pickedPath.getUserObject ();

	if ((rawPath.getUserObject () instanceof PeerNode) == true)
	{
	    PeerNode group = (PeerNode) rawPath.getUserObject ();
	    if (peer.isAncestor (group) == false)
	    {
		if (group.isGroup () == true)
		{
		    if (delete || (peer.isKnownPeer () == false))
		    {
			code = 15;
		    }
		    else
		    {
			code = 16;
		    }
		    qnext.gui.contacts.ContactMenuActionThread worker =
			new qnext.gui.contacts.ContactMenuActionThread
			    (tree, peer, null, group, null, code);
		    worker.start ();
		}
		else
		{
		    return (false);
		}
	    }
	    else
	    {
		return (false);
	    }
	}
	else if ((rawPath.getUserObject () instanceof ContactGroupType) == true)
	{
	    if (rawPath == this.visitorsNode)
	    {
		// Only known peers without BLOCKDELETE start action 1; otherwise the drop is
		// accepted with no action.
		if (((peer.getAttributes () & PeerNode.BLOCKDELETE) == 0)
		    && (peer.isKnownPeer () == true))
		{
		    qnext.gui.contacts.ContactMenuActionThread worker =
			new qnext.gui.contacts.ContactMenuActionThread
			    (tree, peer, null, null, null, 1);
		    worker.start ();
		}
	    }
	    else
	    if (rawPath == this.bannedNode)
	    {
		// Dropping the local user on the banned node is accepted but starts nothing.
		if (peer.getUID () != tree.getServer ().getSession ().getLocalUid ())
		{
		    qnext.gui.contacts.ContactMenuActionThread worker =
			new qnext.gui.contacts.ContactMenuActionThread
			    (tree, peer, null, null, null, 5);
		    worker.start ();
		}
	    }
	    else
	    {
		return (false);
	    }
	}
	else
	{
	    return (false);
	}

	return (true);
    }

    /**
     * Same group checks as dropPeerClient for an EmailContact, but the code depends only on
     * inverted (16 when inverted, else 15), never on whether the peer is known. The label nodes
     * are refused.
     */
    private boolean dropPeer (DefaultMutableTreeNode pickedPath,
			      DefaultMutableTreeNode rawPath, boolean inverted)
    {
	EmailContact peer = (EmailContact) pickedPath.getUserObject ();

	if ((rawPath.getUserObject () instanceof PeerNode) == true)
	{
	    PeerNode group = (PeerNode) rawPath.getUserObject ();
	    if (peer.isAncestor (group) == false)
	    {
		if (group.isGroup () == true)
		{
		    if (inverted)
		    {
			qnext.gui.contacts.ContactMenuActionThread worker =
			    new qnext.gui.contacts.ContactMenuActionThread
				(tree, peer, null, group, null, 16);
			worker.start ();
		    }
		    else
		    {
			qnext.gui.contacts.ContactMenuActionThread worker =
			    new qnext.gui.contacts.ContactMenuActionThread
				(tree, peer, null, group, null, 15);
			worker.start ();
		    }
		}
		else
		{
		    return (false);
		}
	    }
	    else
	    {
		return (false);
	    }
	}
	else
	{
	    return (false);
	}

	return (true);
    }

    /**
     * Handles a PeerHistoryEntry, which is passed in the second slot of the worker: onto a group
     * it starts code 17, onto visitors code 6. Dropping it on the banned node returns false.
     */
    private boolean dropAccount (DefaultMutableTreeNode pickedPath,
				 DefaultMutableTreeNode targetPath, boolean inverted)
    {
	qnext.client.user.PeerHistoryEntry peer =
	    (qnext.client.user.PeerHistoryEntry) pickedPath.getUserObject ();

	if ((targetPath.getUserObject () instanceof PeerNode) == true)
	{
	    PeerNode group = (PeerNode) targetPath.getUserObject ();
	    if (group.isGroup () == true)
	    {
		qnext.gui.contacts.ContactMenuActionThread worker =
		    new qnext.gui.contacts.ContactMenuActionThread
			(tree, null, peer, group, null, 17);
		worker.start ();
	    }
	    else
	    {
		return (false);
	    }
	}
	else
	if ((targetPath.getUserObject () instanceof ContactGroupType) == true)
	{ if (targetPath == this.visitorsNode)
	    {
		qnext.gui.contacts.ContactMenuActionThread worker =
		    new qnext.gui.contacts.ContactMenuActionThread
			(tree, null, peer, null, null, 6);
		worker.start ();
	    }
	    else
	    {
		return (false);
	    }
	}
	else
	{
	    return (false);
	}

	return (true);
    }

    /**
     * ExternalPeerNode drops use ContactMenuWorker rather than ContactMenuActionThread. The error
     * sound plays only when the target is a label node; a non-group PeerNode is refused silently.
     */
    private boolean dropFriend (DefaultMutableTreeNode pickedPath, DefaultMutableTreeNode rawPath)
    {
	ExternalPeerNode user = (ExternalPeerNode) pickedPath.getUserObject ();

	if ((rawPath.getUserObject () instanceof PeerNode) == true)
	{
	    PeerNode group = (PeerNode) rawPath.getUserObject ();
	    if (group.isGroup () == true)
	    {
		qnext.gui.contacts.ContactMenuWorker worker =
		    new qnext.gui.contacts.ContactMenuWorker
			(tree, group, user, 15);
		worker.start ();
	    }
	    else
	    {
		return (false);
	    }
	}
	else
	{
	    SoundEffects.play ("error");
	    return (false);
	}

	return (true);
    }

    /**
     * Reorders a dragged group relative to the group it was dropped on. compareNodes sorts groups
     * by the same FriendOrderList, so insertRelative is where the new position is recorded.
     * Dropping a group onto itself is accepted and changes nothing.
     */
    private boolean movePeerToGroup (DefaultMutableTreeNode pickedPath,
			  DefaultMutableTreeNode rawPath, DefaultMutableTreeNode targetPath)
    {
	PeerNode peer = (PeerNode) pickedPath.getUserObject ();

	if ((targetPath.getUserObject () instanceof PeerNode) == true)
	{
	    PeerNode targetNode = (PeerNode) targetPath.getUserObject ();
	    // True when the drop landed on something inside the target group, not on the group itself.
	    // Example: dropping on a contact of group G gives rawPath = contact node and targetPath =
	    // G's node, so the flag is true.
	    boolean changingGroup = (rawPath != targetPath);

	    if (peer == targetNode) { return (true); }

	    qnext.client.user.FriendOrderList groupOrder =
		    tree.getServer ().getSession ().getPeerState ().getGroupOrder ();
	    groupOrder.insertRelative (peer.getName (), targetNode.getName (), changingGroup);

	    tree.establishTreeLock ();
	}
	else
	{
	    return (false);
	}

	return (true);
    }

    /**
     * Resolves the group or label node under the drop point, then dispatches on the dragged user
     * object. The checks run in this order and the first match wins. Anything else, including a
     * non-group PeerNode, is refused.
     */
    @Override
    public boolean canMoveNode (DefaultMutableTreeNode pickedPath,
				DefaultMutableTreeNode rawPath, boolean inverted)
    {
	// Null when no group or label node lies on the way up from rawPath.
	DefaultMutableTreeNode targetPath = tryFindNode (rawPath);
	if (targetPath == null) { return (false); }

	if ((pickedPath.getUserObject () instanceof EmailContact) == true)
	{
	    return (dropPeer (pickedPath, targetPath, inverted));
	}
	else
	if ((pickedPath.getUserObject () instanceof PeerNodeClient) == true)
	{
	    return (dropPeerClient (pickedPath, targetPath, inverted));
	}
	else
	if ((pickedPath.getUserObject () instanceof qnext.client.user.PeerHistoryEntry) == true)
	{
	    return (dropAccount (pickedPath, targetPath, inverted));
	}
	else
	if ((pickedPath.getUserObject () instanceof ExternalPeerNode) == true)
	{
	    return (dropFriend (pickedPath, targetPath));
	}
	else if (((pickedPath.getUserObject () instanceof PeerNode) == true)
		  && (((PeerNode) pickedPath.getUserObject ()).isGroup ()) == true)
	{
	    // rawPath is passed along unchanged so movePeerToGroup can tell a drop on the group from a
	    // drop inside it.
	    return (movePeerToGroup (pickedPath, rawPath, targetPath));
	}

	return (false);
    }

    /**
     * Walks up from rawPath and stops at the first group PeerNode or either label node. Example:
     * an entry under a contact under group G resolves to G's node. If it passes the root, the loop
     * ends with null.
     */
    @Override
    public DefaultMutableTreeNode tryFindNode (DefaultMutableTreeNode rawPath)
    {
	while (rawPath != null)
	{
	    if ((rawPath.getUserObject () instanceof PeerNode) == true)
	    {
		PeerNode n = (PeerNode) rawPath.getUserObject ();
		if (n.isGroup () == true) { break; }
	    }

	    if ((rawPath == this.visitorsNode) 
		|| (rawPath == this.bannedNode))
	    {
		break;
	    }

	    rawPath = (DefaultMutableTreeNode) rawPath.getParent ();
	}

	return (rawPath);
    }

    /**
     * Finds the node holding node under rootNode and asks the client to remove every external
     * friend in that subtree; nothing happens if the object is not shown.
     */
    @Override
    public void onNewItem (Object node)
    {
        DefaultMutableTreeNode thisNode = null;

        thisNode = findNodeByObject (this.rootNode, node);
        removeFriendTree (thisNode);
    }

    /**
     * Asks the client to remove every ExternalPeerNode found in this subtree. A null node ends
     * the walk.
     */
    private void removeFriendTree (DefaultMutableTreeNode thisNode)
    {
        if (thisNode == null) { return; }

        if ((thisNode.getUserObject () instanceof ExternalPeerNode) == true)
        {
            ExternalPeerNode n = (ExternalPeerNode) thisNode.getUserObject ();
            n.getSubscriber ().getClient ().removeFriend (n.getUID (), true);
        }

        // The children are copied before recursing, so the recursion walks a fixed list even if
        // this node's children change during the removals.
        DefaultMutableTreeNode []children =
            new DefaultMutableTreeNode [thisNode.getChildCount ()];

        for (int i = 0; i < thisNode.getChildCount (); i++)
            { children [i] = (DefaultMutableTreeNode) thisNode.getChildAt (i); }

        for (int i = 0; i < children.length; i++)
            { removeFriendTree (children [i]); }
    }

    /**
     * Recursively copies peerRoot's children into groupRoot. Subscriber nodes are flattened by
     * recursing with the same groupRoot. External peers go into their subscriber's local group.
     * Static nodes and the local user are skipped. Groups are recursed into whether or not they
     * were inserted, and contacts are placed through findOrCreateGroup by the group's name. A
     * group left out as empty is therefore re-created under rootNode as soon as one of its
     * contacts is listed.
     */
    private void populateNodes (DefaultMutableTreeNode peerRoot,
				DefaultMutableTreeNode groupRoot)
    {
	for (int i = 0; i < peerRoot.getChildCount (); i++)
	{
	    DefaultMutableTreeNode childNode =
		    (DefaultMutableTreeNode) peerRoot.getChildAt (i);

	    Object userObj = childNode.getUserObject ();

	if ((userObj instanceof PeerNode) == true)
	{
	    PeerNode peer = (PeerNode) userObj;

        if (peer instanceof SubscriberPeerNode)
        {
            populateNodes (childNode, groupRoot);
        }
        else if (peer instanceof ExternalPeerNode)
        {
            DefaultMutableTreeNode contactEntry =
                    new DefaultMutableTreeNode (peer);
            String group = ((ExternalPeerNode)peer).getSubscriber ().getLocalGroup ();
            DefaultMutableTreeNode groupNode = findOrCreateGroup (group);
            // An unknown local group falls back to the "contacts.general" group; if that is
            // missing too, the peer is left out.
            if (groupNode == null)
            {
                group = tree.getServer ().skin
                        .findStringTableEntry ("contacts.general");
                groupNode = findOrCreateGroup (group);
            }

            if (groupNode != null)
            {
                if ((peer.isOnline () == true) ||
                        (permissions.isShowOffline () == true))
                {
                    insertNodeInto (contactEntry, groupNode, groupNode.getChildCount ());
                }
            }
        }

	    else
	    if (peer.getStatic () == false)
	    {
	    if (peer.getUID () != tree.getServer ().getSession ().getLocalUid ())
	    {
		DefaultMutableTreeNode contactEntry =
			new DefaultMutableTreeNode (peer);

		if (peer.isGroup () == true)
		{
		    // Example: show-empty off, the group is not show-always and has no BLOCKDELETE, so
		    // isEmpty stays true and the group is not inserted now.
		    boolean isEmpty = (permissions.isShowEmpty () == false);
		    if (peer.isShowAlways () == true) { isEmpty = false; }
		    if ((peer.getAttributes () & PeerNode.BLOCKDELETE) != 0)
			{ isEmpty = false; }
		    if (isEmpty == false)
		    {
			insertNodeInto (contactEntry, groupRoot,
					groupRoot.getChildCount ());
		    }
		    populateNodes (childNode, contactEntry);
		}
		else
		{
		    if (peer.isEmailClient () == true)
		    {
			// continue skips this email contact only; the loop goes on with the next child.
			if (permissions.isShowEmail () == false) { continue; }
			DefaultMutableTreeNode groupNode = findOrCreateGroup (groupRoot.toString ());
			insertNodeInto (contactEntry, groupNode, groupNode.getChildCount ());
		    }
		    else
		    {
			if (peer.isOnline () == true)
			{
			    DefaultMutableTreeNode groupNode = findOrCreateGroup (groupRoot.toString ());
			    insertNodeInto (contactEntry, groupNode, groupNode.getChildCount ());
			    // Only online peer clients get their PeerNodeEntry children copied, as leaves
			    // under the contact; offline ones are listed without entries.
			    if (peer.isPeerClient () == true)
			    {
				PeerNodeEntry []nodeList =
				    ((PeerNodeClient) peer).getPeerExternalNodeList ().getEntries ();
				for (int j = 0; j < nodeList.length; j++)
				{
				    DefaultMutableTreeNode n = new DefaultMutableTreeNode (nodeList [j]);
				    insertNodeInto (n, contactEntry, contactEntry.getChildCount ());
				}
			    }
			}
			else if (permissions.isShowOffline () == true)
			{
			    DefaultMutableTreeNode groupNode = findOrCreateGroup (groupRoot.toString ());
			    insertNodeInto (contactEntry, groupNode, groupNode.getChildCount ());
			}
		    }
		}
	    }
	    }
	}

	}
    }

    /**
     * Records expansion for both label nodes (keyed by the node object) and for every group found
     * by collectNodesByUid (keyed by group name). Name keys let the state survive a rebuild,
     * because lockEstablished creates new group nodes.
     */
    private java.util.Hashtable saveExpandedState ()
    {
	java.util.Hashtable hash = new java.util.Hashtable ();

	hash.put (this.visitorsNode,
		  new Boolean (tree.isExpanded (new TreePath (this.visitorsNode.getPath ()))));
	hash.put (this.bannedNode,
		  new Boolean (tree.isExpanded (new TreePath (this.bannedNode.getPath ()))));

	java.util.List nodeList = new java.util.ArrayList ();
	collectNodesByUid (nodeList, this.rootNode, -103);

	for (int i = 0; i < nodeList.size (); i++)
	{
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeList.get (i);
	    PeerNode group = (PeerNode) node.getUserObject ();

	    Boolean Value = null;
	    Value = new Boolean (tree.isExpanded (new TreePath (node.getPath ())));
	    hash.put (group.getName (), Value);
	}

	return (hash);
    }

    /**
     * Takes a table from saveExpandedState. Both label keys must be present, as the Booleans are
     * unboxed without a null check. Groups missing from the table are expanded.
     */
    private void restoreExpandedState (java.util.Hashtable hash)
    {
	java.util.List nodeList = new java.util.ArrayList ();
	collectNodesByUid (nodeList, this.rootNode, -103);

	for (int i = 0; i < nodeList.size (); i++)
	{
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeList.get (i);
	    PeerNode group = (PeerNode) node.getUserObject ();

// if this group isn't in the previous list, assume it was just created and default
// to an expanded state

	    Boolean Value = (Boolean) hash.get (group.getName ());
	    boolean state = (Value == null) ? true : Value.booleanValue ();

	    if (state == true)
	    {
		TreePath path = new TreePath (node.getPath ());
		tree.expandPath (path);
	    }
	}

	Boolean flag = (Boolean) hash.get (this.visitorsNode);
	if (flag.booleanValue () == true)
	{
	    TreePath path = new TreePath (this.visitorsNode.getPath ());
	    tree.expandPath (path);
	}

	flag = (Boolean) hash.get (this.bannedNode);
	if (flag.booleanValue () == true)
	{
	    TreePath path = new TreePath (this.bannedNode.getPath ());
	    tree.expandPath (path);
	}
    }

    /**
     * The first call (permissions still null) builds the tree, expands it and registers listeners.
     * Later calls clear every node and the pending tables, rebuild, and restore expansion. It is
     * synchronized on the same monitor as the tree event handlers, so a rebuild never interleaves
     * with them.
     */
    @Override
    public synchronized void lockEstablished (Object session)
    {
	boolean reInit = (this.permissions != null);
	java.util.Hashtable hash = null;

	if (reInit)
	{
	    hash = saveExpandedState ();
	    // pendingMoves and lastEmptyTime hold nodes of the old tree, so they are cleared with it.
	    this.rootNode.removeAllChildren ();
	    this.visitorsNode.removeAllChildren ();
	    this.bannedNode.removeAllChildren ();
	    this.pendingMoves.clear ();
	    this.lastEmptyTime.clear ();
	}

	// Read before populating, because populateNodes and the handlers consult these settings.
	this.permissions = tree.getServer ().getSession ().getPeerState ().connectionSettings;

	DefaultMutableTreeNode groupRoot =
	    tree.getServer ().getSession ().getPeerState ().getPeerTree ().getFriendsNode ().getNode ();
	populateNodes (groupRoot, this.rootNode);

	groupRoot = tree.getServer ().getSession ().getPeerState ().getPeerTree ().getProtocolsNode ().getNode ();
	populateNodes (groupRoot, this.rootNode);

	groupRoot = tree.getServer ().getSession ().getPeerState ().getPeerTree ().getAnonymousNode ().getNode ();
	// Only unknown PeerNodeClients under the anonymous node are listed, under visitors; known ones
	// already appear in their groups.
	for (int i = 0; i < groupRoot.getChildCount (); i++)
	{
	    DefaultMutableTreeNode peerNode = (DefaultMutableTreeNode) groupRoot.getChildAt (i);
	    Object userObj = peerNode.getUserObject ();
	    if ((userObj instanceof PeerNodeClient) == true)
	    {
		PeerNodeClient peer = (PeerNodeClient) userObj;
		if (peer.isKnownPeer () == false)
		{
		    addNodeIfDetached (this.visitorsNode);
		    DefaultMutableTreeNode newNode =
			new DefaultMutableTreeNode (peer);
		    insertNodeInto (newNode, this.visitorsNode,
				    this.visitorsNode.getChildCount ());
		}
	    }
	}

	if (this.permissions.isShowBanned () == true)
	{
	    for (int i = 0; i < tree.getServer ().getSession ().getPeerState ().getBanList ().getBanCount (); i++)
	    {
		qnext.client.user.PeerHistoryEntry entry =
			tree.getServer ().getSession ().getPeerState ().getBanList ().getBanEntry (i);
		DefaultMutableTreeNode newNode =
		    new DefaultMutableTreeNode (entry);
		addNodeIfDetached (this.bannedNode);
		insertNodeInto (newNode, this.bannedNode, this.bannedNode.getChildCount ());
	    }
	}

	// Listeners are added only on the first build, so a rebuild does not add them again.
	if (reInit == false)
	{
	    expandAll ();

	    tree.getServer ().eventSource.addListener (this);
	    tree.getTreeModel ().addTreeModelListener (this);

	    new ContactTreeListener (this.tree, this);
	}
	else
	{
	    // Resetting the model makes the JTree drop its cached paths for the removed nodes and read
	    // the model afresh. This happens only when this model is the one on display.
	    if (tree.getModel () == this)
	    {
		tree.setModel (null);
		tree.setModel (this);
	    }
	    // Done after the reset, which leaves the paths collapsed.
	    restoreExpandedState (hash);
	}
    }

    private void expandAll ()
    {
	// The hidden root was still a leaf when the tree took this model, so it is expanded here;
	// otherwise groups without children would never show.
	tree.expandPath (new TreePath (this.rootNode.getPath ()));
	java.util.List nodeList = new java.util.ArrayList ();
	collectNodesByUid (nodeList, this.rootNode, -103);
	for (int i = 0; i < nodeList.size (); i++)
	{
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeList.get (i);

	    TreePath path = new TreePath (node.getPath ());
	    tree.expandPath (path);
	}

	// Visitors is expanded here, the banned node is not.
	TreePath path = new TreePath (this.visitorsNode.getPath ());
	tree.expandPath (path);
    }

    @Override
    public void refreshAll ()
    {
	expandAll ();
    }

    /**
     * Visitors ranks 1 and banned ranks 2, so visitors sorts before banned; any other label ranks
     * 0.
     */
    private int labelOrder (ContactGroupType label)
    {
	int p = 0;

	if (label == this.visitorsNode.getUserObject ())
		{ p = 1; }
	else if (label == this.bannedNode.getUserObject ())
		{ p = 2; }

	return (p);
    }

    /**
     * Online non-email peers rank 0, email contacts 2 and offline peers 3. Email is tested first,
     * so an offline email contact ranks 2.
     */
    private int statusRank (PeerNode item)
    {
	int p = 0;

	if (item.isEmailClient () == true)
		{ p = 2; }
	else if (item.isOnline () == false) { p = 3; }

	return (p);
    }

    /**
     * Returns true when n0 sorts before n1. PeerNodes come before everything else, so groups
     * precede the label nodes. Labels come before entries, and labels are ordered by labelOrder.
     * Groups follow the FriendOrderList. Contacts go by status rank, then by protocol for offline
     * peers when sort-offline is set, then by latest event time for online peers. A
     * case-insensitive name comparison decides the rest.
     */
    @Override
    public boolean compareNodes (DefaultMutableTreeNode n0, DefaultMutableTreeNode n1)
    {
	if (((n0.getUserObject () instanceof PeerNode) == true)
	    && (((n1.getUserObject () instanceof PeerNode) == false)))
	{
	    return (true);
	}

	if (((n1.getUserObject () instanceof PeerNode) == true)
	    && (((n0.getUserObject () instanceof PeerNode) == false)))
	{
	    return (false);
	}

	if (((n0.getUserObject () instanceof ContactGroupType) == true)
	    && ((n1.getUserObject () instanceof PeerNodeEntry) == true))
	{
	    return (true);
	}

	if (((n0.getUserObject () instanceof PeerNodeEntry) == true)
	    && ((n1.getUserObject () instanceof ContactGroupType) == true))
	{
	    return (false);
	}

	if ((n0.getUserObject () instanceof ContactGroupType)
		&& (n1.getUserObject () instanceof ContactGroupType))
	{
	    ContactGroupType label0 =
		(ContactGroupType) n0.getUserObject ();
	    ContactGroupType label1 =
		(ContactGroupType) n1.getUserObject ();
	    int p0 = labelOrder (label0);
	    int p1 = labelOrder (label1);
	    // Example: visitors (1) against banned (2) gives 1 < 2, so true.
	    return (p0 < p1);
	}

	if ((n0.getUserObject () instanceof PeerNode)
	    && (n1.getUserObject () instanceof PeerNode))
	{
	    PeerNode item0 = (PeerNode) n0.getUserObject ();
	    PeerNode item1 = (PeerNode) n1.getUserObject ();

	    if ((item0.isGroup () == true)
		&& (item1.isGroup () == true))
	    {
		qnext.client.user.FriendOrderList groupOrder =
		    tree.getServer ().getSession ().getPeerState ().getGroupOrder ();

		int p0 = groupOrder.indexOfName (item0.getName ());
		int p1 = groupOrder.indexOfName (item1.getName ());

		return (p0 < p1);
	    }

	    long p0 = statusRank (item0);
	    long p1 = statusRank (item1);

	    // Example: an online peer (0) against an email contact (2) gives true.
	    if (p0 != p1) { return (p0 < p1); }

	    boolean online0 = item0.isOnline ();
	    // Only item0's online flag decides whether protocol or time ordering applies.
	    if ((online0 == false)
		&& (tree.getServer ().getSession ().getPeerState ().connectionSettings.isSortOffline ()))
	    {
		int method0 = getProtocolOf (item0);
		int method1 = getProtocolOf (item1);
		if (method0 != method1)
		{
		    return (method0 < method1);
		}
	    }

	    if (online0 == true)
	    {
		long when0 = item0.getLastEventTime ();
		long when1 = item1.getLastEventTime ();
		// Newer times sort first and a zero time sorts last. Example: 900 against 500 gives true;
		// 0 against 500 gives false; 900 against 0 gives true; 0 against 0 falls back to the name.
		if (when0 == 0)
		{
		    return (when1 <= 0
			    ? n0.toString ().toLowerCase ().compareTo (n1.toString ().toLowerCase ()) < 0
			    : false);
		}
		if (when1 == 0) { return (true); }
		return (when0 > when1);
	    }
	}

	return (n0.toString ().toLowerCase ().compareTo (n1.toString ().toLowerCase ()) < 0);
    }

    /**
     * Removes the entry for uid, and the banned label with it once the label is empty; nothing
     * happens if uid is not listed.
     */
    private void removeBanEntry (int uid)
    {
	DefaultMutableTreeNode node = findAccountNode (this.bannedNode, uid);
	if (node != null)
	{
	    removeNodeFromParent (node);
	    if (this.bannedNode.getChildCount () == 0)
	    {
		removeNodeFromParent (this.bannedNode);
	    }
	}
    }

    /**
     * Ignored when show-banned is off, which keeps the ban list in line with lockEstablished.
     */
    private void addBanEntry (qnext.client.user.PeerHistoryEntry node)
    {
	if (this.permissions.isShowBanned () == true)
	{
	    addNodeIfDetached (this.bannedNode);
	    DefaultMutableTreeNode child = new DefaultMutableTreeNode (node);
	    insertNodeInto (child, this.bannedNode, this.bannedNode.getChildCount ());
	}
    }

    /**
     * Repaints the renamed entry and passes its current text to clearProperty.
     */
    private void updateBanEntry (int uid)
    {
	DefaultMutableTreeNode node = findAccountNode (this.bannedNode, uid);
	if (node != null)
	{
	    nodeChanged (node);
	    tree.getServer ().clearProperty (uid, node.toString ());
	}
    }

    /**
     * Only BanEvents are handled; other events and unlisted reasons are ignored.
     */
    public void updateEvent (qnext.client.events.PeerEvent evt)
    {
	if (evt instanceof qnext.client.events.BanEvent)
	{
	    qnext.client.events.BanEvent be = (qnext.client.events.BanEvent) evt;
	    switch (be.getReason ())
	    {
	    case qnext.client.events.BanEvent.BAN_ADDED:
		addBanEntry (be.getNode ());
		break;
	    case qnext.client.events.BanEvent.BAN_REMOVED:
	    case qnext.client.events.BanEvent.BAN_MOVED_TO_FRIENDS:
		removeBanEntry (be.getUID ());
		break;
	    case qnext.client.events.BanEvent.BAN_RENAMED:
		updateBanEntry (be.getUID ());
		break;
	    }
	}
    }

    /**
     * Searches rootNode's direct children by name. If none matches, it creates a node for the
     * peer-tree group with that name and appends it to rootNode. It returns null for a null name
     * or when the peer tree has no such group, and callers then fall back to the general group.
     */
    private DefaultMutableTreeNode findOrCreateGroup (String groupName)
    {
	if (groupName == null) { return (null); }

	DefaultMutableTreeNode groupNode = findGroupNode (this.rootNode, groupName);
	if (groupNode == null)
	{
	    PeerNode n =
		tree.getServer ().getSession ().getPeerState ().getPeerTree ().findNodeByUidAndName (-103, groupName);
	    if (n != null)
	    {
		groupNode = new DefaultMutableTreeNode (n);
		insertNodeInto (groupNode, this.rootNode, this.rootNode.getChildCount ());
	    }
	    else { groupNode = null; }
	}

	return (groupNode);
    }

    /**
     * Checks only root's direct children and returns the first group whose name matches ignoring
     * case, so "Work" matches "work".
     */
    private DefaultMutableTreeNode findGroupNode (DefaultMutableTreeNode root,
						  String what)
    {
	for (int i = 0; i < root.getChildCount (); i++)
	{
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt (i);

	    if ((node.getUserObject () instanceof PeerNode) == true)
	    {
		PeerNode peerNode = (PeerNode) node.getUserObject ();
		if ((peerNode.isGroup () == true)
		    && (peerNode.getName ().equalsIgnoreCase (what)))
		{
		    return (node);
		}
	    }
	}

	return (null);
    }

    /**
     * User objects are shared with the source tree, so the node changed there is found here by
     * identity and repainted. An entry is looked up under its owning contact's copy.
     */
    public synchronized void treeNodesChanged (javax.swing.event.TreeModelEvent e)
    {
	if (queueEvent (e, 0)) { return; }

        Object [] items = e.getPath ();
        // The event path's last node is used unless the event names changed children.
        int i = items.length - 1;
        // nodeChanged names the changed node among the children of the path's last node
        if ((e.getChildren () != null) && (e.getChildren ().length > 0)) { items = e.getChildren (); i = 0; }

        if ((i >= 0) && (items [i] instanceof DefaultMutableTreeNode))
        {
	    DefaultMutableTreeNode xpendNode = (DefaultMutableTreeNode) items [i];
	    Object userObj = xpendNode.getUserObject ();

	    if ((userObj instanceof PeerNodeClient)
		|| (userObj instanceof ExternalPeerNode)
		|| (userObj instanceof EmailContact))
	    {
                PeerNode peerNode = (PeerNode) userObj;

		DefaultMutableTreeNode peerTreeNode = findNodeByObject (this.rootNode, peerNode);
		if (peerTreeNode != null)
		{
		    nodeChanged (peerTreeNode);
		}
	    }
	    else if (userObj instanceof PeerNodeEntry)
	    {
		// The entry's raw parent gives the owning client, whose copy is located first, and the
		// entry is then searched only beneath it.
		PeerNodeEntry mn = (PeerNodeEntry) userObj;
		DefaultMutableTreeNode peer = (DefaultMutableTreeNode) xpendNode.getParent ();
		PeerNodeClient peerNode = (PeerNodeClient) peer.getUserObject ();

		DefaultMutableTreeNode peerTreeNode =
			findNodeByObject (this.rootNode, peerNode);
		if (peerTreeNode != null)
		{
		    DefaultMutableTreeNode mpeer = findNodeByObject (peerTreeNode, mn);
		    if (mpeer != null)
		    {
			nodeChanged (mpeer);
		    }
		}
	    }
	}
    }

    /**
     * Only passed to queueEvent; no structural change is copied here.
     */
    public synchronized void treeStructureChanged (javax.swing.event.TreeModelEvent e)
    {
	if (queueEvent (e, 1)) { return; }
    }

    /**
     * Copies each inserted child into this model. Groups are added and expanded, except those
     * under the protocols node. Contacts go to visitors when unknown and anonymous, or else to
     * their group under the show-email and show-offline settings. Entries are added under their
     * contact's copy. Some cases return and skip the rest of the event.
     */
    public synchronized void treeNodesInserted (javax.swing.event.TreeModelEvent e)
    {
	if (queueEvent (e, 2)) { return; }

	Object [] path = e.getChildren ();
	for (int i = 0; i < path.length; i++)
	{
	    boolean exp = false;
	    if ((path [i] instanceof DefaultMutableTreeNode) == false) { continue; }
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path [i];
	    Object userObj = node.getUserObject ();
	    if ((userObj instanceof PeerNode) == true)
	    {
		PeerNode item = (PeerNode) userObj;
		if (item.isGroup () == true)
		{
		    DefaultMutableTreeNode parentNode =
			findNodeByObject (this.rootNode, item.getParent ());
		    if (parentNode == null)
		    {
			parentNode = this.rootNode;
		    }

		    if (item.isAncestor (tree.getServer ().getSession ().getPeerState ().getPeerTree ().getProtocolsNode ()) == true)
		    {
			continue;
		    }

		    DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode (item);
		    insertNodeInto (groupNode, parentNode, parentNode.getChildCount ());
		    TreePath te = new TreePath (groupNode.getPath ());
		    tree.expandPath (te);
		    // In-place editing starts only when this model is on display, the group lies under the
		    // friends node and it asks to be edited on insert.
		    if ((tree.getModel () == this)
			&& (item.isAncestor (tree.getServer ().getSession ().getPeerState ().getPeerTree ().getFriendsNode ()) == true)
			&& (item.isEditOnInsert () == true))
		    {
			tree.setSelectionPath (te);
			tree.makeVisible (te);
		        tree.editPath (te, true);
		    }
		    continue;
		}
	    }

	    if ((userObj instanceof PeerNodeClient)
		|| (userObj instanceof ExternalPeerNode)
		|| (userObj instanceof EmailContact))
	    {
		PeerNode item = (PeerNode) userObj;
		if (item.getUID () == tree.getServer ().getSession ().getLocalUid ()) { continue; }

		DefaultMutableTreeNode moveFrom = null;
		// A resort removal stored the old node and its expansion, so the same node (with its entry
		// children) is reused instead of a fresh one.
		NodeFlag flag = (NodeFlag) this.pendingMoves.get (item);

		if (flag != null)
		{
		    this.pendingMoves.remove (item);
		    moveFrom = flag.node;
		}
		else
		{
		    moveFrom = new DefaultMutableTreeNode (item);
		}

		qnext.client.user.PeerTree peerTree = tree.getServer ().getSession ().getPeerState ().getPeerTree ();
		// Unknown peers are shown only under visitors, and only if their parent is the anonymous
		// node.
		if (item.isKnownPeer () == false)
		{
		    if (item.getParent () == peerTree.getAnonymousNode ())
		    {
			addNodeIfDetached (this.visitorsNode);
			insertNodeInto (moveFrom, this.visitorsNode, this.visitorsNode.getChildCount ());

			// The label is expanded only when it gains its first child, so a user's later collapse
			// is kept.
			if (this.visitorsNode.getChildCount () == 1)
			{
			    tree.expandPath (new TreePath (this.visitorsNode.getPath ()));
			}
		    }
		    continue;
		}
		// A known peer under the anonymous or the limbo node is a copy of a contact its group lists
		// already.
		if ((item.getParent () == peerTree.getAnonymousNode ()) || (item.getParent () == peerTree.getLimboNode ())) { continue; }

		if (item.getParent () == peerTree.getOnlineNode ())
		{
		    // return ends handling of the whole event, not just this child.
		    return;
		}

		String group = null;

		if ((userObj instanceof ExternalPeerNode) == true)
		{
		    ExternalPeerNode sub = (ExternalPeerNode) userObj;
		    group = sub.getSubscriber ().getLocalGroup ();
		}
		else
		{
		    if (item.getParent () == peerTree.getProxiesNode ())
		    {
			return;
		    }
		    group = item.getParent ().getName ();
		}

		DefaultMutableTreeNode groupNode =
			findOrCreateGroup (group);

		if (groupNode == null)
		{
		    // fall back to the general group
		    group = tree.getServer ().skin.findStringTableEntry ("contacts.general");
		    groupNode = findOrCreateGroup (group);
		    if (groupNode == null)
		    {
			return;
		    }
		}

		if (item.isEmailClient () == true)
		{
		    if (this.permissions.isShowEmail () == true)
		    {
			insertNodeInto (moveFrom, groupNode, groupNode.getChildCount ());
		    }
		}
		else if (item.isOnline () == true)
		{
		    insertNodeInto (moveFrom, groupNode, groupNode.getChildCount ());
		    // Re-expands a moved contact that was expanded before its removal.
		    if ((flag != null) && (flag.flag == true))
		    {
			TreePath last = new TreePath (moveFrom.getPath ());
			tree.expandPath (last);
		    }
		}
		else
		{
			// Clearing the time makes the peer sort after timed peers when it comes back online,
			// until it gets a new event time.
			item.setLastEventTime (0);
			if (this.permissions.isShowOffline () == true)
			{
			    insertNodeInto (moveFrom, groupNode, groupNode.getChildCount ());
			}
		}

		// A group that just received its first child is expanded.
		if (groupNode.getChildCount () == 1)
		{
		    tree.expandPath (new TreePath (groupNode.getPath ()));
		}
	    }
	    else if ((userObj instanceof PeerNodeEntry) == true)
	    {
		PeerNodeEntry ent = (PeerNodeEntry) userObj;
		DefaultMutableTreeNode parentNodeRaw = (DefaultMutableTreeNode) node.getParent ();

		PeerNodeClient pn = (PeerNodeClient) parentNodeRaw.getUserObject ();
		PeerNode onlineNode = tree.getServer ().getSession ().getPeerState ().getPeerTree ().getOnlineNode ();

		// Entries of clients under the online node are ignored.
		if ((pn.getParent () == onlineNode)) { return; }

		DefaultMutableTreeNode parentNode =
		    findNodeByObject (this.rootNode, pn);
		if (parentNode == null) { return; }

		// Skips an entry that is already shown, so it is not duplicated.
		DefaultMutableTreeNode en = findNodeByObject (parentNode, ent);
		if (en == null)
		{
		    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode (ent);
		    insertNodeInto (childNode, parentNode, parentNode.getChildCount ());

		    if (parentNode.getChildCount () == 1)
		    {
			if (exp == false)
			{
			    Long when = (Long) this.lastEmptyTime.get (parentNode);
			    if (when != null)
			    {
// re-expand only if the peer was emptied just before
				long elapsed = System.currentTimeMillis () - when.longValue ();
				// Example: emptied 1200 ms ago gives 1200 < 2000, so the contact is re-expanded;
				// the timestamp is dropped either way.
				if (elapsed < EXPAND_DELAY_MS) { exp = true; }
				this.lastEmptyTime.remove (parentNode);
			    }
			}

			if (exp == true)
			{
			    TreePath tc = new TreePath (parentNode.getPath ());
			    tree.expandPath (tc);
			}
		    }
		}
	    }
	}
    }

    /**
     * Removes the copies of removed nodes. A group's copy goes by identity. A contact's copy is
     * removed, and it is recorded in pendingMoves on a resort; its group goes too when emptied,
     * unless it is show-always or show-empty is on. An entry's copy is found under its contact's
     * copy.
     */
    public synchronized void treeNodesRemoved (javax.swing.event.TreeModelEvent e)
    {
	if (queueEvent (e, 3)) { return; }

	Object [] path = e.getChildren ();
	for (int i = 0; i < path.length; i++)
	{
	    if ((path [i] instanceof DefaultMutableTreeNode) == false) { continue; }
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path [i];
	    Object userObj = node.getUserObject ();
	    if (((userObj instanceof PeerNode) == true)
		&& (((PeerNode) userObj).isGroup () == true))
	    {
		DefaultMutableTreeNode groupNode = findNodeByObject (this.rootNode, (PeerNode) userObj);
		if (groupNode != null)
		{
		    removeNodeFromParent (groupNode);
		}

		continue;
	    }

	    if ((userObj instanceof PeerNodeClient)
		|| (userObj instanceof ExternalPeerNode)
		|| (userObj instanceof EmailContact))
	    {
		PeerNode n = (PeerNode) userObj;

		DefaultMutableTreeNode peerNode =
			findNodeByObject (this.rootNode, n);
		if (peerNode != null)
		{
		    if (e instanceof GenericTreeModel.ResortTreeModelEvent)
		    {
			// Saves the node and its expansion for treeNodesInserted, which receives the same peer
			// when the resort re-inserts it.
			this.pendingMoves.put (n, new NodeFlag (peerNode, tree.isExpanded (new TreePath (peerNode.getPath ()))));
		    }
		    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) peerNode.getParent ();
		    removeNodeFromParent (peerNode);

		    if (((parentNode.getChildCount () == 0) && ((parentNode.getUserObject () instanceof PeerNode) == true)) && (((PeerNode) parentNode.getUserObject ()).isShowAlways () == false))
		    {
			if (this.permissions.isShowEmpty () == false)
			{
			    removeNodeFromParent (parentNode);
			}
		    }
		}
	    }
	    else if ((userObj instanceof PeerNodeEntry) == true)
	    {
		PeerNodeEntry en = (PeerNodeEntry) userObj;
		PeerNodeClient realPeer = en.getPeerNode ();

		DefaultMutableTreeNode parentNode =
			findNodeByObject (this.rootNode, realPeer);
		if (parentNode != null)
		{
		DefaultMutableTreeNode peerNode =
			findNodeByObject (parentNode, en);

		if (peerNode != null)
		{
// remember when an expanded peer loses its last entry

		    if ((parentNode.getChildCount () == 1)
			    && (tree.isExpanded (new TreePath (parentNode.getPath ()))))
		    {
			this.lastEmptyTime.put (parentNode, new Long (System.currentTimeMillis ()));
		    }

		    removeNodeFromParent (peerNode);
		}
		}
	    }

	    // Checked after every removed child, so visitors is detached as soon as it empties.
	    if ((visitorsNode.getParent () != null
		  && (visitorsNode.getChildCount() == 0)))
	      {
		removeNodeFromParent (this.visitorsNode);
	      }
	}
    }
}
