/*
 * Connection wizard page for connecting without a proxy. On display it switches the wizard's proxy
 * settings off, sets outgoing to 0 and shows a fixed header and help text. Finish saves the
 * settings through ProxyAuthenticator in the same steps as the summary page. Back returns to the
 * mode page.
 */
package qnext.client.connection;

import com.zalrelix.skin.WizardPane;

import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.QnextServer;

public class DirectConnectionPane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public DirectConnectionPane(ConnectionWizard wizard, QnextServer client)
	{				  
		super(wizard);
		
		this.wizard = wizard;
		this.client = client;
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public void initialize() 
	{
		//No proxy: connections go out directly
		
		wizard.getSettings().setActive(false);

		// These settings changes happen when the page is shown, before any Finish, and Back does
		// not undo them.
		wizard.getSettings().setOutgoing(0);
		
		String header = client.skin.findStringTableEntry("connection.wizard.manual.direct.header");

		String help = client.skin.findStringTableEntry("connection.wizard.manual.direct.help");

		new ResultsPane(wizard, client, this).showMessage(header, help);

		parentWizard.setControlStates(true, true, false, true);
	}
	
	//-------------------------------------------------------------------------
	// Navigation Methods
	//-------------------------------------------------------------------------
	
	@Override
	public void processBack()
	{
		// Back leads to the mode page, whereas the summary page goes back to the test page.
		new ConnectionModePane(wizard, client).initialize();
	}

	@Override
	public void processFinish()
	{
		// These are the same finish steps as the summary page: clear the configure flag, save,
		// mark completed, hide.
		ProxyAuthenticator.getInstance().setConfigure(false);
		
		ProxyAuthenticator.getInstance().saveConfig(client, wizard.getSettings());

		wizard.markCompleted();
		
		wizard.hide();
	}
}
