package qnext.client.user;

import java.util.ArrayList;

/**
 * Tracks a list of zones being shared by a connected client.
 */
public class ZoneList {
  // parent node associated with list
  private PeerNode node;
  // list of zone ids
  private ArrayList zoneIds = new ArrayList();

  /**
   * Constructs a new list with the given parent node.
   * 
   * @param node
   *          the parent node
   */
  public ZoneList(PeerNode node) {
    this.node = node;
  }

  /**
   * Returns the number of zones being shared.
   * 
   * @return number of zones
   */
  public int getZoneCount() {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return 0;

    // Every accessor reports an empty result (0, false or -1) while zone sharing is not allowed,
    // whatever ids are stored.
    synchronized (this) {
      return zoneIds.size();
    }
  }

  /**
   * Returns a flag indicating if the specified zone is being shared.
   * 
   * @param zoneID
   *          the id of the zone
   * @return <CODE>true</CODE> if shared, <CODE>false</CODE> if not
   */
  public boolean hasZone(int zoneID) {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return false;

    synchronized (this) {
      int length = zoneIds.size();
      for (int i = 0; i < length; i++) {
        // Ids are compared by int value, not by Integer identity.
        if (((Integer) zoneIds.get(i)).intValue() == zoneID)
          return true;
      }

      return false;
    }
  }

  /**
   * Returns the zone id at the given index.
   * 
   * @param index
   *          the index of the zone id to return
   * @return the specified zone id
   */
  public int getZoneAt(int index) {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return -1;

    synchronized (this) {
      // Returns -1 when sharing is disabled. An index out of range throws
      // IndexOutOfBoundsException.
      return ((Integer) zoneIds.get(index)).intValue();
    }
  }

  /**
   * Performs prerequisites needed to stop the specified zone.
   * 
   * @param zoneID
   *          the id of the zone to stop
   * @return <CODE>true</CODE> if zone should be stopped, <CODE>false</CODE> if
   *         not
   */
  protected boolean stopZone(int zoneID) {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return false;

    // Is the given node sharing the zone?
    synchronized (this) {
      // When the zone is shared, this node's threads and its children's threads are stopped with
      // death notifications suppressed.
      if (!zoneIds.contains(new Integer(zoneID)))
        return false;
    }

    // Stop all connections.
    node.threads.stopThreads(true, true);

    return true;
  }

  /**
   * Indicates that the client is sharing the specified zone.
   * 
   * @param zoneID
   *          the id of the zone that is being shared
   * @param interrupt
   *          whether to also interrupt the client's current connections
   * @return whether the zone addition was processed
   */
  public boolean addZone(int zoneID, boolean interrupt) {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return false;

    // Find appropriate peer.
    PeerNode[] peers = new PeerNode[1];
    // For a non-group node, every node with the same UID is updated, plus this node itself. A
    // group updates only itself.
    if (!node.isGroup()) {
      // Get peer list.
      ArrayList tempPeers = node.context.findNodes(node.getUID());

      // Add node.
      if (!tempPeers.contains(node))
        tempPeers.add(node);

      // Get output.
      peers = new PeerNode[tempPeers.size()];
      tempPeers.toArray(peers);
    } else
      peers[0] = node;

    // Interrupt node?
    if (interrupt)
      node.threads.stopThreads(true, true);

    // Flag node as sharing zone.
    for (int i = 0; i < peers.length; i++) {
      synchronized (peers[i].zones) {
        // Is zone already added.
        if (!peers[i].zones.zoneIds.contains(zoneID))
          peers[i].zones.zoneIds.add(new Integer(zoneID));
      }
    }

    return true;
  }

  /**
   * Indicates that the client has stopped sharing the specified zone.
   * 
   * @param zoneID
   *          the id of the zone that has been removed
   * @param interrupt
   *          whether to also interrupt the client's current connections
   * @return whether the zone was removed
   */
  public boolean removeZone(int zoneID, boolean interrupt) {
    // Is zone share supported?
    if (!node.allowsPeerZoneShare())
      return false;

    // Find appropriate peer.
    PeerNode[] peers = new PeerNode[1];
    if (!node.isGroup()) {
      // Get peer list.
      ArrayList tempPeers = node.context.findNodes(node.getUID());

      // Add node.
      if (!tempPeers.contains(node))
        tempPeers.add(node);

      // Get output.
      peers = new PeerNode[tempPeers.size()];
      tempPeers.toArray(peers);
    } else
      peers[0] = node;

    // Is this node sharing the zone?
    boolean found = false;
    synchronized (this) {
      // Removal goes ahead only if this node's own list holds the id.
      for (int i = 0; i < peers.length; i++) {
        if (zoneIds.contains(new Integer(zoneID)))
          found = true;
      }
    }

    // Process an update.
    if (!found)
      return false;

    // Interrupt node?
    if (interrupt)
      node.threads.stopThreads(true, true);

    // Unflag node as sharing zone.
    for (int i = 0; i < peers.length; i++) {
      synchronized (peers[i].zones) {
        // Passing an Integer selects remove(Object), so the id value is removed, not the element at
        // that index.
        peers[i].zones.zoneIds.remove(new Integer(zoneID));
      }
    }

    return true;
  }

  /**
   * Shares the zone with the node when share is true and stops sharing it when false, without
   * interrupting the node's connections.
   *
   * @param zoneID
   *          the id of the zone
   * @param share
   *          whether the node shares the zone
   * @return whether the change was processed
   */
  public boolean setZone(int zoneID, boolean share) {
    return share ? addZone(zoneID, false) : removeZone(zoneID, false);
  }
}
