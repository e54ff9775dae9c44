package qnext.services.proxy;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerService;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * Proxy calls to a service within a peer space
 * 
 */
public final class ServerServiceMessenger {

    /**
     * 20 seconds to initialize, 10 seconds for the other lifecycle and thread calls, as for clients.
     */
    private static final int INITIALIZE_TIMEOUT = 20000;
    private static final int SHORT_CALL_TIMEOUT = 10000;

    /**
     * Create call to get the service tree node
     * @param service The service to be called
     * @return The tree node
     */
    public static DefaultMutableTreeNode getTreeNode(PeerService service) {
        // The getters call the service directly on the caller's thread, as ClientProxyCalls does.
        return service.getNode();
    }

    /**
     * Create call to get the service identification, which is also its name in a zone
     * @param service The service to be called
     * @return Unique service identification string
     */
    public static String getIdentification(PeerService service) {
        return service.getIdentification();
    }

    public static String getServiceName(PeerService service) {
        return service.getIdentification();
    }

    /**
     * Create call to get service human readable name string
     * @param service The service to be called
     * @return Human readable name string
     */
    public static String getName(PeerService service) {
        return service.getName();
    }

    public static String getVersion(PeerService service) {
        return service.getVersion();
    }

    /**
     * Create call to get the identification of the client paired with the service
     * @param service The service to be called
     * @return Client identification string
     */
    public static String getClientId(PeerService service) {
        return service.getClientIdentification();
    }

    public static String getClientName(PeerService service) {
        return service.getClientIdentification();
    }

    public static String getClientVersion(PeerService service) {
        return service.getClientVersion();
    }

    /**
     * Create call to get the identification of the service's configuration
     * @param service The service to be called
     * @return Configuration identification string
     */
    public static String getConfigurationId(PeerService service) {
        return service.getConfigurationIdentification();
    }

    public static String getServiceKey(PeerService service) {
        return service.getConfigurationIdentification();
    }

    /**
     * Create call to get the content search data of the service
     * @param service The service to be called
     * @return Content search data, or null if the call failed
     */
    public static String getServiceScent(PeerService service) {
        ProxyCallWorker.CallResult result =
            (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_CONTENT_SEARCH_DATA, SHORT_CALL_TIMEOUT)).invoke();

        return result.success ? (String) result.value : null;
    }

    /**
     * Create call to initialize the service API
     * @param service The service to be called
     * @param api The assigned service API
     */
    public static void setServiceApi(PeerService service, ServiceAPI api) {
        service.setAPI(api);
    }

    /**
     * Create call to initialize the service with its zone data
     * @param service The service to be called
     * @param data Configuration data of the service
     * @param serverData Server data of the service
     * @return True if the service was successfully initialized
     */
    public static boolean setServiceData(PeerService service, String data, String serverData) {
        ProxyCallWorker.CallResult result =
            (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_INITIALIZE, INITIALIZE_TIMEOUT, data, serverData)).invoke();

        return result.success && ((Boolean) result.value).booleanValue();
    }

    /**
     * Create call to stop the service
     * @param service The service to be called
     */
    public static void stopService(PeerService service) {
        (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_CLOSE, SHORT_CALL_TIMEOUT)).invoke();
    }

    /**
     * Create call to remove the service for good
     * @param service The service to be called
     */
    public static void unregisterService(PeerService service) {
        (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_DELETE, SHORT_CALL_TIMEOUT)).invoke();
    }

    /**
     * Create call to tell the service a peer thread joined it
     * @param service The service to be called
     * @param node Node of the thread
     * @param threadId Node id of the peer
     */
    public static void addNode(PeerService service, BroadcastNode node, int threadId) {
        (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_THREAD_ADDED, SHORT_CALL_TIMEOUT, node, Integer.valueOf(threadId))).invoke();
    }

    /**
     * Create call to tell the service a peer thread left it
     * @param service The service to be called
     * @param node Node of the thread, or null
     * @param threadId Node id of the peer
     */
    public static void removeNode(PeerService service, BroadcastNode node, int threadId) {
        (new ProxyCallWorker(service, ProxyCallWorker.SERVICE_THREAD_REMOVED, SHORT_CALL_TIMEOUT, node, Integer.valueOf(threadId))).invoke();
    }

    /**
     * Parse the supplied message
     * @param service The service to be called
     * @param node The node sending the message
     * @param data Message data whether string, byte array, or object
     * @return true if the message was parsed
     */
    public static boolean dispatchMessage(PeerService service, BroadcastNode node, Object data) {
        return service.parseData(node, data);
    }
}
