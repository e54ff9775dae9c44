/*
 * Runs a six-step connection analysis on a worker thread while a skinned dialog shows progress,
 * and gathers the outcome into a ProxySettings. runAnalysis starts AnalysisThread and then shows
 * the dialog. The thread calls the check methods in a fixed order, and each one updates the step
 * and status labels through setLabelText. Two flags link the steps: aborted is set only when the
 * first HTTP check fails and makes every later check return at once, while failed latches the
 * first unsuccessful finishStep and makes later mapping and listening calls report false without
 * trying. When the thread ends it saves the settings unless aborted, sets finished and hides the
 * dialog; callers then read the results through the getters.
 */
package qnext.client.connection;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.proxy.ProxySettings;
import qnext.client.proxy.UpnpManager;
import qnext.client.server.QnextServer;

public class AutomaticAnalyzer implements ApplicationCallback 
{  
	//-------------------------------------------------------------------------
	// Fields
	//-------------------------------------------------------------------------
	
	private QnextServer client;
	
	/**
	 * Stays null when createDialog cannot build a dialog; the constructor and runAnalysis both
	 * check for that before using it.
	 */
	private SkinDialog dialog = null;

	/**
	 * Skin component label.1, which shows the string-table title of the current step; statusLabel
	 * (label.2) shows the action in progress within that step.
	 */
	private InstanceLabel itemLabel	= null;
	
	private InstanceLabel statusLabel	= null;

	/**
	 * Latches true at the first step reported unsuccessful through finishStep and is never reset;
	 * steps 3 to 6 read it to skip their work.
	 */
	private boolean failed = false;

	/**
	 * Set only by abort, when the step-1 HTTP check fails; it stops the remaining steps and keeps
	 * the settings from being saved.
	 */
	private boolean aborted = false;
	
	/**
	 * Filled in by steps 2, 4 and 5 and saved by AnalysisThread; getSettings returns this same
	 * instance to callers.
	 */
	private ProxySettings settings = new ProxySettings();
	
	//Performs UPnP discovery, port mapping and listening checks
	
	private PortMapper portMapper;
	
	//Remembers the results from the listen
	
	private boolean incomingReachable = false;
	
	//Remember whether UPnP is available
	
	private boolean upnpAvailable = false;
	
	//Set when completed (successfully or otherwise)
	
	private boolean finished = false;
	
  /**
   * Connect timeout for probeUrl, 10 s; no read timeout is set, so a stalled body read is not
   * bounded by this value.
   */
  private static final int CONNECT_TIMEOUT_MS = 10000;

  //The host the connection tests call, with the ports of the plain and the alternate test; the
  //system properties contest.host, contest.port and contest.port.alternate point them elsewhere
  private static final String CONTEST_HOST = System.getProperty("contest.host", "res.service.example");
  private static final String CONTEST_PORT = System.getProperty("contest.port", "80");
  private static final String CONTEST_ALTERNATE_PORT = System.getProperty("contest.port.alternate", "5235");
  
  //-------------------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------------------
  
	public AutomaticAnalyzer(QnextServer client, Object parent)
	{
		// Skin.validateThread checks the calling thread, as runAnalysis does too.
		Skin.validateThread();
		
		this.client = client;
		
		portMapper = new PortMapper(client);

		//Create the dialog
		
		try
		{
		  // A failure here is printed and swallowed so the analyzer is still built; if dialog is
		  // left null, runAnalysis returns without running anything.
		  createDialog(parent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		//We trap window hide to enforce our finishing the test
		
		if (dialog != null) dialog.addSkinFrameListener(new SkinFrameAdapter()
		{
			@Override
			public boolean windowHide()
			{
				// Answers with finished, which only the worker's finally block sets, so a hide
				// requested before the analysis ends gets false.
				return(finished);
			}
		});
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	public boolean isAborted()
	{
		return(aborted);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	public boolean isUpnpAvailable()
	{
		return(upnpAvailable);
	}

	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	public boolean isIncomingReachable()
	{
		return(incomingReachable);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	public ProxySettings getSettings()
	{
		return(settings);
	}
	
	//-------------------------------------------------------------------------
  // Startup Methods
  //-------------------------------------------------------------------------
	
	public void runAnalysis()
	{
		Skin.validateThread();
		
		if (dialog == null) return;
		
		//Run our test thread
		
		new AnalysisThread().start();
		
		// The worker is started before the dialog is shown so the checks run while it is visible;
		// dispose releases the dialog once setVisible returns.
		dialog.setVisible(true);

		dialog.dispose();
	}

	//-------------------------------------------------------------------------
  // Startup/Shutdown Methods
  //-------------------------------------------------------------------------
  
	private void hideDialog()
	{
	  // Called from the worker thread by abort and AnalysisThread, so the hide is passed to
	  // Toolbox.invokeAndWait instead of being done directly.
	  Toolbox.invokeAndWait(new Runnable()
	  {
			public void run()
			{
				dialog.setVisible(false);
			}      
	  });
	}
	
	//-------------------------------------------------------------------------
	// Startup/Shutdown Methods
  //-------------------------------------------------------------------------
	
	private void createDialog(Object parent) throws Exception
  {
  	// Only a JDialog, a JFrame or null parent builds a dialog; for any other type dialog stays
  	// null, the next line throws and the constructor catches it.
  	if (parent instanceof JDialog) dialog = new SkinDialog(client.skin, this, (JDialog)parent, "AUTOMATIC", null, true, null);

  	else if (parent == null || parent instanceof JFrame) dialog = new SkinDialog(client.skin, this, (JFrame)parent, "AUTOMATIC", true, null);
  	
  	//Limited windows defaults

  	dialog.setAlwaysOnTop(true);

    // Both lookups go through the dialog's content pane by component name, so the skin must define
    // label.1 and label.2 as InstanceLabel.
    itemLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("label.1", InstanceLabel.class, true); 
    statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("label.2", InstanceLabel.class, true); 
  }

  //-------------------------------------------------------------------------
  // ApplicationCallback interface
  //-------------------------------------------------------------------------
  
	public void parseAction(InstanceQuery query, String names[], int index) {}

	//-------------------------------------------------------------------------
  // Analysis methods
  //-------------------------------------------------------------------------
	
	private void setLabelText(final InstanceLabel label, final String text)
	{
	  // The text change and the resize both run through Toolbox.invokeAndWait because the steps
	  // call this from the worker thread; the resize lets the dialog fit the new text.
	  Toolbox.invokeAndWait(new Runnable()
	  {
			public void run()
			{
				label.setText(text);
				
				SkinWindow.updateSizedWindow(dialog, true, true);
			}      
	  });
	}

	private void setStatus(String text)
	{
		setLabelText(statusLabel, text);
	}	
	
	private void showStep(int step)
	{
		// The title key is built from the step number, for example step 3 reads
		// connection.automatic.item.3.
		setLabelText(itemLabel, client.skin.findStringTableEntry("connection.automatic.item." + step));
	}	
	
	//Marks the analysis as aborted and hides the dialog
	
	private void abort(int step)
	{
		// Every later check returns on isAborted, and the thread's finally block then skips saving
		// the settings.
		aborted = true;
		
		hideDialog();
	}
	
	//-------------------------------------------------------------------------
	//
  //-------------------------------------------------------------------------
	
	private void finishStep(int step, boolean success)
	{
		// Once a false result is recorded, later true results cannot clear it; for example a
		// missing UPnP in step 3 leaves failed true for steps 4 to 6.
		if (failed == false) failed = (success == false);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private boolean probeUrl(String address)
	{
		try
		{
      URL url = new URL(address);
      
      // The URL is opened with a connect timeout and its body is read through to the end.
      URLConnection urlConnection = url.openConnection();
      
      //Set the timeout
      
      urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      
      //Attempt reading the contents
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

      try
      {
        // Drains and discards the whole body; only getting through without an exception counts as
        // success.
        for (String nextLine = null; (null != (nextLine = reader.readLine()));) {} 
      }
      finally
      {
        reader.close();
      }
      
      //If this passes, OK.
      
      return(true);
		}
		catch(Exception e)
		{
			// Any failure, from a malformed URL to a refused connection or a read error, reports
			// false.
			return(false);
		}
	}

	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private boolean checkUrl(String address)
	{
		// Shows the address being tried, with %1 in the string-table mask replaced by the full
		// URL.
		setStatus(Toolbox.replaceAll(client.skin.findStringTableEntry("connection.automatic.connecting"), "%1", address));

  	return(probeUrl(address));
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private boolean tryMapPort(int port, boolean tcp)
	{
		String mask = client.skin.findStringTableEntry("connection.automatic.mapping");

		// Fills the mapping message, for example port 443 over TCP puts 443 in %1 and the TCP
		// string-table entry in %2.
		String status = Toolbox.replaceAll(mask, "%1", (port + ""));
		
		status = Toolbox.replaceAll(status, "%2", (tcp ? client.skin.findStringTableEntry("TCP") : 
			                                               client.skin.findStringTableEntry("UDP")));
		
		setStatus(status);
		
		return(portMapper.mapPort(port, tcp, true));
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkHttp()
	{
  	if (isAborted()) return;

  	//Step 1
  	
  	showStep(1);

  	if (checkUrl("http://" + CONTEST_HOST + ":" + CONTEST_PORT + "/contest/") == false)
  	{
    	abort(1);
  	}
  	else finishStep(1, true);
	}

	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkAlternatePort()
	{
  	if (isAborted()) return;

  	//Step 2
  	
  	showStep(2);

  	String address = "http://" + CONTEST_HOST + ":" + CONTEST_ALTERNATE_PORT + "/contest/";
  	
  	try
  	{
  		// Resolves the host and tries its IP address instead; if resolution fails, the host-name
  		// URL built above is used.
  		InetAddress ia = InetAddress.getByName(CONTEST_HOST);
  	
  	  address = "http://" + ia.getHostAddress() + ":" + CONTEST_ALTERNATE_PORT + "/contest";
    }
  	catch(Exception e) {}

  	boolean success = checkUrl(address);
  	
  	// Step 2 always finishes as a success, so an unreachable alternate port only changes the
  	// outgoing setting and never sets failed.
  	settings.setOutgoing(success ? 0 : 2);

  	finishStep(2, true);
	}

	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkUpnp()
	{
  	if (isAborted()) return;

  	//Step 3
  	
  	showStep(3);

		setStatus(client.skin.findStringTableEntry("connection.automatic.upnp"));
		
		upnpAvailable = portMapper.isUpnpAvailable();	  	  	
		
  	// A step that failed earlier or a missing UPnP both record false here, which stops the mapping
  	// in steps 4 and 5 and the listening test in step 6.
  	finishStep(3, failed ? false : upnpAvailable);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkStandardPorts()
	{
  	if (isAborted()) return;

  	//Step 4
  	
  	showStep(4);
  	
  	// Maps TCP 443 and then TCP 80, both skipped when failed is set; http monitoring needs both,
  	// and step 4 always finishes as a success.
  	boolean ssl = (failed ? false : tryMapPort(443, true));
  	boolean http = (failed ? false : tryMapPort(80, true));

  	//We can use http monitoring only if we are able to map ports 80 and 443

  	settings.setHttpMonitor(ssl && http);
  	
  	finishStep(4, true);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkPortMapping()
	{
  	if (isAborted()) return;

  	//Step 5
  	
  	showStep(5);

  	//Source the port to map based upon the current local IP address and our default

  	int tcpPort;
  	int udpPort;

  	try 
  	{
  	  String address = QnextServer.networkHosts.localHost().getHostAddress();
  	  
  	  int octets[] = NetworkHosts.ipStringToInts(address);
  	  
  	  tcpPort = UpnpManager.BASE_TCP_PORT + octets[3];
  	  udpPort = tcpPort + 256;
    } 
  	catch(Throwable t) 
    {
  		// Any error while finding or parsing the local address marks the step as failed and skips
  		// both mappings.
  		finishStep(5, false);
  		
  		return;
    }

  	//Map TCP and UDP ports

  	boolean tcpSuccess = (failed ? false : tryMapPort(tcpPort, true));
  	boolean udpSuccess = (failed ? false : tryMapPort(udpPort, false));

  	//Update settings if we got both

  	if (tcpSuccess && udpSuccess)
  	{
    	// The settings change only when both TCP and UDP mappings succeed; otherwise they keep
    	// their previous values.
    	settings.setTcpPort(tcpPort);

    	settings.setUdpPort(udpPort);

    	settings.setUpnp(2);
  	}
  	
  	finishStep(5, tcpSuccess && udpSuccess);
	}
	
	//-------------------------------------------------------------------------
  //
  //-------------------------------------------------------------------------
	
	private void checkListening()
	{
  	if (isAborted()) return;

  	//Step 6
  	
  	showStep(6);

   	// Picks 443 when step 4 enabled http monitoring, otherwise the TCP port in the settings, which
   	// step 5 set only if both of its mappings succeeded.
   	int port = settings.isHttpMonitor() ? 443 : settings.getTcpPort();

		setStatus(Toolbox.replaceAll(client.skin.findStringTableEntry("connection.automatic.listening"), "%1", (port + "")));

  	//Listen
  	
  	incomingReachable = failed ? false : portMapper.isReachable(port);

  	// Listening is skipped and recorded as false when any earlier step failed.
  	finishStep(6, incomingReachable);
	}
	
	//-------------------------------------------------------------------------
	// Inner class AnalysisThread
  //-------------------------------------------------------------------------
	
	private class AnalysisThread extends Thread 
	{
		public AnalysisThread()
		{
			setName("Connection analysis worker thread");
		}
	  
	  @Override
	  public void run()
	  {
	  	try
	  	{
	  		//Step 1: Check standard http outbound

	  		checkHttp();
	    	
	  		//Step 2: Check http outbound on port 5235

	    	checkAlternatePort();

	    	//Step 3: Locate UPnP

	    	checkUpnp();

	    	//Step 4: Map UPnP standard ports 80/443

	    	checkStandardPorts();

	    	//Step 5: Attempt to map default ports, building them upon the local IP address

	    	checkPortMapping();

	    	//Step 6: Listen
	    	
	    	checkListening();
	  	}
	  	finally
  		{
	  		//Unless aborted, enable http monitoring and save the analysed settings
	  		
	  		if (!isAborted())
	  		{
  		    // Http monitoring is enabled here no matter what step 4 found; step 6 has already used
  		    // step 4's value to choose its port.
  		    settings.setHttpMonitor(true);

  		    ProxyAuthenticator.getInstance().setConfigure(false);
  		  
  		    ProxyAuthenticator.getInstance().saveConfig(client, settings);
	  		}
	  		
	  		// finished must be set before hideDialog, because the window-hide listener answers
	  		// with it and would otherwise refuse the hide.
	  		finished = true;
	  		
  		  hideDialog();
  		}
	  }  
  }
}
