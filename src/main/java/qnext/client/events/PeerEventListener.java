package qnext.client.events;

/**
 * This interface is implemented by all classes that receive events from the
 * PeerEventHandler. The events are always delivered on the event thread.
 */
public interface PeerEventListener {
   /**
    * Called for every event posted to the handler.
    *
    * @param event The posted event
    */
   public void updateEvent(PeerEvent event);
}
