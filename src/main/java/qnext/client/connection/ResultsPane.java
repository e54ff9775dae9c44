/*
 * Shows a header and help text on the wizard's info layout and forwards all navigation and actions
 * to the pane that opened it. AutomaticChoicePane uses it to present analysis results, so Back,
 * Next, Finish and button actions here behave as they do on that pane. With a null previous pane,
 * they do nothing.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServer;

public class ResultsPane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	private WizardPane previousPane;
	
	private InstanceLabel headerLabel = null;
	
	private InstanceLabel helpLabel = null;
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ResultsPane(ConnectionWizard wizard, QnextServer client, WizardPane previousPane)
	{				  
		super(wizard);
		
		this.wizard = wizard;
		this.client = client;
		// May be null; every forwarding method below checks for null.
		this.previousPane = previousPane;
	}
	
	//-------------------------------------------------------------------------
	// 
	//-------------------------------------------------------------------------
	
	public void showMessage(String header, String help)
	{
		//Switch to this pane
		
		parentWizard.setWizardPane("CONNECTION_WIZARD_INFO", this);
		
		//Find necessary components
		
		headerLabel = (InstanceLabel)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("header"), InstanceLabel.class);

		// Both labels are looked up after setWizardPane has switched in the info layout that holds
		// them.
		helpLabel = (InstanceLabel)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("help"), InstanceLabel.class);
		
		headerLabel.setText(header);
		
		helpLabel.setText(help);

		//Update status
		
		wizard.setStatus("");
		
		//And the window
				
		SkinWindow.updateSizedWindow(wizard.getSkinFrame(), true, true);
	}
	
	//-------------------------------------------------------------------------
	// Navigation Methods
	//-------------------------------------------------------------------------
	
	@Override
	public void processNext()
	{
		if (previousPane != null) previousPane.processNext();
	}
	
	@Override
	public void processBack()
	{
		if (previousPane != null) previousPane.processBack();
	}

	@Override
	public void processFinish()
	{
		if (previousPane != null) previousPane.processFinish();
	}

	@Override
	public void parseAction(InstanceQuery query, String names[], int index)
	{
		// Actions go only to the previous pane, which passes them on to its own base class;
		// nothing reaches this pane's super.
		if (previousPane != null) previousPane.parseAction(query, names, index);
	}
}
