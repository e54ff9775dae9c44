package qnext.services.api;

import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadHandler;
import qnext.services.threadpool.ThreadListener;

/**
 * A pool of connections to one peer, made by PeerMenuAPI.createThreadPool for a plug-in.
 */
public final class ThreadPool
{
	private ThreadHandler handler;

	public ThreadPool(ThreadHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Hands an idle connection to the listener, or has one made; false once the pool is closed.
	 */
	public boolean allocate(ThreadListener listener)
	{
		return handler.allocate(listener);
	}

	/**
	 * Gives a connection back to the pool for reuse.
	 */
	public void release(ThreadConnector connector)
	{
		handler.release(connector.getThread());
	}

	/**
	 * Closes a connection that can no longer be used.
	 */
	public void kill(ThreadConnector connector)
	{
		handler.kill(connector.getThread());
	}

	public void close()
	{
		handler.close();
	}
}
