package qnext.client.events;

/**
 * This is the base class of all events posted through the PeerEventHandler.
 */
public abstract class PeerEvent {

   /*------------------------------------------------------------------
    PUBLIC METHODS
    ------------------------------------------------------------------*/

   /**
    * Tells whether the change this event reports must be sent to the server.
    * Events that change the account's lists on the server override this.
    *
    * @return true if the server must be updated
    */
   public boolean isServerUpdateRequired() {
      return false;
   }

}
