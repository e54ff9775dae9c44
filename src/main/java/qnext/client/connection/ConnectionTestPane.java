/*
 * Wizard pane that tests whether the proxy entered earlier in the wizard can reach the test host
 * on port 443. A test action in parseAction installs a FixedAuthenticator holding the entered
 * credentials, disables the wizard controls and starts SocketTestThread. The thread resolves the
 * test host, builds a Proxy with createProxy and opens and closes a connection through
 * ProxyConnector. finishTest then restores ProxyAuthenticator as the default Authenticator, clears
 * testStarted and shows the success or failure text through updateTestStatus.
 */
package qnext.client.connection;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import qnext.net.proxy.ProxyConnector;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.QnextServer;

public class ConnectionTestPane extends WizardPane
{
	private ConnectionWizard wizard;

	private QnextServer client;
	
	/**
	 * Guards against starting a second test while one runs; set in parseAction and cleared only in
	 * finishTest.
	 */
	private boolean testStarted = false;
	
	private InstanceLabel resultsLabel = null;
	
	//-------------------------------------------------------------------------
	// Public Constructor
	//-------------------------------------------------------------------------

	public ConnectionTestPane(ConnectionWizard wizard, QnextServer client)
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
		parentWizard.setWizardPane("CONNECTION_WIZARD_4", this);
		parentWizard.setControlStates(true, true, true, false);

		// Looks up the results label by its child-converted name; updateTestStatus writes the
		// outcome text into it.
		resultsLabel = (InstanceLabel)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("results"), InstanceLabel.class);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public void processBack()
	{
		new ProxySettingsPane(wizard, client).initialize();
	}
	
	@Override
	public void processNext()
	{
		new ConnectionSummaryPane(wizard, client).initialize();
	}

	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	public Proxy createProxy() 
	{
		// Any error, such as a missing host or a port outside 0 to 65535 rejected by
		// InetSocketAddress, makes this return null instead of throwing.
		try
		{
			//Create the proxy instance
			
	  		InetSocketAddress address = new InetSocketAddress(wizard.getSettings().getHost(), wizard.getSettings().getPort());
	  
			return new Proxy(ProxyAuthenticator.toProxyType(wizard.getSettings().getProxyType()), address);
		}
		catch(Throwable t) {}
		
		return null;
	}

	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	private void finishTest(boolean result)
	{
		// Replaces the FixedAuthenticator that parseAction installed for the test with the shared
		// ProxyAuthenticator.
		Authenticator.setDefault(ProxyAuthenticator.getInstance());
		
		testStarted = false;
		
		updateTestStatus(true, result);
	}

	private void updateTestStatus(final boolean finished, final boolean success)
	{
		Toolbox.invokeAndWait(new Runnable() 
		{
			@Override
			public void run() 
			{
				// When the test starts all four controls are disabled, the wizard is marked
				// closing and old results are cleared; when it ends the first three controls are
				// re-enabled and the result text is shown.
				if (!finished)
				{
					parentWizard.setControlStates(false, false, false, false);
					
					wizard.setClosing(true);
					
					resultsLabel.setText("");
				}
				else
				{
					wizard.setClosing(false);
					
					parentWizard.setControlStates(true, true, true, false);

					resultsLabel.setText(success ? client.skin.findStringTableEntry("connection.wizard.manual.3.success") :
																							   client.skin.findStringTableEntry("connection.wizard.manual.3.fail"));
				}

				SkinWindow.updateSizedWindow(wizard.getSkinFrame(), true, true);
			}
		});
	}

	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	@Override
	public synchronized void parseAction(InstanceQuery query, String names[], int index)
	{
		// names[2] is read only when index is above 2, and only for a test action while no test is
		// running.
		if ((index > 2) && (names[2].equalsIgnoreCase("test")) && (testStarted == false))
		{
			testStarted = true;

			PasswordAuthentication pa = new PasswordAuthentication(wizard.getSettings().getUsername(), wizard.getSettings().getPassword().toCharArray());

			// Installs the credentials as the default Authenticator so proxy authentication during
			// the test uses what was just entered.
			Authenticator.setDefault(new FixedAuthenticator(pa));

			updateTestStatus(false, false);
			
			new SocketTestThread(pa).start();
		}

		super.parseAction(query, names, index);
	}

	//-------------------------------------------------------------------------
	// inner class FixedAuthenticator
	//-------------------------------------------------------------------------
	
	private class FixedAuthenticator extends Authenticator
	{
		private PasswordAuthentication pa;
		
		public FixedAuthenticator(PasswordAuthentication pa)
		{
			this.pa = pa;
		}
		
		@Override
		public PasswordAuthentication getPasswordAuthentication() 
		{
			// Always returns the same credentials, whatever host or scheme asks for them.
			return(pa);
		}		
	}
	
	//-------------------------------------------------------------------------
	// inner class SocketTestThread
	//-------------------------------------------------------------------------
	
	private final static int TIMEOUT_MS = 12000;
	
	private class SocketTestThread extends Thread
	{
		private PasswordAuthentication pa;
		
		private SocketTestThread(PasswordAuthentication pa)
		{
			setName("Socket Test:4 worker thread");
			this.pa = pa;
		}
		
		@Override
		public void run()
		{
			// Get the IP address for the server
			
			String address = null;
			
			try
			{
			  // Resolves the same contest.host property the automatic analysis uses, with the same
			  // default host.
			  InetAddress ia = InetAddress.getByName(System.getProperty("contest.host", "res.service.example"));
	  
			  address = ia.getHostAddress();
			}
			catch(Exception e)
			{
				// A failed lookup ends the test as a failure before any status text is shown.
				finishTest(false);
				
				return;
			}
			
			Proxy proxy = createProxy();
				
			// Update the status 
			
			try
			{
				String mask = client.skin.findStringTableEntry("connection.wizard.manual.3.status");

				String status = Toolbox.replaceAll(mask, "%1", address);
				
				wizard.setStatus(status);
								
				// Connects through the proxy to port 443 with a 12 s timeout and closes the socket
				// at once; reaching close counts as success.
				ProxyConnector.connect(address, 443, TIMEOUT_MS, proxy, pa, wizard.getSettings().getNtlmHost(), wizard.getSettings().getNtlmDomain(), true, false).close();
				
				// Signal success
				
				finishTest(true);
			}
			catch(Throwable t)
			{
				finishTest(false);
			}
			finally
			{
				// Runs after finishTest on both paths inside the try, clearing the status shown
				// during the attempt.
				wizard.setStatus("");
			}
		}  
	}
}
