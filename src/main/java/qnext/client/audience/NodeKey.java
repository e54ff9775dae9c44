/*
 * Identifies an invite registry entry by client id, node id and slot. equals requires all three to
 * match, and toString joins them with " : " for display.
 */
package qnext.client.audience;

public final class NodeKey {
	private String clientId = null;
	private String nodeId = null;
	int slot = 0;
	private String tag;
		
	public NodeKey(String clientId, String nodeId, int slot) {
		this.clientId = clientId;
		this.nodeId = nodeId;
		this.slot = slot;
	}
	
	@Override
	public String toString() {
		return clientId + " : " + nodeId + " : " + slot;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	public int getSlot() {
		return slot;
	}
	
	@Override
	public boolean equals(Object test) {
		if (test instanceof NodeKey) {
			NodeKey nkey = (NodeKey)test;
			
			if (nkey.slot == slot
					&& nkey.nodeId.equals(nodeId)
					&& nkey.clientId.equals(clientId))
				return true;
		}
		
		return false;
	}
}
