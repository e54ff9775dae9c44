/*
 * Builds the client's configuration in memory from an XML config file, one SAX callback at a time.
 * parseConfig hands this handler and the tagNames table to a Parser, which calls startElement,
 * characters and endElement with integer tokens whose values match the TAG_ constants.
 * startElement creates the object an element describes: an account, group, peer, email contact,
 * zone, service, rectangle, or name/value pair. characters fills that object, or the server, from
 * the element's text, and endElement links the finished object into its parent. The open account,
 * the stack of parent peer nodes and the flags for being inside peers or banned are shared across
 * all three callbacks, so elements must nest in the order the tokenPath checks expect.
 */
package qnext.client;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceCollection;
import qnext.client.user.ServiceNode;

/**
 * This class is called by the SAX parser as it parses the configuration file. It
 * constructs the configuration based on its parsing. The tags in the xml config
 * file are broken apart and keywords (i.e. the tag names) are assigned integer
 * token values used to represent different types of keywords. The SAX handler
 * code makes a decision on the tag and performs the correct action.
 *
 */
public class ConfigParser extends SAXHandler {
	/**
	 * Stack of parent PeerNodes for the account being read; the top entry is the parent a closing
	 * group, peer or email contact attaches to. It is created at each account start and set to
	 * null at account end, so known, group and anonymous elements must sit inside an account.
	 */
	private ArrayList nodeStack = null;
	/**
	 * Set from server.getAccountManager() before parsing; each closed account is added to it, and
	 * the accounts/active text sets its last key.
	 */
	private ServiceCollection rootConfig = null;
	/**
	 * Account under construction; non-null only between an account's start and end tags, and most
	 * text branches in characters write straight into it.
	 */
	private Account accountConfig = null;
	/**
	 * Node that name, uid and zone text is written to. After a child peer or group closes it is
	 * set back to the parent, so group text that follows nested peers still reaches the group.
	 */
	private PeerNode currentPeer = null;
	/**
	 * Zone being built; created only for an account/zones/zone element and cleared at its end.
	 * Services and invitations inside it attach to this object.
	 */
	private PeerZone zoneConfig = null;
	/**
	 * Service being built inside the current zone; it is turned into a live service and added to
	 * zoneConfig when the element closes.
	 */
	private ServiceNode serviceConfig = null;
	private QnextServer server = null;
	/**
	 * Anchor rectangle for the current service; reset to 0,0,100,100 at each anchor start, so any
	 * missing x, y, w or h child keeps that default.
	 */
	private Rectangle anchorRect = null;
	/**
	 * True between peers start and end; a closing peer or email contact joins the peer tree only
	 * while this is set.
	 */
	private boolean inPeers = false;
	/**
	 * True between banned start and end; a peer or email closing in this span also becomes a ban
	 * list entry.
	 */
	private boolean inBanned = false;
	/**
	 * Menu name and data gathered from menunode or node children; applyMenuData acts only once
	 * both are non-null, and peer and email starts clear them so one contact's half pair never
	 * joins the next contact's.
	 */
	private String menuName = null;
	private String menuData = null;
	/**
	 * Window bounds being read; starts at -1,-1,0,0 so an absent x or y stays -1 and an absent
	 * size stays 0.
	 */
	private Rectangle boundsRect = null;
	/**
	 * Ban time and reason from banned/peer children; both are reset after each ban entry is
	 * recorded, so an entry with no time gets 0 and one with no reason gets no reason.
	 */
	private long bannedTime = 0;
	private String bannedNote = null;
	/**
	 * Starts at 1000, which checkVersion rejects (it needs 1001 or more). The check runs only when
	 * version or oem text arrives, so a file with neither passes.
	 */
	private int configVersion = 1000;
	/**
	 * Set only by checkVersion just before it throws, which lets parseConfig tell a version abort
	 * apart from other parse errors.
	 */
	private boolean outOfDate = false;
	/**
	 * Name/value pairs for an http application and a live extension; each pair is cleared at its
	 * element's start and committed at its end only if both halves arrived.
	 */
	private String httpName = null, httpValue = null;
	private String liveName = null, liveValue = null;
	/**
	 * Parts of an external mapping, committed when the mapping closes. Client and subscriber are
	 * reset afterwards; mappingZone is not, so it keeps the last zone read (0 before any).
	 */
	private String mappingClient, mappingSubscriber;
	private int mappingZone;
	/**
	 * Parts of a zone invitation, committed when the invite closes; only inviteId is reset
	 * afterwards, so inviteTime carries the previous value if an invite has no time.
	 */
	private String inviteId;
	private long inviteTime;
	/**
	 * Set by the root qnext element; only used to print a debug message when the file lacked one.
	 */
	private boolean hasToken = false;
	/**
	 * Inverse of the production element's text; false when the element is absent. The password
	 * branch compares it with QnextServer.isProduction(), so production must come before password
	 * in the file to affect it.
	 */
	private boolean notProduction = false;

	// Keywords defined by the parser. SYNC VALUES WITH TAG LIST BELOW
	private static final int TAG_QNEXT = 0;
	private static final int TAG_SERVER = 1;
	private static final int TAG_ACCOUNTS = 2;
	private static final int TAG_ACCOUNT = 3;
	private static final int TAG_NAME = 4;
	private static final int TAG_UID = 5;
	private static final int TAG_PEERS = 6;
	private static final int TAG_GROUP = 7;
	private static final int TAG_PEER = 8;
	private static final int TAG_ACTIVE = 9;
	private static final int TAG_ZONES = 10;
	private static final int TAG_ZONE = 11;
	private static final int TAG_SERVICES = 12;
	private static final int TAG_SERVICE = 13;
	private static final int TAG_ANCHOR = 14;
	private static final int TAG_DATA = 15;
	private static final int TAG_WIDTH = 16;
	private static final int TAG_HEIGHT = 17;
	private static final int TAG_PROXYUSE = 18;
	private static final int TAG_PROXYACT = 19;
	private static final int TAG_KNOWN = 20;
	private static final int TAG_ANONYMOUS = 21;
	private static final int TAG_VALIDATED = 22;
	private static final int TAG_X = 23;
	private static final int TAG_Y = 24;
	private static final int TAG_W = 25;
	private static final int TAG_H = 26;
	private static final int TAG_TOP = 27;
	private static final int TAG_LEFT = 28;
	private static final int TAG_FORMAT = 29;
	private static final int TAG_DETECTION = 30;
	private static final int TAG_TRIGGER = 31;
	private static final int TAG_START = 32;
	private static final int TAG_VALUE = 33;
	private static final int TAG_LENGTH = 34;
	private static final int TAG_END = 35;
	private static final int TAG_PLAY = 36;
	private static final int TAG_STREAM = 37;
	private static final int TAG_BUFFER = 38;
	private static final int TAG_BANNED = 39;
	private static final int TAG_DND = 40;
	private static final int TAG_TCP = 41;
	private static final int TAG_MENUNODE = 42;
	private static final int TAG_SKIN = 43;
	private static final int TAG_PROXY = 44;
	private static final int TAG_HOST = 45;
	private static final int TAG_PORT = 46;
	private static final int TAG_AUTHENTICATE = 47;
	private static final int TAG_USERNAME = 48;
	private static final int TAG_PASSWORD = 49;
	private static final int TAG_BOUNDS = 50;
	private static final int TAG_MAIN = 51;
	private static final int TAG_LIVE = 52;
	private static final int TAG_LAYOUT = 53;
	private static final int TAG_ALWAYSONTOP = 54;
	private static final int TAG_ADVERTISEMENT = 55;
	private static final int TAG_CONTENT = 56;
	private static final int TAG_DESCRIPTION = 57;
	private static final int TAG_KEYWORDS = 58;
	private static final int TAG_OSKIN = 59;
	private static final int TAG_SKINTEST = 60;
	private static final int TAG_UDP = 61;
	private static final int TAG_DEBUG = 62;
	private static final int TAG_TOKEN = 63;
	private static final int TAG_HTTP = 64;
	private static final int TAG_APPLICATION = 65;
	private static final int TAG_SDATA = 66;
	private static final int TAG_DICTIONARY = 67;
	private static final int TAG_LNETMASK = 68;
	private static final int TAG_ENETMASK = 69;
	private static final int TAG_OEM = 70;
	private static final int TAG_OPTIONS = 71;
	private static final int TAG_CLOSE = 72;
	private static final int TAG_SHOW = 73;
	private static final int TAG_ACTION = 74;
	private static final int TAG_WARN = 75;
	private static final int TAG_NODE = 76;
	private static final int TAG_BANDWIDTH = 77;
	private static final int TAG_THROTTLE = 78;
	private static final int TAG_BPS = 79;
	private static final int TAG_LOCAL = 80;
	private static final int TAG_EXTERNAL = 81;
	private static final int TAG_VERSION = 82;
	private static final int TAG_STATE = 83;
	private static final int TAG_SOCKS = 84;
	private static final int TAG_WIZARD = 85;
	private static final int TAG_STATUS = 86;
	private static final int TAG_MESSAGE = 87;
	private static final int TAG_AVAILABLE = 88;
	private static final int TAG_AWAY = 89;
	private static final int TAG_NA = 90;
	private static final int TAG_BUSY = 91;
	private static final int TAG_BRB = 92;
	private static final int TAG_LINK = 93;
	private static final int TAG_HILITE = 94;
	private static final int TAG_SORT = 95;
	private static final int TAG_IDLE = 96;
	private static final int TAG_EXTENSION = 97;
	private static final int TAG_CONTACTS = 98;
	private static final int TAG_DISPLAY = 99;
	private static final int TAG_ZONEUID = 100;
	private static final int TAG_COLLAPSE = 101;
	private static final int TAG_HASH = 102;
	private static final int TAG_EMAIL = 103;
	private static final int TAG_MAPPING = 104;
	private static final int TAG_CLIENT = 105;
	private static final int TAG_SUBSCRIBER = 106;
	private static final int TAG_INVITATIONS = 107;
	private static final int TAG_INVITE = 108;
	private static final int TAG_ID = 109;
	private static final int TAG_TIME = 110;
	private static final int TAG_GUIDE = 111;
	private static final int TAG_WEBSHARE = 112;
	private static final int TAG_THEME = 113;
	private static final int TAG_FILE = 114;
	private static final int TAG_MODE = 115;
	private static final int TAG_STATIC = 116;
	private static final int TAG_EMOTICONS = 117;
	private static final int TAG_HISTORY = 118;
	private static final int TAG_DETAILS = 119;
	private static final int TAG_OFFLINE = 120;
	private static final int TAG_NONIM = 121;
	private static final int TAG_BAN = 122;
	private static final int TAG_PROTOCOL = 123;
	private static final int TAG_REASON = 124;
	private static final int TAG_GROUPS = 125;
	private static final int TAG_SPLITTER = 126;
	private static final int TAG_EMPTY = 127;
	private static final int TAG_PRODUCTION = 128;

	/*
	 * The list of tags for comparison (this MUST be in the same order as the TAG_
	 * definitions above
	 */
	private String[] tagNames = {
			// These must be in the same order as the TAG_ constants above
			"qnext",            // TAG_QNEXT = 0;
			"server",           // TAG_SERVER = 1;
			"accounts",         // TAG_ACCOUNTS = 2;
			"account",          // TAG_ACCOUNT = 3;
			"name",             // TAG_NAME = 4;
			"uid",              // TAG_UID = 5;
			"peers",            // TAG_PEERS = 6;
			"group",            // TAG_GROUP = 7;
			"peer",             // TAG_PEER = 8;
			"active",           // TAG_ACTIVE = 9;
			"zones",            // TAG_ZONES = 10;
			"zone",             // TAG_ZONE = 11;
			"services",         // TAG_SERVICES = 12;
			"service",          // TAG_SERVICE = 13;
			"anchor",           // TAG_ANCHOR = 14;
			"data",             // TAG_DATA = 15;
			"width",            // TAG_WIDTH = 16;
			"height",           // TAG_HEIGHT = 17;
			"proxyuse",         // TAG_PROXYUSE = 18;
			"proxyact",         // TAG_PROXYACT = 19;
			"known",            // TAG_KNOWN = 20;
			"anonymous",        // TAG_ANONYMOUS = 21;
			"validated",        // TAG_VALIDATED = 22;
			"x",                // TAG_X = 23;
			"y",                // TAG_Y = 24;
			"w",                // TAG_W = 25;
			"h",                // TAG_H = 26;
			"top",              // TAG_TOP = 27;
			"left",             // TAG_LEFT = 28;
			"format",           // TAG_FORMAT = 29;
			"detection",        // TAG_DETECTION = 30;
			"trigger",          // TAG_TRIGGER = 31;
			"start",            // TAG_START = 32;
			"value",            // TAG_VALUE = 33;
			"length",           // TAG_LENGTH = 34;
			"end",              // TAG_END = 35;
			"play",             // TAG_PLAY = 36;
			"stream",           // TAG_STREAM = 37;
			"buffer",           // TAG_BUFFER = 38;
			"banned",           // TAG_BANNED = 39;
			"dnd",              // TAG_DND = 40;
			"tcp",              // TAG_TCP = 41;
			"menunode",         // TAG_MENUNODE = 42;
			"skin",             // TAG_SKIN = 43;
			"proxy",            // TAG_PROXY = 44;
			"host",             // TAG_HOST = 45;
			"port",             // TAG_PORT = 46;
			"authenticate",     // TAG_AUTHENTICATE = 47;
			"username",         // TAG_USERNAME = 48;
			"password",         // TAG_PASSWORD = 49;
			"bounds",           // TAG_BOUNDS = 50;
			"main",             // TAG_MAIN = 51;
			"live",             // TAG_LIVE = 52;
			"layout",           // TAG_LAYOUT = 53;
			"alwaysontop",      // TAG_ALWAYSONTOP = 54;
			"advertisement",    // TAG_ADVERTISEMENT = 55;
			"content",          // TAG_CONTENT = 56;
			"description",      // TAG_DESCRIPTION = 57;
			"keywords",         // TAG_KEYWORDS = 58;
			"oskin",            // TAG_OSKIN = 59;
			"skintest",         // TAG_SKINTEST = 60;
			"udp",              // TAG_UDP = 61;
			"debug",            // TAG_DEBUG = 62;
			"token",            // TAG_TOKEN = 63;
			"http",             // TAG_HTTP = 64;
			"application",      // TAG_APPLICATION = 65;
			"sdata",            // TAG_SDATA = 66;
			"dictionary",       // TAG_DICTIONARY = 67;
			"lnetmask",         // TAG_LNETMASK = 68;
			"enetmask",         // TAG_ENETMASK = 69;
			"oem",              // TAG_OEM = 70;
			"options",          // TAG_OPTIONS = 71;
			"close",            // TAG_CLOSE = 72;
			"show",             // TAG_SHOW = 73;
			"action",           // TAG_ACTION = 74;
			"warn",             // TAG_WARN = 75;
			"node",             // TAG_NODE = 76;
			"bandwidth",        // TAG_BANDWIDTH = 77;
			"throttle",         // TAG_THROTTLE = 78;
			"bps",              // TAG_BPS = 79;
			"local",            // TAG_LOCAL = 80;
			"external",         // TAG_EXTERNAL = 81;
			"version",          // TAG_VERSION = 82;
			"state",            // TAG_STATE = 83;
			"socks",            // TAG_SOCKS = 84;
			"wizard",           // TAG_WIZARD = 85;
			"status",           // TAG_STATUS = 86;
			"message",          // TAG_MESSAGE = 87;
			"available",        // TAG_AVAILABLE = 88;
			"away",             // TAG_AWAY = 89;
			"na",               // TAG_NA = 90;
			"busy",             // TAG_BUSY = 91;
			"brb",              // TAG_BRB = 92;
			"link",             // TAG_LINK = 93;
			"hilite",           // TAG_HILITE = 94;
			"sort",             // TAG_SORT = 95;
			"idle",             // TAG_IDLE = 96;
			"extension",        // TAG_EXTENSION = 97;
			"contacts",         // TAG_CONTACTS = 98;
			"display",          // TAG_DISPLAY = 99;
			"zoneuid",          // TAG_ZONEUID = 100;
			"collapse",         // TAG_COLLAPSE = 101;
			"hash",             // TAG_HASH = 102;
			"email",            // TAG_EMAIL = 103;
			"mapping",          // TAG_MAPPING = 104;
			"client",           // TAG_CLIENT = 105;
			"subscriber",       // TAG_SUBSCRIBER = 106;
			"invitations",      // TAG_INVITATIONS = 107;
			"invite",           // TAG_INVITE = 108;
			"id",               // TAG_ID = 109;
			"time",             // TAG_TIME = 110;
			"guide",            // TAG_GUIDE = 111;
			"webshare",         // TAG_WEBSHARE = 112;
			"theme",            // TAG_THEME = 113;
			"file",             // TAG_FILE = 114;
			"mode",             // TAG_MODE = 115;
			"static",           // TAG_STATIC = 116;
			"emoticons",        // TAG_EMOTICONS = 117;
			"history",          // TAG_HISTORY = 118;
			"details",          // TAG_DETAILS = 119;
			"offline",          // TAG_OFFLINE = 120;
			"nonim",            // TAG_NONIM = 121;
			"ban",              // TAG_BAN = 122;
			"protocol",         // TAG_PROTOCOL = 123;
			"reason",           // TAG_REASON = 124;
			"groups",           // TAG_GROUPS = 125;
			"splitter",         // TAG_SPLITTER = 126;
			"empty",            // TAG_EMPTY = 127;
			"production"        // TAG_PRODUCTION = 128;
	};

	/**
	 * parseConfig will call SAX to read the config file.
	 *
	 * @param filename name of the config file
	 * @param server   reference to the Qnext server to update
	 * @return true if success, false if failed
	 */
	public boolean parseConfig(String filename, QnextServer server) {
		// Timed from before the Parser is built, so the debug figure includes setup as well as
		// parsing.
		long startTime = System.currentTimeMillis();
		try {
			// tagNames is handed to the Parser so each tag name can be turned into a token; the
			// token's value is what the switch statements compare with the TAG_ constants.
			Parser saxParser = new Parser(this, tagNames);
			// server and rootConfig must be set before parse starts because the callbacks use both
			// right away. Other handler fields are not reset here, so a second call on the same
			// instance begins with whatever the first left behind.
			this.server = server;
			rootConfig = server.getAccountManager();
			// Returns true only when the whole file is read without a caught exception; every
			// object built so far has already been attached to the server and account manager.
			saxParser.parse(filename);
			return true;
		} catch (IOException e) {
			// A file that cannot be read gives false after the stack trace.
			e.printStackTrace();
		} catch (org.xml.sax.SAXException se) {
			// checkVersion sets outOfDate before it throws, so that expected abort stays silent
			// while any other SAX error is printed. The caller can use isOutOfDate to tell the two
			// apart.
			if (!isOutOfDate())
				se.printStackTrace();
		} finally {
			// The finally block runs after success and after each caught failure. Debug tokens
			// read from the file are already registered by then, so a config debug token in the
			// file turns on these messages.
			if (!hasToken && server.hasDebugToken("config"))
				System.out.println("Configuration file did not contain a qnext token");
			// Example: a start at 1000 ms and an end at 1042 ms prints 42.
			long endTime = System.currentTimeMillis();
			if (server.hasDebugToken("config"))
				System.out.println("Parsing XML required: " + (endTime - startTime) + " millseconds");
		}
		// Reached only after one of the two caught exceptions.
		return false;
	}

	/**
	 * isOutOfDate will indicate if the config file is from an older
	 * incompatible version.
	 *
	 * @return true if out of date
	 */
	public boolean isOutOfDate() {
		// Stays false unless checkVersion rejected a version during the last parse on this
		// instance.
		return outOfDate;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrelix.sax.SAXHandler#startElement(int)
	 */
	@Override
	public void startElement(int token)
			throws SAXException {
		// Only tags that need an object or a flag set up before their text or children arrive are
		// handled here; all other tags are ignored on start.
		switch (token) {
			case TAG_QNEXT:
				// Records that the root element was seen, which the debug check in parseConfig
				// reports on.
				hasToken = true;
				break;
			case TAG_ACCOUNT:   // something to be kicked off
				// A new account is tied to rootConfig, and a fresh node stack replaces any left by
				// the previous account.
				accountConfig = new Account(rootConfig);
				nodeStack = new ArrayList();
				break;
			case TAG_PEERS:
				inPeers = true;
				break;
			case TAG_KNOWN:
				// Pushes the account's known node so groups and peers nested in it use it as their
				// parent.
				nodeStack.add(accountConfig.getPeerTree().getKnownNode());
				break;
			case TAG_GROUP:
				// A group is pushed at once so peers nested inside it find it on top of the stack;
				// it is only added to the tree when it closes.
				currentPeer = new PeerNode(accountConfig.getPeerTree(), "",
						-103, 6);
				nodeStack.add(currentPeer);
				break;
			case TAG_PEER:
				// A peer is not pushed because it never holds children; its menu pair is cleared
				// so menunode children start empty.
				currentPeer = new PeerNodeClient(accountConfig.getPeerTree(), "",
						0, 22);
				menuName = null;
				menuData = null;
				break;
			case TAG_EMAIL:
				// An email contact is handled like a peer; its address arrives later as the uid
				// text and is used on close to look up an existing UID.
				currentPeer = new EmailContact(accountConfig.getPeerTree(), "", 4);
				menuName = null;
				menuData = null;
				break;
			case TAG_ZONE:
				// Only a zone inside account/zones creates a zone object; zone elements under
				// mappings or peers leave zoneConfig untouched and are read only as text.
				if (tokenPath(new int[] {TAG_ACCOUNT, TAG_ZONES, TAG_ZONE})) {
					zoneConfig = new PeerZone(server);
				}
				break;
			case TAG_SERVICE:
				// A service object is created only inside zone/services and is bound to the
				// current zoneConfig.
				if (tokenPath(new int[] {TAG_ZONE, TAG_SERVICES, TAG_SERVICE})) {
					serviceConfig = new ServiceNode(server, zoneConfig);
				}
				break;
			case TAG_ANCHOR:
				// Default anchor, which the anchor's x, y, w and h children may overwrite.
				anchorRect = new Rectangle(0, 0, 100, 100);
				break;
			case TAG_BANNED:
				inBanned = true;
				break;
			case TAG_BOUNDS:
				// Bounds default; endElement hands this to the account only under main or
				// collapse.
				boundsRect = new Rectangle(-1, -1, 0, 0);
				break;
			case TAG_ANONYMOUS:
				// Pushes the anonymous node; a known element nested inside it is pushed on top of
				// it.
				nodeStack.add(accountConfig.getPeerTree().getAnonymousNode());
				break;
			case TAG_LIVE:
				// Clears the live pair so a half pair from an earlier live element cannot be
				// combined with this one.
				if (tokenPath(new int[] {TAG_EXTENSION, TAG_LIVE})) {
					liveName = null;
					liveValue = null;
				}
				break;
			case TAG_EMOTICONS:
				// Emoticon settings are reset before the file child is read, so the account keeps
				// only what this element sets.
				if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_EMOTICONS}))
					accountConfig.getSettings().reset();
				break;
			case TAG_APPLICATION:
				// Clears the http pair for the same reason as the live pair.
				if (tokenPath(new int[]{TAG_HTTP, TAG_APPLICATION})) {
					httpName = null;
					httpValue = null;
				}
				break;
		}
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrelix.sax.SAXHandler#endElement(int)
	 */
	@Override
	public void endElement(int token)
			throws SAXException {
		// Commits what startElement and characters built; most cases also clear the field so later
		// text cannot reach a closed object.
		switch (token) {
			case TAG_ACCOUNT:
				// Every closed account is added whether or not any children were read; nulling the
				// stack means peer elements outside an account would fail.
				rootConfig.addItem(accountConfig);
				accountConfig = null;
				nodeStack = null;
				break;
			case TAG_BANNED:
				inBanned = false;
				break;
			case TAG_PEERS:
				inPeers = false;
				break;
			case TAG_EMAIL:
			case TAG_PEER:
				// The parent is whatever sits on top of the stack, such as an enclosing group, the
				// known node or the anonymous node.
				if (inPeers) {
					PeerNode parentNode = (PeerNode) nodeStack.get(nodeStack.size() - 1);
					// Only a parent whose UID is -103 gets the node added to the tree; group nodes
					// are built with -103 passed to their constructor. For any other parent the
					// node is not added, but currentPeer still moves to that parent.
					if (parentNode.getUID() == -103) {
						if (currentPeer.isEmailClient()) {
							// Email node, does an uid exist for this email address?
							int ouid = accountConfig.getPeerTree().findUid(((EmailContact) currentPeer).getEmail());
							if (ouid != 0)
								// Yes, reuse it.
								currentPeer.changeUID(ouid);
						}
						accountConfig.getPeerTree().addNode(parentNode, currentPeer);
					}
					// Moving back to the parent lets the group's own name or zone text that
					// follows its children be applied to the group.
					currentPeer = parentNode;
				}
				// A ban entry takes the name and UID of currentPeer, plus the time and optional
				// reason read from the banned peer's children.
				if (inBanned) {
					// Banned entries go into the ban list
					String name = currentPeer.getName();
					int uid = currentPeer.getUID();
					PeerHistoryEntry bannedEntry = accountConfig.getBanList().addEntry(name, uid, bannedTime);
					if (bannedNote != null)
						bannedEntry.setReason(bannedNote);
					// Resets so the next banned entry does not inherit this one's time or reason.
					bannedTime = 0;
					bannedNote = null;
				}
				break;
			case TAG_GROUP:
				// Pops the group itself, then attaches it to the new top. A node must lie below it
				// on the stack; for example [known, groupA] becomes [known] and groupA is added
				// under known.
				nodeStack.remove(nodeStack.size() - 1);
				PeerNode parentNode = (PeerNode) nodeStack.get(nodeStack.size() - 1);
				accountConfig.getPeerTree().addNode(parentNode, currentPeer);
				currentPeer = parentNode;
				break;
			case TAG_KNOWN:
				// restore the parent node
				nodeStack.remove(nodeStack.size() - 1);
				currentPeer = (PeerNode) nodeStack.get(nodeStack.size() - 1);
				break;
			case TAG_ZONE:
				// register is called with the server and false; zoneConfig is cleared whether or
				// not it registered, so a failed zone is dropped.
				if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE})) {
					// Only zones that register successfully are added to the account
					if (zoneConfig.register(server, false) != null)
						accountConfig.getZones().addZone(zoneConfig);
					zoneConfig = null;
				}
				break;
			case TAG_SERVICE:
				// The service's name must be read before it closes because createService looks it
				// up by that name; the live service is set before the node is added to the zone.
				if (tokenPath(new int[] {TAG_ZONE, TAG_SERVICES, TAG_SERVICE})) {
					// Convert our ServiceNode configuration into a live PeerService and attach it to the zone
					PeerService psvc = server.createService(serviceConfig.getName());
					serviceConfig.setPeerService(psvc);
					zoneConfig.addService(serviceConfig);
					serviceConfig = null;
				}
				break;
			case TAG_ANCHOR:
				// The anchor is given to whichever service is open, so anchor elements must sit
				// inside a service.
				serviceConfig.setAnchor(anchorRect);
				anchorRect = null;
				break;

			case TAG_BOUNDS:
				// Each path is checked on its own: bounds under main become index 0 and bounds
				// under collapse become index 1; bounds anywhere else are read and then dropped.
				int[] tagPath0 = {TAG_MAIN, TAG_BOUNDS};
				int[] tagPath1 = {TAG_COLLAPSE, TAG_BOUNDS};
				if (tokenPath(tagPath0))
					accountConfig.setBounds(boundsRect, 0);
				if (tokenPath(tagPath1))
					accountConfig.setBounds(boundsRect, 1);
				boundsRect = null;
				break;
			case TAG_ANONYMOUS:
				// Empties the whole stack and drops the anonymous node, so peer elements after it
				// need a new known or anonymous start to have a parent.
				nodeStack.clear();
				break;
			case TAG_LIVE:
				if (tokenPath(new int[] {TAG_EXTENSION, TAG_LIVE})) {
					// A live extension is stored only when both name and data were seen; either
					// way the pair is cleared.
					if (liveValue != null && liveName != null)
						accountConfig.setExtension(liveName, liveValue);
					liveName = null;
					liveValue = null;
				}
				break;
			case TAG_APPLICATION:
				if (tokenPath(new int[] {TAG_HTTP, TAG_APPLICATION})) {
					// Same rule for http applications: both halves needed, then both cleared.
					if (httpValue != null && httpName != null)
						accountConfig.putHttpConfig(httpName, httpValue);
					httpName = null;
					httpValue = null;
				}
				break;
			case TAG_MAPPING:
				if (tokenPath(new int[] {TAG_EXTERNAL, TAG_MAPPING})) {
					// Commits the mapping from the three text values read under it; values that
					// never arrived pass as null, or for the zone as the previous number.
					accountConfig.getMappings().addMapping(mappingClient, mappingSubscriber, mappingZone);
					mappingClient = null;
					mappingSubscriber = null;
				}
				break;
			case TAG_INVITE:
				if (tokenPath(new int[] {TAG_INVITATIONS, TAG_INVITE})) {
					// The invite goes to the zone currently open, so invitations must sit inside a
					// zones/zone element; only the id is reset afterwards.
					zoneConfig.getSharing().addInvite(inviteId, inviteTime);
					inviteId = null;
				}
				break;
		}
	}

	/**
	 * applyMenuData will try to apply the menu for node data.  If found, it applies the data
	 * to the specific node or account option.
	 *
	 * @param nodeData true to attach it to a live node
	 */
	private void applyMenuData(boolean nodeData) {
		// Called after each half of a menu pair arrives; it does nothing until both halves are
		// present, so name and data may come in either order.
		if (menuName == null || menuData == null)
			return;
		// Searches the external node menus in order and applies the data to the first whose name
		// matches, ignoring case.
		ServiceManager manager = server.getExternalNodeMenus();
		for (int i = 0; i < manager.size(); i++) {
			PeerNodeMenu menu = (PeerNodeMenu) manager.get(i);
			if (menu.getName().equalsIgnoreCase(menuName)) {
				// Located, apply data
				try {
					// For menunode data the menu is keyed by the current peer's UID; for node data
					// it is keyed by the account's uid, so that uid must be read before the node
					// element.
					if (nodeData)
						menu.setNodeData(currentPeer.getUID(), menuData);
					else
						menu.setConfigurationData(accountConfig.getUid(), menuData);
				} catch (Exception e) {
					// A failure inside the menu is printed and dropped, and parsing goes on.
					e.printStackTrace();
				}
				break;
			}
		}
		// The pair is cleared even when no menu matched, so unmatched data never carries into the
		// next pair.
		menuName = null;
		menuData = null;
	}

	/**
	 * checkVersion will check to see if the version of the config file is out of date.  If it is,
	 * it throws an exception, which indicates the parse should stop and recreate the file.
	 *
	 * @throws SAXException
	 */
	public void checkVersion()
			throws SAXException {
		// Example: text 1000 is below 1001, so outOfDate becomes true and parsing stops; 1001 or
		// higher returns normally.
		if (configVersion < 1001) {
			outOfDate = true;
			// Throwing ends the parse. parseConfig then returns false without a stack trace
			// because outOfDate is set.
			throw new SAXException("config.xml version out of date. A new config.xml will be generated...");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrelix.sax.SAXHandler#characters(java.lang.String)
	 */
	@Override
	public void characters(String content)
			throws SAXException {
		// Branches are tried from top to bottom, and the first path tokenPath accepts takes the
		// text. Numeric values are trimmed before parsing, and Integer.parseInt or Long.parseLong
		// throw NumberFormatException on non-numeric text.
		if (tokenPath(new int[] {TAG_QNEXT, TAG_VERSION})) {
			// Example: text " 1001\n" trims to 1001, which passes checkVersion.
			configVersion = Integer.parseInt(content.trim());
			checkVersion();
			return;
		} else if (tokenPath(new int[]{TAG_QNEXT, TAG_OEM})) {
			// The OEM id is stored before checkVersion runs against the current configVersion. If
			// oem comes before version, configVersion is still 1000 and the parse stops, so
			// version has to come first.
			server.setOemId(Integer.parseInt(content.trim()));
			checkVersion();
			return;
		} else if (tokenPath(new int[]{TAG_QNEXT, TAG_PRODUCTION})) {
			// Example: production text false makes notProduction true, which the later password
			// branch compares against.
			notProduction = !parseBoolean(content);
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_SKIN})) {
			server.setSkinName(content);
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_SKINTEST})) {
			server.setUserName(content);
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_LOCAL, TAG_THROTTLE})) {
			// Throttle slot 1 is read from local, slot 2 from external and slot 3 from proxy; each
			// has a throttle flag and a bps value.
			server.getThrottle(1).setThrottle(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_LOCAL, TAG_BPS})) {
			server.getThrottle(1).setBps(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_EXTERNAL, TAG_THROTTLE})) {
			server.getThrottle(2).setThrottle(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_EXTERNAL, TAG_BPS})) {
			server.getThrottle(2).setBps(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_PROXY, TAG_THROTTLE})) {
			server.getThrottle(3).setThrottle(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_BANDWIDTH, TAG_PROXY, TAG_BPS})) {
			server.getThrottle(3).setBps(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_DEBUG, TAG_TOKEN})) {
			// Each token element registers one debug token, which is how config debug output in
			// parseConfig gets turned on.
			server.addDebugToken(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_EXTERNAL, TAG_MAPPING, TAG_CLIENT})) {
			// Mapping parts are only stored here; endElement combines them when the mapping
			// closes.
			mappingClient = content;
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_EXTERNAL, TAG_MAPPING, TAG_SUBSCRIBER})) {
			mappingSubscriber = content;
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_EXTERNAL, TAG_MAPPING, TAG_ZONE})) {
			mappingZone = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ZONE, TAG_INVITATIONS, TAG_INVITE, TAG_ID})) {
			// Invitation parts are only stored here; endElement hands them to the open zone.
			inviteId = content;
			return;
		} else if (tokenPath(new int[] {TAG_ZONE, TAG_INVITATIONS, TAG_INVITE, TAG_TIME})) {
			inviteTime = Long.parseLong(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_NAME})) {
			accountConfig.setName(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_PASSWORD})) {
			// Decodes only when the server's production state equals notProduction. Example: with
			// no production element notProduction is false, so decoding happens only when
			// isProduction() returns false.
			if (QnextServer.isProduction() == notProduction)
				accountConfig.decodePassword(content);
			return;
		}

			/* Options */
		else if (tokenPath(new int[] {TAG_BOUNDS, TAG_X})) {
			// Writes into the rectangle created at bounds start; a bounds child outside a bounds
			// element would find it null.
			boundsRect.x = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_BOUNDS, TAG_Y})) {
			boundsRect.y = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_BOUNDS, TAG_W})) {
			boundsRect.width = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_BOUNDS, TAG_H})) {
			boundsRect.height = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_ZONEUID})) {
			// The active zone is chosen by UID, and it can be set before the zone itself has been
			// read.
			accountConfig.getZones().setActiveZone(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_THEME, TAG_NAME})) {
			accountConfig.getLayout().setName(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_THEME, TAG_STATIC, TAG_FILE})) {
			// The static file and mode under the account's theme are kept apart from the theme
			// name.
			accountConfig.getLayout().setStaticFile(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_THEME, TAG_STATIC, TAG_MODE})) {
			accountConfig.getLayout().setStaticMode(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_EMOTICONS, TAG_FILE})) {
			// Set after the emoticon settings were reset at the element's start.
			accountConfig.getSettings().setFile(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_MAIN, TAG_ALWAYSONTOP})) {
			accountConfig.setAlwaysOnTop(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_MAIN, TAG_SPLITTER})) {
			accountConfig.setSplitter(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_MAIN, TAG_STATE})) {
			accountConfig.setMainState(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_MENUNODE, TAG_NAME})) {
			// Menunode pairs belong to the current peer; applyMenuData acts once the second half
			// arrives. No return is needed because no later branch would run.
			menuName = content;
			applyMenuData(true);
		} else if (tokenPath(new int[] {TAG_MENUNODE, TAG_DATA})) {
			menuData = content;
			applyMenuData(true);
		} else if (tokenPath(new int[] {TAG_NODE, TAG_NAME})) {
			// Node pairs are stored as account configuration, keyed by the account uid.
			menuName = content;
			applyMenuData(false);
		} else if (tokenPath(new int[] {TAG_NODE, TAG_DATA})) {
			menuData = content;
			applyMenuData(false);
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_UID})) {
			// The account uid is also the key applyMenuData uses for node data.
			accountConfig.setUid(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_UID})) {
			accountConfig.setUid(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNTS, TAG_ACCOUNT, TAG_VALIDATED})) {
			accountConfig.setValidated(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_QNEXT, TAG_ACCOUNTS, TAG_ACTIVE})) {
			// The active key is set on the account manager, outside any single account.
			rootConfig.setLastKey(Integer.parseInt(content.trim()));
			return;
		} else if ((tokenPath(new int[] {TAG_PEER, TAG_NAME})) ||
				(tokenPath(new int[] {TAG_EMAIL, TAG_NAME})) ||
				(tokenPath(new int[] {TAG_GROUP, TAG_NAME}))) {
			// One branch covers peers, email contacts and groups, because each is held in
			// currentPeer while its element is open.
			currentPeer.setName(content);
			return;
		} else if (tokenPath(new int[] {TAG_EMAIL, TAG_UID})) {
			// Email node
			((EmailContact) currentPeer).setEmail(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_PEER, TAG_UID})) {
			// A peer's numeric UID is taken as read; only email contacts are checked against
			// existing UIDs on close.
			currentPeer.setUID(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_BANNED, TAG_PEER, TAG_TIME})) {
			// Ban time and reason are held until the banned peer closes and its ban entry is made.
			bannedTime = Long.parseLong(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_BANNED, TAG_PEER, TAG_REASON})) {
			bannedNote = content.trim();
			return;
		} else if ((tokenPath(new int[] {TAG_PEER, TAG_ZONE, TAG_UID})) ||
				(tokenPath(new int[] {TAG_GROUP, TAG_ZONE, TAG_UID})) ||
				(tokenPath(new int[] {TAG_EMAIL, TAG_ZONE, TAG_UID}))) {
			// The zone UIDs listed under a peer, group or email contact are added to that node's
			// zones with the flag false.
			currentPeer.zones.addZone(Integer.parseInt(content.trim()), false);
			return;
		} else if (tokenPath(new int[] {TAG_PEERS, TAG_ANONYMOUS, TAG_KNOWN, TAG_ZONE, TAG_UID})) {
			// Zone UIDs for the known node nested in anonymous go straight to the tree's known
			// node rather than through currentPeer.
			accountConfig.getPeerTree().getKnownNode().zones.addZone(Integer.parseInt(content.trim()), false);
			return;
		} else if (tokenPath(new int[] {TAG_PEERS, TAG_GROUPS, TAG_NAME})) {
			// Each group name under peers/groups is added to the account's group list, trimmed.
			accountConfig.getGroupList().addGroup(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_PEERS, TAG_ANONYMOUS, TAG_ZONE, TAG_UID})) {
			accountConfig.getPeerTree().getAnonymousNode().zones.addZone(Integer.parseInt(content.trim()), false);
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_NAME})) {
			// Zone name, uid and hash are trimmed before they are stored on the zone being built.
			zoneConfig.setName(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_UID})) {
			zoneConfig.setUid(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_HASH})) {
			zoneConfig.setHash(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_WEBSHARE})) {
			zoneConfig.setWebShare(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_WIZARD})) {
			zoneConfig.setWizard(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_ADVERTISEMENT, TAG_ACTIVE})) {
			// Advertisement flags and text are stored on the zone's info object; description and
			// keywords are kept untrimmed.
			zoneConfig.getInfo().setActive(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_ADVERTISEMENT, TAG_CONTENT})) {
			zoneConfig.getInfo().setContent(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_ADVERTISEMENT, TAG_DESCRIPTION})) {
			zoneConfig.getInfo().setDescription(content);
			return;
		} else if (tokenPath(new int[] {TAG_ZONES, TAG_ZONE, TAG_ADVERTISEMENT, TAG_KEYWORDS})) {
			zoneConfig.getInfo().setKeywords(content);
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_NAME})) {
			// The service name set here is later passed to createService when the service closes.
			serviceConfig.setName(content);
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_WIDTH})) {
			serviceConfig.setWidth(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_HEIGHT})) {
			serviceConfig.setHeight(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_TOP})) {
			serviceConfig.setTop(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_LEFT})) {
			serviceConfig.setLeft(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_X})) {
			// Anchor fields overwrite the 0,0,100,100 default set at anchor start.
			anchorRect.x = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_Y})) {
			anchorRect.y = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_W})) {
			anchorRect.width = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_H})) {
			anchorRect.height = Integer.parseInt(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_DATA})) {
			serviceConfig.setData(content);
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_SDATA})) {
			serviceConfig.setServerData(content);
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_UID})) {
			// A service's uid element becomes its local id.
			serviceConfig.setLocalId(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_SERVICES, TAG_SERVICE, TAG_HASH})) {
			serviceConfig.setHash(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_HTTP, TAG_APPLICATION, TAG_NAME})) {
			// Http name and data are held until the application element closes.
			httpName = content;
			return;
		} else if (tokenPath(new int[] {TAG_HTTP, TAG_APPLICATION, TAG_DATA})) {
			httpValue = content;
			return;
		} else if (tokenPath(new int[] {TAG_EXTENSION, TAG_LIVE, TAG_NAME})) {
			// Live name and data are held until the live element closes.
			liveName = content;
			return;
		} else if (tokenPath(new int[] {TAG_EXTENSION, TAG_LIVE, TAG_DATA})) {
			liveValue = content;
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_DISPLAY})) {
			// Contact display options are written straight to the account's displayOptions field.
			accountConfig.displayOptions.setDisplay(content);
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_DETAILS})) {
			accountConfig.displayOptions.setDetails(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_OFFLINE})) {
			accountConfig.displayOptions.setOffline(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_NONIM})) {
			accountConfig.displayOptions.setNonIm(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_BAN})) {
			accountConfig.displayOptions.setBan(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_EMPTY})) {
			accountConfig.displayOptions.setEmpty(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CONTACTS, TAG_SORT, TAG_PROTOCOL})) {
			accountConfig.displayOptions.setSortProtocol(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CLOSE, TAG_SHOW})) {
			accountConfig.displayOptions.setCloseShow(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CLOSE, TAG_ACTION})) {
			accountConfig.displayOptions.setCloseAction(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_OPTIONS, TAG_CLOSE, TAG_WARN})) {
			accountConfig.displayOptions.setCloseWarn(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_STATUS})) {
			// Account state values are applied directly, with status and idle parsed as integers.
			accountConfig.setStatus(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_LINK})) {
			accountConfig.setLink(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_HILITE})) {
			accountConfig.setHilite(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_SORT})) {
			accountConfig.setSort(parseBoolean(content));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_IDLE})) {
			accountConfig.setIdle(Integer.parseInt(content.trim()));
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_MESSAGE, TAG_AVAILABLE})) {
			// Both the available and history message elements feed setStatusMessage with trimmed
			// text.
			accountConfig.setStatusMessage(content.trim());
			return;
		} else if (tokenPath(new int[] {TAG_ACCOUNT, TAG_STATE, TAG_MESSAGE, TAG_HISTORY})) {
			accountConfig.setStatusMessage(content.trim());
			return;
		}
	}
}
