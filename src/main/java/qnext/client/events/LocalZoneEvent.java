package qnext.client.events;

/**
 * This event class reports a change in the state of the peer localzone list.
 */
public final class LocalZoneEvent extends PeerEvent {
   /**
    * These are reason codes. Unlike BanEvent and FriendEvent, this class does not override
    * isServerUpdateRequired.
    */
   public static final int LOCAL_ZONE_ADDED     = 0;
   public static final int LOCAL_ZONE_REMOVED   = 1;
   public static final int LOCAL_ZONE_RENAMED   = 2;

   private int uid;
   private int reason;

   /*------------------------------------------------------------------
    CONSTRUCTORS
    ------------------------------------------------------------------*/
   
   public LocalZoneEvent(int uid, int reason) {
      this.uid = uid;
      this.reason = reason;
   }

   /*------------------------------------------------------------------
    PUBLIC METHODS
    ------------------------------------------------------------------*/

   public int getUID() {
      return uid;
   }

   public int getReason() {
      return reason;
   }
    
}
