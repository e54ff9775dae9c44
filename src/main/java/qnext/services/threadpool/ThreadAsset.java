package qnext.services.threadpool;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;

/**
 * One pooled connection of a ThreadHandler. It starts busy, in the hands of the listener it was
 * made for, and the handler hears when its thread shuts down.
 */
final class ThreadAsset
{
	boolean busy = true;
	long lastUsed = System.currentTimeMillis();
	PeerRequest request;
	PeerThread thread;

	ThreadAsset(ThreadHandler handler, PeerRequest request)
	{
		this.request = request;
		this.thread = request.getThread();

		thread.addShutdownListener(handler);
	}
}
