package qnext.wizard.newzone;

import javax.swing.ImageIcon;

/**
 * The zone creation wizard as a service's configuration page sees it: the page sets the
 * wizard's header and keeps its settings, for the client and for the server side of the
 * service, as strings in the wizard while it is shown.
 */
public interface CreateWizard
{
	public void setHeader(String title);

	public void setHeaderIcon(ImageIcon icon);

	/** The client-side settings of the service being configured; "" when none are set. */
	public String getData();

	public void setData(String data);

	/** The server-side settings of the service being configured; "" when none are set. */
	public String getServerData();

	public void setServerData(String data);
}
