package qnext.client.proxy2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.QnextServer;

/**
 * Temporarily blocks peers from being used as proxies, so that it doesn't get used as a proxy again.
 */
public final class BlockList
{
	
	
//*******************************************************************************************
// Constants:

    /** The amount of time that a peer is blocked from being a proxy before it is eligible again. */
    private static final int blockDurationMs = 2 * 60 * 1000;


//*******************************************************************************************
// Properties:

    /**
     * A mapping from the uid of each proxy entry to the time at which it was added to the block list.
     * It gets pruned by expireBlocks().
     */
    private Hashtable blockedSince = new Hashtable();
    
    /** The QNextServer object that owns this block list. */
    private QnextServer server = null;
	
//*******************************************************************************************
// Methods:
	
	/** Constructor */
	public BlockList(QnextServer server)
	{
		this.server = server;
	}


//*******************************************************************************************
// Protected methods:
	
	
    public synchronized void addToBlockList(int uid)
    {
    	if( server.hasDebugToken("proxy") )
    		System.out.println( "Adding external proxy to temporary block list: "+ uid );
    	// Adding a uid that is already blocked restarts its 2-minute block.
    	blockedSince.put( uid, System.currentTimeMillis() );
    }
    
    
    public synchronized void removeFromBlockList(int uid)
    {
    	if( server.hasDebugToken("proxy") )
    		System.out.println( "Forced removal of external proxy from temporary block list: "+ uid );
    	// The Integer key is equal to the autoboxed key stored by addToBlockList.
    	blockedSince.remove( new Integer(uid) );
    }
    
    //Removes the blocks whose duration has lapsed:
    public synchronized void expireBlocks()
    {
    	ArrayList delList = new ArrayList();
    	Enumeration enumTime = blockedSince.keys();
    	Enumeration enumItems = blockedSince.elements();
    	// Both enumerations walk the same table in the same order, and the lock keeps it from
    	// changing, so each time pairs with its uid.
    	while( enumItems.hasMoreElements() ) //same number as time
    	{
    		long blockedTime = ((Long)enumItems.nextElement()).longValue();
    		Integer uid = (Integer)enumTime.nextElement();
    		if( System.currentTimeMillis() - blockedTime >= blockDurationMs )
    		{
    			if( server.hasDebugToken("proxy") )
    				System.out.println( "Removing external proxy from temporary block list: "+ uid );
    			// Removals are applied after the loop so the table is not changed while it is
    			// being enumerated.
    			delList.add( uid );
    		}
    	}
    	for( int i = 0; i < delList.size(); i++ )
    		blockedSince.remove( delList.get( i ) );
    }
    
    public synchronized boolean isBlocked(int uid)
    {
    	Long blockedTime = (Long) blockedSince.get( new Integer(uid) );
		// A lapsed block counts as unblocked even before expireBlocks prunes it. For example, a
		// uid blocked at t is free again at t + 120000 ms.
		if (blockedTime == null || System.currentTimeMillis() - blockedTime.longValue() >= blockDurationMs)
			return false;
		else return true;
    }
	
}
