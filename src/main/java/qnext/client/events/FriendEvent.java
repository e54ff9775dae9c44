/*
 * Carries one change to the peer friend list: a reason code, a numeric id and optional current and
 * previous names. The caller picks the constructor that fills as many of these as the change
 * needs. isServerUpdateRequired then uses the reason and id to decide whether the change must
 * reach the server.
 */
package qnext.client.events;

import qnext.client.user.ExternalPeerNode;

/**
 * This event class reports a change in the state of the peer friend list.
 */
public final class FriendEvent extends PeerEvent {
   /**
    * Reason codes are stored unchecked, so a value outside 0 to 7 is accepted and treated like the
    * default case in isServerUpdateRequired.
    */
   public static final int FRIEND_ADDED          = 0;
   public static final int FRIEND_REMOVED        = 1;
   public static final int FRIEND_RENAMED        = 2;
   public static final int FRIEND_MOVED_TO_BAN   = 3;
   public static final int GROUP_RENAMED         = 4;
   public static final int GROUP_REMOVED         = 5;
   public static final int GROUP_ADDED           = 6;
   public static final int STATE_CHANGE          = 7;

   private int uid;
   private int reason;
   /**
    * Stays null unless a constructor taking a name is used.
    */
   private String name = null;
   /**
    * Only the four-argument constructor sets this, so it is null in every other case.
    */
   private String previousName = null;

   /*------------------------------------------------------------------
    CONSTRUCTORS
    ------------------------------------------------------------------*/
   
   public FriendEvent(int uid, int reason) {
      this.uid = uid;
      this.reason = reason;
   }

   public FriendEvent(String name, int uid, int reason) {
      this.name = name;
      this.uid = uid;
      this.reason = reason;
   }

   public FriendEvent(String previousName, String name, int uid, int reason) {
      this.previousName = previousName;
      this.name = name;
      this.uid = uid;
      this.reason = reason;
   }

   /*------------------------------------------------------------------
    PUBLIC METHODS
    ------------------------------------------------------------------*/

   public int getUID() {
      return uid;
   }

   public String getName() {
      return name;
   }

   public String getPreviousName() {
      return previousName;
   }
   
   public int getReason() {
      return reason;
   }
    
   @Override
   public boolean isServerUpdateRequired() {
      // FRIEND_MOVED_TO_BAN and STATE_CHANGE reach the default case and return false, the same as
      // unknown codes. The three friend reasons need an update only when
      // ExternalPeerNode.isSubscriberId rejects the id, while the three group reasons always do.
      switch (reason) {
         case FRIEND_ADDED:
         case FRIEND_REMOVED:
         case FRIEND_RENAMED:
            return !ExternalPeerNode.isSubscriberId(uid);

         case GROUP_RENAMED:
         case GROUP_REMOVED:
         case GROUP_ADDED:
            return true;

         default:
            return false;
      }
   }

}
