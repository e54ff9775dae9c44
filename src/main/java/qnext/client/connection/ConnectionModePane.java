/*
 * Manual-setup pane that chooses between a direct connection and a proxy, routing to
 * DirectConnectionPane or ProxySettingsPane; Back returns to a fresh AutomaticChoicePane.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServer;

public class ConnectionModePane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ConnectionModePane(ConnectionWizard wizard, QnextServer client)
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
		parentWizard.setWizardPane("CONNECTION_WIZARD_2", this);
		parentWizard.setControlStates(true, true, false, false);

		// Clears the UPnP mode on the wizard's settings copy each time this pane is shown, so a
		// manual setup never keeps a mode left by earlier choices.
		wizard.getSettings().setUpnp(0);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public void processBack()
	{
		new AutomaticChoicePane(wizard, client).initialize();
	}
	
	@Override
	public void parseAction(InstanceQuery query, String names[], int index)
	{
		// names[2] is checked only when index is above 2; all other actions go straight to the
		// base class.
		if ((index > 2))
		{
			if (names[2].equalsIgnoreCase("direct"))
			{
				new DirectConnectionPane(wizard, client).initialize();
			}
			else if (names[2].equalsIgnoreCase("proxy"))
			{
				new ProxySettingsPane(wizard, client).initialize();
			}
		}

		super.parseAction(query, names, index);
	}
}
