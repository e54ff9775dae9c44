package qnext.client.server;

import qnext.client.user.PeerAddress;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerThreadList {
    private Zone parent = null;
    private List threads = Collections.synchronizedList(new ArrayList());

    public PeerThreadList(Zone parent) {this.parent = parent;}

    public int threadCount() {return threads.size();}

    /**
     * Works from a snapshot of the list, so threads added or removed meanwhile are not covered.
     * Creates a PeerWorker per thread, then blocks until every worker finishes.
     */
    public void startAll() {
        Object threadList[] = threads.toArray();
        PeerWorker workers[] = new PeerWorker[threadList.length];
        int ii;

        for (ii = 0; ii < threadList.length; ii++) workers[ii] = new PeerWorker((PeerThread) threadList[ii]);
        for (ii = 0; ii < workers.length; ii++) workers[ii].awaitFinish();
    }

    public QnextServer getContext() {return parent.getController();}
    public Zone getParent() {return parent;}
    public Object[] toArray() {return threads.toArray();}

    public boolean addConnection(Socket socket, boolean isAccept, int localPort, boolean proxied, int proxyEncryption, PeerAddress address) {
        PeerThread newThread = new PeerThread(this, socket, isAccept, localPort, parent, proxied, proxyEncryption, address);

        // The shared tree model is locked because other threads insert and remove nodes too. The
        // thread is listed under the same lock before its tree node is inserted, so size() - 1 is
        // its own list position and tree order follows list order. It starts only once both are in
        // place.
        synchronized (getContext().getTreeModel()) {
            threads.add(newThread);
            getContext().getTreeModel().insertNodeInto(newThread.getTreeNode(), parent.getTreeNode(), threads.size() - 1);
        }

        newThread.start();
        return true;
    }

    public void addExistingThread(PeerThread oldThread) {
        oldThread.setOwner(this);

        synchronized (getContext().getTreeModel()) {
            threads.add(oldThread);
            getContext().getTreeModel().insertNodeInto(oldThread.getTreeNode(), parent.getTreeNode(), threads.size() - 1);
        }
    }

    public boolean removeThread(PeerThread dropThread) {
        boolean result;

        // The tree node is removed even when the thread was not in the list.
        synchronized (getContext().getTreeModel()) {
            result = threads.remove(dropThread);
            getContext().getTreeModel().removeNodeFromParent(dropThread.getTreeNode());
        }

        return result;
    }
}
