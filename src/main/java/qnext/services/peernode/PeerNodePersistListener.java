package qnext.services.peernode;

import qnext.client.pending.NodeEventPersist;

/**
 * A module that keeps node events of its own in the persisted event list, under its ID.
 */
public interface PeerNodePersistListener
{
	/**
	 * Returns the ID that the module's entries are stored under.
	 */
	public String getID();

	/**
	 * Returns the entries to store, or null for none.
	 */
	public NodeEventPersist[] setEvents();

	/**
	 * Gives back an entry stored under this module's ID.
	 */
	public void restoreEvent(NodeEventPersist event);
}
