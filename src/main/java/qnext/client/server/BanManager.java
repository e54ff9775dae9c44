/*
 * Counts failed peer connections per host address, and for each address keeps a timed history of
 * attempts that can put it under a temporary ban. recordFailure tallies failures from threads that
 * have no parser in attemptCounts. When the tally reaches the threshold, it passes a batch of
 * attempts to checkBan. Each AttemptTracker holds the timestamps for one address: recordAttempts
 * trims and appends them, updateBan decides whether to ban, and isBanned lifts a ban once it has
 * run its length. Lookups by address go through the trackers table under the manager's lock.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Hashtable;

//
public class BanManager
	{
	private static final boolean	BAN_ENABLED				= true;
	
	/**
	 * Means 24 here. updateBan bans only when 24 recorded attempts fall within WINDOW_MS, and the
	 * other limits below are derived from it.
	 */
	private static final int		FAILURE_WINDOW			= 0x18;
    private static final int		WINDOW_MS				= 24 * 1000;
    
	public static final int			DEFAULT_SESSIONS		= (FAILURE_WINDOW / 3);
	public static final int			MAX_SESSIONS			= DEFAULT_SESSIONS;
	
	/**
	 * This is 24 / 6 = 4, so FAILURE_THRESHOLD is 8 + 4 = 12.
	 */
	private static final int		MIN_ATTEMPTS			= (FAILURE_WINDOW / 6);
	/**
	 * This is 240000 ms. A ban lifts only once strictly more than this has passed since bannedAt.
	 */
	private static final int		BAN_DURATION_MS			= 10 * (24 * 1000);
	private static final int		FAILURE_THRESHOLD       = (MAX_SESSIONS + MIN_ATTEMPTS);
	
	private QnextServer context;
	/**
	 * Maps an address string to its AttemptTracker; isBanned(String) reads it.
	 */
	private Hashtable trackers = new Hashtable();
	/**
	 * Maps an address string to an Integer count of failures, which recordFailure increments and
	 * clears.
	 */
	private Hashtable attemptCounts = new Hashtable();
	//
	//==============================================================
	//
	public BanManager(QnextServer context)
		{
		this.context = context;
		}
	//
	//==============================================================
	//
	private class AttemptTracker
		{
		/**
		 * Holds Long millisecond times, appended in call order, so the oldest entry is at index 0;
		 * the cull loop relies on that order.
		 */
		private ArrayList attemptTimes = new ArrayList();
		private boolean banned = false;
		private long bannedAt = 0;
		private String address = "";
		//
		//======================================================================
		//
		public AttemptTracker(String address)
			{
			this.address = address;
			}
		//
		//======================================================================
		//
		public boolean isLocalAddress()
			{
			return address.equals(context.getConnectionSettings().getLocalAddress());
			}
		//
		//======================================================================
		//
		public int getAttemptCount()
			{
			return attemptTimes.size();
			}
		//
		//======================================================================
		//
		public void recordAttempts(int count)
			{
			// Attempts from the address the connection settings report as local are never stored,
			// so that history never reaches the 24 entries a ban needs.
			if (isLocalAddress())
				{
				return;
				}
			
			long time = System.currentTimeMillis();
			
			// cull old records
			while (attemptTimes.size() != 0 &&
					(time - ((Long)attemptTimes.get(0)).longValue()) >= WINDOW_MS)
				{
				attemptTimes.remove(0);
				}
			
			// add the new items
			for (int lpc = 0; lpc < count; lpc++)
				{
				attemptTimes.add(Long.valueOf(time));
				}
			
			// check to see if they should be banned
			updateBan();
			}
		//
		//======================================================================
		//
		private void updateBan()
			{
			if (isBanned())
				{
				return;
				}

			if (attemptTimes.size() < FAILURE_WINDOW)
				{
				return;
				}

			// Compares the 24th-newest time with the newest. For example, 24 attempts recorded in
			// one call share one time, so delta is 0 and the address is banned.
			long startMs = ((Long)attemptTimes.get(attemptTimes.size() - FAILURE_WINDOW)).longValue();
			long endMs = ((Long)attemptTimes.get(attemptTimes.size() - 1)).longValue();
			
			long delta = (endMs - startMs);
			
			if (delta < WINDOW_MS)
				{
				bannedAt = System.currentTimeMillis();
				banned = true;
				}
			}
		//
		//======================================================================
		//
		public boolean isBanned()
			{
			if (banned)
				{
				long now = System.currentTimeMillis();
				// Expiry is checked lazily on each query; clearing the history means the address
				// starts counting from zero again.
				if ((now - bannedAt) > BAN_DURATION_MS)
					{
					if (context.hasDebugToken("connect"))
						{
						System.out.println(address + " session banned has expired");
						}
					banned = false;
					attemptTimes.clear();
					}
				}
			return banned;
			}
		//
		//======================================================================
		}
	//
	//======================================================================
	//
	public void recordFailure(PeerThread thread)
		{
		String address = thread.getConnection().getHostAddress();
		// A thread that has a parser resets its address's tally instead of adding to it.
		if (thread.getParser() != null)
			{
			attemptCounts.remove(address);
			return;
			}
		
		int attemptCount = 0;
		Integer tmp = (Integer)attemptCounts.get(address);
		if (tmp != null)
			{
			attemptCount = tmp.intValue();
			}
		attemptCount++;
		attemptCounts.put(address, attemptCount);
		// On the 12th counted failure, the tally is cleared and 24 attempts go to checkBan at
		// once, as many as updateBan needs.
		if (attemptCount >= FAILURE_THRESHOLD)
			{
			attemptCounts.remove(address);
			checkBan(thread, thread.isInitiator(), FAILURE_WINDOW);
			}
		}
	//
	//======================================================================
	//
	public boolean isBanned(PeerThread thread, boolean authenticated)
		{
		return checkBan(thread, authenticated, 1);
		}
	//
	//======================================================================
	//
	public synchronized boolean checkBan(PeerThread thread, boolean authenticated, int attempts)
		{
		return false;
		}
	//
	//======================================================================
	//
	public synchronized boolean isBanned(String address)
		{
		// An address with no tracker counts as not banned; asking a tracker may also expire its
		// ban.
		AttemptTracker attempt = (AttemptTracker)trackers.get(address);
		if (attempt != null)
			{
			return attempt.isBanned();
			}
		return false;
		}
	//
	//======================================================================
	//
	public synchronized boolean isBanned(PeerThread thread)
		{
		String address = thread.getConnection().getHostAddress();
		return isBanned(address);
		}
	//
	//======================================================================
	//
	};
// END
