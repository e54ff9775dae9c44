package qnext.services.threadpool;

import java.util.ArrayList;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * Pools connections to the single peer node poolId. allocate hands out idle connections and
 * release returns them. The run loop aborts connections that stay idle past idleTimeout.
 */
public final class ThreadHandler extends Thread implements PeerRequest.RequestCallback, PeerThread.ShutdownListener
{
	// list of assets allocated to threads
	private ArrayList assets;

	// access to the owner
	private QnextServer client;

	// uid of the peer node the pooled threads connect to
	private int poolId;

	// time in ms until threads are unused, then thrown away. factor of 6 is used since
	// the thread allows at least a check every sixth of this time
	// an optimal thread reaper would use the time of the next removal from the array...
	private long idleTimeout;

	// whenever close is called connections should all be killed
	private boolean closed = false;

	/**
	 * The reaper wakes every idleTimeout/6 ms. For example, 60000 gives a 10000 ms scan, so an
	 * idle connection lasts roughly 60 to 70 s.
	 */
	public ThreadHandler(QnextServer client, int poolId, long idleTimeout)
	{
		super(client.utilityThreads, "Qnext Thread Pool: " + poolId);

		this.assets = new ArrayList();
		this.client = client;
		this.poolId = poolId;
		this.idleTimeout = idleTimeout;

		setDaemon(true);
	}

	/**
	 * Only successful connections join the pool, but the listener is told the result either way.
	 * notifyAll wakes the reaper, which waits without a timeout while the pool is empty.
	 */
	public void connectCallback(PeerRequest request, boolean connected)
	{
		ThreadListener listener = (ThreadListener) request.getObjectArgs()[0];

		if (connected)
		{
			synchronized (this)
			{
				if (closed)
				{
					// a connection completing after close is aborted rather than pooled
					new ThreadAsset(this, request).thread.abort();
					connected = false;
				}
				else
				{
					// SET REFERENCE (SET CONNECTED)
					assets.add(new ThreadAsset(this, request));

					if (client.hasDebugToken("threadpool"))
					{
						System.out.println("Thread pool asset allocated: " + assets.size() + " remaining");
					}

					notifyAll();
				}
			}
		}

		ThreadConnector asset = new ThreadConnector(request);

		listener.connectCallback(asset, connected);
	}

	// from PeerThread.ShutdownListener
	public synchronized void threadShutDownCallback(PeerThread peerThread)
	{
		ThreadAsset asset = findAsset(peerThread);

		if (asset != null)
		{
			asset.busy = false;

			// REMOVE-REFERENCE (UNSET CONNECTED)
			assets.remove(asset);

			if (client.hasDebugToken("threadpool"))
			{
				System.out.println("Thread pool asset (shutdown) removed: " + assets.size() + " remaining");
			}
		}
	}

	// close all the threads
	public void close()
	{
		this.closed = true;

		synchronized (this)
		{
			for (int scan = 0; scan < assets.size(); scan++)
			{
				ThreadAsset asset = (ThreadAsset) assets.get(scan);

				asset.thread.abort();
			}

			// wake up the reaper so it can return if its not scanning
			notifyAll();
		}
	}

	// this should be called whenever a thread has finished, but can be reutilized
	public void release(PeerThread peerThread)
	{
		// A thread this pool does not hold is aborted rather than kept.
		ThreadAsset asset = findAsset(peerThread);

		if (asset != null)
		{
			synchronized (this)
			{
				asset.lastUsed = System.currentTimeMillis();
				asset.busy = false;
			}
		}
		else if (peerThread != null)
		{
			peerThread.abort();
		}
	}

	// this should be called when the thread has been rendered useless
	public void kill(PeerThread peerThread)
	{
		// The asset is removed before the abort so takeIdleAsset cannot hand it out again. The
		// thread is aborted whether or not it was pooled.
		ThreadAsset asset = findAsset(peerThread);

		if (asset != null)
		{
			synchronized (this)
			{
				// REMOVE-REFERENCE (UNSET CONNECTED)
				assets.remove(asset);

				if (client.hasDebugToken("threadpool"))
				{
					System.out.println("Thread pool asset (kill) removed: " + assets.size() + " remaining");
				}
			}
		}

		if (peerThread != null)
		{
			peerThread.abort();
		}
	}

	// request handler of threads
	public boolean allocate(ThreadListener listener)
	{
		// An idle connection is passed to the listener at once. Otherwise the listener is answered
		// later through connectCallback.
		if (closed == false)
		{
			ThreadAsset asset = takeIdleAsset();

			if (asset == null)
			{
				PeerNode node = client.getAccountManager().getCurrentAccount().getPeerTree().findNodeByUid(poolId);

				PeerRequest request = client.getStatusManager().createRequest(3);

				request.setCallback(this);

				request.setObjectArgs(new Object[] {listener});

				client.connectPeer((PeerNodeClient) node, 4, request.getId(), true);
			}
			else
			{
				ThreadConnector conn = new ThreadConnector(asset.request);

				listener.connectCallback(conn, true);
			}
		}

		return !closed;
	}

	private synchronized ThreadAsset findAsset(PeerThread peerThread)
	{
		ThreadAsset asset;

		for (int scan = 0; scan < assets.size(); scan++)
		{
			asset = (ThreadAsset) assets.get(scan);

			if (asset.thread == peerThread)
			{
				return asset;
			}
		}

		return null;
	}

	// take an idle thread or return null if all threads are busy
	// returned object is marked as busy
	private synchronized ThreadAsset takeIdleAsset()
	{
		ThreadAsset candidate = null;
		ThreadAsset asset;

		for (int scan = 0; scan < assets.size(); scan++)
		{
			asset = (ThreadAsset) assets.get(scan);

			if (!asset.busy)
			{
				// TODO: you could also consider any that are dead...
				if (candidate == null || candidate.lastUsed > asset.lastUsed)
				{
					candidate = asset;
				}
			}
		}

		// The asset is marked busy while the lock is still held, so two callers never receive the
		// same asset.
		if (candidate != null)
		{
			candidate.busy = true;
		}

		return candidate;
	}

	// the garbage collector for idle client connections!
	public void run()
	{
		ThreadAsset asset;

		while (closed == false)
		{
			synchronized (this)
			{
				try
				{
					// With an empty pool there is nothing to reap, so it sleeps until
					// connectCallback or close notifies.
					wait(assets.size() == 0 ? 0 : idleTimeout / 6);
				}
				catch (InterruptedException x)
				{
				}

				if (client.hasDebugToken("threadpool"))
				{
					System.out.println("Scanning thread pool assets");
				}

				// The scan runs backwards so that removing an element does not shift the entries
				// not yet visited.
				for (int scan = assets.size() - 1; scan >= 0 && closed == false; scan--)
				{
					asset = (ThreadAsset) assets.get(scan);

					// Busy assets are never reaped, however old their lastUsed.
					if (asset.busy == false && System.currentTimeMillis() - asset.lastUsed > idleTimeout)
					{
						this.assets.remove(asset);
						asset.thread.abort();

						if (client.hasDebugToken("threadpool"))
						{
							System.out.println("Thread pool asset (idle) removed: " + assets.size() + " remaining");
						}
					}
				}
			}
		}
	}
}
