package qnext.client.server;

/**
 * Polling thread - pulses the redirect server at the interval it asks for, so the addresses of
 * offline peers stay current and peers that come online are connected
 */
public class PollingThread extends Thread {
	//interval used after a failed pulse
	private static final int DEFAULT_PULSE_MS = 300000;

	//owning controller
	private QnextServer server;

	//loop running state latch
	private boolean running = true;

	/**
	 * Constructor
	 *
	 * @param server Owning controller
	 */
	public PollingThread(QnextServer server) {
		super(server.utilityThreads, "Server Polling");
		this.server = server;
		setDaemon(true);
	}

	/**
	 * Stop the thread; a pulse in progress still completes
	 */
	public synchronized void halt() {
		running = false;
		notifyAll();
	}

	/**
	 * Pulses, then waits out the interval the server named in its answer
	 */
	public void run() {
		while (true) {
			int nextPulse = server.getConnector().pulse(true);

			//a failed pulse reports 0
			if (nextPulse <= 0) {
				nextPulse = DEFAULT_PULSE_MS;
			}

			synchronized (this) {
				try {
					if (running) {
						wait(nextPulse);
					}
				} catch (InterruptedException e) {}

				if (!running || server.isShuttingDown()) {
					return;
				}
			}
		}
	}
}
