package qnext.services.proxy;

import javax.swing.JPanel;

import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;

/**
 * The <code>ProxyCallWorker</code> is a thread that invokes a method inside the
 * peer space
 * 
 */
public class ProxyCallWorker extends Thread {

    /*
     * Client call identifiers
     */
    public static final int CLIENT_INITIALIZE = 0;
    public static final int CLIENT_CLOSE = 1;
    public static final int CLIENT_INITIALIZE_SEARCH = 2;
    public static final int CLIENT_THREAD_INITIALIZED = 3;
    public static final int CLIENT_THREAD_CLOSING = 4;
    public static final int CLIENT_THREAD_FAILED = 5;
    public static final int CLIENT_ZONE_ACTIVATE = 6;
    public static final int CLIENT_ATTACH = 7;
    public static final int CLIENT_DETACH = 8;

    /*
     * Service call identifiers
     */
    public static final int SERVICE_INITIALIZE = 100;
    public static final int SERVICE_CLOSE = 101;
    public static final int SERVICE_THREAD_ADDED = 102;
    public static final int SERVICE_THREAD_REMOVED = 103;
    public static final int SERVICE_CONTENT_SEARCH_DATA = 104;
    public static final int SERVICE_DELETE = 105;

    /**
     * One of the CLIENT_ or SERVICE_ ids. An id with no case in run leaves completed false.
     */
    private int methodId;
    private long timeoutMillis;
    private Object firstArgument;
    private Object secondArgument;
    private Object thirdArgument;
    /**
     * Written by the worker thread before it takes this object's monitor to notify, so invoke sees
     * the values once wait returns after that notify.
     */
    private Object result = null;
    private boolean completed = false;
    private boolean finished = false;
    private PeerClient client = null;
    private PeerService service = null;
    private PeerConfiguration configuration = null;
    private static boolean debugMode = false;

    /**
     * Create a new proxy call worker for the specified target object
     * and method
     * @param target Client, Service or Configuration callee
     * @param method Method to be called
     * @param timeout Time in milliseconds to wait for completion
     * @param arg1 First argument
     * @param arg2 Second argument
     * @param arg3 Third argument
     */
    public ProxyCallWorker(Object target, int method, long timeout, Object arg1, Object arg2, Object arg3) {
        // Exactly one of client, service and configuration is set, chosen by the target's type.
        // Any other target leaves all three null, so run fails on its first call and the result
        // reports no completion.
        if (target instanceof PeerClient)
            client = (PeerClient) target;
        else
            if (target instanceof PeerService)
                service = (PeerService) target;
            else
                if (target instanceof PeerConfiguration)
                    configuration = (PeerConfiguration) target;
        methodId = method;
        firstArgument = arg1;
        secondArgument = arg2;
        thirdArgument = arg3;
        timeoutMillis = timeout;
        // The thread name carries the numeric id, e.g. "Proxy call worker thread: 104" for a
        // content search call.
        this.setName("Proxy call worker thread: " + method);
    }

    /**
     * Create a new proxy call worker for the specified target object
     * and method
     * @param target Client, Service or Configuration callee
     * @param method Method to be called
     * @param timeout Time in milliseconds to wait for completion
     * @param arg1 First argument
     * @param arg2 Second argument
     */
    public ProxyCallWorker(Object target, int method, long timeout, Object arg1, Object arg2) {
        this(target, method, timeout, arg1, arg2, null);
    }

    /**
     * Create a new proxy call worker for the specified target object
     * and method
     * @param target Client, Service or Configuration callee
     * @param method Method to be called
     * @param timeout Time in milliseconds to wait for completion
     * @param arg1 First argument
     */
    public ProxyCallWorker(Object target, int method, long timeout, Object arg1) {
        this(target, method, timeout, arg1, null);
    }

    /**
     * Create a new proxy call worker for the specified target object
     * and method
     * @param target Client, Service or Configuration callee
     * @param method Method to be called
     * @param timeout Time in milliseconds to wait for completion
     */
    public ProxyCallWorker(Object target, int method, long timeout) {
        this(target, method, timeout, null);
    }

    /**
     * Enable/disable debug mode for debugging proxy calls
     * @param enable True to activate debug mode
     */
    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /**
     * Invoke the method for the callee
     * @param wait True if should wait for completion
     * @return Any results from method call
     */
    public synchronized CallResult invoke(boolean wait) {
        // The thread starts while this method holds the monitor, and run can only notify after
        // taking it. The notify therefore cannot arrive before wait has released the monitor and
        // be lost.
        start();
        // Without waiting, the caller gets null instead of a CallResult and never learns whether
        // the call completed. The timeout is not used on this path.
        if (!wait)
            return null;
        try {
            // Debug mode stretches the wait to 3600000 ms, one hour, so a call can be stepped
            // through without timing out.
            long waitMillis = debugMode ? 3600000 : timeoutMillis;
            long deadline = System.currentTimeMillis() + waitMillis;
            while (!finished) {
                if (waitMillis == 0) {
                    wait(0);
                    continue;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0)
                    break;
                wait(remaining);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached on timeout, on an interrupt, or after run caught an exception. The worker may
        // still be running and finish later, but this result stays a failure.
        if (!completed) {
            if (client != null)
                System.err.println("Proxy client call failure:\n" +
                                   "\tclient = " + client.getName() + "\n" +
                                   "\tmethod id = " + methodId);
            else
                if (service != null)
                    System.err.println("Proxy service call failure:\n" +
                                       "\tservic ge = " + service.getName() + "\n" +
                                       "\tmethod id = " + methodId);
                else
                    if (configuration != null)
                        System.err.println("Proxy config call failure:\n" +
                                           "\tconfig = " + configuration.getName() + "\n" +
                                           "\tmethod id = " + methodId);
        }
        // success mirrors completed. value is only set by the initialize and content search calls
        // and is null for the others.
        return new CallResult(completed, result);
    }

    /**
     * Invoke the method for the callee
     * @return Any results from method call
     */
    public CallResult invoke() {
        return invoke(true);
    }

    /**
     * The run method that performs the callee method
     */
    @Override
    public void run() {
        try {
            boolean initReturn = false;
            // Each case sets completed only after its call returns, so a thrown exception or a
            // failed argument cast leaves it false.
            switch (methodId) {
                case CLIENT_INITIALIZE:
                    initReturn = client.initializeClient(
                        (BroadcastNode) firstArgument,
                        (JPanel) secondArgument,
                        (PeerServiceDescriptor) thirdArgument);
                    // Boxed so it can travel back through the untyped result field.
                    result = new Boolean(initReturn);
                    completed = true;
                    break;
                case CLIENT_CLOSE:
                    client.closeClient();
                    completed = true;
                    break;
                case CLIENT_INITIALIZE_SEARCH:
                    client.initializeSearchCriteria();
                    completed = true;
                    break;
                case CLIENT_THREAD_INITIALIZED:
                    client.threadInitialized(
                        (BroadcastNode) firstArgument,
                        secondArgument);
                    completed = true;
                    break;
                case CLIENT_THREAD_CLOSING:
                    client.threadClosing(firstArgument);
                    completed = true;
                    break;
                case CLIENT_THREAD_FAILED:
                    client.threadFailed(firstArgument);
                    completed = true;
                    break;
                case CLIENT_ZONE_ACTIVATE:
                    client.zoneActivate((Boolean) firstArgument);
                    completed = true;
                    break;
                case CLIENT_ATTACH:
                    client.attachingPeerClient(
                        (PeerClient) firstArgument);
                    completed = true;
                    break;
                case CLIENT_DETACH:
                    client.detachingPeerClient(
                        (PeerClient) firstArgument);
                    completed = true;
                    break;
                case SERVICE_INITIALIZE:
                    initReturn =
                        service.initializeService((String) firstArgument, (String) secondArgument);
                    result = new Boolean(initReturn);
                    completed = true;
                    break;
                case SERVICE_CLOSE:
                    service.closeService();
                    completed = true;
                    break;
                case SERVICE_THREAD_ADDED:
                    service.threadAdded((BroadcastNode) firstArgument,
                                        (Integer) secondArgument);
                    completed = true;
                    break;
                case SERVICE_THREAD_REMOVED:
                    service.threadRemoved((BroadcastNode) firstArgument,
                                          (Integer) secondArgument);
                    completed = true;
                    break;
                case SERVICE_CONTENT_SEARCH_DATA:
                    result = service.getContentSearchData();
                    completed = true;
                    break;
                case SERVICE_DELETE:
                    service.deleteService();
                    completed = true;
                    break;
            }
        }
        catch (Throwable e) {
            // Will just count as failure
            e.printStackTrace();
        }
        // Reached on success and on any Throwable, so a waiting invoke is always woken instead of
        // running out its timeout.
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    /**
     * Embodies the results from a method call, particularly
     * success and returned value
     */
    public static class CallResult {

        /**
         * False when the call timed out, threw, or had no matching id; value should not be relied
         * on then.
         */
        public boolean success;
        public Object value;

        public CallResult(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }
}
