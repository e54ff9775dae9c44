package qnext.client.user;

import qnext.client.implement.PeerNodeMenu;

/**
 * One pending notification of a plug-in on a contact (a message, a file, a call, a game offer).
 * It is queued on the node's NodeEventQueue and shown until its handler removes it.
 */
public class NodeEvent
{
  /**
   * Number of queues holding this event; kept by NodeEventMonitor.
   */
  public int refCount = 0;
  private PeerNodeMenu handler = null;
  private Object data = null;
  private int uid = 0;
  /**
   * Set once the event was acted on from the contact tree.
   */
  private boolean processed = false;
  /**
   * Set once the event was acted on from the system tray.
   */
  private boolean globalProcessed = false;
  /**
   * Pending removals; NodeEventQueue.removeEvents marks and counts down with it.
   */
  private int removalCount = 0;

  public NodeEvent (PeerNodeMenu handler, Object data, int uid)
  {
    this.handler = handler;
    this.data = data;
    this.uid = uid;
  }
  public PeerNodeMenu getHandler()
  {
    return handler;
  }
  public Object getData()
  {
    return data;
  }
  public int getUID()
  {
    return uid;
  }
  public void setFlag (boolean flag)
  {
    processed = flag;
  }
  public boolean getEventProcessed()
  {
    return processed;
  }
  public void setGlobalEventProcessed (boolean flag)
  {
    globalProcessed = flag;
  }
  public boolean getGlobalEventProcessed()
  {
    return globalProcessed;
  }
  public void setRemovalCount (int count)
  {
    removalCount = count;
  }
  public int getRemovalCount()
  {
    return removalCount;
  }
}
