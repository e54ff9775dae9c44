package qnext.client.zone;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import javax.swing.JPanel;

import qnext.client.implement.PeerClient;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ServiceNode;
import qnext.services.api.ClientAPI;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ComponentLookup;

/**
 * ties one ServiceNode to a PeerClient and, when needed, a peer thread; state goes from STATE_IDLE
 * (the default 0) to STATE_PENDING once connect sends a request, then to STATE_CONNECTED when the
 * callback ends, whether setup worked or not
 */
public final class ZoneConnector implements PeerRequest.RequestCallback
{
	// constants

	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PENDING = 1;
	protected static final int STATE_CONNECTED = 2;

	// variables

	private JPanel panel;
	private PeerClient peerClient;
	private ZoneBindingRegistry owner;
	private ServiceNode service;
	private PeerThread peerThread;
	private ZoneLoader.ZoneLoadThread listener;

	private int state;

	// interface

	public ZoneConnector(ZoneBindingRegistry owner, JPanel panel, ServiceNode service)
	{
		// store the object references we are given
		this.panel = panel;
		this.service = service;
		this.peerClient = null;
		this.owner = owner;
		this.peerThread = null;
		this.listener = null;

		// check if anyone is trying to force class streaming
		if (!owner.getContext().hasDebugToken("streaming")) {
			// create the client for this service locally
			this.setClient(this.getServer().
				createClient(service.getClientName()));
		} else {
			// indicate that the client class streaming is being forced
			// on behalf of the service we are being asked to instantiate
			System.out.println("Client class streaming forced for: "
				+ service.getClientName());
		}
	}

	private QnextServer getServer()
	{
		return this.owner.getContext();
	}

	public ZoneExtension getSettings()
	{
		return this.owner.getZonePanel();
	}

	public int getState()
	{
		return this.state;
	}

	public ServiceNode getNode()
	{
		return this.service;
	}

	public boolean hasClient()
	{
		return (this.peerClient != null);
	}

	protected JPanel getPanel()
	{
		return this.panel;
	}

	public PeerClient getClient()
	{
		return this.peerClient;
	}

	protected PeerThread getThread()
	{
		return this.peerThread;
	}

	/**
	 * the constructor calls this unless the "streaming" debug token is set; until then peerClient
	 * stays null and connectCallback ends with reason 11
	 */
	public synchronized void setClient(PeerClient client)
	{
		// check if we are setting a client or clearing one
		this.peerClient = client;
		if (client != null) {
			try {
				// set our panel's minimum size and notify our owner
				this.panel.setMinimumSize(
					ClientProxyCalls.getMinimumSize(client));
				// failures from the client are printed, and peerClient stays set even if the size
				// or notify step throws
				this.owner.notifyPeers(client, true);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * must run on the Swing event thread; nothing is torn down unless a peer thread or client was stored
	 */
	public void disconnect()
	{
		// make sure we're on the event dispatch thread for swing
		Skin.validateThread();

		// only tear down if we have a peer thread or a client
		if ((this.peerThread != null) || (this.peerClient != null)) {
			// check if we have a client connection around and close it
			if (this.peerClient != null) {
				// close off the client, logging if zone debugging is on
				try {
					if (owner.getContext().hasDebugToken("zone")) {
						System.out.println("Closing client: " + ClientProxyCalls.getClientName(this.peerClient));
					}
	
					// only close the client if we got as far as connecting it
					if (this.getState() == ZoneConnector.STATE_CONNECTED) {
						synchronized (this) {
							ClientProxyCalls.closeClient(this.peerClient);
						}
					}
	
					if (owner.getContext().hasDebugToken("zone")) {
						System.out.println("Client: " + ClientProxyCalls.getClientName(this.peerClient) + " has been closed");
					}
				} catch (Throwable t) {
					// every Throwable is printed so the notify and abort below still run
					t.printStackTrace();
				}

				// notify the peers that we're detaching a client service
				this.owner.notifyPeers(this.peerClient, false);
			}

			// abort the peer thread we were using
			if (this.peerThread != null) {
				this.peerThread.abort();
			}
		}
	}

	public void setListener(ZoneLoader.ZoneLoadThread listener)
	{
		// store the listener thread that we should notify when we finish getting connected
		this.listener = listener;
	}

	/**
	 * a null request comes from connect() when the client needs no connection; peerThread then
	 * stays null and the thread setup below is skipped
	 */
	public void connectCallback(PeerRequest request, boolean success)
	{
		// if our zone extension is closed, abort any peer thread we were given
		if (this.getSettings().isClosed()) {
			// with the extension closed and a thread in the request, the thread is aborted and the
			// method returns before the finally block, so state is left as it was and the listener
			// is not woken
			PeerThread thread = (request != null) ? request.getThread() : null;
			if (thread != null) {
				thread.abort();
				return;
			}
		}

		// make sure we only notify our listener (if available) at the end of this method
		try {
			// make sure we have a thread in our request and that it's valid
			if (request != null) {
				// check if the request succeeded and has a peer thread for us to work with
				if ((!success) || (request.getThread() == null)) {
					// these early returns still run the finally block, so state becomes connected
					// and the listener is woken even on failure
					this.getSettings().terminateWithReason(10);
					return;
				}

				// check if we're missing a peer client needed to handle the request
				if (this.peerClient == null) {
					this.getSettings().terminateWithReason(11);
					return;
				}

				// store the peer thread we are given from our request
				this.peerThread = request.getThread();
			}

			// create a peer link parser for our client and this connector
			PeerLinkParser parser = new PeerLinkParser(this.peerClient, this);

			// check if we have a peer thread to use
			if (this.peerThread != null) {
				// assign a useful name to the thread we're going to use for debugging
				String tempname;
				// the string table entry uses %1 for the node id, %2 for the zone name and %3 for
				// the client name
				tempname = this.getServer().skin.findStringTableEntry("status.service.connection");
				tempname = Toolbox.replaceAll(tempname, "%1", Integer.toString(this.peerThread.getNodeId()));
				tempname = Toolbox.replaceAll(tempname, "%2", this.getSettings().getZoneData().getName());
				tempname = Toolbox.replaceAll(tempname, "%3", this.peerClient.getName());
				// the zone node id is sent before the service local id; the parser is attached
				// last, after the client-service flag and owner are set
				this.peerThread.setName(tempname);

				// send our zone node id to the remote device
				this.peerThread.sendObject((Object)
					new PeerWrapper(15, Integer.toString(this.getSettings().nodeId),
						this.peerThread.sendQueue));

				// send our service local id to the remote device
				this.peerThread.sendObject((Object)
					new PeerWrapper(16, Integer.toString(this.service.getLocalId()),
						this.peerThread.sendQueue));

				// mark the thread as being used to run a client service
				this.peerThread.setClientService(true);

				// attach our zone extension to the thread
				this.peerThread.setAttachment(this.getSettings());

				// make the peer thread submit its data to our link parser
				this.peerThread.setParser(parser);
			}

			// create a client api for our zone extension and zone
			ClientAPI api = new ClientAPI(this.getSettings());
			api.setParent(this.getSettings().getZoneData());
			api.setServer(this.getServer());

			// attach this API to our client object; this will allow the
			// client to use the api object for working with the system
			try {
				// a failure here is printed and setup carries on without stopping
				ClientProxyCalls.setAPI(this.peerClient, api);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			// hand the api to our peer link parser
			parser.bindClientApi(api);

			// if the client doesn't need its panel,
			// remove the panel from the zone's container
			try {
				// the panel is removed from the zone's container only when the client reports it
				// needs no component
				if (!ClientProxyCalls.requiresComponent(this.peerClient)) {
					ComponentLookup.getContainer(this.owner.getZonePanel()).remove(
						this.panel);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			// configure our peer client and tell it to get to work;
			// if we weren't successful, then bail out of here now
			try {
				// initialize the peer thread classloader
				if (this.peerThread != null) {
					// the thread's class loader is set to the client's before the client is
					// initialized
					this.peerThread.setClassLoader(this.peerClient.getClass().getClassLoader());
				}

				// initialize the peer client
				boolean initialized = ClientProxyCalls.initializeClient(
					this.peerClient, parser.getBroadcastNode(),
					this.panel, this.service.toDescriptor());

				// check if we were initialized properly and were able to start
				if (!initialized) {
					// fail out of the zone extension with an error code
					this.getSettings().terminateWithReason(12);
				} else {
					// pass on the search criteria if we have any
					if (this.getSettings().hasSearchCriteria()) {
						ClientProxyCalls.initializeSearchCriteria(this.peerClient);
					}

					// queue swing operations on our panel
					SWOP.go(new SWOP[]{new SWOP(15, this.panel, null), new SWOP(9, this.panel, null)}, false);
				}
			} catch (Error e) {
				// errors are printed and other exceptions are dropped; either way the finally
				// block marks the connector connected
				e.printStackTrace();
			} catch (Exception e) {
				// ignore it; the finally block still marks us connected
			}
		} finally {
			// set the connected state for this connector that we represent
			this.state = ZoneConnector.STATE_CONNECTED;

			// if a listener is waiting on our completion, wake it up
			if (this.listener != null) {
				this.listener.wake();
			}

			// let our zone extension know this connector has finished
			this.getSettings().onNodeChanged(this);
		}
	}

	/**
	 * returns quietly, with state unchanged, if the target node is missing or not a peer client;
	 * the direct path reaches STATE_CONNECTED through connectCallback before returning
	 */
	public synchronized void connect()
	{
		// get the instance of the peer node we are supposed to connect to
		int nodeid = this.getSettings().zoneId;
		PeerNode node = getServer().getAccountManager().getAccount().getNodeTree().findNode(nodeid);

		// fail out if the node we are to connect to is missing
		if (node == null) {
			return;
		}

		// fail out if the node we are to connect to is not a client
		if (!node.isPeerClient()) {
			return;
		}

		// cast our peer node object to a client node so we can connect
		PeerNodeClient client = (PeerNodeClient) node;

		// if our client doesn't need a connection, finish without a peer thread
		if (this.peerClient != null) {
			try {
				// if asking the client throws, a connection is opened anyway
				if (!ClientProxyCalls.requiresConnection(this.peerClient)) {
					// call back manually since we have no request
					this.connectCallback(null, true);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		// allocate a call back request to be notified of our completion and
		// ask the server to open a connection with the node we are targeting
		PeerRequest request = this.getServer().getStatusManager().createRequest(3);
		request.setCallback(this);
		this.getServer().connectPeer(client, 4, request.getId(), true);

		// we are now pending waiting for a peer thread to be available
		this.state = ZoneConnector.STATE_PENDING;
	}
}
