package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * A shared zone. It tracks the threads attached to it, holds its services, and serves HTTP
 * resources through them.
 */
public final class PeerZone implements PeerThread.ShutdownListener, HTTPService,
		HTTPAuthenticate {

	private String name = ""; // default value
	private int uid = 0;
	private final List services = Collections
			.synchronizedList(new ArrayList());
	private Advertisement info = new Advertisement();
	private boolean wizard = false;
	private String hash = null;
	private boolean webShare = true;
	private boolean connected = false;
	private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
	private PeerThreadRegistry threads = new PeerThreadRegistry();
	/**
	 * Static, so every zone notifies every registered listener.
	 */
	private static final List listeners = Collections
			.synchronizedList(new ArrayList());
	private QnextServer server;
	private ZoneResourceHandler resourceHandler;

	// sharing data
	private InvitationList sharing = new InvitationList();
	private boolean supported = false;
	private boolean hidden = false;
	private boolean archived = false;
	
	public PeerZone(final QnextServer server) {
		this.server = server;
		this.resourceHandler = new ZoneResourceHandler(server, this);
	}

	public static void addListener(final ServiceChangeListener l) {
		listeners.add(l);
	}

	public static void removeListener(final ServiceChangeListener l) {
		listeners.remove(l);
	}

	public static String buildUrl(final int uid, final String handle) {
		final String domain = QnextServer.isProduction()
				? "zones-alt.example" : "zones.example";
		return "http://" + uid + "." + domain + "/" + uid + "/" + handle + "/";
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public boolean isArchived() {
		return archived;
	}
	
	public void setArchived(boolean archived) {
		this.archived = archived;
	}
	
	public InvitationList getSharing() {
		return sharing;
	}

	private void notifyListeners() {
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				final ServiceChangeListener l = (ServiceChangeListener) listeners
						.get(i);

				l.onServiceChanged(this, threads.getCount());
			}
		}
	}

	public String toString() {
		return name;
	}

	public DefaultMutableTreeNode getTreeNode() {
		return node;
	}

	public String getName() {
		return name;
	}

	public void setName(final String val) {
		// getName returns the sanitized form, not the value passed in.
		name = qnext.gui.contacts.ContactActions.sanitizeFileName(val);
	}

	public boolean isWizard() {
		return wizard;
	}

	public void setWizard(final boolean val) {
		wizard = val;
	}

	public Advertisement getInfo() {
		return info;
	}

	public boolean isWebShare() {
		return webShare;
	}

	public void setWebShare(final boolean val) {
		webShare = val;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String val) {
		// The text "null", in any case, becomes null. writeXml prints a null hash as "null", so it
		// reads back as null.
		if (val != null)
			if (val.equalsIgnoreCase("null"))
				val = null;

		hash = val;
	}

	public void moveSharingFrom(final PeerZone pm) {
		// Transfers ownership: the source zone is left with a null sharing list.
		sharing = pm.sharing;
		pm.sharing = null;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(final int val) {
		uid = val;
	}

	/**
	 * Registers using the current hash and stores the returned one, and only then restarts the
	 * services.
	 */
	public void refreshHash() {
		// register the zone under a new hash
		hash = server.getHttpClient().register(getHash(), this);

		// tell services we are available again
		synchronized (services) {
			for (int i = 0; i < services.size(); i++) {
				final ServiceNode node = (ServiceNode) services.get(i);

				node.start();
			}
		}
	}

	/**
	 * Registers the zone under its hash, or under a new one when it has none, and keeps the
	 * hash it got; with start its services are started as well, as refreshHash does.
	 * @return The hash the zone is registered under.
	 */
	public String register(final QnextServer srv, final boolean start) {
		if (start) {
			refreshHash();
		}
		else {
			hash = srv.getHttpClient().register(getHash(), this);
		}
		return hash;
	}

	/**
	 * The zone path is unregistered before the services are stopped.
	 */
	public void unloadServices(final boolean disco) {
		// free the unique path
		server.getHttpClient().unregister(getHash());

		// dispose of the service nodes
		synchronized (services) {
			for (int i = 0; i < services.size(); i++) {
				final ServiceNode node = (ServiceNode) services.get(i);

				node.stop(disco);
			}
		}
	}

	public void setConnected(final boolean val) {
		connected = val;
	}

	public boolean isConnected() {
		return connected;
	}

	public void attachThread(final PeerThread t) {
		// While the zone is marked connected, every new thread is aborted. Otherwise the thread is
		// tracked and listeners get the new count.
		if (isConnected()) {
			// already connected: abort the new thread
			t.abort();
		}
		else {
			// track the thread and listen for its shutdown
			t.addShutdownListener(this);
			threads.addThread(t);

			notifyListeners();
		}
	}

	public PeerNodeClient[] getClients() {
		return threads.getClients(server);
	}

	public int getThreadCount() {
		return threads.getCount();
	}

	public void threadShutDownCallback(final PeerThread t) {
		threads.removeThread(t);

		notifyListeners();
	}

	private PeerThread findThread(final int hostserviceuid) {
		return threads.findFreeThread(hostserviceuid);
	}

	public boolean hasThread(final int hostserviceuid) {
		return findThread(hostserviceuid) != null;
	}

	public void stopThread(final int uid) {
		// locate the thread serving the uid
		final PeerThread t = findThread(uid);

		if (t != null) {
			// stop the thread
			t.abort();
		}
	}

	public ServiceNode findService(final int local_uid) {
		// A synchronized list does not lock iteration on its own, so the loop holds the list's
		// monitor.
		synchronized (services) {
			for (int i = 0; i < services.size(); i++) {
				final ServiceNode node = (ServiceNode) services.get(i);

				if (node.getLocalId() == local_uid)
					return node;
			}
			return null;
		}
	}

	public int getServiceCount() {
		return services.size();
	}

	public Object[] getServiceArray() {
		return services.toArray();
	}

	public ServiceNode getService(final int i) {
		return (ServiceNode) services.get(i);
	}

	public boolean addService(final ServiceNode sn) {
		return services.add(sn);
	}

	/**
	 * Returns the last service of the zone whose configuration marks it as
	 * the main service, or as an instanced service when intstanceCheck is set.
	 * 
	 * @param srv            server providing the host services and configurations
	 * @param intstanceCheck if true, instanced services are accepted as well
	 * @return ServiceNode The service to be used for the current zone
	 * 
	 */
	public ServiceNode findActiveService(QnextServer srv, boolean intstanceCheck) {
		// Works on a snapshot array, so the list is not locked while the server is queried. There
		// is no break, so the last matching service wins.
		ServiceNode currentService = null;
		Object[] nodes = this.getServiceArray();
		for (int i = 0; i < nodes.length; i++) {

			// get the service node
			ServiceNode s = (ServiceNode) nodes[i];
			// look up the service implementation
			PeerService f = (PeerService) srv.getHostServices().findByIdentification(s.getName());
			if (f != null) {
				// get the service configuration
				PeerConfiguration sc = (PeerConfiguration) srv.getHostConfigurations().findByIdentification(
						ServerServiceMessenger.getServiceKey(f));
				// A main service always matches; an instanced service matches only when
				// intstanceCheck is true.
				if (sc != null)
					if ((sc.isInstancedService() && intstanceCheck)
							||sc.isMainService()) {
						currentService = s;
					}
			}
		}
		return currentService;
	}

	/**
	 * Routes the newly connected peer thread to the service with the given id.
	 * 
	 * @param t
	 *            The extended peer thread connected to a service.
	 * @param uid
	 *            The local id of the service.
	 * @return true if the zone can service the program.
	 */
	public boolean routeThread(final PeerThread t, final int uid) {
		// locate the service according to the given parameter
		final ServiceNode sn = findService(uid);

		// pass the thread to the service
		if (sn == null)
			return false;
		return sn.attachThread(t);
	}

	public String getIdentification() {
		return getName();
	}

	public boolean processPost(final HTTPConnect h) {
		return false;
	}

	public boolean sendingResource(final HTTPConnect h, final String sp) {
		return true;
	}

	public void processChildConnection(final HTTPConnect ht,
			final int httpThreadId, final Socket peerSocket) {
		// no action
	}

	private boolean handleResource(final HTTPConnect h, final String sp) {
		return resourceHandler.handleRequest(services, h, sp);
	}

	/**
	 * Handles resource requests from clients.
	 * 
	 * 
	 */
	public boolean processResourceRequest(final HTTPConnect h) {
		return handleResource(h, h.getResource());
	}

	/**
	 * Handles the default get request by serving "/index.html".
	 * 
	 */
	public boolean processGet(final HTTPConnect h) {
		return handleResource(h, "/index.html");
	}

	public int getSupportLevel() {
		return 1;
	}

	public void setSupported(final boolean s) {
		supported = s;
	}

	public boolean isSupported() {
		return supported;
	}

	public boolean hasHttpService() {

		ServiceNode service = findActiveService(server, true);
		if (service != null) {
			HTTPService httpService = (HTTPService) service.getPeerService();
			if (httpService != null) {
				// Only bit 1 of the support level counts.
				return ((httpService.getSupportLevel() & 1) != 0);
			}

		}
		return false;

	}

	public long serverAuthenticationRequest(String userId, String password) {
		return 1;
	}

	public void writeXml(final QnextServer server, final OutputStreamWriter writer, int indent) throws IOException {
		// Hidden zones are left out of the file entirely.
		if (isHidden()) return;
				
		server.writeIndentedLine(writer, indent++, "<zone>");
		server.writeIndentedLine(writer, indent, "<name>"
				+ Utility.xmlEncode(getName()) + "</name>");
		server.writeIndentedLine(writer, indent, "<uid>" + getUid() + "</uid>");
		server.writeIndentedLine(writer, indent, "<wizard>" + isWizard()
				+ "</wizard>");
		server.writeIndentedLine(writer, indent, "<hash>" + getHash()
				+ "</hash>");
		server.writeIndentedLine(writer, indent, "<webshare>" + isWebShare()
				+ "</webshare>");
		server.writeIndentedLine(writer, 0, ""); // vertical spacer

		// write information block info
		info.writeXml(server, writer, indent);

		// write sharing node
		sharing.writeXml(server, writer, indent);
		
		// start service write
		server.writeIndentedLine(writer, indent++, "<services>");

		for (int i = 0; i < getServiceCount(); i++) {
			if (server.hasDebugToken("config")) {
				System.out.println("\t\tWriting out service: "
								+ getService(i).getName());
			}
			
			getService(i).writeXml(server, writer, indent, i + 1);
		}

		// end service write
		server.writeIndentedLine(writer, --indent, "</services>");
		
		server.writeIndentedLine(writer, --indent, "</zone>");
		server.writeIndentedLine(writer, 0, ""); // vertical spacer
		
		if (server.hasDebugToken("config")) {
			System.out.println("\t\tServices written");
		}
	}

	// The names callers use for the members above.
	public String getZoneName() { return getName(); }
}
