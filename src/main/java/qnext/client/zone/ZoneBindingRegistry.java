package qnext.client.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import qnext.client.implement.PeerClient;
import qnext.client.server.QnextServer;
import qnext.client.user.ServiceNode;
import qnext.services.proxy.ClientProxyCalls;

/**
 * Tracks the connectors bound to one zone panel. The list is synchronized for single calls only.
 */
public class ZoneBindingRegistry {
   private ZoneExtension zonePanel = null;
   private List bindings =
         Collections.synchronizedList(new ArrayList());
   public ZoneBindingRegistry(ZoneExtension zonePanel) {
      this.zonePanel = zonePanel;
   }
   public ZoneExtension getZonePanel() {
      return zonePanel;
   }
   public QnextServer getContext() {
      return zonePanel.getClient();
   }
   public int getBindingCount() {
      return bindings.size();
   }
   public Object[] toArray() {
      return bindings.toArray();
   }
   public ZoneConnector getBinding(int index) {
      return (ZoneConnector) bindings.get(index);
   }
   public ZoneConnector addBinding(JPanel panel, ServiceNode serviceNode) {
      ZoneConnector retVal = new ZoneConnector(this, panel, serviceNode);
      bindings.add(retVal);
      return retVal;
   }
   public boolean removeBinding(ZoneConnector connector) {
      return bindings.remove(connector);
   }

   /**
    * Works on a snapshot, so bindings may change during the calls. Connectors without a client,
    * and the initiator itself, are skipped. Startup notifies in both directions, detaching only
    * the others. Each peer's failure is printed so that the rest are still notified.
    */
   public void notifyPeers(PeerClient clientInitiator,
                           boolean isStartup) {
      Object[] items = bindings.toArray();
      for (int i = 0; i < items.length; i++) {
         ZoneConnector connector = (ZoneConnector) items[i];
         if (connector.hasClient()) {
            PeerClient other = connector.getClient();
            if (other != null && other != clientInitiator) {
               try {
                  if (isStartup) {
                     ClientProxyCalls.attachingPeerClient(other, clientInitiator);
                     ClientProxyCalls.attachingPeerClient(clientInitiator, other);
                  }
                  else {
                     ClientProxyCalls.detachingPeerClient(other, clientInitiator);
                  }
               }
               catch (Exception _ex) {
                  _ex.printStackTrace();
               }
               catch (Error _ex) {
                  _ex.printStackTrace();
               }
            }
         }
      }
   }
}
