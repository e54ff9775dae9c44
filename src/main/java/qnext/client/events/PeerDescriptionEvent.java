package qnext.client.events;

/**
 * This event class reports a change in the state of the peer description list.
 */
public final class PeerDescriptionEvent extends PeerEvent {
   /**
    * This is the only reason code defined; the constructor still stores any int unchecked.
    */
   public static final int DESCRIPTION_UPDATED  = 0;

   private int uid;
   private int reason;

   /*------------------------------------------------------------------
    CONSTRUCTORS
    ------------------------------------------------------------------*/
   
   public PeerDescriptionEvent(int uid, int reason) {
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
