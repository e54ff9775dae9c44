/*
 * Mirrors the account's peer tree into a flat contact list grouped under Online, Offline, Email,
 * Visitors and Banned folders. lockEstablished builds the folders from the session's account. On
 * its first call it also subscribes to peer events and to the source tree model, and later calls
 * clear and rebuild the folders while keeping folder expansion. After that, the tree model
 * listener methods copy each insert, change and removal from the source tree into this model,
 * matching contacts by UID, and ban events update the Banned folder. compareNodes orders folders
 * by a fixed rank and contacts by recent activity, and canMoveNode turns drags onto folders into
 * contact actions run on new threads.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.events.BanEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.ConnectionSettings;
import qnext.client.user.Account;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerTree;
import qnext.client.user.ExternalPeerNode;

/**
 * The five folder nodes are fields so that membership, drop targets and folder ranks can be tested
 * by identity (==) rather than by name.
 */
public final class FlatModel extends ContactTreeModel implements PeerEventListener
{
	public static final String MODE_NAME = "flat";
	private static final boolean verbose = false, trace = false;
	
	//---------------------------------------------------------------------------
	private DefaultMutableTreeNode onlineNode = new DefaultMutableTreeNode(new ContactGroupType("Online", 1));
	private DefaultMutableTreeNode offlineNode = new DefaultMutableTreeNode(new ContactGroupType("Offline", 1));
	private DefaultMutableTreeNode emailNode = new DefaultMutableTreeNode(new ContactGroupType("Email", 1));
	private DefaultMutableTreeNode visitorsNode = new DefaultMutableTreeNode(new ContactGroupType("Visitors", 1));
	private DefaultMutableTreeNode bannedNode = new DefaultMutableTreeNode(new ContactGroupType("Banned", 1));
	/**
	 * Maps a contact UID (Integer) to a NodeFlag holding the mirror node and whether it was
	 * expanded. A resort removal fills it, and the matching insert takes the entry back out, so a
	 * resort keeps node identity and expansion.
	 */
	private Hashtable						savedNodes = new Hashtable();
	/**
	 * Maps a contact's mirror node to the time in ms when its last external entry was removed
	 * while it was expanded; treeNodesInserted reads it to decide whether to re-expand the
	 * contact.
	 */
	private Hashtable						lastEmptiedTimes = new Hashtable();

	/**
	 * Window for that re-expansion: an entry re-added 1,500 ms after the contact emptied
	 * re-expands it, while one re-added after 2,500 ms does not.
	 */
	private static final int			RECENT_MS = 2000;
	/**
	 * The account display options. It is null until the first lockEstablished, and being non-null
	 * is what marks later calls as rebuilds. Several methods read it without a null check, so they
	 * depend on lockEstablished having run.
	 */
	private ConnectionSettings	serverState = null;
	
	//---------------------------------------------------------------------------
	public FlatModel(ContactTree t, SkinFrame f, DefaultMutableTreeNode n)
	{
		super(t, f, n);
		// Supplies this object, with its compareNodes ordering, as the sort interface.
		setSortInterface(this);
		// The folder names given at construction are replaced by skin string table entries, so the
		// labels follow the skin.
		Skin s = t.getServer().skin;
		((ContactGroupType)onlineNode.getUserObject()).setName(s.findStringTableEntry("node.label.online"));
		((ContactGroupType)offlineNode.getUserObject()).setName(s.findStringTableEntry("node.label.offline"));
		((ContactGroupType)emailNode.getUserObject()).setName(s.findStringTableEntry("node.label.email"));
		((ContactGroupType)visitorsNode.getUserObject()).setName(s.findStringTableEntry("node.label.visitors"));
		((ContactGroupType)bannedNode.getUserObject()).setName(s.findStringTableEntry("node.label.banned"));
		// Only the Online folder is attached here; the other folders are attached later by
		// lockEstablished or the event handlers when settings and content call for them.
		insertNodeInto(onlineNode, n, n.getChildCount());	
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String getLabel() {return MODE_NAME;}
	@Override
	public boolean isEditable() {return false;}
	
	//---------------------------------------------------------------------------
	private boolean dropPeer(DefaultMutableTreeNode n, DefaultMutableTreeNode drop, boolean do_drop)
	{
		// canMoveNode routes only PeerNodeClient nodes here. Online, Offline, Visitors and Banned
		// all return true whether or not an action starts; Email and any other target return
		// false.
		PeerNodeClient src = (PeerNodeClient)n.getUserObject();
		if (drop.getUserObject() instanceof ContactGroupType)
		{
			if (drop == onlineNode || drop == offlineNode)
			{
				// Dropping an unknown peer on Online or Offline starts action 1 on a new
				// ContactMenuActionThread.
				if (!src.isKnownPeer()) {new ContactMenuActionThread(tree, src, null, null, null, 1).start();}
				return(true);
			}
			else if (drop == visitorsNode)
			{
				// On Visitors the same action runs only for a known peer whose attributes lack the
				// BLOCKDELETE bit.
				if (((src.getAttributes() & PeerNode.BLOCKDELETE) == 0) && src.isKnownPeer()) {new ContactMenuActionThread(tree, src, null, null, null, 1).start();}
				return(true);
			}
			else if (drop == bannedNode)
			{
				// The user cannot ban themself: the peer's UID is compared with the session UID
				// before action 5 starts.
				if (src.getUID() != tree.getServer().getSession().getUid()) {new ContactMenuActionThread(tree, src, null, null, null, 5).start();}
				return(true);
			}
		}
		return false;
	}
	
	//---------------------------------------------------------------------------
	private boolean rejectDrop(DefaultMutableTreeNode n, DefaultMutableTreeNode drop, boolean do_drop)
	{
		return false;
	}
	
	//---------------------------------------------------------------------------
	private boolean dropEntry(DefaultMutableTreeNode n, DefaultMutableTreeNode drop, boolean do_drop)
	{
		// canMoveNode sends only PeerHistoryEntry nodes here. Online and Offline start action 17,
		// Visitors starts action 6, and every other folder returns false without an action.
		PeerHistoryEntry h = (PeerHistoryEntry)n.getUserObject();	
		if (drop == onlineNode || drop == offlineNode)
		{
			new ContactMenuActionThread(tree, null, h, null, null, 17).start();
			return true;
		}
		else if (drop == visitorsNode)
		{
			new ContactMenuActionThread(tree, null, h, null, null, 6).start();
			return true;
		}
		return false;
	}
	
	//---------------------------------------------------------------------------
	private boolean refuseDrop(DefaultMutableTreeNode n, DefaultMutableTreeNode drop)
	{
		// External peers are turned away from Visitors and Banned: the error sound plays and true
		// is returned, while any other folder returns false.
		if (drop == visitorsNode || drop == bannedNode)
		{
			// Play error sound.
			SoundEffects.play("error");
			return true;
		}
		return false;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean canMoveNode(DefaultMutableTreeNode n, DefaultMutableTreeNode drop, boolean do_drop)
	{
		// Normalise the drop target to its folder, so dropping onto a contact inside Online counts
		// as dropping onto Online. A target with no folder ancestor gives null, and the drop is
		// refused.
		drop = tryFindNode(drop);
		if (drop != null)
		{
			// Dispatch on the dragged node's user object. The checks run in this order, so an
			// object matching more than one type takes the first branch. Email contacts are never
			// accepted.
			if (n.getUserObject() instanceof EmailContact) {return(rejectDrop(n, drop, do_drop));}
			else if (n.getUserObject() instanceof PeerNodeClient) {return(dropPeer(n, drop, do_drop));}
			else if (n.getUserObject() instanceof PeerHistoryEntry) {return(dropEntry(n, drop, do_drop));}
			else if (n.getUserObject() instanceof ExternalPeerNode) {return(refuseDrop(n, drop));}
			else {return(false);}
		}
		else return false;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public DefaultMutableTreeNode tryFindNode(DefaultMutableTreeNode n)
	{
		// Walks up from n through its parents and returns the first node, n included, whose user
		// object is a ContactGroupType. Reaching the root without one, or a null n, returns null.
		if (n != null)
		{
			while(true)
			{
				if (n.getUserObject() instanceof ContactGroupType) {return(n);}
				n = (DefaultMutableTreeNode)n.getParent();
				if (n == null) {break;}
			}
		}
		return(null);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onNewItem(Object no_op) {}
	
	//---------------------------------------------------------------------------
	private void recordExpanded(Hashtable table, DefaultMutableTreeNode member)
	{
		boolean expanded;
		// A detached folder (no parent) is recorded as expanded, so restoreExpanded expands it
		// after a rebuild.
		if (member.getParent() == null) {expanded = true;} else {expanded = tree.isExpanded(new TreePath(member.getPath()));}
		table.put(member, new Boolean(expanded));
	}
	
	//---------------------------------------------------------------------------
	private Hashtable saveExpandedState()
	{
		// Records all five folders. restoreExpanded unboxes each of these keys, so a table missing
		// any of them would throw there.
		Hashtable table = new Hashtable();
		recordExpanded(table, visitorsNode);
		recordExpanded(table, bannedNode);
		recordExpanded(table, onlineNode);
		recordExpanded(table, offlineNode);
		recordExpanded(table, emailNode);
		return(table);
	}
	
	//---------------------------------------------------------------------------
	private void restoreExpanded(Hashtable table)
	{
		// Only folders marked expanded are expanded; folders marked collapsed are left as the
		// reset view shows them.
		if (((Boolean)table.get(visitorsNode)).booleanValue()) {tree.expandPath(new TreePath(visitorsNode.getPath()));}
		if (((Boolean)table.get(bannedNode)).booleanValue()) {tree.expandPath(new TreePath(bannedNode.getPath()));}
		if (((Boolean)table.get(onlineNode)).booleanValue()) {tree.expandPath(new TreePath(onlineNode.getPath()));}
		if (((Boolean)table.get(offlineNode)).booleanValue()) {tree.expandPath(new TreePath(offlineNode.getPath()));}
		if (((Boolean)table.get(emailNode)).booleanValue()) {tree.expandPath(new TreePath(emailNode.getPath()));}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public synchronized void lockEstablished(Object no_op)
	{
		// A non-null serverState means a build already ran, so this call is a rebuild: expansion
		// is saved, every folder is emptied and detached from the root, and Online is reattached
		// first.
		boolean rebuild = (serverState != null);
		Hashtable expanded = null;
		if (rebuild)
		{
			// If this is a rebuild operation, remove all items.
			expanded = saveExpandedState();
			rootNode.removeAllChildren();
			onlineNode.removeAllChildren();
			emailNode.removeAllChildren();
			offlineNode.removeAllChildren();
			bannedNode.removeAllChildren();
			visitorsNode.removeAllChildren();
			insertNodeInto(onlineNode, rootNode, rootNode.getChildCount());
			// Saved resort nodes and emptied times refer to nodes that were just discarded, so
			// both maps are reset.
			savedNodes.clear();
			lastEmptiedTimes.clear();
		}
		Account account = tree.getServer().getSession().getAccount();
		// Options are re-read from the account on every call, so a rebuild picks up changed
		// display settings.
		serverState = account.displayOptions;
		
		// Offline rules.
		if (serverState.showOffline()) {insertNodeInto(offlineNode, rootNode, rootNode.getChildCount());}
		
		// Build. 
		List peers = tree.getServer().getSession().getAccount().getPeerTree().filterNodes(false, true, true, false, true, false, false);
		// Each peer becomes one new mirror node; the account's own UID is skipped so the user
		// never lists themself.
		for(int x = 0; x < peers.size(); x++)
		{
			PeerNode n = (PeerNode)peers.get(x);
			
			// Skip the account's own entry.
			if (n.getUID() == account.getUid()) {continue;}
			
			//---------------------------------------------------------------------------
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(n);
			// Email clients go to Email only when showEmail is set and are otherwise left out. All
			// other peers go to Online or Offline according to isOnline.
			if (n.isEmailClient())
			{
				if (serverState.showEmail())
				{
					addNodeIfDetached(emailNode);
					insertNodeInto(child, emailNode, emailNode.getChildCount());
				}
			}
			else
			{
				if (n.isOnline())
				{
					insertNodeInto(child, onlineNode, onlineNode.getChildCount());
					// Online peer clients also get one child per external node entry. This gives
					// the two-level contact-and-entry layout that the change and insert handlers
					// search with findGroupNodeById.
					if (n.isPeerClient())
					{
						// External Peers
						PeerNodeEntry nodes[] = ((PeerNodeClient)n).getPeerExternalNodeList().getEntries();
						for (int z = 0; z < nodes.length; z++)
						{
							DefaultMutableTreeNode sub = new DefaultMutableTreeNode(nodes[z]);
							insertNodeInto(sub, child, child.getChildCount());
						}
					}
				}
				else
				{
					insertNodeInto(child, offlineNode, offlineNode.getChildCount());
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// Visitors
		DefaultMutableTreeNode anonymousNode = tree.getServer().getSession().getAccount().getPeerTree().getAnonymousNode().getNode();
		// Visitors come from the anonymous node's direct children in the peer tree. Only
		// PeerNodeClient objects that are not known peers are shown, and the folder is attached
		// with the first one.
		for(int x = 0; x < anonymousNode.getChildCount(); x++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)anonymousNode.getChildAt(x);
			Object o = n.getUserObject();
			if (o instanceof PeerNodeClient)
			{
				PeerNodeClient c = (PeerNodeClient)o;
				if (!c.isKnownPeer())
				{
					// Do not allow registered peers to be visitors.
					addNodeIfDetached(visitorsNode);
					insertNodeInto(new DefaultMutableTreeNode(c), visitorsNode, visitorsNode.getChildCount());
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// Banned
		if (serverState.showBanned())
		{
			// Banned entries come from the ban list and are added only when showBanned is set. The
			// folder attaches with its first entry, so an empty ban list leaves it hidden.
			for(int x = 0; x < tree.getServer().getSession().getAccount().getBanList().getSessionCount(); x++)
			{
				PeerHistoryEntry entry = tree.getServer().getSession().getAccount().getBanList().getSessionAt(x);
				DefaultMutableTreeNode banned = new DefaultMutableTreeNode(entry);
				addNodeIfDetached(bannedNode);
				insertNodeInto(banned, bannedNode, bannedNode.getChildCount());
			}
		}
		// Default expansion and listener registration happen only on the first build; rebuilds
		// keep the registrations made then.
		if (!rebuild)
		{
			expandDefaultFolders();
			tree.getServer().eventBroadcaster.addListener(this);
			// Listening to the source tree model drives the treeNodes handlers below, which keep
			// this flat view in step.
			tree.getTreeModel().addTreeModelListener(this);
			new ContactTreeListener(tree, this);
		}
		else
		{
			// Reattach the model so the view is rebuilt.
			if (tree.getModel() == this)
			{
				// Setting the model to null and then back to this makes the JTree drop its cached
				// rows and reread the rebuilt structure. This also resets expansion, which is why
				// expansion is restored afterwards.
				tree.setModel(null);
				tree.setModel(this);
			}			
			restoreExpanded(expanded);
		}
	}

	//---------------------------------------------------------------------------
	private void expandDefaultFolders()
	{
		// Expands Online, Visitors, Email and Offline, leaving Banned collapsed.
		tree.expandPath(new TreePath(onlineNode.getPath()));
		tree.expandPath(new TreePath(visitorsNode.getPath()));
		tree.expandPath(new TreePath(emailNode.getPath()));
		tree.expandPath(new TreePath(offlineNode.getPath()));
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void refreshAll() {expandDefaultFolders();}
	
	//---------------------------------------------------------------------------
	private int categoryIndex(ContactGroupType type)
	{
		int index = 0;
		// Ranks folders by the identity of their user objects: Online 1, Email 2, Offline 3,
		// Visitors 4, Banned 5. Any other group object gets 0 and so sorts ahead of all five.
		if (type == onlineNode.getUserObject()) {index = 1;}
		else if (type == emailNode.getUserObject()) {index = 2;}
		else if (type == offlineNode.getUserObject()) {index = 3;}
		else if (type == visitorsNode.getUserObject()) {index = 4;}
		else if (type == bannedNode.getUserObject()) {index = 5;}
		return(index);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean compareNodes(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2)
	{
		// Static group types.
		if ((n1.getUserObject() instanceof ContactGroupType) && (n2.getUserObject() instanceof ContactGroupType))
		{
			// For folders, true means n1 goes first: Online (1) against Offline (3) gives true, so
			// Online is listed above Offline.
			if (categoryIndex((ContactGroupType)n1.getUserObject()) < categoryIndex((ContactGroupType)n2.getUserObject())) {return true;}
			else {return(false);}
		}

		// Static group types
		else if ((n1.getUserObject() instanceof ContactGroupType) && (n2.getUserObject() instanceof PeerNodeEntry)) {return(true);}

		// External entries sort below groups.
		else if ((n1.getUserObject() instanceof PeerNodeEntry) && (n2.getUserObject() instanceof ContactGroupType)) {return(false);}
		
		// Normal peer list.
		else if ((n1.getUserObject() instanceof PeerNode) && (n2.getUserObject() instanceof PeerNode))
		{
			// For contacts, the more recent last event time goes first. Peers with time 0 go after
			// timed ones and are ordered among themselves by lower-cased name.
			boolean first = false;
			PeerNode pn1 = (PeerNode)n1.getUserObject();
			PeerNode pn2 = (PeerNode)n2.getUserObject();
			long t1 = pn1.getLastEventTime();
			long t2 = pn2.getLastEventTime();
			
			// With equal times and sortByStatus on, differing getProtocolOf values decide first,
			// lower value first. Equal values fall through to the time and name rules.
			if (t1 == t2 && serverState.sortByStatus())
			{
				// First sort by protocol.
				int value = getProtocolOf(pn1);
				int value2 = getProtocolOf(pn2);
				if (value != value2) {return(value<value2);}
			}
			
			// Peers without events sort by name, below peers with history.
			if (t1 == 0)
			{
				// Example: t1 = 0 and t2 = 4000 gives false. t1 = 0 and t2 = 0 compares names, so
				// "alice" goes before "Bob" because "alice" < "bob".
				if (t2 > 0)	{first = false;}
				else
				{
					// Sort by name for this FlatModel group.
					first = (n1.toString().toLowerCase().compareTo(n2.toString().toLowerCase()) < 0);
				}
			}
			else if (t2 == 0) {first = true;}
			else
			{
				// Both timed: t1 = 9000 and t2 = 5000 gives true, putting the newer event first;
				// equal non-zero times give false.
				first = t1>t2 ? true : false;
			}
			return(first);
		}
		else {return(n1.toString().toLowerCase().compareTo(n2.toString().toLowerCase())<0);}
	}
	
	//---------------------------------------------------------------------------
	// PeerEventListener
	//---------------------------------------------------------------------------
	private void removeBanned(int uid)
	{
		// Removes the banned entry for this UID and detaches the Banned folder once its last entry
		// is gone; an unknown UID changes nothing.
		DefaultMutableTreeNode node = findAccountNode(bannedNode, uid);
		if (node != null) 
		{
			removeNodeFromParent(node);
			if (bannedNode.getChildCount() == 0) {removeNodeFromParent(bannedNode);}
		}
	}
	
	//---------------------------------------------------------------------------
	private void addBanned(PeerHistoryEntry entry)
	{
		// With showBanned off the entry is not shown here; a later rebuild reads the ban list
		// again.
		if (serverState.showBanned())
		{
			addNodeIfDetached(bannedNode);
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(entry);
			insertNodeInto(child, bannedNode, bannedNode.getChildCount());
		}
	}
	
	//---------------------------------------------------------------------------
	private void updateBannedNode(int uid)
	{
		// Refreshes a renamed banned entry's display, then passes the node's current text to the
		// server's clearProperty for that UID.
		DefaultMutableTreeNode node = findAccountNode(bannedNode, uid);
		if (node != null)
		{
			nodeChanged(node);
			tree.getServer().clearProperty(uid, node.toString());
		}
	}
	
	//---------------------------------------------------------------------------
	public void updateEvent(PeerEvent e)
	{
		// Only BanEvent is handled; other peer events and unlisted ban reasons are ignored here.
		if (e instanceof BanEvent)
		{
			BanEvent event = (BanEvent)e;
			switch(event.getReason())
			{
				case BanEvent.BAN_ADDED:
					addBanned(event.getNode());
					break;
					
				case BanEvent.BAN_REMOVED:
				// A lifted ban and a ban moved to friends both just remove the entry from Banned.
				case BanEvent.BAN_MOVED_TO_FRIENDS:
					removeBanned(event.getUID());
					break;
				
				case BanEvent.BAN_RENAMED:
					updateBannedNode(event.getUID());
					break;
			}
		}
	}
	
	//---------------------------------------------------------------------------
	// TreeModelListener
	//---------------------------------------------------------------------------
	public synchronized void treeNodesChanged(TreeModelEvent e)
	{
		// When queueEvent returns true the event is not handled now; otherwise it is applied
		// below.
		if (queueEvent(e, 0)) return;
		
		int level;
		Object n[];
		n = e.getPath();
		// By default the changed node is the last node of the event path.
		level = n.length-1;
		// nodeChanged names the changed node among the children of the path's last node
		if (e.getChildren() != null && e.getChildren().length > 0) { n = e.getChildren(); level = 0; }
		// Nodes are found in this model by UID rather than by object, because the mirror node here
		// is a different DefaultMutableTreeNode from the source node.
		if(level >= 0 && n[level] instanceof DefaultMutableTreeNode)
		{
			DefaultMutableTreeNode node = ((DefaultMutableTreeNode)n[level]);
			Object local = node.getUserObject();
			if (local instanceof PeerNodeClient || local instanceof ExternalPeerNode || local instanceof EmailContact)
			{
				// UserObject is a peerNode. Locate copy in the skeleton and update.
				PeerNode findNode = (PeerNode)local;
				// A contact not mirrored here, such as an email contact while showEmail is off,
				// gives null and is skipped.
				DefaultMutableTreeNode danger = findContactNodeByUid(rootNode, findNode.getUID());
				if (danger != null) {nodeChanged(danger);}
			}
			else if (local instanceof PeerNodeEntry)
			{
				PeerNodeEntry local2 = (PeerNodeEntry)local;
				// An external entry is matched through its parent contact: the handler finds that
				// contact's mirror by UID, then the child whose id equals the entry's index.
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
				PeerNodeClient parent2 = (PeerNodeClient)parent.getUserObject();
				DefaultMutableTreeNode findParent = findContactNodeByUid(rootNode, parent2.getUID());
				if (findParent != null)
				{
					DefaultMutableTreeNode external = findGroupNodeById(findParent, local2.getIndex());
					if (external != null) {nodeChanged(external);}
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------
	public synchronized void treeStructureChanged(TreeModelEvent no_op) {if (queueEvent(no_op, 1)) return;}
	
	//---------------------------------------------------------------------------
	public synchronized void treeNodesInserted(TreeModelEvent e)
	{
		if (queueEvent(e, 2)) return;
		
		// Each inserted source node is handled on its own. Contacts are deduplicated by UID, so an
		// insert for a UID already mirrored anywhere in this model is ignored.
		Object ins[] = e.getChildren();
		for(int x = 0; x < ins.length; x++)
		{
			if(ins[x] instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)ins[x];
				Object y = node.getUserObject();
				
				if(y instanceof PeerNodeClient || y instanceof ExternalPeerNode || y instanceof EmailContact)
				{
					PeerNode pn = (PeerNode)y;
					// The session's own UID is never mirrored.
					if(pn.getUID() == tree.getServer().getSession().getUid()) {continue;}
					DefaultMutableTreeNode found = findContactNodeByUid(rootNode, pn.getUID());
					if (found != null) {continue;}
					Integer key = new Integer(pn.getUID());
					// A NodeFlag saved by a resort removal is reused, keeping the old mirror node
					// and its children; pn becomes that saved node's peer.
					NodeFlag f = (NodeFlag)savedNodes.get(key);
					DefaultMutableTreeNode realInsert;
					if (f != null)
					{
						savedNodes.remove(key);
						realInsert = f.node;
						pn = (PeerNode)realInsert.getUserObject();
					}
					else {realInsert = new DefaultMutableTreeNode(pn);}
					
					PeerTree tree = this.tree.getServer().getSession().getAccount().getPeerTree();
					// Unknown peers are shown only under Visitors, and only when their source
					// parent is the anonymous node; other unknown peers are not mirrored.
					if (!pn.isKnownPeer())
					{
						// If this peer is an Anonymous Client then place it into the Visitors folder.
						if (pn.getParent() == tree.getAnonymousNode())
						{
							addNodeIfDetached(visitorsNode);
							insertNodeInto(realInsert, visitorsNode, visitorsNode.getChildCount());
							// A folder that has just received its first child is expanded, so a
							// newly attached folder opens.
							if (visitorsNode.getChildCount() == 1) {this.tree.expandPath(new TreePath(visitorsNode.getPath()));}
						}
					}
					else if (pn.isEmailClient())
					{
						// Obey Email Client contact settings.
						if (serverState.showEmail())
						{
							addNodeIfDetached(emailNode);
							insertNodeInto(realInsert, emailNode, emailNode.getChildCount());
							if (emailNode.getChildCount() == 1) {this.tree.expandPath(new TreePath(emailNode.getPath()));}
						}
					}
					else
					{
						if (pn.isOnline())
						{
							insertNodeInto(realInsert, onlineNode, onlineNode.getChildCount());
							// Restores the contact's own expansion when a resort saved it as
							// expanded.
							if (f != null && f.flag) {this.tree.expandPath(new TreePath(realInsert.getPath()));}
							if (onlineNode.getChildCount() == 1) {this.tree.expandPath(new TreePath(onlineNode.getPath()));}
						}
						else
						{
							// Offline peers get a last event time of 0, which makes compareNodes
							// sort them by name.
							pn.setLastEventTime(0L);
							insertNodeInto(realInsert, offlineNode, offlineNode.getChildCount());
							if (offlineNode.getChildCount() == 1) {}
						}
					}
				}
				else if(y instanceof PeerNodeEntry)
				{
					// External peer is being inserted.
					PeerNodeEntry ins2 = (PeerNodeEntry)y;
					// An external entry is mirrored under its contact's mirror, which is found by
					// UID through the entry's source parent. If that contact is not mirrored, the
					// handler returns.
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
					PeerNodeClient pn = (PeerNodeClient)parent.getUserObject();
					DefaultMutableTreeNode local = findContactNodeByUid(rootNode, pn.getUID());
					if (local == null) {return;}
					DefaultMutableTreeNode o = findGroupNodeById(local, ins2.getIndex());
					// An entry already present under that index is not added again.
					if (o == null)
					{
						DefaultMutableTreeNode entry = new DefaultMutableTreeNode(ins2);
						insertNodeInto(entry, local, local.getChildCount());
						// When the contact has just received its first entry, it is expanded only
						// if it lost its last entry while expanded less than RECENT_MS ago.
						// Emptied at 10,000 ms and refilled at 11,500 ms gives 1,500 < 2,000, so
						// it expands.
						if (local.getChildCount() == 1)
						{
							boolean expand = false;
							if (!expand)
							{
								Long long2 = (Long)lastEmptiedTimes.get(local);
								if (long2 != null)
								{
									if (System.currentTimeMillis()-long2.longValue() < RECENT_MS) {expand = true;}
									// The record is dropped once read, whether or not it was
									// recent, so it affects one refill only.
									lastEmptiedTimes.remove(local);
								}
							}
							if (expand) {this.tree.expandPath(new TreePath(local.getPath()));}
						}
					}
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------
	public synchronized void treeNodesRemoved(TreeModelEvent e)
	{
		if(queueEvent(e, 3)) return;
		
		Object removed[] = e.getChildren();
		for(int x = 0; x < removed.length; x++)
		{
			if(removed[x] instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)removed[x];
				Object y = node.getUserObject();
				if(y instanceof PeerNodeClient || y instanceof ExternalPeerNode || y instanceof EmailContact)
				{
					PeerTree tree = this.tree.getServer().getSession().getAccount().getPeerTree();
					PeerNode pn = (PeerNode)y;		
					boolean tag = false;
					PeerNode kept = null;
					
					// A user can be in the hierarchy twice if they are subscribed and are also a visitor.
					if (!(e instanceof GenericTreeModel.ResortTreeModelEvent))
					{
						// Outside a resort, another peer node with the same UID whose parent has
						// UID -103 means the contact is still present there. The mirror is then
						// pointed at that node instead of being removed.
						ArrayList al = tree.getNodesByUid(pn.getUID());
						for(int z = 0; z < al.size(); z++)
						{
							PeerNode prim = (PeerNode)al.get(z);
							// The removed node itself is still listed while its removal is announced.
							if(prim != pn && prim.getParent() != null && prim.getParent().getUID() == -103)
							{
								tag = true;
								kept = prim;
								break;
							}
						}
					}
					// The mirror is found by the removed peer object itself, not by UID, so only
					// the node showing that object is affected.
					DefaultMutableTreeNode local = findNodeByObject(rootNode, pn);
					if (local != null)
					{
						if (tag) {local.setUserObject(kept);}
						
						// Save (or update) old node.
						if (e instanceof GenericTreeModel.ResortTreeModelEvent)
						{
							// On a resort, the mirror and its expansion are saved under the UID
							// before removal, so the insert that follows reuses them.
							boolean expanded = this.tree.isExpanded(new TreePath(local.getPath()));
							Integer key = new Integer(pn.getUID());
							savedNodes.put(key, new NodeFlag(local, expanded));
						}
						
						// The mirror is removed unless a same-UID node keeps it; under Visitors it
						// is removed even then.
						if (!tag || local.getParent() == visitorsNode)
						{
							removeNodeFromParent(local);
						}
					}
				}
				else if(y instanceof PeerNodeEntry)
				{
					PeerNodeEntry p = (PeerNodeEntry)y;
					PeerNodeClient pn = p.getPeerNode();
					DefaultMutableTreeNode local = findNodeByObject(rootNode, pn);
					if (local != null)
					{
						DefaultMutableTreeNode o = findGroupNodeById(local, p.getIndex());
						if (o != null)
						{
							// Removing an expanded contact's last entry records the time, so
							// treeNodesInserted can re-expand the contact if an entry returns
							// within RECENT_MS.
							if (local.getChildCount() == 1 && tree.isExpanded(new TreePath(local.getPath())))
							{
								lastEmptiedTimes.put(local, new Long(System.currentTimeMillis()));
							}
							removeNodeFromParent(o);
						}
					}
				}
				// Autohide Anonymous
				if (visitorsNode.getParent() != null && visitorsNode.getChildCount() == 0) {removeNodeFromParent(visitorsNode);}
				// Autohide Email.
				if (emailNode.getParent() != null && emailNode.getChildCount() == 0) {removeNodeFromParent(emailNode);}
			}
		}
	}	
}
