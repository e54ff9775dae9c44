package qnext.services.cpanel;

import javax.swing.JComponent;

/**
 * This interface must be implemented by a ContactSubscriber to subscribe items into tabs in a ContactWindow.
 *
 */

public interface ContactPane
{
	/**
	 * Called by the ContactWindow when the tab holding this pane becomes the selected one.
	 */
	public void activateContactPane(ContactWindow w, JComponent c);

	/**
	 * Allows the process of finding contact panes in the contact window connected to a specific subscriber quickly.
	 */
	public ContactSubscriber getContactSubscriber();

	/**
	 * Called by the ContactWindow when it is closing.
	 */
	public void dispose();

	/**
	 * Called by the ContactWindow when options are requested for the selected tab.
	 */
	public void displayOptions();

	/**
	 * Called to notify the ContactPane of property changes.
	 */
	public void propertyChange(String paramName, Object paramValue);

}
