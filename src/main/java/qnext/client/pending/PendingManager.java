/*
 * Queues events for user UIDs, each tagged with the name of an owner menu, and delivers them when
 * asked. add(owner, uid, data) queues an event and saves through the persistent store. process
 * starts a daemon thread that waits triggerDelayMs and then calls sendEvents, which hands each of
 * the user's events to its owner menu and drops the events that were delivered or cannot be
 * delivered. Events older than maxAgeMillis are purged on every getEventsFor call, and each
 * add(owner, uid, data) or remove(PendingEvent) calls saveCookies.
 */
package qnext.client.pending;

import java.util.ArrayList;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;

public final class PendingManager {

  protected static final long    triggerDelayMs = 7000L;
  protected static final long    maxAgeDays     = 30L;
  /**
   * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than the int maximum of
   * 2,147,483,647, so the L suffixes are needed to keep the product in long arithmetic.
   */
  protected static final long    maxAgeMillis   = 30L * 24L * 60L * 60L * 1000L;

  protected                     ArrayList     pendingEvents = new ArrayList();
  private                        QnextServer server   = null;

  public void setServer(QnextServer server) {
    this.server = server;
  }

  public Object getProxyObject() {
    return(pendingEvents.toArray());
  }

  /**
   * This restore path skips null entries and, unlike add(owner, uid, data), does not call
   * saveCookies.
   */
  public synchronized void add(Object[] objects) {
    if (objects != null) {
      System.out.println("Restoring " + objects.length + " pending events");
      for (int lp = 0; lp < objects.length; lp++) {
        if(objects[lp]!=null) {
          pendingEvents.add((PendingEvent) objects[lp]);
        }
      }
    }
  }

  private synchronized PendingEvent[] getEventsFor(int userUID) {
    long now = System.currentTimeMillis();
    try {
      int cnt = 0;
      // The scan runs backwards so that removing an expired entry does not shift entries not yet
      // visited. Each removal also triggers its own save.
      for (int lp = pendingEvents.size() - 1; lp >= 0; lp--) {
        PendingEvent evt = (PendingEvent) pendingEvents.get(lp);
        if ((now - evt.getTime()) > maxAgeMillis) {
          remove(evt);
        }
      }
      // A counting pass sizes the array exactly, and then a second pass fills it. Both passes run
      // under the same lock, so the count matches the fill.
      for (int lp = 0; lp < pendingEvents.size(); lp++) {
        if (((PendingEvent) pendingEvents.get(lp)).getUID() == userUID) {
          cnt++;
        }
      }
      PendingEvent[] events = new PendingEvent[cnt];
      cnt = 0;
      for (int lp = 0; lp < pendingEvents.size(); lp++) {
        PendingEvent pe = (PendingEvent) pendingEvents.get(lp);
        if (pe.getUID() == userUID) {
          events[cnt++] = pe;
        }
      }
      return(events);
    }
    catch(Exception e) {
      e.printStackTrace();
      return(new PendingEvent[0]);
    }
  }

  /**
   * Returns at once, and delivery happens later on the trigger thread.
   */
  public void process(int userUID) {
    new PendingEventTrigger(userUID).start();
  }

  private synchronized void sendEvents(int uid) {
    PendingEvent[] events = getEventsFor(uid);

    if(events.length>0) {
      System.out.println(events.length + " events found for : " + uid);
    }

    for (int lp = 0; lp < events.length; lp++) {
      try {
        // A missing node drops the event for good. An offline node keeps it for a later process
        // call, until it reaches maxAgeMillis.
        PeerNode node = server.getAccountManager().getUserManager().getNodes().findNode(uid);
        if (node == null) {
          remove(events[lp]);
          System.out.println("Pending node not found");
        }
        else if (!node.isOnline()) {
          System.out.println("Pending user not online");
        }
        else {
          PeerNodeMenu menu = server.findMenuByName(events[lp].getOwner());
          if (menu != null) {
            // The event's age is passed to the menu; for example, an event queued 9000 ms earlier
            // gives ts = 9000.
            long   ts  = System.currentTimeMillis() - events[lp].getTime();
            System.out.println("Sending event to " + uid + " at " + menu.getName() );
            System.out.println("Age of event is " + ts + " ms");
            boolean proc = menu.processPendingEvent(events[lp], ts);
            if (proc) {
              remove(events[lp]);
              System.out.println("Removing sent event to " + uid + " at " + menu.getName() );
            }
            else {
              System.out.println("Unable to send event to " + uid + " at " + menu.getName() );
            }
          }
          else {
            System.out.println("No event owner found for menu node");
            remove(events[lp]);
          }
        }
      }
      catch(Exception e) {
        // The failed event stays queued, so later process calls retry it until the age purge
        // removes it.
        e.printStackTrace();   // keeps trying until max age
      }
    }
  }

  /**
   * Saves even when the event was not in the list.
   */
  public synchronized void remove(PendingEvent event) {
    pendingEvents.remove(event);
    server.getPersistentStore().saveCookies();
  }

  public synchronized void remove(int uid) {
    // getEventsFor first purges expired events, then returns the ones to delete.
    PendingEvent[] events = getEventsFor(uid);
    for (int lp = 0; lp < events.length; lp++) {
      try {
        remove(events[lp]);
      }
      catch(Exception e) {
        // they're gone
      }
    }
  }

  public synchronized void add(String owner, int uid, Object eventData) {
    System.out.println("Adding " + owner + " event for " + uid + ": " + eventData);
    pendingEvents.add(new PendingEvent(owner, uid, eventData));
    server.getPersistentStore().saveCookies();
  }

  private class PendingEventTrigger extends Thread {

    private int uid = 0;

    public PendingEventTrigger(int uid) {
      super("Pending Events Trigger: " + uid);
      this.uid = uid;
      setDaemon(true);
    }

    @Override
    public synchronized void run() {
      try {
        wait(triggerDelayMs);
      }
      catch(InterruptedException e) {
        // just go on, no worries
      }
      sendEvents(uid);
    }
  }
}
