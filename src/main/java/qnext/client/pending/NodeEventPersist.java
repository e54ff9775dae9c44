package qnext.client.pending;

import java.io.Serializable;

/**
 * One saved node event: the node's uid, the name of the menu that handles it and the data the
 * menu wrote for it. owner is set to a persist listener's ID when the entry came from that
 * listener, and is null when the menu itself restores the entry.
 */
public final class NodeEventPersist implements Serializable {

  public int    UID     = 0;
  public String handler = null;
  public Object data    = null;
  public String owner   = null;

  public NodeEventPersist(int uid, String handler, Object data) {
    this.UID     = uid;
    this.handler = handler;
    this.data    = data;
  }
}
