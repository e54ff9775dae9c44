package qnext.client.user;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import qnext.client.server.QnextServer;

/**
 * This class receives notifications from the event queue and monitors the new
 * events arriving.
 */
public class NodeEventMonitor implements NodeEventQueue.NodeEventListener {
  // enables reporting of reference count errors
  private static final boolean enabled = true;

  /** No events */
  public final static int TYPE_NONE = 0;
  /** Generic events */
  public final static int TYPE_GENERIC = 1;
  /** Instant messages */
  public final static int TYPE_INSTANT_MESSAGE = 2;
  /** File transfers */
  public final static int TYPE_FILE_TRANSFER = 3;
  /** Video streams */
  public final static int TYPE_VIDEO = 4;
  /** Audio streams */
  public final static int TYPE_AUDIO = 5;
  /** Game requests */
  public final static int TYPE_GAME = 6;

  // the client core
  private QnextServer client;
  // list of unprocessed events
  private ArrayList pendingEvents = new ArrayList();
  // the current event to process
  private NodeEvent currentEvent = null;

  /**
   * Creates a new monitor with the given parent.
   * 
   * @param client
   *          the client core associated with the monitor
   */
  public NodeEventMonitor(QnextServer client) {
    // The monitor registers itself on construction, so events reach it from creation on.
    this.client = client;

    // become the listener for new events
    NodeEventQueue.setListener(this);
  }

  /**
   * Starts the flashing of the taskbar, if this is the first event.
   * 
   * @param event
   *          the event to add
   * @see qnext.client.user.NodeEventQueue.NodeEventListener#onEventAdded
   */
  public synchronized void onEventAdded(NodeEvent event) {
    // reference event
	int temp = event.refCount;
    // refCount counts adds minus removes. The first add of a new event brings it to 1.
    event.refCount = ++temp;

    // Check if this was already added.
    if (pendingEvents.contains(event)) {
      if (enabled && (event.refCount < 2))
        System.err.println("ERROR: Updating an existing node event with reference count<2");
    } else {
      // These checks only print warnings; the count and the queue are updated regardless. The
      // event is queued only when the count is exactly 1, so repeated adds never duplicate an
      // entry.
      if (enabled && (event.refCount != 1))
        System.err.println("ERROR: Adding a new node event with reference count==" + event.refCount);
    }

    // Add it to the queue.
    if (event.refCount == 1)
      pendingEvents.add(event);

    // start flashing the taskbar
    if ((getEventCount() == 1) && (event.refCount == 1)) {
      // reset event
      currentEvent = event;

      // notify skin and native
      client.skin.performStateAction("NodeEventMonitor=true");
      // Flashing starts only when this first reference took the queue from empty to one event.
      client.nativeLink.startSystemTrayFlash(getCurrentType(), describeCurrentEvent());

    }
  }

  /**
   * Stops the flashing of the taskbar, or moves to the next event, if present.
   * 
   * @param event
   *          the event to remove
   * @see qnext.client.user.NodeEventQueue.NodeEventListener#onEventRemoved
   */
  public synchronized void onEventRemoved(NodeEvent event) {
    // dereference event
    event.refCount--;
    if (enabled && !pendingEvents.contains(event))
      System.err.println("ERROR: Attempt to remove a nonexisting node event from the global monitor");
    // The event leaves the queue only when its last reference is released. Any exception from the
    // removal is ignored.
    try {
      if (event.refCount == 0)
        pendingEvents.remove(event);
    } catch (Exception ex) {
    } // just in case

    // stop flashing the taskbar
    if (getEventCount() == 0) {
      // reset event
      currentEvent = null;

      // notify skin and native
      client.skin.performStateAction("NodeEventMonitor=false");
      // currentEvent is already null here, so the description is the "no events" text.
      client.nativeLink.endSystemTrayFlash(describeCurrentEvent());
    }

    // update flash
    else if ((event.refCount == 0) && currentEvent == event) {
      // just update data
      currentEvent = nextUnprocessedEvent();
      // This runs only when the displayed event was fully released and others remain.
      // nextUnprocessedEvent also marks the chosen event as shown.
      client.nativeLink.updateSystemTrayFlash(getCurrentType(), describeCurrentEvent());
    }
  }

  /**
   * Returns the number of unprocessed events.
   * 
   * @return the current event queue length
   */
  public synchronized int getEventCount() {
    return pendingEvents.size();
  }

  /**
   * Returns the description of the given event.
   * 
   * @param event
   * 			the given event
   * @return description string for the named event
   */
  public String describeEvent(NodeEvent event) {
    // find user of current event
    String userName = client.skin.findStringTableEntry("event.unknown");
    // If the peer is not in the active account tree, the localized "unknown" name is used.
    PeerNode node = client.getAccountManager().getActiveAccount().getPeerTree().findNode(event.getUID());
    if (node != null)
      userName = node.getName();

    // describe the event
    String name = event.getHandler().getEventName(event.getUID(), event);
    String result = client.skin.findStringTableEntry("event.incoming");
    // In the template, %1 is the event name and %2 is the user name.
    result = Toolbox.replaceAll(result, "%1", name);
    result = Toolbox.replaceAll(result, "%2", userName);
    return result;
  }

  /**
   * Returns the description of the current displayed event.
   * 
   * @return description string for the current event
   */
  public String describeCurrentEvent() {
    // Check if anything is happening...
    if ((getCurrentType() == TYPE_NONE) || (currentEvent == null))
      return client.skin.findStringTableEntry("event.no.qnext.events");

    return describeEvent(currentEvent);
  }

  /**
   * Processes and removes the current event.
   * 
   * @param messageKind
   *          kind of event, passed on to the system tray
   */
  public synchronized void acceptEvent(int messageKind) {
    // Nothing happens without a current event or when its peer is missing from the tree. Accepting
    // never removes the event from pendingEvents.
    if (currentEvent == null)
      return;

    // find the node of the current event
    PeerNode node = client.getAccountManager().getActiveAccount().getPeerTree().findNode(currentEvent.getUID());
    if (node == null)
      return;

    // Handle start screen notification.
    int type = getCurrentType();
    if ((type == TYPE_VIDEO) || (type == TYPE_AUDIO) || (type == TYPE_GAME))
      client.nativeLink.initializeSystemTray(messageKind, NativeLink.SYSTRAY_RESTORE, 0, null, "");

    // dispatch the current event to its node
    client.dispatchNodeEvent(node, currentEvent);

    // update data
    currentEvent = nextUnprocessedEvent();
    client.nativeLink.updateSystemTrayFlash(getCurrentType(), describeCurrentEvent());
  }

  /**
   * Returns the type of the current event, from one of the following: TYPE_NONE,
   * TYPE_INSTANT_MESSAGE, TYPE_FILE_TRANSFER, TYPE_VIDEO, TYPE_AUDIO, TYPE_GAME,
   * TYPE_GENERIC.
   * 
   * @return the current event type, or TYPE_NONE if none
   */
  public synchronized int getCurrentType() {
    // The game check must come first, because a game arrives through the "Core Event" handler and
    // would otherwise fall to TYPE_GENERIC.
    if (currentEvent == null)
      return TYPE_NONE;

    // check that this is a game event
    if (currentEvent.getHandler().getName().equalsIgnoreCase("Core Event")
        && currentEvent.getHandler().getPerformCommand(currentEvent.getUID(), currentEvent).equalsIgnoreCase("perform.game"))
      return TYPE_GAME;

    // check that this is an instant message
    if (currentEvent.getHandler().getName().equalsIgnoreCase("Instant Message"))
      return TYPE_INSTANT_MESSAGE;

    // check that this is a file transfer
    if (currentEvent.getHandler().getName().equalsIgnoreCase("File Transfer"))
      return TYPE_FILE_TRANSFER;

    // check that this is a video/audio conference
    if (currentEvent.getHandler().getName().equalsIgnoreCase("Video Conference")) {
      // check that this is an audio conference
      if (currentEvent.getHandler().getPerformCommand(currentEvent.getUID(), currentEvent).equalsIgnoreCase("perform.audio"))
        return TYPE_AUDIO;

      // check that this is a video conference
      if (currentEvent.getHandler().getPerformCommand(currentEvent.getUID(), currentEvent).equalsIgnoreCase("perform.video"))
        return TYPE_VIDEO;
    }

    // A "Video Conference" with neither the audio nor the video command also ends up here.
    return TYPE_GENERIC;
  }

  /**
   * Returns the next event to display.
   * 
   * @return the first global-unprocessed event
   */
  public synchronized NodeEvent nextUnprocessedEvent() {
    // find the first unprocessed event
    NodeEvent event = null;
    // The scan stops at the first unprocessed event. If every event is processed, event ends up as
    // the last one.
    for (int i = 0; i < getEventCount(); i++) {
      // stop at the first unprocessed event; otherwise the last one is kept
      event = (NodeEvent) pendingEvents.get(i);
      if (!event.getGlobalEventProcessed())
        break;
    }
    // null only when the queue is empty.
    if (event == null)
      return null;

    // if all events are processed, mark them all as unprocessed and start over
    if (event.getGlobalEventProcessed()) {
      // Once all events have been shown, every flag is cleared and the scan restarts. The
      // recursion ends because the first event is now unprocessed. For example, with A and B shown
      // and C not, C is returned; on the next call A, B and C are reset and A is returned.
      for (int i = 0; i < getEventCount(); i++)
        ((NodeEvent) pendingEvents.get(i)).setGlobalEventProcessed(false);
      return nextUnprocessedEvent();
    }

    // Update data.
    currentEvent = event;

    // mark the event as processed
    event.setGlobalEventProcessed(true);

    return event;
  }

  /**
   * Describes the current event to the system tray again, since the name of its peer may have
   * changed. With flash false the tray stops flashing and shows the new description.
   */
  public synchronized void refreshState(boolean flash) {
    if (currentEvent == null)
      return;

    if (flash)
      client.nativeLink.updateSystemTrayFlash(getCurrentType(), describeCurrentEvent());
    else
      client.nativeLink.endSystemTrayFlash(describeCurrentEvent());
  }
}
