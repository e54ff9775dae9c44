package qnext.client.proxy2;

import java.util.ArrayList;
import java.util.List;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.TokenUtil;

/**
 * Manages local proxy storage in a client
 */
public final class ProxyListBase
{
//*******************************************************************************************
// Properties:

    /** All the proxy entries stored in this list. */
    private final List entries = new ArrayList();

    /** The ip addresses of entries in this list */
    private ProxyAddressTracker addressTracker;

	/** The QNextServer object that owns this proxy stroge */
	private QnextServer server = null;

//*******************************************************************************************
// Protected methods:

	/** Constructor */
	protected ProxyListBase(QnextServer server)
	{
		this.server = server;
		this.addressTracker = new ProxyAddressTracker( server );
	}

	/** 
	 * Finds the proxy entry corresponding to the given superproxy uid.
	 * 
	 * @return The entry if found, null otherwise
	 */
	protected ProxyEntry findEntry(int uid)
	{
		// The lock is reentrant, so removeEntry and addEntry can call this while already holding
		// it.
		synchronized (entries)
		{
			// Search the entry list to check if this client has an entry for the given uid.
			for (int i=0; i<entries.size(); i++)
			{
				ProxyEntry entry = (ProxyEntry)entries.get( i );
				if (entry.getUid() == uid)
					return entry;
			}
			return null;
		}
	}


	/** Checks if the given IP address is tracked with this proxy storage */
	protected boolean isAddressTracked(String addr)
	{
		return addressTracker.isSuperProxy( addr );
	}


	/** Gets a snapshot of the entries of this registry. */
	protected ProxyEntry[] getEntries()
	{
		synchronized (entries)
		{
			ProxyEntry[] copy = new ProxyEntry[ entries.size() ];
			// The array is sized exactly, so toArray fills it. Callers can iterate the copy
			// without the lock, but later changes do not show up in it.
			entries.toArray( copy ); // may be inefficient
			return copy;
		}
	}


	/** Gets the number of all proxies stored in this storage tree */
	protected int getCount()
	{
		synchronized (entries)
		{
			return entries.size();
		}
	}


	/** Gets proxy entry for a given index */
	protected ProxyEntry getEntry(int index)
	{
		synchronized (entries)
		{
			// An out-of-range index throws IndexOutOfBoundsException from the list.
			return (ProxyEntry) entries.get(index);
		}
	}


	/** Removes an entry with a given UID */
	protected boolean removeEntry(int uid)
	{
		synchronized (entries)
		{
			ProxyEntry entry = findEntry( uid );
			if (entry != null)
			{
				//Found, so remove:
				String[] addrhost = TokenUtil.splitColon( entry.getAddress(), false );
				if( addrhost.length > 1 )
					addressTracker.removeSuperProxy( addrhost[1] );
				entries.remove( entry );
			}
			return (entry != null);
		}
	}


	/** 
	 * Adds a new entry to local storage.
	 * 
	 * @return True if successful and false otherwise.
	 */
	protected boolean addEntry(int uid, String host)
	{
		synchronized (entries)
		{
			//Search for duplicates:
			if (findEntry( uid ) != null)
				return false;

			//Check the super proxy to see if it needs to be tracked by the tracker:
		 	PeerNodeClient proxynode = (PeerNodeClient) server.getAccountManager().getActiveAccount().getPeerTree().findNodeByUid( uid );
		 	// Only super proxies have their address tracked; the entry is added either way.
		 	if( proxynode != null && proxynode.isSuperProxy() )
		 	{
			 	String[] addrhost = TokenUtil.splitColon( host, false );
			 	if( addrhost.length > 1 )
				 	addressTracker.addSuperProxy( addrhost[1] );
		 	}

			//New entry to add:
			entries.add( new ProxyEntry( uid, host ) );
			return true;
		}
	}


	/** Returns all the host/port items stored in this proxy list */
	protected ArrayList getHostPorts()
	{
		synchronized (entries)
		{
			ArrayList ret = new ArrayList();
			for (int i=0; i<entries.size(); i++)
			{
				ProxyEntry entry = (ProxyEntry)entries.get( i );
				String addr = entry.getAddress();
				// The address is split at the first colon. For example, "h:80" adds "h" and then
				// "80". Entries without a colon are skipped, so the result alternates host and
				// port.
				int pos = addr.indexOf( ":" );
				if (pos >= 0)
				{
					ret.add( addr.substring( 0, pos ) );
					ret.add( addr.substring( pos+1 ) );
				}
			}
			return ret;
		}
	}
}
