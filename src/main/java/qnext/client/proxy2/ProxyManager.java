/*
 * Keeps the store of proxy peers and works out the connection state shown to the user. addProxy,
 * removeProxy and removeInvalidProxies change the store while holding this object's lock, and any
 * change the store reports runs applyProxies. applyProxies puts a local-subnet proxy first, or
 * else a tracked one, and passes the list to ProxyUpdater. It then refreshes the skin and
 * application status between beginUpdate and endUpdate on the status checker. The constructor
 * starts the callback tracker.
 */
package qnext.client.proxy2;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;

public final class ProxyManager
{
	/**
	 * These four codes are what getConnectionState returns and what updateConnectionStatus turns
	 * into skin actions.
	 */
	public static final int OPEN = 0;
	public static final int OPEN_PROXY = 1;
	public static final int PROXY  = 2;
	public static final int CLOSED = 3;
	
	private ProxyListBase proxyStore;
	private QnextServer server;
	private ProxyUpdater proxyApplier;

	//tools
	private ThreadRegistry status = new ThreadRegistry();
	private ProxyBackoff stats = new ProxyBackoff();
	private CallbackTracker callbacks = null;
	private ProxyIpResetter info = new ProxyIpResetter();

	// ========================================================================
	// Properties
	// ========================================================================
	
	public ThreadRegistry getStatus() {return status;}
	public ProxyBackoff getStats() {return stats;}
	public CallbackTracker getCallbacks() {return callbacks;}
	public ProxyIpResetter getInfo() {return info;}
	
	public boolean hasProxies()
	{
		return proxyStore.getCount() > 0;
	}

	// ========================================================================
	// Client Management
	// ========================================================================

	public ProxyManager(QnextServer server)
	{
		this.server = server;
		proxyStore = new ProxyListBase(server);
		// The callback tracker runs on the server's utility threads and is started here.
		callbacks = new CallbackTracker(server.utilityThreads);
		callbacks.start();
		proxyApplier = new ProxyUpdater(server);
	}

	/**
	 * If no proxy is required, TCP port 443 gives OPEN and any other port, such as 8080, gives
	 * OPEN_PROXY. If a proxy is required, one or more stored entries give PROXY and none gives
	 * CLOSED.
	 */
	public int getConnectionState()
	{
		//indicate which type of icon to display to the client

		if(! server.isProxyRequired() )
		{
			int port = server.getConnectionSettings().getTcpPort();

			if(port == 443)
			{ // Open
				return ProxyManager.OPEN;
			}
			else
			{ // Open.Proxy
				return ProxyManager.OPEN_PROXY;
			}
		}
		else
		{
			if(proxyStore.getCount() > 0)
			{ // Proxy
				return ProxyManager.PROXY;
			}
			else
			{ // Close
				return ProxyManager.CLOSED;
			}
		}
	}

	public void updateConnectionStatus()
	{
		// Update the skin UI if it is loaded
		if(server.skin != null)
		{
			switch(getConnectionState() )
			{
				case OPEN:
					server.skin.performStateAction("Connection=open");
					break;
				case OPEN_PROXY:
					server.skin.performStateAction("Connection=open.proxy");
					break;
				case PROXY:
					server.skin.performStateAction("Connection=proxy");
					break;
				case CLOSED:
					server.skin.performStateAction("Connection=close");
					break;
			}
		}

		//update the connection
		server.qnextApp.updateStatus();
	}

	// ========================================================================
	// Proxy Management
	// ========================================================================

	public String getProxyAddress()
	{
		//generate and return the curent proxy address
		String ip = server.getLocalClient().getIP();

		// Without direct connect the local IP is returned with no proxies appended.
		if(! server.allowsDirectConnect() )
			return ip;

		if(! ip.endsWith(":") )
			ip += ":";

		ArrayList hostPorts = proxyStore.getHostPorts();
		for(int i=0; i < hostPorts.size(); i++)
		{
			ip += (String) hostPorts.get(i) + ":";
		}

		return ip.substring(0, ip.length() -1);
	}

	/**
	 * The list holds uid and IP pairs, so proxyIndex must be even and proxyIndex + 1 must be in
	 * range; [u1,i1,u2,i2] with index 2 gives [u2,i2,u1,i1].
	 */
	private ArrayList moveToFront(ArrayList list, int proxyIndex)
	{
		//strip details
		String uid = (String) list.get(proxyIndex);
		String ip  = (String) list.get(proxyIndex + 1);

		//move proxy to front
		list.remove(proxyIndex);
		// The IP shifted into proxyIndex after the first removal, so the same index is removed
		// twice.
		list.remove(proxyIndex);
		ArrayList list2 = new ArrayList();
		list2.add(uid);
		list2.add(ip);

		//create new list
		for(int i=0; i<list.size(); i++)
			list2.add(list.get(i) );

		return list2;
	}

	/**
	 * Only the first match is moved to the front, and a local-subnet match takes priority over a
	 * tracked address. With no match the list comes back unchanged.
	 */
	private ArrayList prioritizeProxies(ArrayList list)
	{
		for(int i=0; i < list.size(); i+=2)
		{
			String ip = (String) list.get(i+1);

			//if ip is in localsubnet then use it.
			if(server.isLocalSubnet(ip) == 1)
				return moveToFront(list, i);
		}

		for(int i=0; i < list.size(); i+=2)
		{
			String ip = (String) list.get(i+1);

			//check if remote proxy is a super proxy.
			if(proxyStore.isAddressTracked(ip))
			{
				if(server.hasDebugToken("proxy") )
					System.out.println("Proxy list changed: Designated super proxy: " + ip);

				return moveToFront(list, i);
			}
		}

		return list;
	}

	private void applyProxies()
	{
		ArrayList list = prioritizeProxies(proxyStore.getHostPorts() );
		proxyApplier.setPendingProxies(list);

		//debug
		if(server.hasDebugToken("proxy"))
		{
			System.out.println("Proxy set to: ");
			for(int i=0; i < proxyStore.getCount(); i++)
			{
				System.out.println("\t" +  proxyStore.getEntry(i));
			}
		}

		// The status refresh is bracketed so the checker sees it as one update.
		server.getStatusChecker().beginUpdate();


		// Determine the relative connection state to the client.
		updateConnectionStatus();


		server.getStatusChecker().endUpdate();
	}

	/**
	 * Method removeInvalidProxies
	 * Go through list and remove the proxies whose node is missing, offline or at another IP
	 */
	public synchronized void removeInvalidProxies()
	{
		// The array is read once, and each invalid entry is removed by its own removeProxy call,
		// so every removal reapplies the proxies.
		ProxyEntry[] proxies = proxyStore.getEntries();
		for(int i=0; i<proxies.length; i++)
		{
			PeerNodeClient client = (PeerNodeClient)
					 server.getAccountManager().getNodeManager().getNodeRegistry().getClientByUid( (proxies[i]).getUid() );
			if(client == null)
			{
				if(server.hasDebugToken("proxy"))
					System.out.println("Removing nodeless proxy: " + proxies[i]);
				removeProxy((proxies[i]).getUid() );
			}
			else
			{
				// A proxy stays only if its node is online and the node's IP string equals the
				// stored address.
				if(client.isOnline() == false ||
						client.getIP().equals((proxies[i]).getAddress()) == false )
				{
					if(server.hasDebugToken("proxy"))
						System.out.println("Removing offline or invalid proxy: " + proxies[i]);
					removeProxy((proxies[i]).getUid() );
				}
			}
		}
	}

	public synchronized void removeProxy(int uid)
	{
		if(server.isShuttingDown())
			return;

		if(! server.allowsDirectConnect() )
			return;

		// Nothing is reapplied when the store reports no removal.
		if(proxyStore.removeEntry(uid))
		{
			applyProxies();
		}
	}

	public synchronized void addProxy(int uid, String address)
	{
		if( server.isShuttingDown() )
			return;

		if(! server.allowsDirectConnect() )
			return;

		// This address marks an offline proxy and is never stored.
		if( address.equals("0.0.0.0-0:0.0.0.0-0") )
		{
			if( server.hasDebugToken("proxy") )
				System.out.println("** Attempt to add offline proxy detected and ignored");

			return;
		}

		if(address.startsWith(":") )
			Toolbox.reportException("Poorly formed proxy ip " + address);

		if(address.length() < 15)
			Toolbox.reportException("Poorly formed proxy ip " + address);

		if(server.hasDebugToken("proxy"))
			System.out.println("Adding proxy ip '" + address + "'");

		// Taken before the add, so peers are connected only when the store goes from empty to its
		// first entry.
		boolean needsConnect = proxyStore.getCount() == 0;

		if(proxyStore.addEntry(uid, address))
		{
			applyProxies();
			if(needsConnect)
				server.connectAllPeers(false, 4, true);
		}
	}
}
