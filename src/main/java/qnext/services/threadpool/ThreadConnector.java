package qnext.services.threadpool;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.services.api.BroadcastNode;

/**
 * The handle a thread pool gives its listener for one pooled connection.
 */
public final class ThreadConnector
{
	private PeerRequest request;

	public ThreadConnector(PeerRequest request)
	{
		this.request = request;
	}

	/**
	 * Returns the connection as plug-ins use it, or null when no connection was made.
	 */
	public BroadcastNode getBroadcastNode()
	{
		return request.getThread() == null ? null : new BroadcastNode(request.getThread());
	}

	public PeerThread getThread()
	{
		return request.getThread();
	}
}
