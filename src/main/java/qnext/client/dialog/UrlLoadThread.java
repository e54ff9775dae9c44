package qnext.client.dialog;

import qnext.client.url.QNURL;
import qnext.client.url.URLConnectionManager.URLConnectionListener;

/**
 * Retries opening a URL through the owning dialog until a connection completes or 30 seconds pass.
 */
public final class UrlLoadThread extends Thread implements URLConnectionListener {
	private static final int TIMEOUT_MS = 30 * 1000;
	private LiveContentDialog owner;
	private String url;
	private boolean connected = false;

	public UrlLoadThread(LiveContentDialog owner, String url) {
		super();
		this.owner = owner;
		this.url = url;
	}

	public void onStatusChange(QNURL qnURL, int status) {}

	public synchronized void onComplete(QNURL qnURL) {
		this.connected = true;
		notifyAll();
	}

	public synchronized void onError(QNURL qnURL, int status) {
		this.connected = false;
		notifyAll();
	}

	/**
	 * Synchronized so wait() releases the monitor for the callbacks. An error wakes the loop,
	 * which retries while time remains. Each wait is bounded by the time remaining.
	 */
	public synchronized void run() {
		/*
		 * Wait until the connection can be established or timeout
		 * occurs.
		 */
		long timeStart = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeStart < TIMEOUT_MS && !this.connected) {
			/*
			 * Have the content dialog attempt an initial connection. Pass
			 * along ourselves as the status delegate.
			 */
			this.owner.openUrl(this.url, this);

			/*
			 * Wait until notified by the url handler or the time runs out.
			 */
			try {
				long remaining = TIMEOUT_MS - (System.currentTimeMillis() - timeStart);
				if (remaining > 0) {
					wait(remaining);
				}
			} catch (InterruptedException e) {}
		}
	}
}
