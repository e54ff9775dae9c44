package qnext.client.pending;

import java.io.Serializable;

/**
 * An event a plug-in keeps for a contact that is offline. It is saved in the persistent store
 * and handed back to the plug-in named by its owner when the contact comes online.
 */
public final class PendingEvent implements Serializable {

  private String owner = null;
  private int    uid   = 0;
  private Object data  = null;
  /**
   * Creation time in ms; PendingManager drops events older than its maximum age.
   */
  private long   time  = 0L;

  public PendingEvent(String owner, int uid, Object data) {
    this.owner = owner;
    this.uid   = uid;
    this.data  = data;
    this.time  = System.currentTimeMillis();
  }

  public String getOwner() {
    return(owner);
  }

  public int getUID() {
    return(uid);
  }

  public Object getData() {
    return(data);
  }

  public long getTime() {
    return(time);
  }
}
