/*
 * Relays the peer thread's shutdown to the broadcast node's listeners, and stays registered with
 * the thread only while it holds at least one listener.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.List;

import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

/*
 * Forwards the shutdown of the peer thread to every listener of the broadcast node.
 */
public final class BroadcastNodeRelay implements PeerThread.ShutdownListener {

  private final List listeners=new ArrayList();
  private BroadcastNode node;
  private PeerThread thread;
  
  public BroadcastNodeRelay(BroadcastNode node,PeerThread thread) {
    this.node=node;
    this.thread=thread;
  }
  
  /**
   * The first listener added registers this relay with the thread and returns that result; adding
   * a duplicate changes nothing and returns true.
   */
  public boolean addListener(BroadcastNodeListener bl) {
    synchronized(listeners) {
      if(!listeners.contains(bl)) {
        listeners.add(bl);
        if(listeners.size()==1)
          return thread.addShutdownListener(this);
      }
    }
    return true;
  }
  
  public void removeListener(BroadcastNodeListener bl) {
    synchronized(listeners) {
      if(listeners.contains(bl)) {
        listeners.remove(bl);
        if(listeners.size()==0)
          thread.removeShutdownListener(this);
      }
    }
  }
  
  public void threadShutDownCallback(PeerThread thread) {
    Object[] toCallback=null;
    synchronized(listeners) {
      // Copies and clears the list under the lock, then calls the listeners outside it, so each
      // one is told only once.
      toCallback=listeners.toArray();
      listeners.clear();
    }
    for(int i=0;i<toCallback.length;i++)
      ((BroadcastNodeListener)toCallback[i]).broadcastNodeClosing(node);
  }
}
