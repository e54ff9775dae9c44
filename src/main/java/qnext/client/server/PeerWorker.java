package qnext.client.server;

/**
 * Worker thread which runs a peer's shutdown in the background.  The job is started in the
 * constructor of this object and performed in the object's own thread (which is not the same
 * as the calling thread); callers may wait a limited time for it to finish.
 */

public final class PeerWorker extends Thread {
    // timeout when waiting for the job to finish
    private static final int WAIT_TIMEOUT_MS = 4000;

    // the peer we are servicing
    private PeerThread peer;

    // true if we are finished
    private boolean finished = false;

    /**
     * Constructor
     *
     * @param peer Peer
     */
    protected PeerWorker(PeerThread peer) {
        setDaemon(true);
        this.peer = peer;
        start();
    }

    /**
     * Wait for the job to finish, or for us to just give up
     */
    protected synchronized void awaitFinish() {
        if (!finished) {
            try {
                wait(WAIT_TIMEOUT_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Run method for the background worker - calls into the peer to shut it down
     */
    @Override
    public void run() {
        peer.shutdown();
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }
}
