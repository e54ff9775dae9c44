/*
 * Maps integer uids to PeerNodeEntry children of one PeerNodeClient and keeps that client's tree
 * node in step with the table. Adding places the entry's tree node after the existing children and
 * then records it, and removing detaches it from the model and the table. Both then signal
 * nodeChanged on the client node. All table access synchronizes on the Hashtable, and the nested
 * getChild calls re-enter that same monitor.
 */
package qnext.client.user;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class PeerNodeChildren extends Object
{
  private final Hashtable   children = new Hashtable();
  private PeerNodeClient client = null;
  public PeerNodeChildren (PeerNodeClient node)
  {
    client = node;
  }
  protected PeerNodeEntry getChild (int uid)
  {
    synchronized (children)
    {
      return (PeerNodeEntry) children.get(new Integer(uid));
    }
  }
  /**
   * The array order follows the Hashtable enumeration, not insertion order.
   */
  public PeerNodeEntry[] getChildren()
  {
    synchronized (children)
    {
      PeerNodeEntry[] nodes = new PeerNodeEntry[children.size()];
      Enumeration enumeration = children.elements();
      int count = 0;
      while (enumeration.hasMoreElements())
        nodes[count++] = (PeerNodeEntry) 
          enumeration.nextElement();
      return nodes;
    }
  }
  protected boolean addChild (String name, String info, int uid,
    ImageIcon icon)
  {
    synchronized (children)
    {
      // A duplicate uid leaves the existing entry in place and returns false.
      if (getChild(uid) != null)
        return false;
      PeerNodeEntry childnode = new PeerNodeEntry(client, name, info, 
        uid, icon);
      // The insert index children.size() is taken before put, so the new tree node goes after all
      // current children.
      client.getModel().insertNodeInto(
        childnode.getTreeNode(), client.getNode(), children.size());
      children.put(uid, childnode);
      client.getModel().nodeChanged(client.getNode());
      return true;
    }
  }
  protected synchronized boolean removeChild (int uid)
  {
    synchronized (children)
    {
      PeerNodeEntry child = getChild(uid);
      if (child == null)
        return false;
      client.getModel().removeNodeFromParent(child.getTreeNode());
      children.remove( new Integer(uid));
      client.getModel().nodeChanged(client.getNode());
      return true;
    }
  }

  // The names callers use for the members above.
  public PeerNodeEntry[] getEntries() { return getChildren(); }
}
