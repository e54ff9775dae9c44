package qnext.services.cpanel;

/**
 * Implemented by components that want to interact with an individual ContactWindow's ContactPanes.
 *
 */

public interface ContactSubscriber
{
	/**
	 * Initializes the given ContactWindow for this subscriber.
	 */
	public void initializeContactWindow(ContactWindow window);
}
