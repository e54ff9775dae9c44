package qnext.client.user;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.QnextServer;

/**
 * A node of the peer tree. It wraps a Swing tree node that holds this object. Name, uid and state
 * live in an Endpoint that is shared through the tree state's registry while the node is attached.
 */
public class PeerNode implements Comparable {

	// attribute codes
	public static final int ISROOT = 1;
	/**
	 * Attribute bits are distinct powers of two, so they can be OR-ed together into the attributes
	 * value and tested one by one.
	 */
	public static final int ALLOWCHILDREN = 2;
	public static final int ALLOWPEERZONESHARE = 4;
	public static final int ALLOWBROWSERZONESHARE = 8;
	public static final int ALLOWEXTERNALPEERZONES = 16;
	public static final int BLOCKDELETE = 32;
	public static final int ADDED_AS_PROXY = 64;
	public static final int DO_NOT_PERSIST_CHILDREN = 128;

	protected static final String onlineHiliteSound = "Online Hilite";

	// the underlying tree node never changes
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
	private PeerNode parent = null;
	private int attributes = 0;
	protected PeerTree context = null;
	protected List children = Collections.synchronizedList(new ArrayList());
	private boolean staticFlag = false;
	public NodeEventQueue event = new NodeEventQueue(this); // events that occur for this node
	public ZoneList zones = new ZoneList(this); // zones hosted by this node
	public ThreadList threads = new ThreadList(this); // threads connected to this node
	private long eventLast = 0; // timestamp of the last new event
	private long hiliteTime = System.currentTimeMillis();
	private Timer refreshTimer;
	private Endpoint data;
	
	private String groupName = "";
	private long created = System.currentTimeMillis();
	private boolean existsOnServer = false;
	private boolean editOnInsert = true;
	private boolean showAlways = false;

	@Override
	public String toString() {
		return getName();
	}

	public long getCreated() {
		return created;
	}
	
	public PeerNode copy() {
		return null;
	}
	
	public String getUniqueID() {
		return null;
	}

	protected Endpoint createData(final String name, final int uid) {
		return new Endpoint(name, uid);
	}

	protected Endpoint getData() {
		return data;
	}
	
	public long getLastEventTime() {
		return eventLast;
	}
	
	public void setLastEventTime(final long time) {
		this.eventLast = time;
	}
	
	/**
	 * createData is overridable and runs inside this constructor, so subclass field initializers
	 * have not run yet when it is called. isGroup reads the uid from data, so data must be created
	 * first. A group's setName also calls getModel(), so context must be set before it.
	 */
	public PeerNode(final PeerTree context, final String name, final int uid, final int attributes) {
		this.data = createData(name, uid);
		this.attributes = attributes;
		this.context = context;
		
		if (isGroup()) {
			setName(name); // group names are local
		}
	}

	/**
	 * Orders nodes by display name; a group compares by its local group name.
	 */
	public int compareTo(final Object o) {
		return toString().compareTo(o.toString());
	}

	protected QnextServer getServer() {
		return context.getServer();
	}
	
	public boolean hasParent() {
		// A node has a parent unless the ISROOT bit is set.
		return (attributes & ISROOT) == 0;
	}

	public boolean isPersistChildren() {
		// This flag is inverted: children are persisted unless the bit is set.
		return (attributes & DO_NOT_PERSIST_CHILDREN) == 0;
	}
	
	public boolean isAddedAsProxy() {
		return (attributes & ADDED_AS_PROXY) != 0;
	}
	
	public boolean allowsChildren() {
		return (attributes & ALLOWCHILDREN) != 0;
	}

	public boolean allowsPeerZoneShare() {
		return (attributes & ALLOWPEERZONESHARE) != 0;
	}

	public boolean allowsBrowserZoneShare() {
		return (attributes & ALLOWBROWSERZONESHARE) != 0;
	}

	public boolean allowsExternalPeerZones() {
		return (attributes & ALLOWEXTERNALPEERZONES) != 0;
	}

	public boolean isOnline() {
		return threads.hasRunnable();
	}

	public boolean existsOnServer() {
		return existsOnServer;
	}

	public void setExistsOnServer(boolean existsOnServer) {
		this.existsOnServer = existsOnServer;
	}

	public boolean isEditOnInsert() {
		return editOnInsert;
	}

	public void setEditOnInsert(final boolean b) {
		editOnInsert = b;
	}

	public boolean isShowAlways() {

		return showAlways;
	}

	public void setShowAlways(boolean showAlways) {
		this.showAlways = showAlways;
	}

	/**
	 * Counts the node itself as its own ancestor, then walks the parent chain up to the root.
	 */
	public boolean isAncestor(final PeerNode peer) {
		if (this == peer) return true;

		PeerNode node = getParent();
		while (node != null) {
			if (node == peer) return true;
			node = node.getParent();
		}
		return false;
	}
	
	public boolean isGroup() {
		// Every group uses uid -103, so groups cannot be told apart by uid. findGroup and addChild
		// match them by name instead.
		return getUID() == -103;
	}

	public int getAttributes() {
		return attributes;
	}
	
	public void setAttributes(final int attrs) {
		attributes = attrs;
	}
	
	public boolean getStatic() {
		return staticFlag;
	}
	
	public void setStatic(final boolean val) {
		staticFlag = val;
	}	

	public boolean isPeerClient() {
		return false;
	}

	public boolean isEmailClient() {
		return false;
	}
	
	public boolean isExternalClient() {
		return false;
	}

	public boolean isKnownPeer() {
		return getData().isEnabled();
	}

	public void setKnownPeer(final boolean value) {
		getData().setEnabled(value);
	}

	public long getLastOnline() {
		return hiliteTime;
	}

	protected void setLastOnline(final long val) {
		hiliteTime = val;
	}

	/**
	 * Returns true while the highlight timer runs, the node is online
	 * and online highlighting is enabled.
	 */
	public boolean isOnlineHilite() {
		if (refreshTimer == null) return false;
		if (!isOnline()) return false;
		return getServer().getAccountManager().getCurrentItem().isHighlighted();
	}

	/**
	 * Starts the online hilite highlighter.
	 * 
	 */
	protected void startOnlineHilite(final long now) {
		// Only one highlight runs at a time. A repeat call within the 60 seconds plays no sound
		// and does not extend the highlight.
		if (refreshTimer != null) return;

		// Runs once on the Swing event thread. It clears refreshTimer so isOnlineHilite turns
		// false and a later start can create a new timer, then repaints the row.
		final AbstractAction action = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				refreshTimer.stop();
				refreshTimer = null;
				getModel().nodeChanged(treeNode);
			}
		};

		// 60 second timer then stop highlighting
		refreshTimer = new Timer(60000, action);
		refreshTimer.start();
		SoundEffects.play(onlineHiliteSound);
		getModel().nodeChanged(treeNode);
	}

	/**
	 * Determines the network relation between this node and
	 * the current user. Returns 0 if it cannot be determined.
	 */
	public int isLocal() {
		final QnextServer srv = getServer();
		if (srv == null) return 0;
		// The cast below relies on isPeerClient() being true only for PeerNodeClient instances.
		if (!isPeerClient()) return 0;

		final PeerNodeClient client = (PeerNodeClient)this;
		// An online peer without a known address is queried now. The result is still 0 if that
		// query fails.
		if (client.threads.hasRunnable() && !client.isIPSet()) {			
			// if peer is online but we don't yet have its IP, 
			// go get it
			client.refreshIP(srv);
		}
		
		if (!client.isIPSet()) {
			return 0;
		}
		else {
			return srv.getNetworkRelation(client);
		}
	}

	public String getName() {
		// Group names are kept on the node rather than in the shared Endpoint, so renaming a group
		// never touches registry data.
		if (isGroup()) return groupName;
		return getData().getName();
	}

	public void setName(final String val) {
		if (isGroup()) {
			groupName = val;
		}
		else {
			getData().setName(val);
		}
		
		getModel().nodeChanged(treeNode);
	}

	public String getAccountName() {
		return getData().getTitle();
	}

	public void setAccountName(final String val) {
		getData().setTitle(val);
	}

	public PeerNode getParent() {
		return parent;
	}

	/**
	 * Reference-counts the shared Endpoint. Moving from one parent to another leaves data
	 * untouched.
	 */
	private void setParent(final PeerNode node) {
		if (parent == node) return;

		if (node == null) {
			// becomes disconnected
			// release shared data, drop it from the registry when unused
			final Endpoint ep = data.copy();
			
			data.release();
			if (data.getRefCount() == 0) {
				context.getState().removeHandler(getUID());
			}
			
			data = ep;
		}
		else if (parent == null) {
			// look to recycled data
			Endpoint ep = context.getState().getHandler(getUID());
			if (ep == null) {
				ep = data;
				context.getState().putHandler(getUID(), ep);
			}
			else {
				data.copyTo(ep);
			}
			
			// attached to active tree, get data from registry
			data = ep;
			data.retain();
		}

		parent = node;
	}

	public int getUID() {
		// The uid is stored as the Endpoint's port.
		return getData().getPort();
		
	}

	/**
	 * The old registry entry is removed whatever its reference count. If newuid is already
	 * registered, this node adopts that Endpoint as is: its own values are not copied and retain()
	 * is not called.
	 */
	public void changeUID(int newuid) {
		// remove from registry
		context.getState().removeHandler(getUID());
		
		// attempt to restore from registry
		Endpoint ep = context.getState().getHandler(newuid);
		
		if (ep == null) {
			// not yet in registry
			getData().setPort(newuid);
			context.getState().putHandler(newuid, getData());
		}
		else {
			// replace with registry version
			data = ep;
		}
	}
	
	public void setUID(final int val) {
		// A uid can only be assigned while it is still 0.
		if (getUID() == 0) {
			changeUID(val);
		}
	}

	public DefaultMutableTreeNode getNode() {
		return treeNode;
	}

	public GenericTreeModel getModel() {
		return context.getTreeModel();
	}

	/**
	 * Finds the immediate child of this group with the given name that 
	 * has the group property set.
	 * 
	 * @param name the name of the group we are looking for
	 * 
	 * @return the group if found
	 */
	public synchronized PeerNode findGroup(final String name) {
		PeerNode peer;
		for (int i = 0; i < children.size(); i++) {
			peer = (PeerNode)children.get(i);

			if (peer.isGroup() && name.equalsIgnoreCase(peer.getName())) return peer;
		}
		return null;
	}

	/**
	 * Finds the immediate child of this group with the given email address.
	 * 
	 * @param name the email address we are looking for
	 * 
	 * @return the contact if found
	 */
	public synchronized PeerNode findEmailContact(final String name) {
		PeerNode peer;
		for (int i = 0; i < children.size(); i++) {
			peer = (PeerNode)children.get(i);

			if (EmailContact.isEmailId(peer.getUID())) {
				if (name.equals(((EmailContact)peer).getEmail())) {
					return peer;
				}
			}
		}
		return null;
	}

	public synchronized PeerNode findChild(final int uid) {
		PeerNode peer;
		for (int i = 0; i < children.size(); i++) {
			peer = (PeerNode)children.get(i);

			if (peer.getUID() == uid) return peer;
		}

		return null;
	}

	public synchronized PeerNode findChild(final int uid, final String name) {
		// Groups are looked up by name because they all share uid -103.
		if (uid == -103) return findGroup(name);
		return findChild(uid);
	}

	public synchronized int getChildCount() {
		// Reports 0 when children are not allowed, even if the list holds entries.
		if (!allowsChildren()) return 0;
		return children.size();
	}

	public synchronized PeerNode indexToChild(final int idx) {
		if (!allowsChildren()) return null;

		return (PeerNode)children.get(idx);
	}

	public synchronized Object[] getChildren() {
		if (children == null) return new Object[0];

		return children.toArray();
	}

	/**
	 * Adds the given PeerNode to the children of this PeerNode.
	 * 
	 * @param peer - the node to add.
	 */
	protected synchronized boolean addChild(final PeerNode peer) {
		if (!allowsChildren()) return false;

		// reject duplicates by group name or uid
		if (peer.isGroup()) {
			if (findGroup(peer.getName()) != null) {
				System.out.println("Blocked attempt to add duplicate group node: " + peer + " to " + this);
				return false;
			}
		}
		else {
			if (findChild(peer.getUID()) != null) {
				System.out.println("Blocked attempt to add duplicate node: " + peer + "(" + peer.getUID() + ")" + " to " + this);
				return false;
			}
		}

		// setParent must run first so the new node already uses the registry Endpoint. The event
		// lookup must run before context.addNode, so the node found is the previously known one
		// with this uid.
		peer.setParent(this);
		getModel().insertNodeInto(peer.getNode(), getNode(), children.size());

		// inherit old peer event log
		final PeerNode oldpeer = context.findNodeByUid(peer.getUID());
		if (oldpeer != null) {
			for (int i = 0; i < oldpeer.event.getCount(); i++) {
				peer.event.addAndRefresh(oldpeer.event.getEvent(i));
			}
		}
		
		context.addNode(peer);
		return children.add(peer);
	}

	/**
	 * Removes the child from the tree.
	 * 
	 * @param child the peer node.
	 * @param disco if true, also disconnects all threads attached to the peer
	 * @return true if the child was removed.
	 */
	protected synchronized boolean removeChild(final PeerNode child, final boolean disco) {
		// remove the child's own children first
		while (child.getChildCount() > 0) {
			child.removeChild(child.indexToChild(0), disco);
		}

		// don't forget to remove 'node' from tree model
		getModel().removeNodeFromParent(child.treeNode);

		// purge the log
		child.event.removeAllEvents();
		child.event.stopDispatcher();

		// Detaching releases the shared Endpoint before the node leaves the tree map. Always
		// returns true.
		child.setParent(null);

		// remove node from tree map
		context.removeNode(child);

		// remove child to parent map
		children.remove(child);

		if (disco) {
			// disconnect all threads of that peer
			child.threads.stopThreads(false, false);
		}

		context.setKnownByUid(child.getUID());
		return true;
	}

	protected Object[] getThreadNodes() {
		return threads.toArray();
	}
}
