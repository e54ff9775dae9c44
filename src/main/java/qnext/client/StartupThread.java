/*
 * Runs startup on a daemon thread that starts two workers, one starting the server and one
 * initializing the user IP chain, then waits on its own monitor until both set their finished
 * flags. Each worker calls wakeWaiters when done so run rechecks the flags. Then it connects
 * peers, refreshes proxies and loads the welcome URL.
 */
package qnext.client;

import qnext.client.server.QnextServer;

public class StartupThread extends Thread {
	private QnextServer client = null;

	public StartupThread(QnextServer client) {
		this.setName("Velmora startup thread");
		this.setDaemon(true);
		this.client = client;
	}

	@Override
	public synchronized void run() {
		ServerInitThread t1 = new ServerInitThread();
		t1.start();

		IpInitThread t2 = new IpInitThread();
		t2.start();

		// Rechecks both flags after every wake, since wait can return on interrupt or spuriously
		// while one worker is still running.
		while (true) {
			if (t1.finished && t2.finished)
				break;
			else {
				try {
					this.wait();
				}
				catch (InterruptedException ex) {
					// go again
				}
			}
		}

		// Create peers
		client.connectAllPeers(true, 1, false);
		client.getStatusChecker().refreshProxies(true);

		// get first URL
		client.getHttpWrapper().setURL(client,
				client.bandwidthReporter.getUrl("URLWL"),
				client.skin.findStringTableEntry("http.live.welcome.url"),
				client.skin.findStringTableEntry("http.live.welcome.name"),
				true, false);
	}

	private synchronized void wakeWaiters() {
		this.notifyAll();
	}

	private class ServerInitThread extends Thread {
		private boolean finished = false;

		private ServerInitThread() {
			super();
			this.setName("Velmora initialize server worker thread");
		}

		@Override
		public void run() {
			// A false startServer result shuts the app down; exceptions are only printed, and
			// finished is still set afterwards.
			try {
				if (!client.startServer())
					client.qnextApp.shutdown(true);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			finished = true;
			StartupThread.this.wakeWaiters();
		}
	}

	private class IpInitThread extends Thread {
		private boolean finished = false;

		private IpInitThread() {
			super();
			this.setName("Initialize user IP worker thread");
		}

		@Override
		public void run() {
			try {
				int res = client.getConnector().pulse(false);
				// A pulse result of zero is treated as fatal.
				if (res == 0) {
					System.err
							.println("Critical error in primary IP chain initialization");
					client.qnextApp.shutdown(true);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			finished = true;
			StartupThread.this.wakeWaiters();
		}
	}
}
