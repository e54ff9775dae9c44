/*
 * Keeps pending node events as NodeEventPersist records so they can be saved and replayed after
 * loading. preWrite calls collectEvents, which rebuilds the list from the pending queue of each
 * listed node and from each registered listener, and tags listener records with that listener's
 * ID; getProxyObject returns the list as an array. add appends loaded records and then calls
 * restoreEvents, which sends records with no owner to the menu named by their handler and sends
 * owned records to the listeners whose ID matches. The server and the listener list are static and
 * shared by all instances, so setServer has to run before collecting or restoring.
 */
package qnext.client.pending;

import java.util.ArrayList;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.services.peernode.PeerNodePersistListener;

public final class PeerNodeEventPersist {

  private static QnextServer server          = null;
  private              ArrayList        events  = new ArrayList();
  private static ArrayList        listeners = new ArrayList();

  public static void setServer(QnextServer server) {
    PeerNodeEventPersist.server = server;
  }

  public void preWrite() {
    collectEvents();
  }

  public Object getProxyObject() {
    return(events.toArray());
  }

  public static void addListener(PeerNodePersistListener listener) {
    listeners.add(listener);
  }

  public synchronized void add(Object[] objects) {
    if (objects != null) {
      for (int lp = 0; lp < objects.length; lp++) {
        events.add((NodeEventPersist) objects[lp]);
      }
      // Replays the whole list, not only the records just added, so a second add replays the
      // earlier records again.
      restoreEvents();
    }
  }

  protected synchronized void restoreEvents() {
    for (int lp = 0; lp < events.size(); lp++) {
      NodeEventPersist nep = (NodeEventPersist) events.get(lp);
      PeerNodeMenu      nu  = server.findMenuByName(nep.handler);
      // A record is skipped when no menu has its handler name, even if a listener owns it.
      if (nu != null) {
        if (nep.owner == null) {
          nu.readNodeEvent(nep.UID, nep.data);
        }
        else {
          for (int j = 0; j < listeners.size(); j++) {
            PeerNodePersistListener listener = (PeerNodePersistListener) listeners.get(j);
            if (listener.getID().equals(nep.owner)) {
              listener.restoreEvent(nep);
            }
          }
        }
      }
    }
  }

  protected synchronized void collectEvents() {
    // The list is cleared first, so each collect replaces the previous snapshot instead of adding
    // to it.
    events.clear();
    ArrayList nodes = server.getAccountManager().getUserManager().getNodes().listNodes(false, true, false, false, false, false, false);
    for (int lp = 0; lp < nodes.size(); lp++) {
      PeerNode node        = (PeerNode) nodes.get(lp);
      Object[]      pendingList = node.event.toArray();
      for (int lp2 = 0; lp2 < pendingList.length; lp2++) {
        NodeEvent ne      = (NodeEvent) pendingList[lp2];
        Object    evtData = ne.getHandler().writeNodeEvent(node.getUID(), ne);
        // writeNodeEvent runs for every queued event, but only non-null results from peer-client
        // nodes are kept.
        if ((evtData != null) && (node.isPeerClient())) {
          events.add(new NodeEventPersist(node.getUID(), ne.getHandler().getName(), evtData));
        }
      }
    }

    for (int i = 0; i < listeners.size(); i++) {
      PeerNodePersistListener pnpl   = (PeerNodePersistListener) listeners.get(i);
      NodeEventPersist[]      evt    = pnpl.setEvents();
      if(evt!=null) {
        for (int k = 0; k < evt.length; k++) {
          // This owner tag is the value restoreEvents later compares with listener IDs, and a
          // record with an owner is routed to listeners instead of menus.
          evt[k].owner = pnpl.getID();
          events.add(evt[k]);
        }
      }
    }
  }
}
