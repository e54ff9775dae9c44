package qnext.client.events;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

/**
 * This class is used to post peer list events to all listeners. The events are always
 * posted to the event thread. That ensures that no notification call will interfer with
 * other actions.
 */
public final class PeerEventHandler {
   /**
    * The listener list is guarded by this handler's monitor; postEvent reads it only through a
    * synchronized copy.
    */
   private ArrayList listeners = new ArrayList();
   
   /*------------------------------------------------------------------
    public
    ------------------------------------------------------------------*/
   
   /**
    * Adds a listener
    */
   public synchronized boolean addListener(PeerEventListener listener) {
      try {
         // A listener already present, compared by equals, is not added again and false is
         // returned.
         if (listeners.contains(listener)) {
            return false;
         } else {
            return listeners.add(listener);
         }
         
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }
   
   /**
    * Removes a listener
    */
   public synchronized boolean removeListener(PeerEventListener listener) {
      try {
         return listeners.remove(listener);
         
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }
   
   /**
    * Posts an event to all listeners.
    *
    * @param event The event to post
    */
   public void postEvent(final PeerEvent event) {
      // The caller waits here while the listeners are notified on the event thread.
      Toolbox.invokeAndWait(new Runnable() {
         public void run() {
            Object[]    o;
            int         i;
            
            //
            // Make a copy of the listeners list to prevent
            // adding or removing listeners from interfering with this loop
            //
            synchronized (PeerEventHandler.this) {
               // Notification runs over this copy, so a listener added or removed during
               // notification only takes effect from the next post.
               o = listeners.toArray();
            }
            
            //
            // Notifiy all listeners
            //
            for (i = 0; i < o.length; i++) {
               ((PeerEventListener)o[i]).updateEvent(event);
            }
         }
      });
      
   }
}
