package qnext.services.api;

/**
 * Notified when a broadcast node is about to close.
 */
public interface BroadcastNodeListener
{
	public void broadcastNodeClosing(BroadcastNode node);
}
