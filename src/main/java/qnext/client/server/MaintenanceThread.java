package qnext.client.server;

import qnext.client.server.parser.PeerData;

/**
 * Maintenance thread - runs periodically to do cleanup tasks and debugging, including purge
 * of peer threads stuck during connection handoff, the auto-away check, cache cleanup and
 * the periodic peer sweep
 */
public class MaintenanceThread extends Thread {
	//interval to wait between sweeps
	private static final int WAIT_MS = 5000;

	//maximum anonymous time in limbo
	private static final int LIMBO_TIMEOUT_MS = 30000;

	//maximum time unclaimed
	private static final int UNCLAIMED_TIMEOUT_MS = 60000;

	//maximum time since last cleanup
	private static final int CLEANUP_INTERVAL_MS = 60000;

	//milliseconds between peer sweeps
	private static final int SWEEP_INTERVAL_MS = 300000;

	//owning controller
	private QnextServer server;

	//loop running state latch
	private boolean running = true;

	//last time we cleaned up
	private long lastCleanup = 0;

	//last time we swept the peers
	private long lastSweep = 0;

	/**
	 * Constructor
	 *
	 * @param server Owning controller
	 */
	public MaintenanceThread(QnextServer server) {
		super(server.utilityThreads, "System Maintenance");
		this.server = server;
        setDaemon(true);
	}

	/**
	 * Terminate the thread
	 */
	public synchronized void pause() {
		if (running) {
			running = false;
			notifyAll();
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Dump out a (rough) memory stats trace if enabled
	 */
	private void logMemory() {
		if (server.hasDebugToken("memory")) {
			System.out.println("Memory - Max: " + Runtime.getRuntime().maxMemory() / 1024 + " Total: " + Runtime.getRuntime().totalMemory() / 1024 + " Free: " + Runtime.getRuntime().freeMemory() / 1024);
		}
	}

	/**
	 * Shut down any threads that have been unclaimed for too long
	 *
	 * @param children Threads
	 */
	private void shutdownUnclaimed(Object[] children) {
		//look for unclaimed threads
		for (int i = 0; i < children.length; i++) {
			PeerThread child = (PeerThread)children[i];
			if (child.getParser() instanceof PeerData && child.getConnectedAt() > 0) {
				//look for thread with expired time
				long unclaimed = System.currentTimeMillis() - child.getConnectedAt();
				if (unclaimed > UNCLAIMED_TIMEOUT_MS) {
					if (child.isNamed()) {
						//don't kill threads that already have names
					} else {
						if (server.hasDebugToken("connect")) {
							System.out.println("Background maintenance ordered unclaimed thread shutdown: " + child);
						}
						child.abort();
					}
				}
			}
		}
	}

	/**
	 * Sweeps through the system looking for peer threads that are timing out during the
	 * handoff portion of a connect
	 */
	private void sweepLimbo() {
		//get the peer tree
		ClientRegistry tree = server.connectionManager.getTreeModel();
		if (tree == null) return;

		//get limbo as zone 0...
		Zone limbo = tree.findById(0);
		if (limbo == null) return;

		//...and check its threads
		Object[] limbos = limbo.getChildren();
		for (int i = 0; i < limbos.length; i++) {
			//get it
			PeerThread child = (PeerThread)limbos[i];

			//it must have been running for some amount of time, have no proxy thread,
			//and either still have a parser or have none allocated
			if ((child.getParser() instanceof PeerData || child.getParser() == null) &&
					child.getProxyThread() == null &&
					child.getRunStartedAt() > 0) {
				//look for thread that has been running too long
				long running = System.currentTimeMillis() - child.getRunStartedAt();
				if (running > LIMBO_TIMEOUT_MS) {
					if (server.hasDebugToken("connect")) {
						System.out.println("Background maintenance ordered (limbo) thread shutdown: " + child +
								" - Initiator = " + child.isInitiator());
						if (child.getParser() instanceof PeerData) {
							PeerData data = (PeerData)child.getParser();
							System.out.println("Connection status: " + data.getState());
						} else if (child.getParser() == null) {
							System.out.println("Connection status: No parser allocated");
						}
					}
					if (server.contactFilter.checkBan(child,
							child.isInitiator(), 8)) {
						child.scrubInitiatorIp(child.getUid(), false);
					}
					child.abort();
				}
			}
		}

		//now do the same for anyone in zone 1
		Zone unclaimed = tree.findById(1);
		if (unclaimed == null) {
			return;
		}
		shutdownUnclaimed(unclaimed.getChildren());

		//and for anyone in zone 2
		Zone started = tree.findById(2);
		if (started == null) {
			return;
		}
		shutdownUnclaimed(started.getChildren());
	}
	/**
	 * If there has been no input from the local machine for longer than the auto-away time,
	 * set us into away mode
	 */
	private void checkAway() {
		//see how long we have been idle
		int idleTime = (int)(System.currentTimeMillis() - server.application.getLastEventTime());
		int autoAwayTimeMs = server.getAccountManager().getSettings().getAutoAwayMinutes() * 60000;

		//auto-away disabled?
		if (autoAwayTimeMs == 0) return;

		//go away once the idle time exceeds the auto-away time
		if (autoAwayTimeMs < idleTime) {
			//only when the away option is 0
			if (server.getAccountManager().getSettings().getAwayMode() == 0) {
				server.application.setEventLatchSetAway(true);
				server.application.setStatus(1);
			}
		}
	}

	/**
	 * Perform periodic cleanups
	 */
	private void flushCaches() {
		//run the cleanup once per interval
		if (System.currentTimeMillis() - lastCleanup > CLEANUP_INTERVAL_MS) {
			server.getPeerAccess().removeInvalidProxies();
			lastCleanup = System.currentTimeMillis();
		}
	}
	/**
	 * Runs the background peer sweep
	 */
	private void runSweep() {
		//run the sweep if it has been long enough since the
		//last one
		if (System.currentTimeMillis() - lastSweep > SWEEP_INTERVAL_MS) {
			server.getStatusManager().removeExpired();
			lastSweep = System.currentTimeMillis();
		}
	}
	/**
	 * Runs all maintenance tasks
	 */
	private void runMaintenance() {
		//auto-away timer
		checkAway();

		//memory status dump
		logMemory();

		//clean up any newborns that somehow got lost
		sweepLimbo();

		//look for cleanups
		flushCaches();

		//look for sweeps
		runSweep();
	}
	/**
	 * Main processing loop - runs our checks, then waits to start again
	 */
	@Override
	public synchronized void run() {
		try {
			//running loop
			while (running) {
				//wait for request to arrive or timeout
				try {
					wait(WAIT_MS);
				} catch (InterruptedException e) {}

				//run maintenance if we are still running and the port is active
				if (running && server.isPortActive(server.getConnectionSettings().getTcpPort())) {
					runMaintenance();
				}
			}
		} finally {
			notifyAll();
		}
	}
}
