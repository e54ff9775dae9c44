/*
 * Builds the client's tree of peers: a fixed hierarchy of static folder nodes under a world root,
 * shown through a GenericTreeModel that sorts siblings with compareNodes. Beside the tree it keeps
 * a flat synchronized list of every PeerNode, filled through addNode and removeNode, and almost
 * every lookup scans a toArray snapshot of that list by uid. Several nodes can share a uid, and
 * the update methods apply presence, state, zone and thread changes to each of them. Afterwards
 * they notify the tree model or post FriendEvent and ZoneEvent objects on the server's peerEvents.
 */
package qnext.client.user;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.events.FriendEvent;
import qnext.client.events.ZoneEvent;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;

public class PeerTree implements GenericTreeModel.GenericTreeSort {
  // Timeout Constants
  public static final int ONLINE_TIMEOUT = 60000;
  /**
   * Milliseconds a node must have gone without an online stamp before refreshNode starts its
   * highlight.
   */
  public static final int STALE_TIMEOUT = 60000;
  private KeyedHandlerRegistry nodeState = new KeyedHandlerRegistry();
  private PeerNode  worldNode = new PeerNode(this, "World_Network", -100, 3);
  private PeerNode protocolsNode = new PeerNode(this, "Protocols", -107, 2);  
  private PeerNode browsersNode = new PeerNode(this, "Browsers", -101, 10);
  private PeerNode peersNode = new PeerNode(this, "Peers", -102, 6);
  private PeerNode onlineNode = new PeerNode(this, "Online", -104, 134);
  private PeerNode friendsNode = new PeerNode(this, "Friends", -106, 6);
  private PeerNode proxiesNode = new PeerNode(this, "Proxies", -108, 130);
  private PeerNode limboNode = new PeerNode(this, "Limbo", -109, 130);
  private PeerNode anonymousNode = new PeerNode(this, "Anonymous", -105, 6);
  /**
   * Rooted at the world folder and given this object so the model sorts children with
   * compareNodes.
   */
  private GenericTreeModel treeModel = new GenericTreeModel(worldNode.getNode(), this);
  /**
   * Flat registry of every PeerNode, world root included; scans work on a toArray copy so the list
   * is not locked while they run.
   */
  private List nodes = Collections.synchronizedList(new ArrayList());
  private Account client = null;
  private String offlineLabel = null;
  /**
   * The world root is added to the registry directly, while the other folders are attached through
   * addChild. Limbo and proxies are not marked static, so compareNodes orders them with the
   * non-static nodes.
   */
  public PeerTree (Account client)
  {
    super();
    treeModel.setImmediateMode(false);
    this.client = client;
    worldNode.setStatic(true);
    browsersNode.setStatic(true);
    peersNode.setStatic(true);
    onlineNode.setStatic(true);
    anonymousNode.setStatic(true);
    friendsNode.setStatic(true);
    protocolsNode.setStatic(true);
    // special case
    nodes.add(worldNode);
    addChild(worldNode, browsersNode);
    addChild(worldNode, protocolsNode);
    addChild(worldNode, peersNode);
    addChild(peersNode, anonymousNode);
    addChild(anonymousNode, limboNode);
    addChild(anonymousNode, proxiesNode);
    addChild(anonymousNode, friendsNode);
    addChild(friendsNode, onlineNode);
  }
  protected KeyedHandlerRegistry getState()
  {
    return nodeState;
  }
  public Object[] getNodes()
  {
    return nodes.toArray();
  }
  protected boolean addNode(PeerNode node)
  {
    return nodes.add(node);
  }
  protected boolean removeNode(PeerNode node)
  {
    return nodes.remove(node);
  }
  public QnextServer getServer()
  {
    if (client != null)
      return client.getServerLayer();
    else
      return null;
  }
  /**
   * Looks the text up in the skin's string table and caches it; while no server or entry is found
   * it returns an empty string and tries again on the next call.
   */
  public String getOfflineText()
  {
    if (offlineLabel == null)
     {
        QnextServer server = getServer();
        if (server!= null)
          offlineLabel = server.skin.findStringTableEntry("protocol.state.Offline");
      }
    return offlineLabel == null ? "" : offlineLabel;
  }
  /**
   * Builds a node without adding it to the tree. An existing node with the uid is copied and given
   * the new attributes, and in that case knownpeer is not applied. Otherwise
   * EmailContact.isEmailId chooses between an EmailContact and a PeerNodeClient.
   */
  public PeerNode createNode (String name, int uid,
    int attributes, boolean knownpeer)
  {
    PeerNode root = findNodeByUid(uid);
    PeerNode returnValue;
    if (root != null)
    {
      returnValue = root.copy();
      returnValue.setAttributes(attributes);
    } else {
      if (EmailContact.isEmailId(uid))
        returnValue = new EmailContact(this, name, attributes);
      else
        returnValue = new PeerNodeClient(this, name, uid, attributes);
      returnValue.setKnownPeer(knownpeer);
    }
    return returnValue;
  }
  //sets the known peer attribute for all existing, matching nodes
  public boolean setKnownByUid(int uid)
  {
    boolean returnValue = false;
    ArrayList nodesReturned = getNodesByUid(uid);
    for (int idx = 0; idx < nodesReturned.size(); idx++)
      if (((PeerNode) nodesReturned.get(idx)).isAncestor(getFriendsNode()))
      {
        returnValue = true;
        break;
      }
    for (int idx = 0; idx < nodesReturned.size(); idx++)
      ((PeerNode) nodesReturned.get(idx)).setKnownPeer(returnValue);
    return returnValue;
  }
  /**
   * Returns 0 when no email contact has the address.
   */
  public int findEmailClientUid (String email)
  {
    int returnValue = 0;
    Object [] emails = nodes.toArray();
    for (int idx = 0; idx < emails.length; idx++)
    {
      PeerNode test = (PeerNode) emails[idx];
      if (test.isEmailClient() &&
        ((EmailContact) test).getEmail().equals(email))
        {
          returnValue = test.getUID();
          break;
        }
    }
    return returnValue;
  }
  /**
   * For uid -103 with a name given, the first node whose name matches ignoring case is returned.
   * Otherwise the first node not added as a proxy wins, and if every match is a proxy the last one
   * seen is returned. For example, [proxy A, proxy B] gives B, while [proxy A, plain C] gives C.
   */
  public PeerNode findNodeByUidAndName(int uid, String client)
  {

    Object [] objects = nodes.toArray();
    PeerNode returnValue = null;
    for (int idx = 0; idx < objects.length; idx++)
    {
      PeerNode node = (PeerNode) objects[idx];
      if (node.getUID() == uid)
      {
        if (client != null && uid == -103)
        {
          if (node.getName().equalsIgnoreCase(client))
          {
            returnValue = node;
            break;
          }
        } else {
          if (!node.isAddedAsProxy())
          {
            returnValue = node;
            break;
          } else
            returnValue = node;
        }
      }
    }
    return returnValue;
  }
//search sequentially for node corresponding to uid;

  public PeerNode findNodeByUid(int uid)
  {
    return findNodeByUidAndName(uid, null); 
  }
  // search sequentially for nodes corresponding to uid;
  public ArrayList getNodesByUid(int uid)
  {
    ArrayList rv = new ArrayList();
    Object [] objects = nodes.toArray();
    for (int idx = 0; idx < objects.length; idx++)
    {
      PeerNode node = (PeerNode) objects[idx];
      if (node.getUID() == uid)
        rv.add(node);
    }
    return rv;
  }
  /**
   * Matches only ExternalPeerNode entries whose subscriber identifier and the subscriber's client
   * identifier both equal the arguments.
   */
  public PeerNode findProxyNode(String clientIdentifier, String identifier)
  {
    Object [] nodes = this.nodes.toArray();
    for (int idx = 0; idx < nodes.length; idx++)
    {
      PeerNode node = (PeerNode) nodes[idx];
      if (node instanceof ExternalPeerNode)
      {
        ExternalPeerNode pnode = (ExternalPeerNode) node;
        if (pnode.getSubscriber().getIdentifier().equals(identifier) &&
          pnode.getSubscriber().getClient().getIdentifier().equals(
            clientIdentifier))
          return pnode;
      }
    }
    return null;
  }
  /**
   * Returns at most one non-group node per uid, the first in the registry; group nodes never
   * record their uid, so they are never dropped as duplicates. Proxy nodes pass only when proxy is
   * set. Without unknown, only known peers or proxies pass. The flags are then tried in order and
   * any one match adds the node. For example, filterNodes(false, true, false, false, false, false,
   * false) returns the known peer clients, one per uid.
   */
  public ArrayList filterNodes(boolean unknown, boolean peer,
				  boolean email, boolean proxy,
          boolean external, boolean group,
          boolean all)
  {
    // unique key list
    Hashtable keys = new Hashtable();
    ArrayList nodesReturned = new ArrayList();
    Object [] objects = nodes.toArray();
    for (int idx = 0; idx < objects.length; idx++)
    {
      PeerNode node = (PeerNode) objects[idx];
      Integer key = node.getUID();
      if (!node.isGroup())
      {
        if (keys.containsKey(key))
          continue;
        else
          keys.put(key, node);
      }
      if (!node.isAddedAsProxy() || proxy)
      {
        if (unknown ||
          (!unknown && (node.isKnownPeer() || node.isAddedAsProxy())))
        {
          boolean addMe = false;
          if (proxy && node.isAddedAsProxy())
            addMe = true;
          else if (unknown && !node.isKnownPeer())
            addMe = true;
          else if (external && node.isExternalClient())
            addMe = true;
          else if (email && node.isEmailClient())
            addMe = true;
          else if (group && node.isGroup())
            addMe = true;
          else if (peer && node.isPeerClient())
            addMe = true;
          else if (all)
            addMe = true;
          if (addMe)
            nodesReturned.add(node);
        }
      }
    }
    return nodesReturned;
  }
  public int getNodeCount()
  {
    return nodes.size();
  }
  public GenericTreeModel getTreeModel()
  {
    return treeModel;
  }
  public PeerNode getWorldNode()
  {
    return worldNode;
  }
  public PeerNode getProtocolsNode()
  {
    return protocolsNode;
  }
  public PeerNode getProxiesNode()
  {
    return proxiesNode;
  }
  public PeerNode getLimboNode()
  {
    return limboNode;
  }
  public PeerNode getPeersNode()
  {
    return peersNode;
  }
  public PeerNode getOnlineNode()
  {
    return onlineNode;
  }
  public PeerNode getAnonymousNode()
  {
    return anonymousNode;
  }
  public PeerNode getFriendsNode()
  {
    return friendsNode;
  }
  public PeerNode getBrowsersNode()
  {
    return browsersNode;
  }
  /**
   * The state is clamped by Account.clampStatus before use. Only peer-client nodes take the new
   * state and are redrawn, but a STATE_CHANGE FriendEvent is posted even when no node matched.
   */
  public void updateFriendState (
      int friendId, int state, String msg)
  {
    state = Account.clampStatus(state);
    ArrayList list = getNodesByUid(friendId);
    for (int idx = 0; idx < list.size(); idx++)
    {
      PeerNode node = (PeerNode) list.get(idx);
      if (node.isPeerClient())
      {
        PeerNodeClient client = (PeerNodeClient) node;
        client.setState(state, msg);
        getTreeModel().nodeChanged(node.getNode());
      }
    }
    getServer().peerEvents.postEvent(new FriendEvent(friendId, FriendEvent.STATE_CHANGE));
  }
  /**
   * Children are updated before the node itself, depth first.
   */
  public void setZoneRecursive (PeerNode node, int zoneId, boolean val)
  {
    Object [] children = node.getChildren();
    for (int idx = 0; idx < children.length; idx++)
      setZoneRecursive((PeerNode) children[idx], zoneId, val);
    node.zones.setZone(zoneId, val);
  }
  /**
   * Whether the zone was already known is read only from the first node with the uid, and only
   * when that node is a peer client, before any node has the zone added. If it was not known
   * there, ZONE_ADDED is posted once.
   */
  public void updateZone (int uid, PeerThreadInfo info)
  {
    boolean onUs =  false;
    ArrayList nodesReturned = getNodesByUid(uid);
    for (int idx = 0; idx < nodesReturned.size(); idx++)
    {
      PeerNode node = (PeerNode) nodesReturned.get(idx);
      if (node.isPeerClient())
      {
        if (idx == 0)
          onUs = ((PeerNodeClient) node).externZoneList.findZoneById(info.getNumber()) != null;
        ((PeerNodeClient) node).externZoneList.addExternalZone(info);
      }

    }
    if (!onUs)
      getServer().peerEvents.postEvent(new ZoneEvent(uid,
        info.getNumber(), ZoneEvent.ZONE_ADDED));
  }
  /**
   * The unique zones are read before the thread's zones are stripped, so the comparison afterwards
   * sees which zones disappeared. Each zone no longer found on the last peer-client node gets a
   * ZONE_REMOVED event; nothing is posted when no node had zones or none is a peer client.
   */
  public void attachThread (int uid, PeerThread thread)
  {
    ArrayList list =  getZoneList(uid);
    ArrayList nodesReturned = getNodesByUid(uid);
    PeerNodeClient client = null;
    for (int idx = 0; idx < nodesReturned.size(); idx++)
    {
      PeerNode node = (PeerNode) nodesReturned.get(idx);
      if (node.isPeerClient())
      {
        client = (PeerNodeClient) node;
        client.externZoneList.removeZonesForThread(thread);        
      }
    }
    if (list != null && client != null)
    {
      for (int idx = 0; idx < list.size(); idx++)
      {
        PeerThreadInfo info = (PeerThreadInfo) list.get(idx);
        if (client.externZoneList.findZoneById(info.getNumber()) == null)
          getServer().peerEvents.postEvent(new ZoneEvent(
            uid, info.getNumber(), ZoneEvent.ZONE_REMOVED));
      }    
    }
  }
  /**
   * Reads only the first node with the uid; returns null when there is none or it is not a peer
   * client.
   */
  public ArrayList getZoneList (int uid )
  {
    ArrayList list = getNodesByUid(uid);
    PeerNode node = null;

    if (list.size() > 0)
    {
      node = (PeerNode) list.get(0);
      if (node.isPeerClient())
      {
        PeerNodeClient client = (PeerNodeClient) node;
        return client.externZoneList.getUniqueZones();
      }
    }
    return null;
  }
  /**
   * Every node gets the same timestamp, taken once before the loop.
   */
  public final void refreshAllNodes()
  {
      {
      long current = System.currentTimeMillis();
      Object [] nodes = this.nodes.toArray();
      for (int idx = 0; idx < nodes.length; idx++)
      {
        PeerNode node = (PeerNode) nodes[idx];
        node.setLastOnline(current);
      }
    }
  }
  /**
   * Every node with the uid is stamped with the current time. With dohilite set, a node whose last
   * stamp is at least STALE_TIMEOUT old starts its highlight while the account highlights; for
   * example 70000 ms qualifies but 30000 ms does not.
   */
  public final void refreshNode(int uid, boolean dohilite)
  {
    ArrayList list = getNodesByUid(uid);
    PeerNode node = null;
    long current = System.currentTimeMillis();
    for (int idx = 0; idx < list.size(); idx++)
    {
      node = (PeerNode) list.get(idx);
      if (dohilite)
      if (current - node.getLastOnline() >= STALE_TIMEOUT &&
        client.isHighlighted())
        node.startOnlineHilite(current);
      node.setLastOnline(current);
    }
  }
  /**
   * When no node has the uid, an unknown-labelled, not-known PeerNodeClient is created under Limbo
   * with the thread's node id, and only then given the thread.
   */
  public void addThread (int uid, PeerThread thread)
  {
    ArrayList list = getNodesByUid(uid);
    for (int idx = 0; idx < list.size(); idx++)
      ((PeerNode) list.get(idx)).threads.onThreadAdded(thread);
    if (list.size() == 0)
    {
      // create a special anonymous node
      // stored by uid
      PeerNodeClient node = new PeerNodeClient(
            this, getServer().skin.findStringTableEntry("node.unknown"), thread.getNodeId(), 0);
      node.setKnownPeer(false);
      addChild(getLimboNode(), node);
      node.threads.onThreadAdded(thread);
    }
  }
  /**
   * After every node drops the thread, the node chosen by findNodeByUid is detached from its
   * parent if it is unknown and not a proxy, either when the main pipe closes or when its last
   * thread is gone. Detaching goes through attachChild, which calls removeChild with complete set.
   */
  public void removeThread(int uid, PeerThread thread)
  {
    ArrayList list = getNodesByUid(uid);
    for (int idx = 0; idx < list.size(); idx++)
      ((PeerNode) list.get(idx)).threads.onThreadRemoved(thread);
    PeerNode node = findNodeByUid(uid);
    if (node != null && !node.isKnownPeer() &&
      !node.isAddedAsProxy())
    {
      // if this is the main pipe
      // it closes
      if (thread.isMainPipe())
       attachChild(node.getParent(), node);
      else if (node.threads.count() == 0)
        attachChild(node.getParent(), node);
    }
  }
  /**
   * Returns the thread nodes of the first node with the uid, or null when there is none.
   */
  public Object [] getChildrenByUid (int uid)
  {
    ArrayList list = getNodesByUid(uid);
    if (list.size() > 0)
      return ((PeerNode) list.get(0)).getThreadNodes();
    else
      return null;
  }
  /**
   * Returns true when a sorts before b: static folders first, then uid -103, which the comments
   * call external nodes, then online nodes, with string order breaking ties at each level.
   * PeerNodeEntry items sort only by string, and any other user object throws.
   */
  public boolean compareNodes(DefaultMutableTreeNode a, DefaultMutableTreeNode b)
  {
    if (a.getUserObject() instanceof PeerNodeEntry)
    {
      return a.toString().compareTo(b.toString()) < 0;
    } else if (a.getUserObject() instanceof PeerNode) {
      // compare two nodes.  if they are both top level folders,
      // then naturally compare them.
      PeerNode nodeA = (PeerNode)a.getUserObject();
      PeerNode nodeB = (PeerNode)b.getUserObject();
      // first check to see if they are static nodes
      if (nodeA.getStatic())
      {
        if (!nodeB.getStatic())
          // static nodes first
          return true;
        else
          return a.toString().compareTo(b.toString()) < 0;
      } else if (nodeB.getStatic())
        // a is less, static nodes first
        return false;
      else if (nodeA.getUID() == -103)
      {
        // a is less, external nodes first
        if (nodeB.getUID() != -103)
          return true;
        else
          return a.toString().compareTo(b.toString()) < 0;
      } else if (nodeB.getUID() == -103)
        //b is less, external nodes first
        return false;
      else if (nodeA.isOnline())
      {
        //a is less, online nodes first
        if (!nodeB.isOnline())
          return true;
        else
          return a.toString().compareTo(b.toString()) < 0;
      } else if (nodeB.isOnline())
        //b is less, online nodes first
        return false;
      else
        return a.toString().compareTo(b.toString()) < 0;
    } else
      throw new IllegalArgumentException("Unknown Class Type: " + a.getClass());
  }
  public boolean addChild (PeerNode parent, PeerNode child)
  {
    return parent.addChild(child);
  }
  /**
   * The uid lookup happens before the add, so dup is the node that held the uid beforehand.
   * Threads are copied only when the add succeeded, dup is a peer client and copyThreads is set.
   */
  public boolean addChildWithThreads(PeerNode parent, PeerNode child, boolean copyThreads)
  {
    PeerNode dup = findNodeByUid(child.getUID());
    boolean rv = addChild(parent, child);
    if ((dup != null && rv) && dup.isPeerClient() && copyThreads)
      child.threads.copyFrom(dup.threads);
    return rv; 
  }
  /**
   * Despite its name, this removes child from parent with complete set; a null parent returns
   * false.
   */
  public boolean attachChild (PeerNode parent, PeerNode child)
  {
    return parent == null ? false : parent.removeChild(child, true);
  }
  // Allows a flag to declare whether removal is complete
  public boolean attachChildWithFlag (PeerNode parent, PeerNode child,
    boolean complete)
  {
    return parent == null ? false :
      parent.removeChild(child, complete);
  }
  /**
   * Removes the matching child of the Limbo folder with complete cleared, and does nothing when
   * Limbo has no such child.
   */
  public void removeChildByUid (int uid)
  {
    PeerNode limbo = getLimboNode().findChild(uid);
    if (limbo != null)
      getLimboNode().removeChild(limbo, false);    
  }

  // The names callers use for the members above.
  public PeerNode findNode(int uid) { return findNodeByUid(uid); }
  public PeerNode findNodeById(int uid) { return findNodeByUid(uid); }
  public PeerNode getNode(int uid) { return findNodeByUid(uid); }
  public PeerNode findPeer(int uid) { return findNodeByUid(uid); }
  public PeerNode findNodeByName(int uid, String name) { return findNodeByUidAndName(uid, name); }
  public ArrayList findNodes(int uid) { return getNodesByUid(uid); }
  public ArrayList getPeers(boolean unknown, boolean peer, boolean email, boolean proxy, boolean external, boolean group, boolean all) { return filterNodes(unknown, peer, email, proxy, external, group, all); }
  public ArrayList collectNodes(boolean unknown, boolean peer, boolean email, boolean proxy, boolean external, boolean group, boolean all) { return filterNodes(unknown, peer, email, proxy, external, group, all); }
  public ArrayList listNodes(boolean unknown, boolean peer, boolean email, boolean proxy, boolean external, boolean group, boolean all) { return filterNodes(unknown, peer, email, proxy, external, group, all); }
  public PeerNode getRootNode() { return getWorldNode(); }
  public PeerNode getAllNodes() { return getWorldNode(); }
  /**
   * This alias and getDefaultNode and getRoot all return the friends folder, not the world root.
   */
  public PeerNode getKnownNode() { return getFriendsNode(); }
  public int findUid(String email) { return findEmailClientUid(email); }
  public boolean addNode(PeerNode parent, PeerNode child) { return addChild(parent, child); }
  public boolean removeNode(PeerNode parent, PeerNode child) { return attachChild(parent, child); }
  public boolean removeChild(PeerNode parent, PeerNode child) { return attachChild(parent, child); }
  public PeerNode findByUid(int uid) { return findNodeByUid(uid); }
  public PeerNode getClientByUid(int uid) { return findNodeByUid(uid); }
  public ArrayList findClientsByUid(int uid) { return getNodesByUid(uid); }
  public PeerNode getDefaultNode() { return getFriendsNode(); }
  public PeerNode getRoot() { return getFriendsNode(); }
  /**
   * The online argument becomes refreshNode's highlight flag; the node is stamped as online
   * whichever value is passed.
   */
  public void setOnline(int uid, boolean online) { refreshNode(uid, online); }
}
