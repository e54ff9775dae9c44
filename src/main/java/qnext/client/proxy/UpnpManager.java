/*
 * Maps the client's TCP and UDP ports on a UPnP internet gateway and deletes those mappings again.
 * initialize reads the proxy settings. With UPnP off it only picks ports and sets stage 4;
 * otherwise it registers for discovery events. handleEvent raises the stage, and the start event
 * runs manageMappings on a background task, which acquires ports through acquirePort and records
 * each one in ownedPorts. The stage only rises, and manageMappings ends at stage 4 whatever it
 * got, so awaitStage(STAGE_FAILED) waits for mapping to finish; releaseAndWait later deletes the
 * owned mappings.
 */
package qnext.client.proxy;

import com.zalrelix.upnp.InternetGatewayDevice;
import com.zalrelix.upnp.PortMappingEntry;
import com.zalrelix.upnp.UpnpDiscovery;
import com.zalrelix.upnp.UpnpEventListener;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Logger;
import com.zalrelix.utility.Toolbox;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServer;

public final class UpnpManager implements Logger.LoggerListener, UpnpEventListener
{
	public static final String PRODUCT_NAME = "Peerway";
	
	private static final int RELEASE_TIMEOUT_MS = 10 * 1000;
	
	private static final int ROOT_TIMEOUT_MS   = 9 * 1000;

	public static final int BASE_TCP_PORT	  = 5235;   // lowest assignable port
	
	/**
	 * TCP candidates run from 5235 to 5265. Adding UDP_PORT_OFFSET of 31 puts UDP candidates at
	 * 5266 to 5296, just past them.
	 */
	public static final int MAX_PORT          = BASE_TCP_PORT + 30;
	
	protected static final int UDP_PORT_OFFSET = 31;
	
	public static final int STAGE_START		 = 0;
	
	public static final int STAGE_DISCOVERED  = 1;
	public static final int STAGE_LISTENING   = 2;
	public static final int STAGE_MAPPED      = 3;
	public static final int STAGE_FAILED	  = 4;
	public static final int STAGE_RELEASED    = 5;
	
	/**
	 * These share values 1 to 3 with the stages above, and the single stage field is compared
	 * against both sets.
	 */
	public static final int STAGE_SSDP        = 1;
	public static final int STAGE_INITIALIZED = 2;
	public static final int STAGE_ACQUIRED    = 3;
	private long startTimeMillis = 0;
	/**
	 * Mappings this client created on the gateway; scans run while holding the list's own lock.
	 */
	private final List      ownedPorts = Collections.synchronizedList(new ArrayList());
	private QnextServer server;
	private InternetGatewayDevice gateway;
	private String localAddress = "127.0.0.1";
	private int stage = 0;
	private int tcpPort = BASE_TCP_PORT;
	private int udpPort = BASE_TCP_PORT + 2;
	private UpnpMonitor releaseThread = null;
	private boolean      enabled      = false;
	private boolean      released     = false;
	/**
	 * Set after four failed queries; from then on acquirePort returns false at once.
	 */
	private boolean      exhausted    = false;
	private ProxyTestThread mappingThread = null;
	private Logger logger;

	/**
	 * Bits set through setUpnpMode; bits 1 and 2 together, value 3, trigger base port acquisition.
	 */
	private int stageMask = 0;
	
	public UpnpManager(QnextServer server)
	{
		this.server = server;
		// On any failure the loopback default stays, and acquirePort compares this address with
		// the gateway's internal client.
		try
		  { localAddress = server.networkHosts.localHost().getHostAddress(); }
		catch (Throwable th)
		  {}
		initialize();
	}
	
	public void initialize()
	{
		ProxyAuthenticator.getInstance().loadConfig(server);
		
		// nothing to manage when already configured
		if (ProxyAuthenticator.getInstance().isConfigure())
			return;
    	
		// if we've already initialized successfully, don't repeat
		if (startTimeMillis != 0)
		  return;
		// The start time works as the run-once flag and as the base of the root-discovery timeout
		// in awaitStage.
		startTimeMillis = System.currentTimeMillis();    // set for timeout
		
		tcpPort = ProxyAuthenticator.getInstance().getTcpPort();
		udpPort = ProxyAuthenticator.getInstance().getUdpPort();
		if (ProxyAuthenticator.getInstance().getUpnp() == 0)
		{
			// Port 443 is chosen only if both 443 and 80 can be bound here.
			if ( ( ProxyAuthenticator.getInstance().isHttpMonitor() ) && isPortFree(443) && isPortFree(80) )
				tcpPort = 443;
			setStage(STAGE_FAILED);
		}
		else
		{
			enabled = true;
			
			// discover the local gateway
			UpnpDiscovery.getInstance().addListener(this);
			UpnpDiscovery.getInstance().discover();
			gateway = UpnpDiscovery.getInstance().getGateway();
			logger = UpnpDiscovery.getInstance().getLogger();
		}
	}
	protected void log(String s)
	{
	  if (logger!=null)
	    logger.println(s);
	}
	public synchronized void restart()
	{
		// A mapping thread is replaced only if one was already started, and only after its current
		// test result is awaited.
		if (mappingThread!=null)
		{
			mappingThread.awaitProxyRequired();
			mappingThread = new ProxyTestThread(server, tcpPort, false);
			mappingThread.start();
		}
	}
	public synchronized void startMapping()
	{
		if (mappingThread==null)
		{
			mappingThread = new ProxyTestThread(server, tcpPort, false);
			mappingThread.start();
		}
	}
	
	/**
	 * For example, setUpnpMode(1) then setUpnpMode(2) gives 1|2 = 3 and acquires the base port;
	 * any later call with 1 or 2 leaves 3 and triggers again. startMapping must have created
	 * mappingThread first.
	 */
	public void onStageDone(int i)
	{
		stageMask |= i;
		if (stageMask == 3)
		{
			mappingThread.awaitProxyRequired();
			server.acquireBasePort();
		}
	}
	public int getConfiguredPort()
	{
		return ProxyAuthenticator.getInstance().getOutgoing();
	}
	public boolean awaitMapping()
	{
		// Polls every 100 ms, with no time limit, until startMapping has run.
		while (mappingThread==null)
		{
			try { Thread.currentThread().sleep(100); }
			catch (InterruptedException ie)
			  {}
		}
		return mappingThread.awaitProxyRequired();
	}

	public int getTcpPort()
	  { return tcpPort; }
	
	public String getLocalAddress()
	  { return localAddress; }
	
	// the TCP port sent with the login, which the server hands to peers as this client's port
	public int getSettings()
	  { return getTcpPort(); }
	
	public void reloadSettings()
	  { initialize(); }
	
	// the server has been reached again: test the mapping again
	public void startConnections()
	  { restart(); }
	
	// stage 2 comes when the client is configured; with stage 1 the base port is acquired
	public void setUpnpMode(int stage)
	  { onStageDone(stage); }
	
	public int getUdpPort()
	  { return udpPort; }
	
	public String getMappingKey()
	  { return "127.0.0.1" + "-" + getTcpPort(); }
	
	public static String getDefaultMappingKey()
	  { return "127.0.0.1" + "-" + BASE_TCP_PORT; }
	
	private void setStage(int stage) 
	{
		// Lower or equal stages are ignored, which keeps the stage from going back.
		if (stage > this.stage)
		{	synchronized(this)
			  { this.stage = stage; }
		}
	}
	
	public int getStage()
	  { return stage; }
		
	public void registerListener()
	{ UpnpDiscovery.getLogger().setListener(this); }
	
	public void logUpdated()
	{
		if (server.hasDebugToken("upnp"))
		{
			String output = UpnpDiscovery.getLogger().getData();
			// Avoids a doubled line break when the logger's data already ends with one.
			if (output.endsWith("\n"))
			  System.out.print(output);
			else
			  System.out.println(output);
		}
	}

	/**
	 * Matches on both port and protocol, so TCP and UDP on the same number are separate entries.
	 */
	private PortMapping findPortMapping(int port, boolean tcp)
	{
		synchronized (ownedPorts)
		{
			for (int i=0; i<ownedPorts.size(); ++i)
			{
				PortMapping mapping = (PortMapping) ownedPorts.get(i);
				if ( (mapping.getPort() == port) && (mapping.isTcp() == tcp) )
					return mapping;
			}
			return null;
		}
	}
	
	private void addOwnedPort(PortMapping mapping)
	{
		if (null == findPortMapping(mapping.getPort(), mapping.isTcp()))
		{
			ownedPorts.add(mapping);
			log("UPnP added owned port: " + mapping);
		}
	}
	
	private void removeOwnedPort(int port, boolean tcp)
	{
		PortMapping mapping = findPortMapping(port, tcp);
		// A port that is not owned gives a null mapping, which contains rejects, so nothing is
		// deleted on the gateway.
		if (ownedPorts.contains(mapping))
		{
			ownedPorts.remove(mapping);
			gateway.deletePortMapping(mapping.getPort(), mapping.isTcp());
			log("UPnP removed owned port: " + mapping);
		}
	}
	
	/**
	 * Entry 0 is taken each time because removeOwnedPort shrinks the list. The lock on ownedPorts
	 * is reentrant, so the nested findPortMapping does not block.
	 */
	private void releasePorts()
	{
		new BackgroundTask("UPnP - Port Release", true)
		{
			public void performTask()
			{
				synchronized (ownedPorts)
				{
					while (ownedPorts.size() > 0)
					{
						PortMapping mapping = (PortMapping) ownedPorts.get(0);
						removeOwnedPort(mapping.getPort(), mapping.isTcp());
					}
				}
				released = true;
			}
		}.start();
	}
	
	public synchronized void releaseAndWait()
	{
		// Runs only until the stage is released and only when UPnP was enabled; the monitor is
		// stopped before the ports are released.
		if ( (stage != STAGE_RELEASED) && enabled )
		{
			if (null != releaseThread)
			{
				releaseThread.stopMonitor();
				releaseThread = null;
			}
			releasePorts();
			long startedAt = System.currentTimeMillis();
			while (!released)
			{
				// wait releases this object's lock while polling, so other synchronized methods
				// can run. After 10 s the stage moves to released even if the task has not
				// finished.
				try
				  { wait(100); }
				catch (InterruptedException ie)
				  {}
				if ( (System.currentTimeMillis() - startedAt) > RELEASE_TIMEOUT_MS )
				  break;
			}
			log("UPnP port release: " + (System.currentTimeMillis() - startedAt)
							+ " ms - complete: " + released);
			setStage(STAGE_RELEASED);
		}
		notifyAll();
	}
	
	public void awaitStage(int state)
	{
	  try
	  {
		// Returns at once when UPnP is disabled. The 9 s root timeout applies only while the stage
		// is below STAGE_INITIALIZED.
		while ( (getStage() < state) && enabled )
		{
			if ( (getStage() < STAGE_INITIALIZED)
						&& ( (System.currentTimeMillis() - startTimeMillis) > ROOT_TIMEOUT_MS) )
			{
				log("UPnP root not found within " + ROOT_TIMEOUT_MS + "ms");
				setStage(STAGE_FAILED);
			    break;
			}
			try { Thread.currentThread().sleep(100); }
			catch (InterruptedException ie)
			  {}
		}
	  }
	  catch (Throwable th)
	    {}
	  // once the final stage is reached, apply and report the selected ports
	  if (state == STAGE_FAILED)
	  {
		// Applied after the loop even when it ended by timeout or because UPnP was disabled.
		server.udpListener.setPort(udpPort);
		log("TCP Port Selected: " + tcpPort);
		log("UDP Port Selected: " + udpPort);
	  }
	}
	
	private void startReleaseThread()
	{
		releaseThread = new UpnpMonitor(this, server.utilityThreads);
		releaseThread.start();
	}
	
	public boolean isPortFree(int port)
	{
	    try
		{
		  // Ports up to 1024 need raised privileges to bind, and finally restores them on every
		  // path.
		  if (port <= 1024) 
  			server.nativeLink.increasePrivs();
          new ServerSocket(port).close();
          return true;
		} 
		catch (Throwable th)
		  { return false; }
		finally
		{
		  if (port <= 1024) 
  			server.nativeLink.restorePrivs();
		} 
	}
	/**
	 * Queries the gateway and adds the mapping if it is absent. A mapping pointing here succeeds,
	 * but for TCP the port must also be bindable locally or the mapping is deleted. A mapping held
	 * elsewhere fails. When log is true, though, a TCP holder must accept a connection within 4 s
	 * to keep it; otherwise the TCP mapping is deleted and the loop runs once more with log
	 * cleared. Only null query results count as failures.
	 */
	private boolean acquirePort(int port, boolean tcp, boolean log)
	{
		if (exhausted)
		  return false;
		PortMapping mapping = new PortMapping(port, tcp);
		int fails = 0;
		while (true)
		{
			log("Attempting to query port: " + mapping);
			PortMappingEntry pm = gateway.getPortMapping(port, tcp);
			log("Port query returned: " + pm);
			if (pm == null)
			{
				gateway.addPortMapping(port, tcp, true, PRODUCT_NAME);
				pm = gateway.getPortMapping(port, tcp);
			}
			if (pm != null)
			{
				if (pm.getInternalClient().equals(localAddress))
				{
					if (tcp && !isPortFree(port))
					{
						gateway.deletePortMapping(port, true);
			    		return false;
					}
					log("UPnP port acquired: " + mapping);
					setStage(STAGE_ACQUIRED);
					addOwnedPort(mapping);
					return true;
				}
				else
				{
					if (log)
					{
						if ( tcp )
						{
							try
							{
								InetSocketAddress addr = new InetSocketAddress(pm.getInternalClient(), port);
								Socket s = new Socket();
								s.setSoTimeout(4000);
								s.connect(addr, 4000);
								s.close();
								return false;
							}
							catch (Exception e)
							{}
						}
						log("UPnP Port - removing unresponsive mapping, host=" + pm.getInternalClient());
						gateway.deletePortMapping(port, true);
						log = false; // so we don't do forever
						continue;
					}
					else
						return false;
				}
			}
			else if (++fails == 4)
			{
				exhausted = true;
				Toolbox.reportException("UPnP failure in getReportedPortMapping() during acquirePort: TCP port= " + port);
				// report failure without starting release thread
				setStage(STAGE_FAILED);
				return false;
			}
			else
			{
				// try again
				log("UPnP failure in getReportedPortMapping() during acquirePort: " + fails + " of 4");
				// wait needs this object's monitor, which manageMappings holds because it is
				// synchronized.
				try { wait(250); } catch (InterruptedException ie) {}
			}
		}
	}
	
	private boolean acquireAnyPort(boolean tcp)
	{
		// The first success ends the scan. For example, a UDP slot acquired at 5235 + 31 = 5266
		// sets udpPort to 5266. log is false here, so mappings held by other hosts are never
		// removed.
		for (int port = BASE_TCP_PORT; port <= MAX_PORT; ++port)
		  if (!exhausted)
			if (acquirePort((tcp) ? port : (port + UDP_PORT_OFFSET), tcp, false))
			{
			  if (tcp)
				tcpPort = port;
			  else
				udpPort = port + UDP_PORT_OFFSET;
			  return true;
			}
		return false;
	}
	
	/**
	 * The HTTP monitor needs both 443 and 80; if 80 fails, 443 is given back. Modes 1 and 2 map
	 * fixed ports, while other modes scan the range and start the release monitor.
	 */
	private synchronized void manageMappings()
	{
		boolean monitor = false;
		if (ProxyAuthenticator.getInstance().isHttpMonitor())
		{
			monitor = acquirePort(443, true, true);
			if (monitor)
			{
 	 	 	    if (!acquirePort(80, true, true))
				{
					monitor = false;
					removeOwnedPort(443, true);
				}
				else
				   tcpPort = 443;
			}
		}
		if ( (ProxyAuthenticator.getInstance().getUpnp() == 2) 
					|| (ProxyAuthenticator.getInstance().getUpnp() == 1) )
		{
			if (!monitor)
			{
			  if (ProxyAuthenticator.getInstance().getUpnp() == 2) 
			  {
				// make unique tcp addr for ind servers
				try
				{
					String IP = server.networkHosts.localHost().getHostAddress();
					int lastPart = server.networkHosts.ipStringToInts(IP)[3]; // last number
					tcpPort = BASE_TCP_PORT + lastPart;
					udpPort = tcpPort + 256; // above the range of tcp port nums
				}
				catch (Exception e)
				{}
			  }
			  acquirePort(getTcpPort(), true, false);
			}
			acquirePort(getUdpPort(), false, false);
		}
		else
		{
			if (!monitor)
			  acquireAnyPort(true);
			acquireAnyPort(false);
			startReleaseThread();
		}
		// Stage 4 marks the end of mapping for awaitStage, whether or not any port was acquired.
		setStage(STAGE_FAILED);
		if (exhausted)
		  releaseAndWait();  // release any ports acquired so far
	}
	
	private void beginInitialization()
	{
		// Only the first start event passes, since it raises the stage to STAGE_INITIALIZED.
		if ( stage <= STAGE_SSDP )
		{
			setStage(STAGE_INITIALIZED);
			log("UPnP initialization latched in " + (System.currentTimeMillis() - startTimeMillis)
							+ " ms");
			(new BackgroundTask("UPnP - Manage Ports", true)
			{
				public void performTask()
				  { manageMappings(); }
			}).start();
		}
	}
	
	public void handleEvent(int state)
	{
		switch (state)
		{
		  case STAGE_START:
			beginInitialization();
			break;
			
		  case STAGE_LISTENING:
			if ( getStage() < STAGE_SSDP )
			{
				log("UPnP SSDP broadcast in " + (System.currentTimeMillis() - startTimeMillis)
								+ " ms");
				setStage(STAGE_SSDP);
			}
			break;
		}
	}
}
