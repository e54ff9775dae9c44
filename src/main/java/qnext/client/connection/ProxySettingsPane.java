/*
 * Proxy details pane. It loads the wizard's settings copy into eight fields, enables the
 * credential fields only when authentication is ticked, and writes the fields back on Back or
 * Next. Next moves on to ConnectionTestPane only if a host was entered; Back saves quietly and
 * returns to ConnectionModePane.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.proxy.ProxySettings;
import qnext.client.server.QnextServer;

public class ProxySettingsPane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	private InstanceComboBox proxyTypeBox = null;

	private InstanceTextField hostField	= null;

	private InstanceTextField portField	= null;

	private InstanceCheckBox authenticateBox = null;
	
	private InstanceTextField usernameField = null;
	
	private InstancePassword passwordField = null;
	
	private InstanceTextField ntlmHostField = null;
	
	private InstanceTextField ntlmDomainField = null;

	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ProxySettingsPane(ConnectionWizard wizard, QnextServer client)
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
		parentWizard.setWizardPane("CONNECTION_WIZARD_3", this);
		parentWizard.setControlStates(true, true, true, false);

		// Each component is found by its child name after setWizardPane has switched in this
		// layout.
		proxyTypeBox = (InstanceComboBox)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.type"), InstanceComboBox.class);

		hostField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.host"), InstanceTextField.class);

		portField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.port"), InstanceTextField.class);

		authenticateBox = (InstanceCheckBox)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.authenticate"), InstanceCheckBox.class);

		usernameField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.username"), InstanceTextField.class);

		passwordField = (InstancePassword)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.password"), InstancePassword.class);

		ntlmHostField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.ntlm.host"), InstanceTextField.class);

		ntlmDomainField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("proxy.ntlm.domain"), InstanceTextField.class);
		
		// Showing this pane marks the copy active with outgoing mode 2; saveSettings later clears
		// active again when the host is empty.
		wizard.getSettings().setActive(true);
		
		wizard.getSettings().setOutgoing(2);

		loadSettings();
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	private void loadSettings()
	{
		ProxySettings settings	= wizard.getSettings();
		
		//proxy.host
		
		hostField.setText(settings.getHost());

	  //proxy.port 
	  
		portField.setText(Integer.toString(settings.getPort()));
		  
		//proxy.authenticate

	  authenticateBox.setSelected(settings.isAuthenticate());
		  
		//proxy.username

	  usernameField.setText(settings.getUsername());

		//proxy.password
		
	  passwordField.setText(settings.getPassword());
	  
		//proxy.type

	  proxyTypeBox.setFrameItemSelected(settings.getProxyType());
			
	  //proxy.ntlm.host

	  ntlmHostField.setText(settings.getNtlmHost());

	  //proxy.ntlm.domain
	  
	  ntlmDomainField.setText(settings.getNtlmDomain());
		  
	  proxyTypeBox.requestFocusInWindow();

	  // Runs after the checkbox is loaded, so the credential fields match the stored authenticate
	  // flag.
	  updateEnabledStates();
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	private void updateEnabledStates()
	{
		//proxy.username
		
		usernameField.setEnabled(authenticateBox.isSelected());

		//proxy.password
		
    passwordField.setEnabled(authenticateBox.isSelected());
    
    //proxy.ntlm.host
    
    ntlmHostField.setEnabled(authenticateBox.isSelected());

    //proxy.ntlm.domain
    
    ntlmDomainField.setEnabled(authenticateBox.isSelected());
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	private void saveSettings(boolean showError)
	{
		ProxySettings settings = wizard.getSettings();

		// Keeps the previous port when the field does not parse.
		int port = settings.getPort();
		
		try
		{
			//proxy.port
			
			port = Integer.valueOf(portField.getText());

			// Out-of-range values are clamped: 70000 becomes 65535 and -5 becomes 0. Text such as
			// abc, or an empty field, makes valueOf throw, and the old port is kept.
			port = Math.min(Math.max(port, 0), 65535);
		}
		catch(Exception e) {}
		
		// Active is set first; the empty-host check at the end is the only thing that can turn it
		// off.
		settings.setActive(true);

	  //proxy.host 
	  
		settings.setHost(hostField.getText());
		
		//proxy.port

		settings.setPort(port);

		//proxy.type
		
		settings.setProxyType(proxyTypeBox.getFrameItemSelected(0));

	  //proxy.authenticate

		settings.setAuthenticate(authenticateBox.isSelected());
	  
		//proxy.username

		settings.setUsername(usernameField.getText());

		//proxy.password

		settings.setPassword(new String(passwordField.getPassword()));
		
		//proxy.ntlm.host

		settings.setNtlmHost(ntlmHostField.getText());

		//proxy.ntlm.domain

		settings.setNtlmDomain(ntlmDomainField.getText());

    // An empty host keeps all the other edits but leaves the settings inactive; the error and the
    // refocus happen only when showError is true, which is the Next path.
    if (settings.getHost().length() == 0)
    {
    	if (showError)
    	{
      	wizard.setError(client.skin.findStringTableEntry("connection.wizard.manual.2.Error.1"));
      	
      	hostField.requestFocusInWindow();
    	}

    	settings.setActive(false);
    }
	}
	
	@Override
	public void processBack()
	{
		// Saves without an error message, so going back never gets stuck on an empty host.
		saveSettings(false);
		
		new ConnectionModePane(wizard, client).initialize();
	}
	
	@Override
	public void processNext()
	{
		saveSettings(true);

		// An inactive result means the host was empty, so the pane stays in place with the error
		// showing.
		if (wizard.getSettings().isActive() == true)
		{
		  new ConnectionTestPane(wizard, client).initialize();
		}
	}

	@Override
	public void parseAction(InstanceQuery query, String names[], int index)
	{
		// A state action updates the four credential fields from the checkbox; every action still
		// reaches the base class.
		if ((index > 2) && names[2].equalsIgnoreCase("state")) updateEnabledStates();

		super.parseAction(query, names, index);
	}
}
