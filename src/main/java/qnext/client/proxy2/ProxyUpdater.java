package qnext.client.proxy2;

import com.zalrelix.utility.BackgroundTask;

import java.util.ArrayList;

import qnext.client.internal.QNextServerLayer.ServerResponse;
import qnext.client.server.QnextServer;

/**
 * Helper background class: pushes local proxy to the server
 */
public final class ProxyUpdater
{
//*******************************************************************************************
// Properties:

    /** The amount of time to wait between retries when updating the server. */
    private static final int retryIntervalMs = 60 * 1000;

    /** The amount of time to wait between normal updating the server. */
    private static final int defaultIntervalMs = 22 * 1000;

    /** The QNextServer object that owns this updater. */
    private QnextServer server = null;

 	/** The list of proxies that has been requested from the server, but not yet updated yet.
	    NULL signals that the local proxy list matches the server list. */
    private ArrayList pendingProxies = null;
    
//*******************************************************************************************
// Methods:
	
    /** Constructor */
    public ProxyUpdater(QnextServer server)
    {
        this.server = server;
    }

    /** Attempts to push (possibly pending) proxy information to the server. */ 
    private synchronized void pushProxyUpdate()
    {
        // A null list means the server is already up to date, so no request is made.
        if ( pendingProxies != null )
        {
            ServerResponse serverResp = server.serverLayer.proxySet( server.getAccountManager().getAccountUid(), server.getAccountManager().getActiveAccount().getViewMode(), server.getAccountManager().getActiveAccount().getLevel(), pendingProxies );
            // The pending list is cleared only on success. On failure it is kept, so the next tick
            // retries it.
            if (serverResp.getErrorCode() == 1)
            {
                if (server.hasDebugToken("proxy"))
                    System.out.println( "Server successfully updated with new proxy information" );
                pendingProxies = null;
            }
        }
    }
    
    /** Called each fire of the update task. */ 
    private synchronized void onUpdateTick()
    {
	    // After a failed push the wait grows from 22 s to 60 s; after a successful push the task
	    // reference is dropped.
	    pushProxyUpdate();
        if (pendingProxies == null)
            updateTask = null;
        else currentIntervalMs = retryIntervalMs;
    }

	/** The amount of time to wait before the next update attempt. */
	private long currentIntervalMs = defaultIntervalMs;
	/** The proxy update task. */
	private BackgroundTask updateTask = null;

    /** Starts the update task. */ 
    private void startUpdateTask()
    {
        updateTask = new BackgroundTask("Local Proxy Updater", true) 
        {
            public void performTask()
            {
                // Each pass waits first and then pushes, so the first push comes about 22 s after
                // setPendingProxies. The loop ends once this task is no longer the current update task.
                while ( updateTask == this )
                {
                    // This locks the task object, not the updater, so the updater's lock is not
                    // held while sleeping.
                    synchronized (this)
                    {
	                    try {wait(currentIntervalMs);}
		                catch (InterruptedException e) {}
		            }
                    onUpdateTick();
                }
            	synchronized (ProxyUpdater.this)
            	{
            	    if (updateTask == this) updateTask = null;
            	}
            }
        };
        updateTask.start();        
    }

//*******************************************************************************************
// Protected methods:

    /** Pushes local proxy list to the server (does retry if needed) */
    public synchronized void setPendingProxies(ArrayList localProxies)
    {
		// A new list replaces any pending one and brings the wait back to 22 s. A running task
		// picks the new list up on its next tick. Passing null cancels the pending push.
		this.pendingProxies = localProxies;
		currentIntervalMs = defaultIntervalMs;
        // Only one update task runs at a time.
        if (updateTask != null) return;
        else startUpdateTask();        
    }
            
}
