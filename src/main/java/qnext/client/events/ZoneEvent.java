/*
 * Reports that a zone was added to or removed from a node's zone list. It holds the node uid, the
 * zone uid and a reason code, and callers read them back through the getters.
 */
package qnext.client.events;

/**
 * This event class reports a change in the state of a node's peer zone list.
 */
public final class ZoneEvent extends PeerEvent {
   public static final int ZONE_ADDED           = 0;
   public static final int ZONE_REMOVED         = 1;

   private int         zoneUid;
   private int         nodeUid;
   private int         reason;

   /*------------------------------------------------------------------
    CONSTRUCTORS
    ------------------------------------------------------------------*/

   public ZoneEvent(int setUid, int localZoneUid, int reason) {
      // The constructor's setUid becomes the node uid and localZoneUid the zone uid, so callers
      // must pass them in that order.
      nodeUid  = setUid;
      zoneUid  = localZoneUid;
      this.reason = reason;
   }

   /*------------------------------------------------------------------
    PUBLIC METHODS
    ------------------------------------------------------------------*/

   public int getNodeUID() {
      return nodeUid;
   }

   public int getZoneUID() {
      return zoneUid;
   }

   public int getReason() {
      return reason;
   }

}
