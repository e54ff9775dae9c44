package qnext.client.url;

import java.util.Hashtable;

import qnext.client.server.QnextServer;

/**
 * This class is responsible for tracking what connection attempts are in
 * progress on any given QNURL that is being opened at the moment. Opening a
 * URL resolves it on a worker thread with a listener, so the caller gets
 * status about the URL
 */
public class URLConnectionManager {

    private QnextServer client = null;
    /* 
     * QNURLs currently being resolved, keyed by uid.
     */
    private Hashtable pending = new Hashtable();

    /**
     * constructor with reference to server
     */
    public URLConnectionManager(QnextServer c) {
        client = c;
    }

    /**
     * Parse errors are thrown on the caller's thread. Resolution itself runs on a new worker.
     */
    public void open(String url, URLConnectionListener callback) throws QNURLException {
        QNURL q = new QNURL(client, url);
        ConnectionWorker worker = new ConnectionWorker(q, callback);
        worker.start();
    }

    /**
     * register that a connection is in progress by putting it into the
     * hashtable. block if there is already a QNURL for the same uid in
     * there from a prior query
     */
    public synchronized void register(QNURL q) {
        // This serializes resolutions per uid, so a second URL for the same uid waits until the
        // first unregisters. Different uids proceed at once.
        Integer onKey = new Integer(q.getUID());
        // notifyAll wakes waiters for every uid, so each waiter re-checks its own key.
        while (pending.get(onKey) != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                /* empty */ }
        }
        pending.put(onKey, q);
    }

    /**
     * unregister and notify others that this just completed. we do not know if
     * the QNURL completed in error or successfully
     */
    public synchronized void unregister(QNURL q) {
        // Waiters may be waiting on different uids, so all of them must be woken.
        pending.remove(new Integer(q.getUID()));
        notifyAll();
    }

    /* ---------------------------------------(URLConnectionManager)-----+
     | C L A S S                                                         |
     +-------------------------------------------------------------------*/
    private class ConnectionWorker extends Thread {

        QNURL url = null;
        URLConnectionListener listener = null;

        public ConnectionWorker(QNURL q, URLConnectionListener l) {
            setName("Qnext URL connection worker thread: " + q);
            url = q;
            listener = l;
        }

        @Override
        public void run() {
            register(url);
            // This blocks until resolution ends in COMPLETE, an error or an early return. Only
            // then does the next opener for this uid proceed.
            url.resolve(listener);
            unregister(url);
        }
    }

    /* ---------------------------------------(URLConnectionManager)-----+
     | I N T E R F A C E                                                 |
     +-------------------------------------------------------------------*/
    public interface URLConnectionListener {

        /**
         * notify the listener that the status changed. this method will be
         * called for any change of status on the QNURL and will be called by
         * the thread that is doing the connection.
         */
        public void onStatusChange(QNURL url, int status);

        /**
         * notify the listener that the status completed. it will be notified
         * by the thread that is doing the connection
         */
        public void onComplete(QNURL url);

        /**
         * notify the listener that the status completed in error. this method
         * will be called by the thread that is doing the connection
         */
        public void onError(QNURL url, int state);
    }
}
