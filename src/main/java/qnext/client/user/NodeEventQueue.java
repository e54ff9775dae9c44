/*
 * Holds the pending events of one PeerNode in a synchronized list. It tells a listener shared by
 * all queues about each addition and removal, and asks the node's tree model to redraw the node
 * after changes. The first added event starts an EventFlasher for the node and removing the last
 * one stops it, so a dispatcher only exists while events are queued. Lookups pick events by the
 * exact class of their handler or by handler instance, holding the list's lock while they scan.
 * The list guards its own contents, while a separate lock object guards the dispatcher field.
 */
package qnext.client.user;

import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.implement.PeerNodeMenu;

public class NodeEventQueue extends Object
{
  private final List  events  = Collections.synchronizedList(new ArrayList());
  private EventFlasher    dispatcher    = null;
  private PeerNode node          = null;
  /**
   * Static, so the one listener set through setListener receives the additions and removals of
   * every queue.
   */
  private static NodeEventListener   listener      = null;
  private final LockObject lock = new LockObject();
  public NodeEventQueue (PeerNode node)
  {
    super();
    this.node = node;
  }
  public int getCount()
  {
    return events.size();
  }
  public Object[] toArray()
  {
      return events.toArray();
  }
  /**
   * Returns null, after printing the stack trace, when the index is out of range or the element
   * cannot be cast.
   */
  public NodeEvent getEvent (int index)
  {
    try {
      return (NodeEvent) events.get(index);
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
  }
  public void setEventFlag (NodeEvent event, boolean flag)
  {
    event.setFlag(flag);
  }
  public static void setListener (NodeEventListener lm)
  {
    listener = lm;
  }
  /**
   * Adds one event, then redraws the node; returns false for a null event.
   */
  public boolean addAndRefresh(NodeEvent event)
  {
    boolean rv = addEvent(event);
    node.getModel().nodeChanged(node.getNode());
    return rv;
  }
  /**
   * Redraws the node once after all additions rather than once per event. The per-event results
   * are ignored, so any non-null array, even an empty one, returns true.
   */
  public boolean addEvents(NodeEvent [] events)
  {
    boolean returnValue = true;
    if(events == null)
      returnValue = false;
    else {
      for (int index = 0; index < events.length; index++)
        addEvent(events[index]);
      node.getModel().nodeChanged(node.getNode());
    }
    return returnValue;
  }
  /**
   * Creates the dispatcher lazily; checking under the lock keeps two concurrent first additions
   * from starting two flashers.
   */
  private void startDispatcher()
  {
    synchronized (lock)
    {
      if (dispatcher == null) {
        dispatcher = new EventFlasher(node);
        dispatcher.start();
      }
    }
  }
  /**
   * Clearing the field after requesting a stop lets the next startDispatcher build a fresh flasher
   * instead of reusing the stopping one.
   */
  protected void stopDispatcher()
  {
    synchronized (lock)
    {
      if (dispatcher != null) {
        dispatcher.requestStop();
        dispatcher = null;
      }
    }
  }
  /**
   * Does not redraw the node; the public add methods do that. startDispatcher runs after every
   * non-null addition and does nothing while a dispatcher already exists.
   */
  private boolean addEvent(NodeEvent event)
  {
    boolean returnValue = true;
    if(event == null)
      returnValue = false;
    else {
      returnValue = events.add(event);
      if (returnValue && listener != null)
        listener.onEventAdded(event);
      startDispatcher();
    }
    return returnValue;
  }
  /**
   * The node is redrawn even when the event was not in the queue, and the dispatcher stops once
   * the list is empty.
   */
  public boolean removeEvent(NodeEvent event)
  {
    boolean returnValue = true;
    if(event == null)
      returnValue = false;
    else {
      returnValue = events.remove(event);
      if (returnValue && listener != null)
        listener.onEventRemoved(event);
      if (getCount() == 0)
        stopDispatcher();
      // update the display
      node.getModel().nodeChanged(node.getNode());
    }
    return returnValue;
  }
  public boolean removeEvents(NodeEvent [] events)
  {
    boolean returnValue = true;
    if (events == null)
      returnValue = false;
      else {
        // Events removed while a listener was set, gathered so onEventRemoved can be called after
        // the list lock is released.
        ArrayList repaints = new ArrayList();
        synchronized (this.events)
        {
          // mark the events to remove
          for (int idx = 0; idx < events.length; idx++)
            events[idx].setRemovalCount(events[idx].getRemovalCount() + 1);
          // Walks from the end so that removing by index never shifts an element not yet visited.
          // Each queued element with a positive removal count is removed and its count drops by
          // one. For example, an event passed once but queued twice has count 1, so only the later
          // copy is removed; passed twice, both copies go.
          for (int idx = getCount()-1; idx >= 0; idx--)
          {
            NodeEvent ev = getEvent(idx);
            if (ev.getRemovalCount() > 0)
            {
              if (this.events.remove(idx) != null &&
                  listener != null)
                repaints.add(ev);
              ev.setRemovalCount(ev.getRemovalCount() - 1);
            }
          }
        }
        // Listener calls happen outside the synchronized block, so a listener that touches this
        // queue runs without the list locked.
        for (int idx = 0; idx < repaints.size(); idx++)
          listener.onEventRemoved((NodeEvent) repaints.get(idx));
        // stop the dispatcher
        if (getCount() == 0)
          stopDispatcher();
        // update the display
        node.getModel().nodeChanged(node.getNode());
      }
    
    return returnValue;
  }
  /**
   * Removes a snapshot of the current events through removeEvents, so events added after toArray
   * stay queued. Any Throwable from removal, including one from the listener, is printed and
   * swallowed.
   */
  public void removeAllEvents()
  {
    // there could be a concurrency
    // problem, so we do not iterate
    // through queue to remove
    // individually
    Object [] nodes = null;
    NodeEvent [] breadth = null;
    // collect all the objects
    nodes = events.toArray();
    // remove all of the nodes
    breadth = new NodeEvent[nodes.length];
    for (int idx = 0; idx < breadth.length; idx++)
      breadth[idx] = (NodeEvent) nodes[idx];
    try {
      removeEvents(breadth);
     }
     catch (Throwable t)
     {
       t.printStackTrace();
     }
  }
  /**
   * Reports the running dispatcher's current frame, or 0 when none is running.
   */
  public int getPendingCount()
  {
    int returnValue = 0;
    synchronized (lock)
    {
      returnValue = dispatcher != null ? dispatcher.getFrame() : 0;
    }
    return returnValue;
  }
  // repaint
  public void refresh()
  {
    node.getModel().nodeChanged(node.getNode());
  }
  /**
   * Matches the handler's exact runtime class with ==, so handlers whose class is a subclass are
   * not counted.
   */
  public int countEvents(Class handler)
  {
    int returnValue = 0;
    synchronized(events)
    {
      for (int idx = 0; idx < events.size(); idx++)
        if (((NodeEvent) events.get(idx)).getHandler().getClass() == handler)
          returnValue++;
    }
    return returnValue;
  }
  public NodeEvent [] getEventsByHandler (Class handler)
  {
    NodeEvent [] returnValue;
    int count = 0;
    NodeEvent ev = null;
    // Counted under the same lock as the fill, so no event added between them overruns the array.
    synchronized(events)
    {
      returnValue = new NodeEvent[countEvents(handler)];
      for (int idx = 0; idx < events.size(); idx++)
      {
        ev = (NodeEvent) events.get(idx);
        if (ev.getHandler().getClass() == handler)
          returnValue[count++] = ev;
      }
    }
    return returnValue;
  }
  /**
   * Returns the match at a zero-based position among events whose handler class is exactly
   * handler. For example, index 1 gives the second match, and null comes back when there are fewer
   * matches.
   */
  public NodeEvent getEventOfType(Class handler, int index)
  {
    NodeEvent returnValue = null;
    int count = 0;
    synchronized(events)
    {
      for (int idx = 0; idx < events.size(); idx++)
      {
        NodeEvent event = (NodeEvent) events.get(idx);
        if (event.getHandler().getClass() == handler)
        {
          if (count == index)
          {
            returnValue = event;
            break;
          } else
            count++;
        }
      }
    }
    return returnValue;
  }
  /**
   * Returns the first event whose handler has exactly the given class, or null.
   */
  public NodeEvent findEventOfType(Class handler)
  {
    NodeEvent returnValue = null;
    synchronized(events)
    {
      for (int idx = 0; idx < events.size(); idx++)
      {
        NodeEvent event = (NodeEvent) events.get(idx);
        if (event.getHandler().getClass() == handler)
        {
          returnValue = event;
          break;
        }
      }
    }
    return returnValue;
  }
  /**
   * Fills handlers with the first queued event for each distinct handler instance, compared by
   * identity rather than by class, and returns how many slots were filled; scanning stops once the
   * array is full. For example, queued events with handlers h1, h1, h2 and an array of length 5
   * yield the first and third events and return 2. Slots past the returned count are left as they
   * were.
   */
  public int collectDistinctEvents(NodeEvent[] handlers)
  {
    int returnValue = 0;
    synchronized(events)
    {
      for (int idx = 0; idx < events.size(); idx++)
      {
        if (returnValue == handlers.length)
          break;
        NodeEvent event = (NodeEvent) events.get(idx);
        PeerNodeMenu handler = event.getHandler();
        boolean add = true;
        for (int jdx = 0; jdx < returnValue; jdx++)
          if (handlers[jdx].getHandler() == handler)
          {
            add = false;
            break;
          }
        if (add)
        {
          handlers[returnValue++] = event;
        }
      }
    }
    return returnValue;
  }
  /**
   * Called on the thread that added or removed the event.
   */
  public interface NodeEventListener {
    public void onEventAdded (NodeEvent event);
    public void onEventRemoved (NodeEvent event);
  }

  // The names callers use for the members above.
  public boolean add(NodeEvent event) { return addAndRefresh(event); }
  public boolean add(NodeEvent[] events) { return addEvents(events); }
  public boolean remove(NodeEvent event) { return removeEvent(event); }
  public boolean remove(NodeEvent[] events) { return removeEvents(events); }
  public NodeEvent get(int index) { return getEvent(index); }
  public int size() { return getCount(); }
  public void setProcessed(NodeEvent event, boolean flag) { setEventFlag(event, flag); }
  public NodeEvent[] getEvents(Class handler) { return getEventsByHandler(handler); }
  public int getEvents(NodeEvent[] handlers) { return collectDistinctEvents(handlers); }
  public int getEventCount(Class handler) { return countEvents(handler); }
  public NodeEvent next(Class handler) { return findEventOfType(handler); }
  public int getPhase() { return getPendingCount(); }
}
