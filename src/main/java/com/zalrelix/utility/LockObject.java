package com.zalrelix.utility;

/**
	* A reentrant lock.  The owning thread may lock the object many times; it is only unlocked once that thread has
	* released it as many times as it locked it.
	*/
public class LockObject {
    private Thread owner     = null;
    private int holdCount  = 0;


    public synchronized boolean isLocked() {
        return owner != null;
    }       // isLocked

	/**
		* Waits until the lock is free and takes it.  Calling this from the thread that already owns the lock does not
		* deadlock; it only increases the hold count.  There is no guarantee that waiting threads get the lock in the
		* order they requested it.
		*
		* @see #releaseLock
		*/
    public synchronized void waitForLock() {
        // The owner may take the lock again; this only raises the hold count.
        if (owner == Thread.currentThread()) {
            holdCount++;
            return;
        }		// if

        while (owner != null) {
            try {
                // The 400 ms timeout re-checks the owner periodically, and releaseLock also wakes
                // waiters. Interrupts are swallowed, which clears the thread's interrupted status.
                wait(400);
            } catch (InterruptedException e) {
                // ignore
            }		// catch
        }			// while

        owner = Thread.currentThread();
        holdCount++;
    }			// waitForLock

	/**
		* Releases one hold taken through <code>waitForLock()</code>.  The lock is freed once the owning thread has called
		* this as many times as <code>waitForLock()</code>.  Calls from other threads are ignored.
		*
		* @see #waitForLock
		*/
    public synchronized void releaseLock() {
        if (owner != Thread.currentThread()) {
            return;
        }		// if

        // Each release undoes one hold; at 0 the lock is freed and the waiting threads are woken.
        holdCount--;
        if (holdCount == 0) {
            owner = null;
            notifyAll();
        }		// if
    }			// releaseLock
}				// LockObject
