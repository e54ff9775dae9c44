package qnext.client.proxy2;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import qnext.client.AppProperties;
import qnext.client.internal.QNextServerLayer.ProxyDescription;
import qnext.client.internal.QNextServerLayer.ServerResponse;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;

/**
 * Manages local proxy storage in a client
 */
public final class LocalProxyManager
{
    
//*******************************************************************************************
// Constants:
    
    /** The amount of time that must lapse between server requests for proxies. */
    private static final int retryIntervalMs = 3 * 60 * 1000;


    /** The total number of proxies we should try to maintain. */
    private static final int targetProxyCount = 5;


    /** If there are less than this many proxies, then a refresh is initiated. */
    private static final int minProxyCount = 4;

//*******************************************************************************************
// Properties:

    /**
     * The list of proxies assigned to this node. This may be out of sync with the server list.
     * The nodes in this list are PeerNodeClient objects that are parented to the proxies node.
     * This is synchronized, and may be iterated on without further synchronization.
     */
    private final List localProxies = Collections.synchronizedList(new ArrayList());

    /**
     * A mapping from proxy ids to ProxyDescription objects, for each proxy that has been
     * assigned to this client by the server, that still exist in the peer tree.
     * In other words, it's a subset of localProxies.
     */
    private Hashtable proxyDescriptions = new Hashtable();


//*******************************************************************************************
// Methods:

	/** The QNextServer object that owns this local proxy manager. */
	private QnextServer server = null;

	/** The helper class to manage blocked clients */
	private BlockList blockList;

	/**
	 * Constructor
	 */
	public LocalProxyManager(QnextServer server)
	{
		this.server = server;
		this.blockList = new BlockList( server );
	}

	
	/**
	 * Checks whether the given UID is a proxy assigned by the server
	 */
	public boolean hasProxy(int uid)
	{
		// Only proxies created with a server description are stored here; proxies created without
		// one are not counted.
		return proxyDescriptions.containsKey( new Integer(uid) );
	}


	/** 
	 * Returns the number of server assigned proxies. 
	 * This method is synchronized and may be treated as atomic.
	 */
	public int getProxyCount()
	{
		return proxyDescriptions.size();
	}


	/** Dumps the current local proxies to the debug output. */	
	public void logLocalProxies()
	{
		if( server.hasDebugToken("proxy") )
		{
			String output = "Local proxy list: ";
			PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();
			synchronized( localProxies )
			{
				for( int i=0; i < localProxies.size(); i++ )
				{
					PeerNodeClient proxy = (PeerNodeClient) localProxies.get(i);
					int uid = proxy.getUID();
		            ArrayList uidnodes = tree.getNodesByUid( uid );
					// The status shown is that of the first tree node with this uid.
					PeerNodeClient uidproxy = (uidnodes.size() == 0) ? null : (PeerNodeClient)uidnodes.get(0);

					String status = (uidproxy == null) ? "unknown" : ( (uidproxy.isOnline()) ? "online" : "offline" );
					// An entry prints as "{E:1:online-42}" for a server-assigned proxy, or
					// "{L:...}" for one without a description.
					output += (hasProxy(uid) ? "{E" : "{L") + ":"+ uidnodes.size() + ":"+ status + "-"+ uid +"} ";
				}
				System.out.println( output );
			}
		}
	}


	/**
	 * Gets the uids of the local proxies.
	 * This method is synchronized and is intended to return a snapshot of the proxy list.
	 * 
	 * @return The uids of locally assigned proxies.
	 */
	public int[] getProxyUids()
	{
        synchronized( localProxies )
		{
	        // The size and the copy are taken under the same lock, so the array matches the list.
	        int[] uids = new int[localProxies.size()];
	        for (int i = 0; i < localProxies.size(); i++)
	            uids[i] = ((PeerNodeClient)localProxies.get( i )).getUID();
	        return uids;
		}
    }


	/** 
	 * Gets the proxy node for the given uid, if it exists.
	 * This method is synchronized to ensure that it will return a valid object and will
	 * iterate over the same datastructure in a safe manner.
	 * 
	 * @return The local proxy node with the given uid, if it exists, null otherwise.
	 */
	public PeerNodeClient findProxy(int uid)
	{
		synchronized (localProxies)
		{
        	for (int i = 0; i < localProxies.size(); i++)
        	{
                PeerNodeClient proxyNode = (PeerNodeClient)localProxies.get( i );
                if (proxyNode.getUID() == uid)
                    return proxyNode;
            }
        	return null;
    	}
    }		


	/**
	 * Returns true if the given uid is in the shared branch, and false otherwise.
	 * This method will retreive a snapshot of the current peer tree at the time of the call, and will
	 * check that snapshot for the appropriate nodes.
	 * 
	 * @param log If true, then the method will log its result to debug output.
	 */
	public synchronized boolean isUserInSharedBranch(int uid, boolean log)
	{
		//Get the peer tree:
		PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();
		//Check the nodes with this uid:
	    ArrayList nodes = tree.getNodesByUid( uid );
	    for( int i=0; i < nodes.size(); i++ )
	    {
		    PeerNode node = (PeerNode) nodes.get(i);
			// A node directly under the online node is skipped. An anonymous parent, or any
			// friends ancestor, counts as shared.
			if( node.getParent() != tree.getOnlineNode() )
			{
			    if( node.getParent() == tree.getAnonymousNode() )
			    {
				    if( log )
				    	System.out.println( "User "+ uid +" is a child of "+ node.getParent().getName() +", requesting to be shown" );
				    return true;
			    }
			    else if( node.isAncestor( tree.getFriendsNode() ) )
			    {
				    if( log )
				    	System.out.println( "User "+ uid +" is a child of "+ node.getParent().getName() +", requesting to be shown" );
				    return true;
			    }
			}
	    }
	    return false;
	}
	
	
	/**
	 * Returns true if the given user is actively hidden.
	 * The definition of hidden in this context is as follows:
	 * 
	 * A peer is assumed hidden if its proxy UID is known in this client, but its parent is not a member
	 * of a shared tree (friends or anonymous) and thus isn't shown on the peer list.
	 */
	public synchronized boolean isUserHidden(int uid)
	{
		//Search for the proxy by getting its UID:
		PeerNodeClient proxy = findProxy( uid );
		// A uid that is not a local proxy is never reported as hidden.
		if( proxy == null )
			return false;
		
		//Check if the user is in a shared branch:
		return !isUserInSharedBranch( uid, false );
	}


	/**
	 * Returns true if the given uid was recently dropped as a proxy and is blocked from being one again.
	 */
	public boolean isProxyBlocked(int uid)
	{
		return blockList.isBlocked( uid );
	}


	/**
	 * Returns true if the given uid is not one of the user's shared contacts (friends or anonymous),
	 * that is, it can only be known here as a proxy.
	 */
	public boolean isExternalProxy(int uid)
	{
		return !isUserInSharedBranch( uid, false );
	}


	/**
	 * Holds off proxy requests to the server while the caller changes the proxies; ends with endUpdate.
	 */
	public void beginUpdate()
	{
		requestLock.waitForLock();
	}


	public void endUpdate()
	{
		requestLock.releaseLock();
	}


	/**
	 * Returns true if proxy use is allowed, false otherwise.
	 * This setting is read from the disable_proxy_use property.
	 */
	private boolean isProxyUseEnabled()
	{
		// A missing property enables proxy use. Any value other than "false" (in any case)
		// disables it.
		return AppProperties.getProperty("disable_proxy_use", "false").equalsIgnoreCase("false");
	}


	/**
	 * Returns the maximum number of proxies this client will maintain, as read from the
	 * max_proxies property (20 if it is missing or invalid).
	 */
	public int getMaxProxies()
	{
		String max = AppProperties.getProperty( "max_proxies", Integer.toString( 20 ) );
		try
		{
			// Negative values become 0, and non-numeric values fall back to 20. For example, "-3"
			// gives 0.
			return Math.max( 0, Integer.parseInt(max) );
		}
		catch(Exception e)
		{
			return 20;
		}
	}


	/**
	 * Creates a new local proxy with the given uid.
	 * If a description is non-null, then the new proxy node will get its properties from the proxy description.
	 * This method is synchronized and may be treated as atomic.
	 * 
	 * @return True if successful, false otherwise.
	 */
	public synchronized boolean createLocalProxy(int uid, ProxyDescription description, boolean connect)
	{
		boolean connectNow = false;
	    // Uids of zero or less are rejected before any lookup.
	    if (uid <= 0) return false;

		//Check local id:
		if (uid == server.getActiveAccountId())
	        return false;

	    // check if banned:
	    if (server.getAccountManager().getActiveAccount().getBanList().findBan(uid) != null)
	        return false;

		//Don't proceed if the total number of proxies exceeds the max:
		if( description != null && getProxyCount() >= getMaxProxies() )
			return false;

		//Check if the proxy already exists:
		PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();
	    // An existing proxy is reused. A description still updates its super proxy flag and peer
	    // address.
	    PeerNodeClient proxy = findProxy( uid );

	    //Create a proxy node if it doesn't already exist:
	    if( proxy == null )
	    {
			//Create the new node.
	    	if (server.hasDebugToken("proxy"))
	        	System.out.println( "Creating local proxy: "+ uid );
	        proxy = (PeerNodeClient)tree.createNode( "Proxy", uid, 66, false );
	        // The node goes into localProxies before it is attached to the tree.
	        localProxies.add( proxy );

	        if (description != null)
	        {
	            proxy.setName(description.name);
	            proxy.setIP(description.ip + ':' + description.ip);
	            proxy.setConnectAttributes(description.attributes);
	            proxy.setRemoveOnConnectionFailure(true);
                            
	            // Only proxies with a description are counted by getProxyCount, so the max_proxies
	            // check applies to them alone.
	            proxyDescriptions.put(uid, description);
	            // A connection is started only for a newly created proxy that came with a
	            // description.
	            connectNow = connect;
	        }

	        //Add the new node:
	        tree.addChild( tree.getProxiesNode(), proxy );
        	logLocalProxies();
	    }

	    // set super proxy flag:
	    if (description != null)
	    {
            if (server.hasDebugToken("proxy") && description.proxyType == 1)
            	System.out.println( "Server reports UID: "+ uid +" at IP "+ description.ip +" as super proxy" );
	        proxy.setSuperProxy(description.proxyType == 1);
	    }

		//Set the address/ip address:
		if( description != null )
		{
			PeerNodeClient dbProxy  = (PeerNodeClient) tree.findNodeByUid( uid );
			if( dbProxy.isOnline() )
				server.getPeerAccess().addProxy( uid, dbProxy.getIP() );
		}

	    if( connectNow && !proxy.isOnline() )
	        server.connectPeerFast( proxy, 4, 0 );

		return true;
	}
	

	/**
	 * Destroys the proxy with the given uid.
	 */
	public void destroyLocalProxy(int uid)
	{
        boolean refresh = false;
        synchronized( this )
        {
        PeerNodeClient proxy = findProxy( uid );
        if( proxy != null )
        {
            if( proxy.getParent() != null )
            {
                PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();
                tree.attachChild( proxy.getParent(), proxy );
            }
			if (server.hasDebugToken("proxy"))
				System.out.println( "Destroying local proxy: "+ uid );
            
            // The super proxy flag is cleared before the node leaves the local list.
            proxy.setSuperProxy( false );
            localProxies.remove( proxy );
            
	        proxyDescriptions.remove( new Integer(uid) );
	        logLocalProxies();
			
            // The destroyed uid is blocked for 2 minutes, so the refresh skips it unless the count
            // stays below minProxyCount.
            if( server.allowsDirectConnect() )
            {
		        blockList.addToBlockList( uid );
                refresh = true;
            }
        }
        }
        if( refresh )
            refreshProxies( true );
    }


	/**
	 * Checks whether the given uid can be used as a proxy.
	 * In addition to the obvious criteria like not banned or already existent,
	 * it must also not be recently blocked.
	 */
	private boolean canCreateProxy(int uid)
	{
		//Check whether the uid already exists:
		if( findProxy(uid) != null )
			return false;
			
		//Check whether the uid is banned:
	    if (server.getAccountManager().getActiveAccount().getBanList().findBan(uid) != null)
	        return false;//User banned - do not create a proxy for them
	
		//Only permissible if we're not blocking it:
		if( blockList.isBlocked( uid ) )
			return false;
		
		return true;		
	}
		

	/**
	 * Checks whether the given uid is eligible to be used as a proxy if the proxy count is low.
	 * Returns true if ONLY the block is preventing it from being created.
	 * These uids will then be eligible to be added to the list if the number of proxies currently assigned
	 * is low.
	 */
	private boolean isReadyForRetry(int uid)
	{
		// Bans are not checked here; createLocalProxy rejects banned uids itself.
		return ( findProxy(uid) == null && blockList.isBlocked( uid ) );
	}


	/**
	 * Gets new proxies list from server
	 * Concurrent requests are serialized by requestLock.
	 */
	public void refreshProxies(boolean connect)
	{
	    if (!server.allowsDirectConnect())
	        return;

		//Skip if enough proxies are assigned:
		if( getProxyCount() >= minProxyCount )
			return;

		//Skip while shutting down:
		if( server.isShuttingDown() )
			return;

		//Skip if they're not being used:
		if( !isProxyUseEnabled() )
			return;

		//Wait for other threads to finish.
		requestLock.waitForLock();		

		//Refresh from the server:
		try
		{
			//Expire lapsed blocks:
			blockList.expireBlocks();

			//Only refresh once per interval:
			if( System.currentTimeMillis() - lastRequestTime < retryIntervalMs )
			{
				// Within 3 minutes of the last successful request no request is made; the monitor
				// retries later.
				startMonitor();	
				// The finally block still runs, releasing requestLock.
				return;
			}

			//Compute the number of entries needed:
			int needed = targetProxyCount - getProxyCount();

			//Request from server:
			if( server.hasDebugToken("proxy") )
			{
				logLocalProxies();
				System.out.println( "Requesting "+ needed +" server assigned proxies " );
			}
			Account acct = server.getAccountManager().getActiveAccount();
			// The request asks for targetProxyCount minus those assigned. For example, with 2
			// assigned it requests 3.
			ServerResponse serverResp = server.serverLayer.getProxies( acct.getUid(), acct.getViewMode(), acct.getLevel(), needed );
		
			//Process the data if successful:
			boolean successful = (serverResp.getErrorCode() == 1);
			if( !successful && server.hasDebugToken("proxy") )
				System.out.println( "Request for server assigned proxies failed: "+ serverResp.getErrorString() );
			if( successful )
			{
				ProxyDescription[] proxies = (ProxyDescription[]) null;
				try
				{
					//Retrieve the proxy data: *************************
					proxies = (ProxyDescription[]) serverResp.getServerData();
					// The interval restarts only after a successful reply, so failed requests can
					// be retried sooner.
					lastRequestTime = System.currentTimeMillis();
					
					if( server.hasDebugToken("proxy") )
					{
						//Display the entries:
						System.out.println( "Server assigned proxy list: "+ proxies.length +" potential entries" );
						for( int i=0; i < proxies.length; i++)
						{
							System.out.print( "\t"+ proxies[i].name +"("+ proxies[i].UID +"): "+ proxies[i].ip );
							if( findProxy( proxies[i].UID ) != null )
								System.out.print( " (already exists)" );
							else if( !canCreateProxy( proxies[i].UID ) )
								System.out.print( " (client blocked or banned)" );					
							else System.out.print( " (valid)" );							
							System.out.println( "" );
						}
					}
					
					//Add the un-blocked entries first:
					for( int i=0; i < proxies.length; i++)
					{
						// createLocalProxy still applies the max_proxies limit, so not every valid
						// entry is created.
						if( canCreateProxy( proxies[i].UID ) )
							createLocalProxy( proxies[i].UID, proxies[i], connect );							
					}

					//Add blocked entries if we need more:
					if( getProxyCount() < minProxyCount )
					{
						for( int i=0; i < proxies.length; i++)
						{
							// This second pass runs only while below minProxyCount. It lifts the
							// block on uids that were skipped only for being blocked.
							if( isReadyForRetry( proxies[i].UID ) )
							{
								//Note that removing the block for a given item does not automatically add the item as a proxy:
								blockList.removeFromBlockList( proxies[i].UID );
								createLocalProxy( proxies[i].UID, proxies[i], connect );
							}
						}
					}
				}
				catch( Throwable t ) { t.printStackTrace(); }			
			}
		}		
		finally
		{
			// Released on every path, including the early returns above.
			requestLock.releaseLock();
	
			//Start the monitor thread, since we may not be done yet.
			if( getProxyCount() < minProxyCount )	
				startMonitor();
		}
	}


	/** The proxy list monitor task. */
	private BackgroundTask monitorTask = null;


	/**
	 * The proxy monitor periodically pings the server until an adequate number of proxies has been found.
	 */
	private void startMonitor()
	{
		//Startup the monitor thread:		
		if( monitorTask != null )
			return;
		
		monitorTask = new BackgroundTask( "Local Proxy Monitor", true ) 
		{
			public void performTask()
			{
				// The loop waits 3 minutes before each refresh and stops once 4 proxies are
				// assigned. While refreshProxies returns early, the loop keeps waking every 3
				// minutes.
				while( getProxyCount() < minProxyCount )
				{
					synchronized( this )
					{
						// This locks the task object, not the manager, so the manager's lock is
						// free while waiting.
						try { wait( retryIntervalMs ); }
						catch( InterruptedException e ) {}
					}
					//Refresh and then check if we need to continue:
					refreshProxies( true );						
				}
				monitorTask = null;
			}
		};
		monitorTask.start();
	}


	/** The time at which the last request completed. */
	private long lastRequestTime = 0;
	
	/** The object used to guard against simultaneous updates. */
	private LockObject requestLock = new LockObject();
	

//*******************************************************************************************
// Event handlers:

	/**
	 * Sends identity information on the threads of the filtered peer nodes
	 */
	public void refreshProxyIps()
	{
	    new BackgroundTask("Refresh Proxy IP", true) 
	    {
	        public void performTask()
	        {
	        	PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();

				ArrayList proxynodes = tree.filterNodes(
					true,
					true,
					false,
					true,
					false,
					false,
					false );
	            for( int i=0; i < proxynodes.size(); i++ )
				{
					PeerNode peer = (PeerNode) proxynodes.get(i);
					// Peers without a primary thread are skipped.
					PeerThread thread = peer.threads.getPrimaryThread();
					if( thread != null )
					{
						thread.sendIdentity();
					}
				}
	        }
	    }.start();
	}

}
