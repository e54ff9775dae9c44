/*
 * First wizard pane, where the user chooses between an automatic network analysis and manual
 * setup. Choosing automatic runs AutomaticAnalyzer to completion on the calling thread and marks
 * the wizard completed unless the run aborted. It then shows a ResultsPane built from the
 * analyser's outcome, with this pane as its delegate, so Back and Finish on the results come back
 * here. Choosing manual moves on to ConnectionModePane.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import qnext.client.proxy.ProxySettings;
import qnext.client.server.QnextServer;

public class AutomaticChoicePane extends WizardPane
{
	private ConnectionWizard wizard;
	
	private QnextServer client;

	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public AutomaticChoicePane(ConnectionWizard wizard, QnextServer client)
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
		parentWizard.setWizardPane("CONNECTION_WIZARD_1", this);
		parentWizard.setControlStates(true, false, false, false);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public void processFinish()
	{
		// Also reached from ResultsPane, which forwards Finish here.
		wizard.hide();
	}
	
	@Override
	public void processBack()
	{
		// Back, including Back from ResultsPane, builds a fresh choice pane instead of reusing
		// this one, which resets the control states.
		new AutomaticChoicePane(wizard, client).initialize();
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	private void showResults(AutomaticAnalyzer analyzer)
	{
		// Results statistics
		
		ProxySettings settings = analyzer.getSettings();
		
		// The panel message
		
		String header = null;
		
		String help = null;
		
	  // Aborted means the step 1 HTTP probe failed; only the error text is shown, and none of the
	  // analysis results are reported.
	  if (analyzer.isAborted())
	  {
	  	// Error conditions
	  	
	  	header = client.skin.findStringTableEntry("connection.wizard.auto.error.header");

	  	help = client.skin.findStringTableEntry("connection.wizard.auto.error.text");
	  	
	  	parentWizard.setControlStates(true, true, false, false);
	  }
	  else
	  {
	  	// Successful mapping
	  	
	  	header = client.skin.findStringTableEntry("connection.wizard.auto.results.header");

	  	// The template's %1 is filled from UPnP: upnp.1 when UPnP was found and both step 5 ports
	  	// were mapped (upnp mode 2), upnp.3 when UPnP was found but the ports were not mapped, and
	  	// upnp.2 when UPnP was not found.
	  	help = client.skin.findStringTableEntry("connection.wizard.auto.results.help");

	  	// Substitute information into the template

	  	help = Toolbox.replaceAll(help, "%1", (analyzer.isUpnpAvailable() ? 
	  			                                   (settings.getUpnp() == 2 ? client.skin.findStringTableEntry("connection.wizard.auto.results.upnp.1") :
	  			                                   	                          client.skin.findStringTableEntry("connection.wizard.auto.results.upnp.3")) :
	  			                                    client.skin.findStringTableEntry("connection.wizard.auto.results.upnp.2")));

	  	// %2 gets out.1 when the alternate-port probe succeeded (outgoing 0) and out.2 otherwise.
	  	help = Toolbox.replaceAll(help, "%2", (settings.getOutgoing() == 0 ? client.skin.findStringTableEntry("connection.wizard.auto.results.out.1") : 
	  			                                                                   client.skin.findStringTableEntry("connection.wizard.auto.results.out.2")));

	  	// %3 gets inc.1 when the listen test succeeded; otherwise it gets inc.2 if the ports were
	  	// mapped and inc.3 if they were not.
	  	help = Toolbox.replaceAll(help, "%3", (analyzer.isIncomingReachable() ? client.skin.findStringTableEntry("connection.wizard.auto.results.inc.1") : 

	  		                   (settings.getUpnp() == 2 ? client.skin.findStringTableEntry("connection.wizard.auto.results.inc.2") : 
	  		                    	                        client.skin.findStringTableEntry("connection.wizard.auto.results.inc.3"))));

	  	// %4 depends only on the listen test.
	  	help = Toolbox.replaceAll(help, "%4", (analyzer.isIncomingReachable() ? 
	  			                                   client.skin.findStringTableEntry("connection.wizard.auto.results.notes.1") :   
	  			                                   client.skin.findStringTableEntry("connection.wizard.auto.results.notes.2")));

	  	parentWizard.setControlStates(false, false, false, true);
	  }
	  
		// The results pane gets this pane as its previous pane, so its navigation and actions come
		// back here.
		new ResultsPane(wizard, client, this).showMessage(header, help);
	}

	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public void parseAction(InstanceQuery query, String names[], int index)
	{
		// names[2] is read only when index is above 2, and every action is then passed on to the
		// base class.
		if (index > 2) 
		{
			if (names[2].equalsIgnoreCase("automatic"))
			{
				//Attempt analysis of the current network
				
			  AutomaticAnalyzer analyzer = new AutomaticAnalyzer(client, wizard.getSkinFrame().getWindow());

			  // Blocks until the analysis dialog closes, so the getters below see the final
			  // results.
			  analyzer.runAnalysis();
			  
			  // Marking the wizard completed stops ConnectionWizard.show from saving its reset
			  // configuration when the wizard closes.
			  if (!analyzer.isAborted()) wizard.markCompleted();

			  showResults(analyzer);
			}
			else if (names[2].equalsIgnoreCase("manual"))
			{
				new ConnectionModePane(wizard, client).initialize();
			}
		}

		super.parseAction(query, names, index);
	}
}
