package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

/**
 * Receives the objects of the data classes it registered with the PeerDataRegistry.
 */
public interface PeerDataCallback
{
	/**
	 * Returns true if the data was handled.
	 */
	public boolean parseData(BroadcastNode from, Object data);
}
