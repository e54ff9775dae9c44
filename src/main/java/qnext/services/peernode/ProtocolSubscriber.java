package qnext.services.peernode;

/**
 * A protocol module that hosts a node of its own at the root of the contact tree.
 */
public interface ProtocolSubscriber
{
	public String getDisplayName();
}
