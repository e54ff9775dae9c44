/*
 * Keeps one user's client-side state: the peer tree, zones, ban list, invite mappings, theme and
 * emoticon settings, window bounds, status and status-message history, and per-application HTTP
 * and extension strings. Most of this is held in sub-objects that the getters hand out directly.
 * The password is held in plain form and converted to and from a hex string encrypted with the
 * proxy authenticator's client key. writeAccount writes the whole account as nested XML through
 * the server's writeIndentedLine, and reads live window and application state only when this
 * account is the session's current item. Methods that reach the server layer (attachListeners,
 * broadcastPeers, refreshFromServer, addToHistory, writeAccount) need a non-null session.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.search.SearchCriterion;
import qnext.client.audience.InviteRegistry;
import qnext.client.audience.NodeKey;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.internal.QNextServerLayer;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.ConnectionSettings;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionCache;

public final class Account {
	/**
	 * Marker for "keep the default, empty message": setStatusMessage turns it into "", and
	 * writeAccount writes it as a history entry when the current message is empty.
	 */
	private static final String DEFAULT_VALUE = "%default%";
	
	/**
	 * Capacity of the status-message history; addToHistory keeps at most this many entries, newest
	 * at index 0, and drops the oldest when full.
	 */
	public static final int HISTORY_SIZE = 6;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ZONE = 1;
	public static final int TYPE_PEER = 2;
	
	/**
	 * Prefix on a stored password that marks it as instance-encrypted; decodePassword strips it
	 * and sets instanceEncrypted, and writeAccount adds it when the password is not saved but
	 * passwordEncrypted is set.
	 */
	private static final String INSTANCE_PREFIX = "instance:";

	// Main Properties
	private PeerTree peerTree = new PeerTree(this);
	private ZoneManager zones = new ZoneManager();
	private ServiceCollection session = null;
	private boolean validated = false;
	private SessionRegistry banList = new SessionRegistry();

	private String name = "";
	private String password;
	private int uid = 0;
	private int viewMode = 0;
	private int level = 0;
	/**
	 * Two window rectangles: writeAccount writes index 0 as "main" (expanded) and index 1 as
	 * "collapse"; initBounds fills both with (-1, -1, 0, 0).
	 */
	private Rectangle bounds[] = new Rectangle[2];
	private int splitter = 0;
	private Hashtable httpConfigs = new Hashtable();
	private boolean alwaysOnTop = false;
	private boolean active = true;
	private boolean savePassword = false;
	private boolean restartPending = false;
	private boolean passwordEncrypted = false;
	private boolean instanceEncrypted = false;
	
	public ConnectionSettings displayOptions = new ConnectionSettings();
	/**
	 * Refers to the same object displayOptions held at construction; because displayOptions is
	 * public and not final, assigning it later would leave this field pointing at the old object.
	 */
	public final ConnectionSettings connectionSettings = displayOptions;
	private int status = 0;
	private String statusMessage = "";
	private boolean linked = false;
	private boolean sorted = true;
	private boolean highlighted = true;
	/**
	 * Idle value in the range 0 to 999 once setIdle has run; the initial 10 is written as-is by
	 * writeAccount.
	 */
	private int idle = 10;
	private Hashtable extensions = new Hashtable();
	private PeerDescriptionSpooler broadcaster = null;
	private ServiceBroadcaster listener = new ServiceBroadcaster(this);
	private InviteRegistry mappings = new InviteRegistry();
	private ThemeSettings layout = new ThemeSettings();
	private EmoticonSet settings = new EmoticonSet();
	/**
	 * Makes broadcastPeers tasks run one at a time, so the lazily created spooler is built only
	 * once.
	 */
	private LockObject lock = new LockObject();
	private String history[] = new String[HISTORY_SIZE];
	private FriendOrderList groupList = new FriendOrderList();
	
	/**
	 * session may be null, in which case getServerLayer returns null and only the methods that do
	 * not touch the server layer can be used.
	 */
	public Account(ServiceCollection session) {
		super();
		this.session = session;
		initBounds();
	}

	public QnextServer getServerLayer() {
		if(session != null) {
			return session.getServer();
		}

		return null;
	}

	public EmoticonSet getSettings() {
		return settings;
	}

	public ThemeSettings getLayout() {
		return layout;
	}

	public ServiceBroadcaster getListener() {
		return listener;
	}

	public InviteRegistry getMappings() {
		return mappings;
	}
	
	public FriendOrderList getGroupList() {
		return groupList;
	}
	
	/**
	 * Requires a server layer: it registers the zone listener on PeerZone's listener list,
	 * registers the group order list for peer events, and stores the theme into the server's
	 * library.
	 */
	protected void attachListeners() {
		PeerZone.addListener(listener);
		getServerLayer().peerEvents.addListener(groupList);
		
		layout.storeInLibrary(getServerLayer());
	}

	/**
	 * (-1, -1, 0, 0) stands in until real bounds are set, and writeAccount writes it unchanged for
	 * an account that was never shown.
	 */
	private void initBounds() {
		for(int i=0; i < bounds.length; i++) {
			bounds[i] = new Rectangle(-1, -1, 0, 0);
		}
	}

	/**
	 * An index outside 0..1 is ignored silently; getBounds returns null for such an index.
	 */
	public void setBounds(Rectangle rect, int index) {
		if((index >= 0) && (index < bounds.length))
			bounds[index] = rect;
	}

	public Rectangle getBounds(int index) {
		if((index >= 0) && (index < bounds.length))
			return bounds[index];
		else
			return null;
	}

	public void setSplitter(int splitter) {
		this.splitter = splitter;
	}

	public int getSplitter() {
		return splitter;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPassword(String pass) {
		password = pass;
	}

	public String getPassword() {
		return password;
	}

	public boolean isInstanceEncrypted() {
		return instanceEncrypted;
	}

	/**
	 * Decodes the hex string, then decrypts it with the client key. Any exception is swallowed and
	 * leaves the password and savePassword unchanged, but instanceEncrypted stays true if the
	 * prefix was already seen.
	 */
	public void decodePassword(String pass) {
		try {
			byte[] temp;

			if(pass.startsWith(INSTANCE_PREFIX)) {
				instanceEncrypted = true;
				pass = pass.substring(INSTANCE_PREFIX.length());
			}
			
			temp = Toolbox.decryptData(BitStream.decodeHexString(pass), ProxyAuthenticator.getInstance().getClientKey());

			pass = new String(temp);
			setPassword(pass);
			// A password in the file was saved; the automatic logon clears this again for an
			// instance password.
			setSavePassword(true);
		} catch(Exception e) {
		}
	}

	/**
	 * Reverse of decodePassword: takes the password bytes in the platform charset, encrypts them
	 * with the client key and hex-encodes the result; returns null after printing the stack trace
	 * if any step throws.
	 */
	private String encryptPassword() {
		byte[] temp;
		String ret;

		try {
			temp = getPassword().getBytes();
			temp = Toolbox.encryptData(temp, ProxyAuthenticator.getInstance().getClientKey());
			ret = BitStream.encodeHexString(temp);

			return ret;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setPasswordEncrypted(boolean passwordEncrypted) {
		this.passwordEncrypted = passwordEncrypted;
	}

	public boolean isPasswordEncrypted() {
		return passwordEncrypted;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setRestartPending(boolean restartPending) {
		this.restartPending = restartPending;
	}

	public SessionRegistry getBanList() {
		return banList;
	}

	public PeerTree getPeerTree() {
		return peerTree;
	}

	public ZoneManager getZones() {
		return zones;
	}

	/**
	 * Synchronized on the account, so it does not run at the same time as findZone or
	 * collectZones.
	 */
	public synchronized void refreshZones() {
		zones.refreshZones(getServerLayer());
	}

	/**
	 * Stops every zone through the server layer before the emoticon settings register with it;
	 * both calls hold the account monitor.
	 */
	public synchronized void refreshAll() {
		zones.stopAll(getServerLayer());
		settings.registerAll(getServerLayer());
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public int getViewMode() {
		return viewMode;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public boolean isAlwaysOnTop() {
		return alwaysOnTop;
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		this.alwaysOnTop = alwaysOnTop;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Keyed by an application's identification; writeAccount refreshes entries from the live
	 * applications before writing them.
	 */
	public void putHttpConfig(String id, String data) {
		httpConfigs.put(id, data);
	}

	public String getHttpConfig(String id) {
		return (String) httpConfigs.get(id);
	}

	/**
	 * Runs on a background task, so it returns at once. Inside, the lock serializes broadcasts,
	 * the filtered peer list is taken under it, the spooler is created on first use from the
	 * server's utility threads, and a DESCRIPTION_UPDATED event for this account's uid is posted
	 * before the peers are submitted. The finally block releases the lock even if any step throws.
	 */
	public void broadcastPeers(final boolean includeSlow) {
		BackgroundTask thread = new BackgroundTask("Peer Broadcast Subscriber", true) {
			public void performTask() {
				ArrayList peers;

				try {
					lock.waitForLock();
					peers = peerTree.filterNodes(true, true, false, false, false, false, false);

					if(broadcaster == null)
						broadcaster = new PeerDescriptionSpooler(getServerLayer().utilityThreads);
					getServerLayer().peerEvents.postEvent(new PeerDescriptionEvent(getUid(), PeerDescriptionEvent.DESCRIPTION_UPDATED));
					broadcaster.submit(peers, includeSlow);
				} finally {
					lock.releaseLock();
				}
			}
		};

		thread.start();
	}

	/**
	 * Returns the first argument with length above zero, else the third unchecked; for ("", "b",
	 * "c") it gives "b" and for ("", "", "") it gives "". A null argument throws.
	 */
	public static String firstNonEmpty(String str1, String str2, String str3) {
		if(str1.length() > 0)
			return str1;
		else if(str2.length() > 0)
			return str2;

		return str3;
	}

	/**
	 * Appends middle and last names with single spaces only when they are non-empty; ("Ann", "",
	 * "Lee") gives "Ann Lee", and the first name is not checked, so ("", "", "Lee") gives " Lee".
	 */
	public static String joinName(String f, String m, String l) {
		String r;

		r = f;
		if(m.length() > 0)
			r += " " + m;
		if(l.length() > 0)
			r += " " + l;

		return r;
	}

	/**
	 * Searches the server for this account's own uid and returns false, without touching the
	 * cache, unless error code 1 comes back with exactly one match. Otherwise it fills the cached
	 * description's name, email and phone, saves the avatar, and optionally broadcasts without the
	 * slow peers.
	 */
	public boolean refreshFromServer(boolean broadcast) {
		SearchCriterion params[];
		QNextServerLayer.ServerResponse ret;
		qnext.contact.EmailContact matches[];
		PeerDescription desc;
		String fullName;
		String primaryPhone;

		params = new SearchCriterion[1];
		params[0] = new SearchCriterion(Integer.toString(getUid()), 1, 1, 1);
		matches = null;

		ret = getServerLayer().serverLayer.userSearch(params);
		if(ret.getErrorCode() == 1)
			matches = (qnext.contact.EmailContact[]) ret.getServerData();

		if((matches == null) || (matches.length != 1)) {
			return false;
		} else {
			fullName = joinName(matches[0].getFirstName(), matches[0].getMiddleName(), matches[0].getLastName());
			primaryPhone = matches[0].getHome();

			// If not set, apply secondary and tertiary numbers
			if(primaryPhone.length() == 0)
				primaryPhone = matches[0].getBusiness();
			if(primaryPhone.length() == 0)
				primaryPhone = matches[0].getCell();

			// Reuses the cached description when there is one, so its fields other than name,
			// email and phone are kept.
			desc = PeerDescriptionCache.getDescription(getUid());
			if(desc == null)
				desc = new PeerDescription();

			desc.name = fullName;
			desc.email = matches[0].getEmail();
			desc.phone = primaryPhone;
			PeerDescriptionCache.putDescription(getUid(), desc);

			getServerLayer().saveAccountAvatar();

			if(broadcast)
				broadcastPeers(false);

			return true;
		}
	}

	/**
	 * uid selects the peer and zone is compared with each PeerZone's own uid; the first match from
	 * collectZones wins, else null.
	 */
	public synchronized PeerZone findZone(int uid, int zone) {
		ArrayList zones;
		PeerZone search;
		
		zones = collectZones(uid);
		for(int i=0; i < zones.size(); i++) {
			search = (PeerZone) zones.get(i);

			if(search.getUid() == zone)
				return search;
		}
		
		return null;
	}
	
	/**
	 * Builds the zones that apply to every node with this uid, in first-found order, with
	 * duplicates skipped by a linear contains check. The local list shadows the field, so the zone
	 * manager is reached as this.zones.
	 */
	public synchronized ArrayList collectZones(int uid) {
		ArrayList zones;
		ArrayList nodes;
		PeerZone zone;
		PeerNode edit;
		ExternalPeerNode sub;
		int[] external;
		
		zones = new ArrayList();
		
		nodes = peerTree.getNodesByUid(uid);
		for(int i=0; i < nodes.size(); i++) {
			edit = (PeerNode) nodes.get(i);

			// The test is on the uid, so every node returned for a subscriber uid is assumed to be
			// an ExternalPeerNode. Its zones come from the invite mappings for the client and
			// subscriber identifiers. The walk then starts at the -103 node named after the
			// subscriber's local group, and is skipped when no such node exists.
			if(ExternalPeerNode.isSubscriberId(uid)) {
				sub = (ExternalPeerNode) edit;
			
				external = getMappings().idsFor(sub.getSubscriber().getClient().getIdentifier(), sub.getSubscriber().getIdentifier());
				for(int j=0; j < external.length; j++) {
					zone = this.zones.findZoneById(external[j]);
					if((zone != null) && (!zones.contains(zone)))
						zones.add(zone);
				}
				
				edit = getPeerTree().findNodeByUidAndName(-103, sub.getSubscriber().getLocalGroup());
			}

			// Climbs parent links to the root, so a peer inherits the zones of every group above
			// it.
			while(edit != null) {
				for(int j=0; j < edit.zones.getZoneCount(); j++) {
					zone = this.zones.findZoneById(edit.zones.getZoneAt(j));
	
					if((zone != null) && (!zones.contains(zone)))
						zones.add(zone);
				}
				edit = edit.getParent();
			}
		}
		
		return zones;
	}

	/**
	 * Depth-first: files are deleted, anything that is not a file is recursed into, then the
	 * folder itself is deleted. listFiles returns null for a missing path or non-directory,
	 * leaving only the final delete attempt. Failures are ignored, and File.delete reports them by
	 * returning false.
	 */
	public void deleteRecursively(String folder) {
		File root;
		File files[];

		root = new File(folder);

		files = root.listFiles();
		if(files != null) {
			for(int i=0; i < files.length; i++) {
				if(files[i].isFile()) {
					try {
						files[i].delete();
					} catch(Exception e) {
					}
				} else {
					Account.this.deleteRecursively(files[i].getAbsolutePath());
				}
			}
		}

		try {
			root.delete();
		} catch(Exception e) {
		}
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Clamps to 0..5: -2 gives 0, 7 gives 5, 3 stays 3.
	 */
	public static int clampStatus(int s) {
		return Math.min(5, Math.max(0, s));
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public int getIdle() {
		return idle;
	}

	public void setIdle(int idle) {
		// Clamps to 0..999, so 1500 is stored as 999 and -4 as 0.
		this.idle = Math.max(0, Math.min(999, idle));
	}

	public void setStatus(int status) {
		this.status = clampStatus(status);
	}

	/**
	 * Ignores null, empty text and the skin's "account.status.enter" prompt. A repeated entry is
	 * moved to the top instead of being stored twice. With [a,b,c,d,e,f] and text c, the removal
	 * gives [a,b,d,e,f,f], the right shift gives [a,a,b,d,e,f], and the result is [c,a,b,d,e,f].
	 * New text g instead gives [g,a,b,c,d,e], and f is dropped.
	 */
	private void addToHistory(String text) {
		if(text == null)
			return;
		else if(text.length() == 0)
			return;

		if(getServerLayer().skin != null) {
			if(text.equals(getServerLayer().skin.findStringTableEntry("account.status.enter")))
				return;
		}

		// Remove duplicates
		for(int i=0; i < history.length; i++) {
			if(text.equals(history[i])) {
				// found it, so eliminate from record
				for(int j=i+1; j < history.length; j++)
					history[j-1] = history[j];

				break;
			}// found duplicate
		}// dupe check loop

		// Add most recent to top
		for(int i=history.length-1; i > 0; i--)
			history[i] = history[i-1];

		history[0] = text;
	}

	/**
	 * Returns the internal array itself, not a copy; unfilled slots are null, and writeElement
	 * skips them when saving.
	 */
	public String[] getHistory() {
		return history;
	}

	/**
	 * null leaves everything unchanged; an empty message, which DEFAULT_VALUE also becomes, is set
	 * but not added to the history.
	 */
	public void setStatusMessage(String s) {
		if(s == null)
			return;
		else if(s.equals(DEFAULT_VALUE))
			s = "";

		addToHistory(s);
		statusMessage = s;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Extension strings are kept per uid; a null uid reads as null and is ignored on write, and a
	 * null value removes the entry.
	 */
	public String getExtension(String uid) {
		if(uid == null)
			return null;

		return (String) extensions.get(uid);
	}

	public void setExtension(String uid, String settings) {
		if(uid == null)
			return;

		if(settings == null)
			extensions.remove(uid);
		else
			extensions.put(uid, settings);
	}

	/**
	 * Nodes with a blank name are skipped together with their zones and children. Only non-static
	 * known peers get their own element: uid -103 is written as <group>, email clients as <email>
	 * and others as <peer>. Zones and children of other nodes are still written at the current
	 * indent. Opening tags raise indent so zones and children nest inside, and the matching
	 * closing tags lower it again.
	 */
	private void writePeerNode(QnextServer server, OutputStreamWriter writer, int indent, PeerNode node, boolean recursive) throws IOException {
		ServiceManager menus;
		String data;
		boolean include;
		
		if(node.getName().trim().length() == 0)
			return;
		
		include = ((!node.getStatic()) && (node.isKnownPeer()));

		if(include) {
			if(node.getUID() == -103) {
				server.writeIndentedLine(writer, indent++, "<group>");
				server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(node.getName())+"</name>");
			} else {
				if(node.isEmailClient()) {
					// An email client with a blank address returns at once, so none of its zones
					// or children are written. The unqualified EmailContact here is the one in
					// this package, not the qnext.contact class used in refreshFromServer.
					if(((EmailContact)node).getEmail().trim().length() == 0)
						return;

					server.writeIndentedLine(writer, indent++, "<email>");
					server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(node.getName())+"</name>");
					server.writeIndentedLine(writer, indent, "<uid>"+Utility.xmlEncode(((EmailContact)node).getEmail())+"</uid>");
				} else {
					server.writeIndentedLine(writer, indent++, "<peer>");
					server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(node.getName())+"</name>");
					server.writeIndentedLine(writer, indent, "<uid>"+node.getUID()+"</uid>");
				}
				
				// Preserve menu node settings
				menus = server.getExternalNodeMenus();
				// Each external node menu that holds data for this uid adds a <menunode> carrying
				// that menu's name and its data.
				for(int i=0; i < menus.size(); i++) {
					data = ((PeerNodeMenu)menus.get(i)).getNodeData(node.getUID());
					if(data != null) {
						server.writeIndentedLine(writer, indent++, "<menunode>");
						server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(((PeerNodeMenu)menus.get(i)).getName())+"</name>");
						server.writeIndentedLine(writer, indent, "<data>"+Utility.xmlEncode(data)+"</data>");
						server.writeIndentedLine(writer, --indent, "</menunode>");
					}
				}// menu node loop
			}
		}

		for(int i=0; i < node.zones.getZoneCount(); i++) {
			server.writeIndentedLine(writer, indent++, "<zone>");
			server.writeIndentedLine(writer, indent, "<uid>"+node.zones.getZoneAt(i)+"</uid>");
			server.writeIndentedLine(writer, --indent, "</zone>");
		}

		// Recursion passes indent by value, so each child starts one level inside an included
		// parent.
		if((recursive) && (node.isPersistChildren())) {
			for(int i=0; i < node.getChildCount(); i++)
				writePeerNode(server, writer, indent, node.indexToChild(i), recursive);
		}

		if(include) {
			if(node.getUID() == -103) {
				server.writeIndentedLine(writer, --indent, "</group>");
			} else {
				if(node.isEmailClient())
					server.writeIndentedLine(writer, --indent, "</email>");
				else
					server.writeIndentedLine(writer, --indent, "</peer>");
			}
		}
	}

	/**
	 * Wraps x, y, w and h in <bounds> inside the element named by parent, returning indent to its
	 * starting value.
	 */
	private void writeBounds(QnextServer server, OutputStreamWriter writer, int indent, String parent, Rectangle bounds) throws IOException {
		server.writeIndentedLine(writer, indent++, "<"+parent+">");
		server.writeIndentedLine(writer, indent++, "<bounds>");
		server.writeIndentedLine(writer, indent, "<x>"+bounds.x+"</x>");
		server.writeIndentedLine(writer, indent, "<y>"+bounds.y+"</y>");
		server.writeIndentedLine(writer, indent, "<w>"+bounds.width+"</w>");
		server.writeIndentedLine(writer, indent, "<h>"+bounds.height+"</h>");
		server.writeIndentedLine(writer, --indent, "</bounds>");
		server.writeIndentedLine(writer, --indent, "</"+parent+">");
	}

	/**
	 * Null values produce no element at all; other values are XML-encoded.
	 */
	private void writeElement(QnextServer server, OutputStreamWriter writer, int indent, String tag, String value) throws IOException {
		if(value == null)
			return;

		server.writeIndentedLine(writer, indent, "<"+tag+">"+Utility.xmlEncode(value)+"</"+tag+">");
	}

	public void writeAccount(QnextServer server, OutputStreamWriter writer, int indent) throws IOException {
		Rectangle expand;
		Rectangle collapse;
		LiveZonePanel live;
		ServiceManager external;
		ServiceManager applications;
		ServiceManager liveExtensions;
		Object[] groups;
		PeerNodeMenu menu;
		String extData;
		String data;
		String[] history;
		String[] group;
		String enter;
		Enumeration keys;
		Enumeration elements;
		NodeKey key;
		HTTPApplication app;
		int status;
		boolean current;
		
		// Only the session's current account reads live state from the running application; any
		// other account writes what it last stored.
		current = (this == session.getCurrentItem());

		if(current) {
			setSplitter(server.qnextApp.getSplitterLocation());
			setAlwaysOnTop(server.qnextApp.getNativeAlwaysOnTop());

			// Pulls the live theme back into the layout before it is written, the reverse of
			// storeInLibrary in attachListeners.
			layout.loadFromLibrary(server);
		}

		server.writeIndentedLine(writer, indent++, "<account>");
		server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(getName())+"</name>");
		server.writeIndentedLine(writer, indent, "<uid>"+getUid()+"</uid>");
		server.writeIndentedLine(writer, indent, "<validated>"+isValidated()+"</validated>");
		// Saves the zone manager's next id, so zone ids are not reused after a reload.
		server.writeIndentedLine(writer, indent, "<zoneuid>"+zones.getNextId()+"</zoneuid>");
		server.writeIndentedLine(writer, 0, "");

		layout.writeXml(server, writer, indent);
		server.writeIndentedLine(writer, 0, "");
		
		settings.writeXml(server, writer, indent);
		server.writeIndentedLine(writer, 0, "");
		
		// A saved password is written as plain hex; otherwise, if passwordEncrypted is set, it is
		// written with the instance prefix; in every other case, and for non-current accounts, no
		// password element is written.
		if(current) {
			if(isSavePassword()) {
				server.writeIndentedLine(writer, indent, "<password>"+encryptPassword()+"</password>");
			} else if(isPasswordEncrypted()) {
				server.writeIndentedLine(writer, indent, "<password>"+INSTANCE_PREFIX+encryptPassword()+"</password>");
			}
		}
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<main>");
		server.writeIndentedLine(writer, indent, "<alwaysontop>"+isAlwaysOnTop()+"</alwaysontop>");
		server.writeIndentedLine(writer, indent, "<state>"+isActive()+"</state>");
		server.writeIndentedLine(writer, indent, "<splitter>"+getSplitter()+"</splitter>");
		server.writeIndentedLine(writer, --indent, "</main>");

		// Live bounds are used when this is the current account and the application returns them;
		// otherwise the stored rectangle is used. Live bounds are written but not stored back into
		// the bounds array.
		expand = current ? server.qnextApp.getExpandBounds() : null;
		if((expand == null) || (!current))
			expand = getBounds(0);

		collapse = current ? server.qnextApp.getCollapsedBounds() : null;
		if((collapse == null) || (!current))
			collapse = getBounds(1);

		writeBounds(server, writer, indent, "main", expand);
		writeBounds(server, writer, indent, "collapse", collapse);
		server.writeIndentedLine(writer, 0, "");

		displayOptions.writeXml(server, writer, indent);

		// Refreshes the cached HTTP data from each application before it is written: a null result
		// removes the entry. Errors as well as exceptions are caught per application, so one
		// failing application does not stop the save.
		if(current) {
			// Save HTTP application data (load into cache)
			applications = server.getHttpApplications();
			for(int i=0; i < applications.size(); i++) {
				try {
					app = (HTTPApplication) applications.get(i);

					if(server.hasDebugToken("config"))
						System.out.println("\tQuerying HTTP application for data: "+app.getName());

					extData = app.getConfigurationData();

					if(extData == null)
						httpConfigs.remove(app.getIdentification());
					else
						httpConfigs.put(app.getIdentification(), extData);
				} catch(Exception e) {
					if(server.hasDebugToken("config"))
						System.out.println("\tError writing HTTP application data");

					Toolbox.reportException(e.getMessage());
				} catch(Error e) {
					if(server.hasDebugToken("config"))
						System.out.println("\tError writing HTTP application data");

					Toolbox.reportException(e.getMessage());
				}
			}
		}

		if(server.hasDebugToken("config"))
			System.out.println("\tHTTP applications have been written");

		liveExtensions = server.getLiveExtensions();
		for(int i=0; i < liveExtensions.size(); i++) {
			try {
				live = ((LiveZonePanel)liveExtensions.get(i));
				extData = getExtension(live.getIdentification());

				if(extData != null) {
				}
			} catch(Throwable t) {
				if(server.hasDebugToken("config"))
					System.out.println("\tError writing HTTP application data");

				Toolbox.reportException(t.getMessage());
			}
		}

		// Find any external menu nodes
		external = server.getExternalNodeMenus();
		for(int i=0; i < external.size(); i++) {
			menu = (PeerNodeMenu) external.get(i);

			data = menu.getConfigurationData(getUid());
			if(data != null) {
				server.writeIndentedLine(writer, indent++, "<node>");
				server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(menu.getName())+"</name>");
				server.writeIndentedLine(writer, indent, "<data>"+Utility.xmlEncode(data)+"</data>");
				server.writeIndentedLine(writer, --indent, "</node>");
				server.writeIndentedLine(writer, 0, "");
			}
		}// data extract loop

		server.writeIndentedLine(writer, indent++, "<external>");

		// Save active external mapped sessions
		groups = mappings.entries();
		for(int i=0; i < groups.length; i++) {
			key = (NodeKey) groups[i];
			server.writeIndentedLine(writer, indent++, "<mapping>");
			server.writeIndentedLine(writer, indent, "<client>"+Utility.xmlEncode(key.getClientId())+"</client>");
			server.writeIndentedLine(writer, indent, "<subscriber>"+Utility.xmlEncode(key.getNodeId())+"</subscriber>");
			server.writeIndentedLine(writer, indent, "<zone>"+key.getSlot()+"</zone>");
			server.writeIndentedLine(writer, --indent, "</mapping>");
		}
		
		server.writeIndentedLine(writer, --indent, "</external>");
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<http>");
		// keys and elements are two enumerations over the same Hashtable, advanced together; they
		// pair each name with its data only while the table is not changed during the loop.
		keys = httpConfigs.keys();
		elements = httpConfigs.elements();
		while(elements.hasMoreElements()) {
			server.writeIndentedLine(writer, indent++, "<application>");
			server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode((String)keys.nextElement())+"</name>");
			server.writeIndentedLine(writer, indent, "<data>"+Utility.xmlEncode((String)elements.nextElement())+"</data>");
			server.writeIndentedLine(writer, --indent, "</application>");
		}// data writer loop
		server.writeIndentedLine(writer, --indent, "</http>");
		server.writeIndentedLine(writer, 0, "");


		server.writeIndentedLine(writer, indent++, "<extension>");
		keys = extensions.keys();
		elements = extensions.elements();
		while(elements.hasMoreElements()) {
			server.writeIndentedLine(writer, indent++, "<live>");
			server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode((String)keys.nextElement())+"</name>");
			server.writeIndentedLine(writer, indent, "<data>"+Utility.xmlEncode((String)elements.nextElement())+"</data>");
			server.writeIndentedLine(writer, --indent, "</live>");
		}// data writer loop
		server.writeIndentedLine(writer, --indent, "</extension>");
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<state>");

		// When the application's away latch is set on the current account, status 0 is saved
		// instead of the live status.
		status = getStatus();
		if((current) && (server.qnextApp.getEventLatchSetAway()))
			status = 0;

		server.writeIndentedLine(writer, indent, "<status>"+status+"</status>");
		server.writeIndentedLine(writer, indent, "<link>"+isLinked()+"</link>");
		server.writeIndentedLine(writer, indent, "<hilite>"+isHighlighted()+"</hilite>");
		server.writeIndentedLine(writer, indent, "<sort>"+isSorted()+"</sort>");
		server.writeIndentedLine(writer, indent, "<idle>"+getIdle()+"</idle>");
		server.writeIndentedLine(writer, indent++, "<message>");

		// Entries are written from index 5 down to 0, oldest first, skipping the prompt text.
		// Replaying them in file order through setStatusMessage would leave the newest at index 0
		// again.
		enter = (server.skin != null) ? server.skin.findStringTableEntry("account.status.enter") : null;
		history = getHistory();
		for(int i=history.length-1; i >= 0; i--) {
			if((enter == null) || (!enter.equals(history[i])))
				writeElement(server, writer, indent, "history", history[i]);
		}// history writer

		// Save the setting to keep default message
		if(getStatusMessage().length() == 0)
			writeElement(server, writer, indent, "history", DEFAULT_VALUE);

		server.writeIndentedLine(writer, --indent, "</message>");
		server.writeIndentedLine(writer, --indent, "</state>");
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<peers>");
		
		server.writeIndentedLine(writer, indent++, "<groups>");
		group = groupList.getNames();
		for(int i=0; i < group.length; i++) {
			server.writeIndentedLine(writer, indent, "<name>"+Utility.xmlEncode(group[i])+"</name>");
		}
		server.writeIndentedLine(writer, --indent, "</groups>");
		
		// The <known> friends tree is written inside <anonymous>, after the anonymous node's own
		// content. The anonymous node is written without its children, and the friends node with
		// its children.
		server.writeIndentedLine(writer, indent++, "<anonymous>");
		writePeerNode(server, writer, indent, peerTree.getAnonymousNode(), false);

		server.writeIndentedLine(writer, indent++, "<known>");
		writePeerNode(server, writer, indent, peerTree.getFriendsNode(), true);
		server.writeIndentedLine(writer, --indent, "</known>");

		server.writeIndentedLine(writer, --indent, "</anonymous>");
		server.writeIndentedLine(writer, --indent, "</peers>");
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<zones>");
		// Each zone writes its own XML at the current indent; zones keep the manager's index
		// order.
		for(int i=0; i < zones.getZoneCount(); i++) {
			if(server.hasDebugToken("config"))
				System.out.println("\tWriting out zone: "+zones.getZone(i).getName());

			zones.getZone(i).writeXml(server, writer, indent);
		}
		server.writeIndentedLine(writer, --indent, "</zones>");
		server.writeIndentedLine(writer, 0, "");

		server.writeIndentedLine(writer, indent++, "<banned>");
		// Each entry in the ban list writes itself.
		for(int i=0; i < banList.getSessionCount(); i++) {
			banList.getSessionAt(i).writeXml(server, writer, indent);
		}
		server.writeIndentedLine(writer, --indent, "</banned>");
		server.writeIndentedLine(writer, --indent, "</account>");
		server.writeIndentedLine(writer, 0, "");

		if(server.hasDebugToken("config"))
			System.out.println("\tAccount written");
	}

	// The names callers use for the members above.
	public PeerTree getNodes() { return getPeerTree(); }
	public PeerTree getNodeList() { return getPeerTree(); }
	public PeerTree getNodeTree() { return getPeerTree(); }
	public PeerTree getContactList() { return getPeerTree(); }
	public PeerTree getContacts() { return getPeerTree(); }
	public PeerTree getPeerTable() { return getPeerTree(); }
	public ZoneManager getZoneList() { return getZones(); }
	public ZoneManager getZoneManager() { return getZones(); }
	public FriendOrderList getGroupOrder() { return getGroupList(); }
	public InviteRegistry getInviteRegistry() { return getMappings(); }
	public int getUserId() { return getUid(); }
	public int getOwnerUID() { return getUid(); }
	/**
	 * These return the view mode and level fields; nothing is read from the session.
	 */
	public int getSessionId() { return getViewMode(); }
	public int getSessionKey() { return getLevel(); }
	public String getUserName() { return getName(); }
	public String getActiveName() { return getName(); }
	public void setUsername(String name) { setName(name); }
	public void setLink(boolean linked) { setLinked(linked); }
	public void setHilite(boolean highlighted) { setHighlighted(highlighted); }
	public void setSort(boolean sorted) { setSorted(sorted); }
	public void setMainState(boolean active) { setActive(active); }
	/**
	 * Returns the idle value, which setIdle keeps in 0..999.
	 */
	public int getAutoAwayMinutes() { return getIdle(); }
	public int getAwayMode() { return getStatus(); }
	public ArrayList getZonesForPeer(int uid) { return collectZones(uid); }
	public ArrayList getZonesFor(int uid) { return collectZones(uid); }
	public ArrayList getSharedZones(int uid) { return collectZones(uid); }
	/**
	 * Same output and the same need for a non-null session as writeAccount.
	 */
	public void writeConfig(QnextServer server, OutputStreamWriter writer, int indent) throws IOException { writeAccount(server, writer, indent); }
	/**
	 * Returns the ban list.
	 */
	public SessionRegistry getRequestList() { return getBanList(); }
	public PeerTree getNodeRegistry() { return getPeerTree(); }
	public FriendOrderList getGroupNotifier() { return getGroupList(); }
}
