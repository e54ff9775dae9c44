package qnext.client.zone;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;

/**
 * Polls for up to 20000 ms until the client's zone list contains zoneId, then opens the panel on
 * the event thread. On timeout it ends without opening anything.
 */
public final class ZoneAwaiter extends Thread {
   private QnextServer context;
   private int clientIndex;
   private int zoneId;
   private String zoneName;
   private Hashtable params;
   private final static int timeoutMillis = 20000;

   public ZoneAwaiter(final QnextServer context,
                      final int clientIndex,
                      final int zoneId,
                      final String zoneName,
                      final Hashtable params) {
      this.context = context;
      this.clientIndex = clientIndex;
      this.zoneId = zoneId;
      this.zoneName = zoneName;
      this.params = params;
   }

   public void run() {
      PeerNodeClient client;
      long startTime = System.currentTimeMillis();
      while ((System.currentTimeMillis() - startTime) < timeoutMillis) {
         client = (PeerNodeClient) context.getAccountManager().getCurrentItem().getPeerTree()
               .findNodeByUid(clientIndex);
         // When the client is missing, this retries without the one-second pause.
         if (client == null) {
            continue;
         }
         if (client.externZoneList.findZoneById(zoneId) == null) {
            synchronized(this) {
               try {
                  // Nothing calls notify on this thread, so this acts as a one-second poll
                  // interval.
                  wait(1000);
               }
               catch (InterruptedException ie) {
               }
            }
            continue;
         }
         Toolbox.invokeLater(
               new Runnable() {
                  public void run() {
                     context.getZoneManager().openPanel(clientIndex,
                           zoneId, zoneName, params);
                  }
               }
               );
         break;
      }
   }
}
