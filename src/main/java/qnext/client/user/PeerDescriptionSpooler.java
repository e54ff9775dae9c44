package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

/**
 * background thread that works through one submitted client list, one entry per loop pass, asking
 * each online client for its description; every field is guarded by this object's monitor
 */
public class PeerDescriptionSpooler extends Thread
{
	// constants

	private static final int longWaitMs = 5000;
	/**
	 * after a request is sent while busy, the thread pauses longWaitMs when expediting and
	 * shortWaitMs otherwise; when idle it waits with 0, which means until notified
	 */
	private static final int shortWaitMs = 50;

	// variables

	private boolean busy;
	private boolean resetRequested;
	private ArrayList pendingClients;
	private boolean expediteAll;
	private boolean expediteOnce;

	// interface

	public PeerDescriptionSpooler(ThreadGroup group)
	{
		// create an instance of this class to join the thread group specified
		super(group, "Peer Description Spooler");

		// set our fields to their defaults
		this.busy = false;
		this.resetRequested = false;
		this.pendingClients = null;
		this.expediteAll = false;
		this.expediteOnce = false;

		// make ourselves a daemon thread so that we don't prevent quitting
		this.setDaemon(true);

		// start ourselves running
		this.start();
	}

	/**
	 * blocks until any list still in progress has been aborted, then hands over the new one; the
	 * spooler removes entries from the list as it works, and clients must be non-null
	 */
	public synchronized void submit(ArrayList clients, boolean expedite)
	{
		// get the background thread idle
		this.waitWhileBusy();

		// store the client list we were given to be processed
		this.pendingClients = clients;
		this.expediteAll = expedite;

		// if we're expediting and there are pending clients,
		// set expediteOnce so that we expedite at least once
		if (expedite && (clients.size() > 0)) {
			this.expediteOnce = true;
		}

		// wake up our background thread to get moving
		this.notifyAll();
	}

	// implementation

	private void waitWhileBusy()
	{
		// if we're not busy, don't bother to do anything
		if (!this.busy) {
			return;
		}

		// wait for our background thread to finish other work
		while (this.busy) {
			// request a reset to abort what the thread is doing
			this.resetRequested = true;

			// wake up the possibly sleeping background thread
			this.notifyAll();

			// wait for a response from the background thread
			try {
				// waiting releases the monitor so run() can see resetRequested, drop its list and
				// clear busy
				this.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * run holds the monitor for its whole life and releases it only inside wait, so submit can get
	 * in only while this thread waits
	 */
	public synchronized void run()
	{
		// spin for the lifetime of our virtual machine doing work
		while (true) {
			// assume we'll go idle unless there is more work to do
			boolean sleep = true;

			// assume we haven't sent off any requests yet
			boolean requestSent = false;

			// check if we need to abort our current work;
			// if so, then wipe out our current pending client
			// list which will cause us to stop working and be idle
			if (this.resetRequested) {
				// dropping the list leaves sleep true below, which clears busy and resetRequested
				// and lets waitWhileBusy return
				this.pendingClients = null;
				this.expediteOnce = false;
			}

			// only do work if we have a pending client list to process
			if (this.pendingClients != null) {
				// if there are any clients left in the list,
				// then process the next client in the list
				if (this.pendingClients.size() > 0) {
					// while we're working, we are busy to notify our
					// master that he should wait instead of giving us work
					this.busy = true;

					// obtain the next client from the list we need to process
					PeerNodeClient client =
						(PeerNodeClient) this.pendingClients.get(0);

					// remove the client from the list so we won't request it again
					this.pendingClients.remove(0);

					// if the client is currently online, then start it
					// going to get its new icon, name and description
					if (client.isOnline()) {
						// obtain a peer thread to use to make the request
						PeerThread reply = client.threads.findAvailable();
						if (reply != null) {
							// expedite holds while expediteAll is set, or for a single list
							// submitted with expedite true until that list is empty
							reply.requestDescription(this.expediteAll || this.expediteOnce);
							requestSent = true;
						}
					}

					// once the list is exhausted, stop the one-off expedite
					if (this.pendingClients.size() == 0) {
						this.expediteOnce = false;
					}
				}

				// we go idle once there are no more clients to process
				sleep = (this.pendingClients.size() == 0);
			}

			// if we've run out of work, clear our flags
			if (sleep) {
				// reset our requests to idle
				this.resetRequested = false;

				// if we're sleeping, we're idle so our master can give us work
				this.busy = false;
			}

			// wait for a while or until we are given work;
			// we actually have to catch interrupted exceptions from waiting.
			try {
				// note whether we're expediting the current requests
				boolean expediting = this.expediteAll || this.expediteOnce;

				// if we're busy but didn't send a request, move straight on
				if (this.busy && !requestSent) {
					// continue skips both the notify and the wait, so an offline client or one
					// with no available thread moves straight on to the next entry
					continue;
				}

				// wake up our master in case he's waiting for us
				this.notifyAll();

				// when busy, wait longer while expediting;
				// when idle, wait until we're given work
				this.wait(this.busy ? (expediting ? longWaitMs : shortWaitMs) : 0L);
			} catch (InterruptedException e) {
			}
		}
	}
}
