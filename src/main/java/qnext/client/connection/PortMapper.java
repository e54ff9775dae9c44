package qnext.client.connection;

import com.zalrelix.upnp.InternetGatewayDevice;
import com.zalrelix.upnp.PortMappingEntry;
import com.zalrelix.upnp.UpnpDiscovery;
import com.zalrelix.upnp.UpnpEventListener;

import qnext.client.proxy.ProxyTestThread;
import qnext.client.proxy.UpnpManager;
import qnext.client.server.QnextServer;

/**
 * The checks of the connection analysis: is there a UPnP router, can a port be mapped on it, and
 * does a port of this host answer from outside.
 */
public class PortMapper implements UpnpEventListener
{
	//How long the router is looked for
	
	private static final int DISCOVERY_TIMEOUT_MS = 10000;
	
	private QnextServer client;
	
	private boolean available = false;
	
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	
	public PortMapper(QnextServer client)
	{
		this.client = client;
	}
	
	//-------------------------------------------------------------------------
	// UpnpEventListener interface
	//-------------------------------------------------------------------------
	
	public synchronized void handleEvent(int event)
	{
		if (event == GATEWAY_READY)
		{
			available = true;
			
			notifyAll();
		}
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	public synchronized boolean isUpnpAvailable()
	{
		UpnpDiscovery discovery = UpnpDiscovery.getInstance();
		
		discovery.addListener(this);
		
		discovery.discover();

		long startedAt = System.currentTimeMillis();
		
		while (!available && (System.currentTimeMillis() - startedAt) < DISCOVERY_TIMEOUT_MS)
		{
			try { wait(100); }
			catch (InterruptedException ie) {}
		}
		
		discovery.removeListener(this);
		
		return(available);
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	//Maps the port of the router to this host; a port mapped to another host is left to it
	
	public boolean mapPort(int port, boolean tcp, boolean enabled)
	{
		if (!available) return(false);
		
		try
		{
			String localAddress = QnextServer.networkHosts.localHost().getHostAddress();

			InternetGatewayDevice gateway = UpnpDiscovery.getInstance().getGateway();
		
			PortMappingEntry entry = gateway.getPortMapping(port, tcp);
		
			if (entry == null)
			{
				gateway.addPortMapping(port, tcp, enabled, UpnpManager.PRODUCT_NAME);
			
				entry = gateway.getPortMapping(port, tcp);
			}
		
			return((entry != null) && entry.getInternalClient().equals(localAddress));
		}
		catch(Exception e)
		{
			return(false);
		}
	}
	
	//-------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------
	
	//Listens on the port while the server tries to reach it
	
	public boolean isReachable(int port)
	{
		ProxyTestThread test = new ProxyTestThread(client, port, true);
		
		test.start();
		
		return(!test.awaitProxyRequired());
	}
}
