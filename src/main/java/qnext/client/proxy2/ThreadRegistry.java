package qnext.client.proxy2;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

/**
 * A registry of active PeerThreads.
 */
public final class ThreadRegistry
{

//*******************************************************************************************
// Properties:

    /** All the active peer threads. */
    private ArrayList threads = new ArrayList();

    /** Adds the given thread to the registry. */
    public synchronized void addThread(PeerThread thread)
    {
        // Null and duplicate threads are ignored, so each thread appears at most once.
        if( thread != null && !threads.contains(thread) )
            threads.add( thread );
    }

    /** Removes the given thread from the registry. */
    public synchronized void removeThread(PeerThread thread)
    {
        if( thread != null )
            threads.remove( thread );
    }

    /** Gets a peer thread by index. */ 
    public synchronized PeerThread getThread(int index)
    {
        if( index >= 0 && index < threads.size() )
            return (PeerThread) threads.get(index);
        else
            return null;
    }
    
    /** Disconnects all the threads for the given uid. */
    public synchronized void disconnectUid(int uid)
    {
        // The matches are collected first and then aborted, all while the registry lock is held.
        Object[] uidthreads = findThreadsByUid(uid);
		if( uidthreads != null )
		{
			//Abort them all
			for (int i = 0; i < uidthreads.length; i++)
			{
				((PeerThread)uidthreads[i]).abort();
			}
		}
    }

    /** Finds all the threads for the given uid. */
    public synchronized Object[] findThreadsByUid(int uid)
    {
		//Grab the desired threads:
		int matches = 0;
        // The list is scanned twice, once to count and once to copy, so the array is sized
        // exactly. Both passes run under the same lock, so other registry methods cannot change
        // the list in between.
        for( int i=0; i < threads.size(); i++ )
		{
			if( getThread(i).getNodeId() == uid )
				matches++;
		}
		//Copy them in:
		Object[] uidthreads = new Object[ matches ];
		int copied = 0;
        for( int i=0; i < threads.size(); i++ )
		{
			if( getThread(i).getNodeId() == uid )
				uidthreads[copied++] = getThread(i);
		}
        // When no thread matches, the result is an empty array, never null.
        return uidthreads;        
    }

}
