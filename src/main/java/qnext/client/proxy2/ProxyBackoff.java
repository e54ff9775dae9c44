package qnext.client.proxy2;

import java.util.Hashtable;

/**
 * Manages retry backoff for peer connect attempts.
 * Keeps the last time that a connect attempt was made to each peer, so that a new attempt
 * can wait until enough time has passed since the previous one.
 */
public final class ProxyBackoff
{

//*******************************************************************************************
// Constants:

    /** 
     * The amount of time to wait between backoff attempts. 
     */
    private static final int waitTimeoutMs = 15000;
    
    /** If a wait is to be done for less than this many milliseconds, it is skipped. */
    private static final int minWaitMs = 100;

//*******************************************************************************************
// Properties:

    /** A mapping from peer uids to the last time (in ms since 1970) that we attempted to connect to it. */
    private Hashtable lastAttemptTimes = new Hashtable();

    /**
     * Marks the time (represented as ms since 1970) at which a connection attempt was made to the given peer.
     */
    public void recordAttempt(int uid, long attemptTime)
    {
        // The uid and time are autoboxed to Integer and Long, which are the types that
        // waitForRetry and clearAttempt look up.
        lastAttemptTimes.put( uid, attemptTime );
    }
    
    /** Removes the backoff entry for the given peer. */
    public void clearAttempt(int uid)
    {
        lastAttemptTimes.remove( new Integer(uid) );
    }

    /**
     * If a proxy has failed recently, then this method will wait until the current time
     * is far enough beyond the fail time to commence a new retry.  Note that this method
     * will block the calling method.
     */ 
    public void waitForRetry(int uid)
    {
        try
        {
            Long lastAttempt = (Long) lastAttemptTimes.get( new Integer(uid) );
            if (lastAttempt != null)
            {
                // For example, with the last attempt 5000 ms ago the wait is 10000 ms. At 14950 ms
                // ago it would be 50 ms, which is at or below minWaitMs and is skipped.
                long waitMs = waitTimeoutMs - (System.currentTimeMillis() - lastAttempt.longValue());
                if (waitMs > minWaitMs)
                {
                    synchronized (this)
                    {
                        // wait() releases this object's monitor, so several callers can be waiting
                        // at once.
                        try {wait( waitMs );}
                        catch (InterruptedException e) {Thread.currentThread().interrupt();}
                    }
                }
            }
        } catch(Throwable t) { t.printStackTrace(); }
        // The entry is removed even after an error. A second call without a new recordAttempt
        // returns at once.
        clearAttempt( uid );
    }
	
}
