package qnext.client.user;

import java.util.ArrayList;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;

/**
 * Tracks the order of the friend list.
 */
public final class FriendOrderList implements PeerEventListener {
  // the ordered list of names
  private ArrayList order = new ArrayList();

  /**
   * Moves the given string in the list to a position immediately before or after
   * the given anchor.
   * 
   * @param item
   *          the item to move
   * @param anchor
   *          the item to base the move off of
   * @param isAfter
   *          whether to place the item after the anchor
   */
  public void insertRelative(String item, String anchor, boolean isAfter) {
    // Remove item.
    removeName(item);

    // Find anchor.
    int anchorIndex = indexOfName(anchor);

    // Add item.
    order.add(anchorIndex + (isAfter ? 1 : 0), item);
  }

  /**
   * Attempts to move the given string to the front of the list.
   * 
   * @param item
   *          the item to move.
   */
  public void moveToFront(String item) {
    // Check if it is already first.
    int myIndex = indexOfName(item);
    // indexOfName appends missing names, so the index is never negative. A missing item is
    // appended and then moved to the front.
    if (myIndex <= 0)
      return;

    // Move it to front.
    removeName(item);
    order.add(0, item);
  }

  /**
   * Adds the named peer to the list.
   * 
   * @param peerName
   *          the name of the peer
   */
  public void addName(String peerName) {
    // The list never holds a name twice.
    if (!order.contains(peerName))
      order.add(peerName);
  }

  /**
   * Returns the buddy name array.
   * 
   * @return a string array representation of the ordered buddy list
   */
  public String[] getNames() {
    // set up needed data
    String[] names = new String[order.size()];
    order.toArray(names);
    return names;
  }

  /**
   * Removes the named peer from the list.
   * 
   * @param peerName
   *          the name of the peer
   */
  private void removeName(String peerName) {
    if (order.contains(peerName))
      order.remove(peerName);
  }

  /**
   * Renames a friend while keeping it at its same place in the order.
   * 
   * @param oldPeerName
   *          the name of the peer to rename
   * @param newPeerName
   *          the new name
   */
  private void renameName(String oldPeerName, String newPeerName) {
    // Get index of old name.
    int index = order.indexOf(oldPeerName);
    // An unknown old name is ignored, and the new name is not added.
    if (index < 0)
      return;

    // Change name.
    order.remove(oldPeerName);
    // The new name is reinserted at the old position. For example, [a, b, c] with b renamed to x
    // becomes [a, x, c].
    order.add(index, newPeerName);
  }

  /**
   * Returns the index of a given node, adding it to the end if missing.
   * 
   * @param peerName
   *          the name of the node
   * @return the corresponding index of peerName
   */
  public int indexOfName(String peerName) {
    // A missing name is appended, and the second lookup finds it at the last index, so the result
    // is always a valid position. Because of this, insertRelative appends an unknown anchor and
    // places the item next to it.
    int index = order.indexOf(peerName);
    if (index < 0) {
      addName(peerName);
      index = indexOfName(peerName);
    }

    // Return index.
    return index;
  }

  /**
   * Updates the buddy order based on the given event.
   * 
   * @param event
   *          the peer event to use for the update
   */
  public void updateEvent(PeerEvent event) {
    // Is this relevant?
    if (!(event instanceof FriendEvent))
      return;
    // Reason 6 adds, 5 removes and 4 renames. Every other reason is ignored.
    FriendEvent removeEvent = (FriendEvent) event;

    // 6 adds, 5 removes and 4 renames a buddy
    if (removeEvent.getReason() == FriendEvent.GROUP_ADDED)
      addName(removeEvent.getName());
    else if (removeEvent.getReason() == FriendEvent.GROUP_REMOVED)
      removeName(removeEvent.getName());
    else if (removeEvent.getReason() == FriendEvent.GROUP_RENAMED)
      renameName(removeEvent.getPreviousName(), removeEvent.getName());
  }

  // The names callers use for the members above.
  public void addGroup(String peerName) { addName(peerName); }
  public void groupAdded(String peerName) { addName(peerName); }
}
