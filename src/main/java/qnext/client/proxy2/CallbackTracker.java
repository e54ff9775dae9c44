/*
 * Daemon thread that pairs callback requests with peer threads arriving under the same id, and
 * fails requests that wait too long. register queues a request stamped with its creation time.
 * complete removes the matching request, attaches the thread to the listener's slot and fires
 * success. run waits on the monitor until the oldest request's deadline and then fires failure on
 * it; notifyAll in register and complete wakes it to recheck.
 */
package qnext.client.proxy2;

import java.util.ArrayList;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;

// ========================================================================
// Callback tracker
// ========================================================================
public class CallbackTracker extends Thread
{
	/**
	 * Because run fires once 100 ms or less remain, failure comes after about 9.9 s.
	 */
	private static final long TIMEOUT_MS = 10000; //ms
	private ArrayList pending = new ArrayList();


	public class PendingCallback
	{
		int id;
		PeerRequest listener;
		long timestamp;


		private PendingCallback(int id, PeerRequest listener)
		{
			this.id = id;
			this.listener = listener;
			this.timestamp = System.currentTimeMillis();
		}
	}

	public CallbackTracker(ThreadGroup range)
	{
		super(range, "Proxy callback tracker");
		setDaemon(true);
	}

	public synchronized void register(int id, PeerRequest listener)
	{
		if(listener == null)
			return;

		pending.add(new PendingCallback(id, listener));
		notifyAll();
	}

	private PendingCallback findPending(int id)
	{
		for(int i=0; i < pending.size(); i++)
		{
			PendingCallback pc = (PendingCallback) pending.get(i);
			if(pc.id == id)
			{
				return pc;
			}
		}
		return null;
	}

	/**
	 * A thread that already has a target slot leaves any pending request in place. With duplicate
	 * ids, the earliest registered entry is matched.
	 */
	public synchronized void complete(PeerThread thread, int id)
	{
		if(thread.getTargetSlot() != null )
		{	//already registered
			return;
		}

		PendingCallback pc = findPending(id);

		if(pc != null)
		{
			pending.remove(pc);
			pc.listener.setThread(thread);
			thread.attachToSlot(pc.listener.getId());
			pc.listener.fireCallback(true);
			notifyAll(); //status change
		}
	}

	/**
	 * wait releases this monitor, so register and complete can run while the loop sleeps. Only the
	 * head is checked; entries are appended in time order, so the head expires first. For example,
	 * a request registered at 0 ms and checked at 9950 ms has a timeout of 50, which is at most
	 * 100, so it fails.
	 */
	public synchronized void run()
	{
		while(true)
		{
			//nothing pending - wait for a registration
			if(pending.isEmpty())
			{
				try
				{
					wait();
				}
				catch(InterruptedException ie)
				{
				}
				continue;
			}

			//get the next pending request
			PendingCallback pc = (PendingCallback) (pending.get(0) );
			long timeout = (pc == null) ? 0 : TIMEOUT_MS - (System.currentTimeMillis() - pc.timestamp);

			if(timeout <= 100)
			{ //timed out
				pending.remove(0);
				if(pc != null)
					pc.listener.fireCallback(false);
			}
			else
			{
				try
				{
					//wait for next timeout or notify.
					wait(timeout);
				}
				catch(InterruptedException ie)
				{
				}
			}
		}
	}
}
