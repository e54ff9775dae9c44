/*
 * Last page of the manual proxy path of the connection wizard. It shows the host and port from the
 * wizard's settings and, on Finish, saves those settings. Back returns to the connection test
 * page. Finish clears the authenticator's configure flag, saves the settings for the client, marks
 * the wizard completed and hides it.
 */
package qnext.client.connection;

import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.QnextServer;

public class ConnectionSummaryPane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ConnectionSummaryPane(ConnectionWizard wizard, QnextServer client)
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
		//Summarize the proxy the connections will go through
		
		String header = client.skin.findStringTableEntry("connection.wizard.manual.4.header");

		String help = client.skin.findStringTableEntry("connection.wizard.manual.4.help");

		// "%1" in the help text becomes the host and "%2" the port as text, so a port of 8080
		// shows as "8080".
		help = Toolbox.replaceAll(help, "%1", wizard.getSettings().getHost());

		help = Toolbox.replaceAll(help, "%2", Integer.toString(wizard.getSettings().getPort()));
		
		// The header and filled-in help are shown through a ResultsPane built for this pane.
		new ResultsPane(wizard, client, this).showMessage(header, help);

		// These are the same control states the direct-connection page sets for its final message.
		parentWizard.setControlStates(true, true, false, true);
	}
	
	//-------------------------------------------------------------------------
	// Navigation Methods
	//-------------------------------------------------------------------------
	
	@Override
	public void processBack()
	{
		new ConnectionTestPane(wizard, client).initialize();
	}

	@Override
	public void processFinish()
	{
		// The settings are saved before the wizard is marked completed, and hide comes last.
		ProxyAuthenticator.getInstance().setConfigure(false);
		
		ProxyAuthenticator.getInstance().saveConfig(client, wizard.getSettings());

		wizard.markCompleted();
		
		wizard.hide();
	}
}
