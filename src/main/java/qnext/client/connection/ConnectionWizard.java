/*
 * Wizard window that hosts the connection panes, all of which edit one copy of the proxy settings
 * taken at construction. show starts on AutomaticChoicePane, and once show returns the window is
 * disposed. If no pane marked the wizard completed, show calls setConfigure(false) and saves the
 * configuration with null settings.
 */
package qnext.client.connection;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;

import java.awt.Dimension;

import javax.swing.JFrame;

import qnext.client.dialog.AlertDialog;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.proxy.ProxySettings;
import qnext.client.server.QnextServer;

public class ConnectionWizard extends Wizard
{
	private QnextServer client;
	
	private boolean completed = false;
	
	private ProxySettings settings;
	
	/**
	 * Set while a connection test runs; processClose refuses to close the wizard while it is true.
	 */
	private boolean closing = false;	
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ConnectionWizard(QnextServer client, JFrame parent)
	{				  
		super(client.skin, parent, client.skin.findStringTableEntry("connection.wizard.title"), 
					new Dimension(client.skin.findIntegerTableEntry("PS.CONNECTION.width", 420),
												 client.skin.findIntegerTableEntry("PS.CONNECTION.height", 350)));
		
		Skin.validateThread();
		
		this.client = client;

		// The panes edit this copy through getSettings.
		settings = ProxyAuthenticator.getInstance().getSettingsCopy();
	}
	
	@Override
	public boolean processClose()
	{
		return(closing == false);
	}
	
	public void setClosing(boolean closing)
	{
		this.closing = closing;
	}
	
	public ProxySettings getSettings()
	{
		return(settings);
	}
	
	public static boolean confirmRestart(QnextServer client)
	{
		final String buttonLabels[] = { client.skin.findStringTableEntry("restart"), client.skin.findStringTableEntry("cancel") }; 

	  String message = client.skin.findStringTableEntry("connection.wizard.alert");

	  int selection = AlertDialog.doAlert(client, Skin.findImage("Common.Question"), "notify", client.getMainFrame(), message, 
	  		                                   client.skin.findStringTableEntry("connection.wizard.alert.title"), buttonLabels, 1);
	  
	  // Returns true only for the first button, the restart label; cancel or any other result
	  // gives false.
	  return(selection == 0);
	}
	
	public void markCompleted()
	{
		completed = true;
	}
	
	public boolean isCompleted()
	{
		return(completed);
	}
			
	//-------------------------------------------------------------------------
	// Public Methods
	//-------------------------------------------------------------------------

	@Override
	public void show()
	{
		Skin.validateThread();
		
		new AutomaticChoicePane(this, client).initialize();

		// The dispose and the completion check below run after show returns.
		super.show();

		super.dispose();

		// An automatic run without an abort has already marked the wizard completed and saved its
		// own settings, so this save is skipped.
		if (completed == false)
		{
		  ProxyAuthenticator.getInstance().setConfigure(false);
		  
		  ProxyAuthenticator.getInstance().saveConfig(client, null);
		}
	}
}
