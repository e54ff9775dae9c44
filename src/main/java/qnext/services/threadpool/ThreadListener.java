package qnext.services.threadpool;

/**
 * Receives the connection a thread pool allocated, or the failure to make one.
 */
public interface ThreadListener
{
	public void connectCallback(ThreadConnector connector, boolean connected);
}
