package qnext.services.proxy;

import com.zalrelix.skin.Skin;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Proxy calls to client within zone
 * 
 */
public final class ClientProxyCalls {

    /**
     * 20000 ms is the same 20 seconds as INITIALIZE_TIMEOUT, since 1000 * 20 = 20000.
     */
    private static final int LONG_CALL_TIMEOUT = 20000;
    private static final int INITIALIZE_TIMEOUT = 1000 * 20;

    /**
     * 10 seconds. The zone, thread, attach and detach calls below share this bound and block their
     * caller for at most this long before the call counts as failed.
     */
    private static final int SHORT_CALL_TIMEOUT = 10000;
    private static final int ZONE_CALL_TIMEOUT = SHORT_CALL_TIMEOUT;
    /**
     * The thread, zone, attach and detach calls discard the CallResult, so a timeout there only
     * shows up as the message printed by invoke.
     */
    private static final int THREAD_CALL_TIMEOUT = SHORT_CALL_TIMEOUT;
    /**
     * Passed by initializeSearchCriteria, which does not wait, so the value has no effect there.
     */
    private static final int DEFAULT_CALL_TIMEOUT = SHORT_CALL_TIMEOUT;
    private static final int ATTACH_TIMEOUT = SHORT_CALL_TIMEOUT;
    private static final int DETACH_TIMEOUT = SHORT_CALL_TIMEOUT;
    private static final int EVENT_TIMEOUT = SHORT_CALL_TIMEOUT;

    /**
     * Create call to get the client tree node
     * @param client The client to be called
     * @return The tree node
     */
    public static DefaultMutableTreeNode getTreeNode(PeerClient client) {
        // The getters here call the client directly on the caller's thread, with no worker and no
        // timeout.
        return client.getNode();
    }

    /**
     * Create call to get client human readable name string
     * @param client The client to be called
     * @return Human readable name string
     */
    public static String getClientString(PeerClient client) {
        return client.toString();
    } // end method getClientString

    /**
     * Create call to get client human readable name string
     * @param client The client to be called
     * @return Human readable name string
     */
    public static String getClientName(PeerClient client) {
        return client.getName();
    }

    /**
     * Create call to get peer client identification string
     * @param client The client to be called
     * @return Unique client identification string
     */
    public static String getClientIdentification(PeerClient client) {
        return client.getIdentification();
    }

    /**
     * Create call to get version string
     * @param client The client to be called
     * @return The client version
     */
    public static String getClientVersion(PeerClient client) {
        return client.getVersion();
    }

    /**
     * Find out whether client requires an open connection to operate
     * @param client The client to be called
     * @return True if requires a connection
     */
    public static boolean requiresConnection(PeerClient client) {
        return client.requiresConnection();
    }

    /**
     * Find out whether client requires a visual component in order to operate
     * @param client The client to be called
     * @return True if requires a visual component
     */
    public static boolean requiresComponent(PeerClient client) {
        return client.requiresComponent();
    }

    /**
     * Get the minumum size of the client
     * @param client The client to be called
     * @return The minimum size of the client or null if none specified
     */
    public static Dimension getMinimumSize(PeerClient client) {
        return client.getMinimumSize();
    }

    /**
     * Create call to initialize client with basic attributes
     * @param client The client to be called
     * @param node Node id details
     * @param renderer Parent renderer
     * @param descriptor Service descriptor (or null)
     * @return True if the client was successfully initialized
     */
    public static boolean initializeClient(PeerClient client, BroadcastNode node,
                                           JPanel renderer, PeerServiceDescriptor descriptor) throws
        Exception {
        // The call below blocks for up to 20 seconds. Doing that on the event dispatch thread
        // would freeze the Swing interface for that long, so the caller gets an exception instead.
        if (SwingUtilities.isEventDispatchThread())
            throw new Exception("Attempt to initialize client on the event dispatch thread");

        // The descriptor travels as the third argument and may be null.
        ProxyCallWorker.CallResult result =
            (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_INITIALIZE, INITIALIZE_TIMEOUT, node, renderer,
                                 descriptor)).invoke();

        // A timeout, an exception inside the client or an interrupt all read as a failed
        // initialization.
        if (!result.success) {
            return false;
        }

        // success means the CLIENT_INITIALIZE case ran to completion, and that case always stores
        // a Boolean in value.
        return ( (Boolean) result.value).booleanValue();
    }

    /**
     * Create call to shut down client (release all resources) immediately
     * @param client The client to be called
     */
    public static void closeClient(PeerClient client) {
        // Unlike the other lifecycle calls, closing runs directly on the current thread after this
        // check, with no timeout.
        Skin.validateThread();
        client.closeClient();
    }

    /**
     * Create call to initialize the client API
     * @param client The client to be called
     * @param api The assigned client API
     */
    public static void setAPI(PeerClient client, ClientAPI api) {
        // setAPI and parseData also run directly, so a slow parse holds the calling thread for as
        // long as it takes.
        client.setAPI(api);
    }

    /**
     * Parse the supplied event
     * @param client The client to be called
     * @param node The node sending the event
     * @param data Event data whether string, byte array, or object
     * @return true if the event was parsed
     */
    public static boolean parseData(PeerClient client, BroadcastNode node, Object data) {
        return client.parseData(node, data);
    }

    /**
     * Create call to initialize the peer thread
     * @param client The client to be called
     * @param node Node id details 
     * @param attribute Optional attribute associated with this peer thread
     */
    public static void threadInitialized(PeerClient client, BroadcastNode node, Object attribute) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_THREAD_INITIALIZED, THREAD_CALL_TIMEOUT, node, attribute)).invoke();
    }

    /**
     * Create call to stop the client because peer has terminated gracefully
     * @param client The client to be called
     * @param attribute Optional attribute associated with this client/peer
     */
    public static void threadClosing(PeerClient client, Object attribute) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_THREAD_CLOSING, THREAD_CALL_TIMEOUT, attribute)).invoke();
    }

    /**
     * Create call to stop the client because peer thread has failed
     * @param client The client to be called
     * @param attribute Optional attribute associated with this client/peer
     */
    public static void threadFailed(PeerClient client, Object attribute) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_THREAD_FAILED, THREAD_CALL_TIMEOUT, attribute)).invoke();
    }

    /**
     * Create call to activate this client within a zone
     * @param client Object whose method is to be called
     * @param activate True to activate (or false if deactivate)
     */
    public static void zoneActivate(PeerClient client, boolean activate) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_ZONE_ACTIVATE, ZONE_CALL_TIMEOUT, new Boolean(activate))).invoke();
    }

    /**
     * Create call to attach one client to another
     * @param client The client to be called
     * @param attachClient The client to attach
     */
    public static void attachingPeerClient(PeerClient client, PeerClient attachClient) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_ATTACH, ATTACH_TIMEOUT, attachClient)).invoke();
    }

    /**
     * Create call to detach this client from another client
     * @param client The client to be called
     * @param attachClient The client to detach
     */
    public static void detachingPeerClient(PeerClient client, PeerClient attachClient) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_DETACH, DETACH_TIMEOUT, attachClient)).invoke();
    }

    /**
     * Indicate whether peer client has real-time streaming
     * @param  client The client to be called
     * @return True if real-time streaming
     */
    public static boolean isStreamable(PeerClient client) {
        return client.isStreamable();
    }

    /**
     * Initialize search criteria without waiting for completion
     * @param client The client to be called
     */
    public static void initializeSearchCriteria(PeerClient client) {
        (new ProxyCallWorker(client, ProxyCallWorker.CLIENT_INITIALIZE_SEARCH, DEFAULT_CALL_TIMEOUT)).invoke(false);
    }
}
