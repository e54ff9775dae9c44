/*
 * Subclasses supply performTask, which run executes on this thread once it is started.
 */
package com.zalrelix.utility;

/**
	* A named thread whose work is <code>performTask()</code>.
	*/
public abstract class BackgroundTask extends Thread {
    public BackgroundTask(String name, boolean daemon) {
        super(name);
        // Set in the constructor because Thread accepts setDaemon only before start.
        setDaemon(daemon);
    }

    public BackgroundTask(ThreadGroup group, String name, boolean daemon) {
        super(group, name);
        setDaemon(daemon);
    }

    public abstract void performTask();

    public void run() {
        performTask();
    }
}				// BackgroundTask
