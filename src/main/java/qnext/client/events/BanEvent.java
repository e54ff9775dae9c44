/*
 * Carries one ban-list change: the peer's uid, a reason code, and sometimes the history entry it
 * came from. isServerUpdateRequired tells listeners whether the change has to be sent to the
 * server.
 */
package qnext.client.events;

import qnext.client.user.PeerHistoryEntry;

/**
 * This event class reports a change in the state of the peer banlist.
 */
public final class BanEvent extends PeerEvent {
   /**
    * Reason codes passed to the constructors and returned by getReason.
    */
   public static final int BAN_ADDED          = 0;
   public static final int BAN_REMOVED        = 1;
   public static final int BAN_RENAMED        = 2;
   public static final int BAN_MOVED_TO_FRIENDS = 3;

   private int uid;
   private int reason;
   /**
    * Null when the uid-only constructor was used.
    */
   private PeerHistoryEntry node;

   /*------------------------------------------------------------------
    CONSTRUCTORS
    ------------------------------------------------------------------*/
   
   public BanEvent(int uid, int reason) {
      this.uid = uid;
      this.reason = reason;
   }

   public BanEvent(PeerHistoryEntry node, int reason) {
      // node must not be null; the uid is read from it.
      this.node = node;
      this.uid = node.getUid();
      this.reason = reason;
   }
   /*------------------------------------------------------------------
    PUBLIC METHODS
    ------------------------------------------------------------------*/

   public PeerHistoryEntry getNode() {
      return node;
   }
   
   public int getUID() {
      return uid;
   }

   public int getReason() {
      return reason;
   }
    
   @Override
   public boolean isServerUpdateRequired() {
      // Only added, removed and renamed need a server update. BAN_MOVED_TO_FRIENDS and any unknown
      // code return false.
      switch (reason) {
         case BAN_ADDED:
         case BAN_REMOVED:
         case BAN_RENAMED:
            return true;

         default:
            return false;
      }
   }

}
