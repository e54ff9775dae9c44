package qnext.client.user;

import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerThread;

/**
 * Tracks a list of client threads.
 */
public class ThreadList {
  // parent node associated with threads
  private PeerNode node;
  // list of threads
  private final List threads = Collections.synchronizedList(new ArrayList());
  // lock indicating if a method is in progress
  private LockObject lock = new LockObject();

  /**
   * Constructs a new list with the given parent.
   * 
   * @param node
   *          the parent node
   */
  public ThreadList(PeerNode node) {
    this.node = node;
  }

  /**
   * Returns the length of the list.
   * 
   * @return the number of threads in the list
   */
  public int count() {
    return threads.size();
  }

  /**
   * Copies the previous node's threads into this node's list.
   * 
   * @param threadList
   *          node to copy from
   */
  public void copyFrom(ThreadList threadList) {
    // The monitor is held for the whole clear-and-copy, so scans that lock this list see the old
    // or the new contents, never a mix. The thread objects are shared, not duplicated.
    synchronized (threads) {
      // Reset list.
      threads.clear();

      // Copy items.
      for (int i = 0; i < threadList.threads.size(); i++)
        threads.add(threadList.threads.get(i));
    }
  }

  /**
   * Returns the specified thread in our list.
   * 
   * @param index
   *          the index of the thread to return
   * @return the specified thread
   */
  public PeerThread get(int index) {
    // An index outside 0..count()-1 throws IndexOutOfBoundsException.
    return (PeerThread) threads.get(index);
  }

  /**
   * Adds a connection to this node's thread list.
   * 
   * @param pipe
   *          the thread to add
   */
  public void add(PeerThread pipe) {
    threads.add(pipe);
  }

  /**
   * Removes a connection from this node's thread list.
   * 
   * @param pipe
   *          the thread to remove
   */
  public void remove(PeerThread pipe) {
    threads.remove(pipe);
  }

  /**
   * Returns an array containing all of the threads in the thread list.
   * 
   * @return an array of threads
   */
  public Object[] toArray() {
    return threads.toArray();
  }

  /**
   * Indicates if the list holds a runnable thread.
   * 
   * @return <CODE>true</CODE> if runnable, <CODE>false</CODE> if not
   */
  public boolean hasRunnable() {
    // A synchronized list uses itself as its mutex, so count() and get(i) re-enter this lock and
    // stay consistent during the scan.
    synchronized (threads) {
      // Is the list empty?
      if (count() == 0)
        return false;

      // Runnable means alive, not aborted, not proxied, and without proxying allowed.
      for (int i = 0; i < count(); i++) {
        // Get thread.
        PeerThread pipe = get(i);

        // Is this thread okay?
        if (!pipe.isProxyAllowed() && !pipe.isAborted() && !pipe.isProxied() && pipe.isAlive())
          return true;
      }

      return false;
    }
  }

  /**
   * Indicates if the list holds a runnable thread besides the main
   * communication thread.
   * 
   * @return <CODE>true</CODE> if runnable, <CODE>false</CODE> if not
   */
  public boolean hasSpareThread() {
    // Are there at least two threads?
    if (count() < 2)
      return false;

    synchronized (threads) {
      // The main pipe never counts, so this is true only when some other live, non-aborted,
      // non-proxied thread exists.
      for (int i = 0; i < count(); i++) {
        // Get thread.
        PeerThread pipe = get(i);

        // Is this thread okay?
        if (pipe.isAborted() || pipe.isProxied() || pipe.isMainPipe() || !pipe.isAlive())
          continue;

        return true;
      }

      return false;
    }
  }

  /**
   * Indicates if the list holds a live thread with a pending stop request.
   * 
   * @return <CODE>true</CODE> if busy, <CODE>false</CODE> if not
   */
  public boolean hasBusyThread() {
    // Are there at least two threads?
    if (count() < 2)
      return false;

    synchronized (threads) {
      // Busy means a stop was requested but the thread is still alive and not aborted.
      for (int i = 0; i < count(); i++) {
        // Get thread.
        PeerThread pipe = get(i);

        // Is this thread okay?
        if (!pipe.isStopRequested() || pipe.isAborted() || !pipe.isAlive())
          continue;

        return true;
      }

      return false;
    }
  }

  /**
   * Aborts all threads in the thread list if any of them is runnable.
   * 
   * @param children
   *          whether to also stop the threads of child nodes
   * @param suppress
   *          whether to suppress thread death notifications
   */
  public void stopThreads(boolean children, boolean suppress) {
    // Child nodes are stopped first, recursively and with the same suppress flag, before this
    // node's own threads.
    if (children) {
      for (int i = 0; i < node.getChildCount(); i++)
        node.indexToChild(i).threads.stopThreads(true, suppress);
    }

    // Nothing is aborted unless at least one thread is runnable. If one is, every thread in the
    // list is aborted, runnable or not.
    if (hasRunnable()) {
      synchronized (threads) {
        for (int i = 0; i < count(); i++) {
          // Suppression is set before abort so the death notification raised by abort is already
          // suppressed.
          if (suppress)
            get(i).setSuppressed(true);

          get(i).abort();
        }
      }
    }
  }

  /**
   * Updates the node's thread list.
   * 
   * @param pipe
   *          the thread to add
   */
  protected void onThreadAdded(PeerThread pipe) {
    try {
      // The lock serializes add and remove handling, so connect and disconnect updates for this
      // node cannot interleave.
      lock.waitForLock();
      // The state is taken before adding, so only a change from no runnable thread to one triggers
      // the tree insert and notifications.
      boolean alive = hasRunnable();
      add(pipe);
      node.getModel().nodeChanged(node.getNode());

      // Add it to the tree?
      if (!alive && hasRunnable()) {
        // Unless cached, add to tree.
        if (node.context.getOnlineNode().findChild(pipe.getNodeId()) == null) {
          // Only known peers are copied into the tree.
          if (node.isKnownPeer()) {
            // Create new copy.
            PeerNodeClient peer = (PeerNodeClient) node.copy();
            // Add new copy to tree.
            node.context.addChild(node.context.getOnlineNode(), peer);

            // Only known peers are copied into the connected tree and marked connected. Other
            // peers still get the connection notification.
            node.context.refreshNode(node.getUID(), true);
          }

          // Send connection notification.
          pipe.getApp().notifyNodeUpdate(node, true);
        }

        // Re-sort friend tree.
        node.context.getTreeModel().resortNode(node.getNode());
      }
    } finally {
      // Released in finally so an exception in tree or notification code does not leave the lock
      // held.
      lock.releaseLock();
    }
  }

  /**
   * Updates the node's thread list.
   * 
   * @param pipe
   *          the thread to remove
   */
  protected void onThreadRemoved(PeerThread pipe) {
    try {
      lock.waitForLock();
      remove(pipe);
      node.getModel().nodeChanged(node.getNode());

      // Remove it from the tree?
      if (!hasRunnable()) {
        // Unless already removed.
        PeerNode parent = node.context.getOnlineNode();
        // exists records whether the connected-tree copy was present. The disconnect notification
        // is only sent in that case.
        PeerNode peer = parent.findChild(pipe.getNodeId());
        boolean exists = peer != null;
        if (peer != null)
          node.context.attachChild(parent, peer);

        // Get real, current node.
        peer = node.context.findNodeByUid(pipe.getNodeId());
        // A peer that is not known is treated as absent, so the app is told the node was removed
        // rather than disconnected.
        if ((peer != null) && !peer.isKnownPeer())
          peer = null;

        // Unknown peers are removed, known ones get a disconnect notification.
        if (peer == null)
          pipe.getApp().notifyNodeRemoved(node.getUID());
        else {
          if (exists) {
            // Send disconnect notification.
            pipe.getApp().notifyNodeUpdate(node, false);

            node.context.refreshNode(node.getUID(), false);
          }
        }

        // Re-sort friend tree.
        node.context.getTreeModel().resortNode(node.getNode());
      }
    } finally {
      lock.releaseLock();
    }
  }

  /**
   * Returns the next available connection.
   * 
   * @return the next available thread
   */
  public PeerThread findAvailable() {
    synchronized (threads) {
      // Returns the first main pipe that is neither aborted nor closed, or null when there is
      // none.
      for (int i = 0; i < count(); i++) {
        // Get the specified thread.
        PeerThread pipe = get(i);

        // Is this thread available for use?
        if (pipe.isMainPipe() && !pipe.isAborted() && !pipe.isClosed())
          return pipe;
      }

      return null;
    }
  }

  /**
   * Returns all available main connections.
   * 
   * @return the list of available threads
   */
  public ArrayList listAvailable() {
    // Create storage and access list.
    ArrayList list = new ArrayList();
    synchronized (threads) {
      // Unlike findAvailable, closed main pipes are included here as long as they are not aborted.
      for (int i = 0; i < count(); i++) {
        // Get the specified thread.
        PeerThread pipe = get(i);

        // Is this thread available for use?
        if (pipe.isMainPipe() && !pipe.isAborted())
          list.add(pipe);
      }
    }

    // Return the output.
    return list;
  }

  // The names callers use for the members above.
  public PeerThread getThread() { return findAvailable(); }
  public PeerThread getMainPipe() { return findAvailable(); }
  public PeerThread getActiveThread() { return findAvailable(); }
  public PeerThread getMainThread() { return findAvailable(); }
  public PeerThread getPrimaryThread() { return findAvailable(); }
  public PeerThread getSearchThread() { return findAvailable(); }
  public PeerThread getPipe() { return findAvailable(); }
  public PeerThread getFirst() { return findAvailable(); }
  public PeerThread first() { return findAvailable(); }
  public ArrayList getThreadList() { return listAvailable(); }
  public ArrayList listThreads() { return listAvailable(); }
  public int getThreadCount() { return count(); }
  public boolean hasActiveThread() { return hasRunnable(); }
  public void reset(boolean children, boolean suppress) { stopThreads(children, suppress); }
  public void updateState(boolean children, boolean suppress) { stopThreads(children, suppress); }
  public PeerThread threadCount() { return findAvailable(); }
}
