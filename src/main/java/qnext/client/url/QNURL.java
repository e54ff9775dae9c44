package qnext.client.url;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerThreadInfo;
import qnext.client.user.PeerTree;

/**
 * a user scoped Qnext URL <br>
 * qn://uid/zone
 */
public class QNURL implements PeerRequest.RequestCallback {

    public static final int ERRORSTATE = -1;
    public static final int INITIALIZED = 0;
    public static final int RESOLVING = 1;
    public static final int RESOLVED = 2;
    public static final int COMPLETE = 3;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNABLE_TO_RESOLVE = 1;
    public static final int ERROR_OFFLINE = 2;
    public static final int ERROR_ZONE_NOT_FOUND = 3;
    public static final String QNEXT_PROTOCOL = "qn";
    public static final String PROTOCOL_SEPERATOR = "://";
    public static final String HOST_SEPERATOR = "/";
    private QnextServer client = null;
    private int uid = 0;
    private String zone = null;
    private PeerNodeClient peer = null;
    private boolean peerCreated = false;
    private PeerThreadInfo externZone = null;
    private URLConnectionManager.URLConnectionListener listener = null;
    private int status = INITIALIZED;
    private int error = ERROR_NONE;
    private Hashtable parameters = null;

    public QNURL(QnextServer theClient, String url) throws QNURLException {
        client = theClient;
        // The query is stripped first, so a "?" or "/" inside parameter values never reaches the
        // protocol, uid or zone split.
        url = parseParameters(url);
        int split = url.indexOf(PROTOCOL_SEPERATOR);
        if (split < 0) {
            throw new QNURLException(formatMessage("qnurl.no.protocol", url));
        }
        String protocol = url.substring(0, split);
        if (!protocol.equalsIgnoreCase(QNEXT_PROTOCOL)) {
            throw new QNURLException(formatMessage("qnurl.protocol", url));
        }
        String rest = url.substring(split + PROTOCOL_SEPERATOR.length());
        split = rest.indexOf(HOST_SEPERATOR);
        if (split < 0) {
            throw new QNURLException(formatMessage("qnurl.no.host", url));
        }
        String tmp = rest.substring(0, split);
        try {
            uid = Integer.parseInt(tmp);
        } catch (Exception e) {
            throw new QNURLException(formatMessage("qnurl.invalid.uid", url));
        }
        // parseInt accepts "0" and "-5", so the range check is separate. Only positive uids pass.
        if (uid <= 0) {
            throw new QNURLException(formatMessage("qnurl.invalid.uid", url));
        }
        zone = rest.substring(split + HOST_SEPERATOR.length());
    }

    /**
     * format a skin based message
     */
    private String formatMessage(String tableId, String value) {
        return Toolbox.replaceAll(client.skin.findStringTableEntry(tableId),
                "%1",
                value);
    }

    /**
     * encode parameters
     */
    public static String paramEncode(String str) {
        // "%" must be escaped first, or the escapes added below would be escaped again. For
        // example, "a b" would become "a%2520b" instead of "a%20b".
        str = Toolbox.replaceAll(str, "%", "%25");
        str = Toolbox.replaceAll(str, " ", "%20");
        str = Toolbox.replaceAll(str, "=", "%3D");
        str = Toolbox.replaceAll(str, "&", "%26");
        str = Toolbox.replaceAll(str, "?", "%3F");
        return (str);
    }

    /**
     * decode parameters
     */
    public static String paramDecode(String str) {
        // These run in the reverse order of paramEncode, with "%25" last. That way "%2520" decodes
        // to "%20" and not to a space.
        str = Toolbox.replaceAll(str, "%3F", "?");
        str = Toolbox.replaceAll(str, "%26", "&");
        str = Toolbox.replaceAll(str, "%3D", "=");
        str = Toolbox.replaceAll(str, "%20", " ");
        str = Toolbox.replaceAll(str, "%25", "%");
        return (str);
    }

    /**
     * generate an encoded jar URL for an entry inside the given jar file
     */
    public static String getJarURL(String parentCacheDirectory, String str) {
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        // Backslashes become "/" and one leading "/" is dropped so "jar:file:/" is not doubled.
        // For example, "C:\cache" with "x" gives "jar:file:/C:/cache!/x", and "/home/c" gives
        // "jar:file:/home/c!/x".
        String dir = parentCacheDirectory.replace('\\', '/');
        if (dir.startsWith("/")) {
            return (paramEncode(Utility.xmlEncode("jar:file:/" + dir.substring(1) + "!/" + str)));
        } else {
            return (paramEncode(Utility.xmlEncode("jar:file:/" + dir + "!/" + str)));
        }
    }

    /**
     * strip the query parameters from the URL and store them
     */
    private String parseParameters(String url) throws QNURLException {
        // Only the first "?" splits. Keys are kept raw and only values are decoded. A repeated key
        // keeps its last value. With no query, parameters stays null and is passed to openZone as
        // null.
        int idx = url.indexOf('?');
        if (idx < 0) {
            return (url);
        } else {
            String paramline = url.substring(idx + 1);
            url = url.substring(0, idx);
            StringTokenizer st = new StringTokenizer(paramline, "&");
            while (st.hasMoreTokens()) {
                paramline = st.nextToken();
                idx = paramline.indexOf('=');
                // A pair with no "=" or an empty key rejects the whole URL.
                if (idx <= 0) {
                    throw new QNURLException(formatMessage("qnurl.invalid.uid", url));
                } else {
                    String key = paramline.substring(0, idx);
                    String value = paramDecode(paramline.substring(idx + 1));
                    if (parameters == null) {
                        parameters = new Hashtable();
                    }
                    parameters.put(key, value);
                }
            }
        }
        return (url);
    }

    /**
     * This runs on another thread. It blocks on this monitor until resolve() releases it inside
     * wait(), so the reply cannot be lost even if it comes back quickly.
     */
    public synchronized void connectCallback(PeerRequest req, boolean canConnect) {
        if (canConnect == false) {
            fail(ERROR_OFFLINE);
        } else {
            setStatus(RESOLVED);
        }
        notifyAll();
    }

    /**
     * wait() releases the monitor so connectCallback can run. Interrupts are ignored. The loop
     * ends on any status change, including ERRORSTATE from fail().
     */
    private synchronized void waitWhileStatus(int s) {
        while (getStatus() == s) {
            try {
                wait();
            } catch (InterruptedException e) {
                /* empty */ }
        }
    }

    /**
     * resolve this URL. this is the main method of this class
     */
    protected synchronized void resolve(URLConnectionManager.URLConnectionListener l) {
        // Each QNURL resolves only once. Later calls return without doing anything.
        if (getStatus() != INITIALIZED) {
            return;
        }

        /* get the listener */
        listener = l;
        // RESOLVING must be set before any request is sent, because waitWhileStatus blocks only
        // while this value holds.
        setStatus(RESOLVING);
        PeerTree ptree = client.getAccountManager().getAccount().getPeerTree();

        /* look for the node we're trying to connect to */
        PeerNode node = ptree.findNodeByUid(uid);
        if ((node != null) && (node.isPeerClient())) {
            peer = (PeerNodeClient) node;
        }

        /* if we found the peer, see if we can connect to them */
        if (peer != null) {


            /* if they're offline then we cannot */
            if (peer.isOnline() == false) {
                fail(ERROR_OFFLINE);
                return;
            } else {
                /* 
                 * if we're connected to them as a peer, then we cannot try 
                 * cross zone connections with them at the same time. we need to
                 * create a non-peer instance of them.
                 */
                if (client.getStatusChecker().findProxy(uid) != null) {
                    // The copy has its attributes cleared and hangs under the anonymous node.
                    // peerCreated is set, so fail() removes the copy from the tree.
                    PeerNodeClient copy = (PeerNodeClient) peer.copy();
                    copy.setAttributes(0);
                    ptree.addNode(ptree.getAnonymousNode(), copy);
                    peer = copy;
                    peerCreated = true;
                }
            }

            /* if we do not already have this peers external list, request it */
            if (peer.allowsExternalPeerZones() == false) {

                /*
                 * set the "request peer zones" bit
                 */
                peer.setAttributes(peer.getAttributes() | 0x10);

                // The request id ties the peer's reply to this object's connectCallback.
                PeerRequest prx = client.getStatusManager().createRequest(4);
                prx.setCallback(this);
                PeerThread thread = peer.threads.getThread();
                thread.attachToSlot(prx.getId());
                thread.sendObject((Object) new PeerWrapper(17));
                waitWhileStatus(RESOLVING);
            } else {

                /* the peer is online */
                setStatus(RESOLVED);
            }
        } else {

            /* for non-peers we need to create a new PeerNode to contact them
             * at their known address and try to connect
             */
            peer = new PeerNodeClient(ptree, toString(), uid, 16);

            /*
             * we need to flag this guy as unknown because we are doing this as
             * an anonynous peer
             */
            peer.setKnownPeer(false);
            // On failure the node has not been added yet, so fail() has nothing to remove.
            boolean connected = peer.refreshIP(client);

            /* we couldn't resolve their IP address */
            if (connected == false) {
                fail(ERROR_UNABLE_TO_RESOLVE);
                return;
            } else {
                /*
                 * add them to the tree
                 */
                ptree.addNode(ptree.getAnonymousNode(), peer);
                // This marks the node as ours, so fail() removes it from the tree again.
                peerCreated = true;
            }

            /*
             * get a status manager request object to begin waiting
             */
            PeerRequest prx = client.getStatusManager().createRequest(4);
            prx.setCallback(this);
            client.connectPeerFast(peer, 4, prx.getId());
            waitWhileStatus(RESOLVING);
        }

        /* only resolve if the peer is online */
        if (getStatus() == RESOLVED) {
            externZone = peer.externZoneList.findZone(zone);
            if (externZone == null) {

                /*
                 * we were unable to resolve the zone name sent to so fail.
                 */
                fail(ERROR_ZONE_NOT_FOUND);
                return;

            } else {
                /*
                 * see if we already have a thread to this peer and send
                 * the contact request on it
                 */
                final PeerNodeClient pnc = (PeerNodeClient) ptree.findNodeByUid(uid);
                if (pnc != null) {
                    PeerThread pt = pnc.threads.getThread();
                    if (pt != null) {
                        pt.sendContactRequest(true);
                    }
                }

                /* upon success, open up the peer zone */
                Toolbox.invokeAndWait(new Runnable() {

                    public void run() {
                        client.getZoneManager().openZone(peer.getUID(),
                                externZone.getNumber(),
                                externZone.getName(),
                                parameters);
                    }
                });

                /* we have received the peer zones we need, zone is open */
                setStatus(COMPLETE);
            }
        }
    }

    /**
     * return a server style URL
     */
    @Override
    public String toString() {
        // The query parameters are not included. This string also names the created peer node and
        // the worker thread.
        return (QNEXT_PROTOCOL + PROTOCOL_SEPERATOR + uid + HOST_SEPERATOR + zone);
    }

    public int getStatus() {
        return (status);
    }

    /**
     * set the status and notify listener
     */
    private void setStatus(int s) {

        /* we cannot change an error state */
        if (status == ERRORSTATE) {
            return;
        }

        /* set the status and notify the listener */
        status = s;
        if (listener != null) {
            listener.onStatusChange(this, status);
            // onComplete follows the onStatusChange call for COMPLETE.
            if (status == COMPLETE) {
                listener.onComplete(this);
            }
        }
    }

    public int getError() {
        return (error);
    }

    /**
     * The listener receives onError only, never onStatusChange(ERRORSTATE). The error code is set
     * once and later calls are ignored.
     */
    private void fail(int err) {

        /* you cannot fail an already failed object */
        if (status == ERRORSTATE) {
            return;
        }

        /* set the object into a permenant status and error code */
        status = ERRORSTATE;
        error = err;

        /* 
         * remove  any peerNode structure we created and
         * destroy it
         */
        if (peerCreated) {
            if (peer.getParent() != null) {
                client.getAccountManager().getAccount().getPeerTree().removeNode(peer.getParent(), peer);
            }
            peerCreated = false;
        }

        /* notify listener */
        if (listener != null) {
            listener.onError(this, err);
        }
    }

    /**
     * return the uid
     */
    public int getUID() {
        return (uid);
    }

    /**
     * return the zone
     */
    public String getZone() {
        return (zone);
    }
}
