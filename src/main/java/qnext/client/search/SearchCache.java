package qnext.client.search;

import com.zalrelix.sax.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.services.proxy.ServerServiceMessenger;

// public class for managing search requests that have been seen
public class SearchCache
{

	// time between sweeps...
	private static final int SWEEP_INTERVAL_MS = 180000;

	// maximum number of hops a request should make...
	private static final int MAX_HOPS = 4;

	// the hashtable of all requests that have been seen
	private Hashtable requests = new Hashtable();

	// the search pane class
	private SearchManager searchPane = null;

	/**
	 * Number of cached requests marked for propagation; raised in addRequest and lowered in sweep
	 * when such an entry is purged, both under the cache lock.
	 */
	private int propagatedCount = 0;


	// constructor for the request cache passes through the search pane and stores a reference...
	public SearchCache(SearchManager searchPane)
	{
		// save searchpane...
		this.searchPane = searchPane;

		// start the sweep thread...
		new SweepThread().start();
	}


	// public intrusive method... using search replies, this method locates request objects
	public SearchRequest findRequest(SearchResponse reply)
	{
		// Not synchronized; it relies on the Hashtable's own per-call locking.
		return (SearchRequest)requests.get(responseKey(reply));
	}


	// use the search responses ownerID to obtain the key to the hashtable
	public static Long responseKey(SearchResponse response)
	{
		// Owner UID fills the high 32 bits and the search ID is added below, e.g. owner 3, search
		// 7 gives (3 << 32) + 7 = 12884901895; this must match requestKey or replies will not find
		// their requests.
		return new Long((((long)response.getOwnerUID()) << 32) + response.getSearchID());
	}


	// uses the search requests ownerID to obtain the key to the hashtable
	public static Long requestKey(SearchRequest request)
	{
		// Same formula as responseKey.
		return new Long((((long)request.getOwnerUID()) << 32) + request.getSearchID());
	}


	// sweep thread...
	private synchronized void sweep()
	{
		SearchRequest sr;

		// flag closed requests for purging and force close old open ones...
		for (Enumeration e = requests.elements(); e.hasMoreElements(); )
		{
			// read out the search request object...
			sr = (SearchRequest)e.nextElement();

			// A closed request is flagged once it has been closed for 180000 ms (3 minutes); an
			// open one is forced closed after 720000 ms (12 minutes). Flagged entries go in this
			// same sweep, so a closed request lasts 3 to 6 minutes.
			if (sr.isClosed())
			{
				// close out those that need purging...
				if ((System.currentTimeMillis() - sr.eventEnd) >= SWEEP_INTERVAL_MS)
					sr.purgeable = true;
			}
			else
			{
				// force close those that have been open for too long...
				if ((System.currentTimeMillis() - sr.eventStart) >= (SWEEP_INTERVAL_MS * 4))
				{
					// flag the search as closed...
					if (searchPane.getServer().isDebug("search"))
						System.out.println("Sweep forced close on search: " + sr.getSearchID());
					sr.setClosed(true);
					sr.setLocalClosed(true);
				}
			}
		}

		// build the list of purgeable entries...
		ArrayList staleList = new ArrayList();

		// extract the keys from the enumerator...
		Enumeration keys = requests.keys();

		// scan through all the pairs...
		for (Enumeration e = requests.elements(); e.hasMoreElements(); )
		{
			// The keys and elements enumerations are walked in step over the same table, so
			// removal is put off to staleList until both are done.
			Long key = (Long)keys.nextElement();
			sr = (SearchRequest)e.nextElement();

			// if we may purge the entry, do so...
			if (sr.purgeable)
			{
				staleList.add(key);
				// Keeps propagatedCount matched with the increment made in addRequest.
				if (sr.getPropogate())
					propagatedCount--;
				if (searchPane.getServer().isDebug("search"))
					System.out.println("Sweep removed search: " + sr.getSearchID());
			}
		}

		// remove all the stale requests...
		for (int i=0; i < staleList.size(); i++)
			requests.remove(staleList.get(i));
	}


	// cleanup thread...
	private class SweepThread
		extends Thread
	{

		public SweepThread()
		{
			super(searchPane.getServer().utilityThreads, "Search Array Cleanup");
		}


		/**
		 * Synchronized on the thread so wait() holds its monitor; nothing notifies it, so each
		 * wait times out after one interval, and an interrupt only brings the next sweep forward.
		 * The loop never ends.
		 */
		public synchronized void run()
		{
			do
			{
				try {wait(SWEEP_INTERVAL_MS);} catch (InterruptedException e) {}
				sweep();
			}while (true);
		}

	}


	// put the search onto the new hashtable
	public synchronized void addRequest(SearchRequest request)
	{
		// obtain request key...
		Long requestKey = requestKey(request);

		// look for an existing entry...
		SearchRequest chk = (SearchRequest)requests.get(requestKey);

		// preset flag, reject if we're at limited capacity or already have the reqest
		boolean propagateDenied = (chk != null);

		// check the count of routed requests...
		if (propagatedCount >= (90 * 5 / 6))
		{

			// reject the request...
			if (request.getPropogate())
				propagateDenied = true;
		}

		// check the capacity of the entire cache...
		if (requests.size() > (90 * 5 / 2))
			propagateDenied = true;


		// if the request is denied, it is neither cached nor searched...
		if (propagateDenied)
		{
			// we do not have the capacity or already have the request,
			// so generate a reply at once...
			SearchResponse rpy = new SearchResponse(request, true);

			// queue the reply and return...
			request.getPipe().sendObject(rpy);
			// A duplicate key, 75 or more propagated requests (90*5/6) for a routable request, or
			// more than 225 entries (90*5/2) gets an immediate reply and is neither cached nor
			// searched.
			return;
		}

		// register the search request...
		requests.put(requestKey, request);

		// increment the propogate count, if the request may be routed...
		if (request.getPropogate())
			propagatedCount++;

		// attempt to propagate the request out to pals...
		boolean propagated = false;

		// don't propogate if request is non-routable, the search is local or
		// if the message has traveled too many routers...
		if (request.getPropogate())
		{
			// we have enough capacity to process the request...
			int localUID = searchPane.getServer().getAccountManager().getLocalUID();

			// Requests owned by the local user are not routed again, and a path of 5 or more
			// entries stops routing.
			if ((request.getOwnerUID() != localUID) && (request.getSearchPath().length < 5))
			{
				// we want to route generate a new search request with the root set to the
				// node performing the routing, and the owner UID set to the originator...
				SearchRequest propagateSR = new SearchRequest(request, localUID);

				// queue the search for all peer's except for the originator...
				propagate(2, propagateSR, request, true);
				// Side 2 is not 0, so the anonymous branch is walked, skipping peers already on
				// the path.
				propagated = true;
			}
		}

		// if we didn't propogate, mark the search as closed...
		if (!propagated)
			request.setClosed(true);

		// queue a job to search all locally shared folders/services...
		startLocalSearch(request);
	}


	// starts a whole new search thread for performing local zone searches...
	private void startLocalSearch(SearchRequest request)
	{
		// Each request gets its own worker, so addRequest returns without waiting for the scan.
		new LocalSearchThread(request).start();
	}


	// this thread performs a local search for a particular search request...
	private class LocalSearchThread
		extends Thread
	{
		SearchRequest request = null;

		public LocalSearchThread(SearchRequest request)
		{
			setName("Local search worker thread");
			this.request = request;
		}


		// determine whether the scrape contains information that matches the case
		private boolean matches(String textASCII, String case_)
		{
			// trim case and convert to lower...
			case_ = case_.trim().toLowerCase();

			// use a tokenizer to examine each scent line...
			StringTokenizer tokenizer = new StringTokenizer(textASCII, "\n");

			// enumerate over the scent, performing a preliminary test...
			while (tokenizer.hasMoreTokens())
			{
				// read in a line of text...
				String line = tokenizer.nextToken();

				// if we find the case within the line of text, we have a match...
				if (line.trim().toLowerCase().indexOf(case_) >= 0)
					return true;
			}

			// Case-insensitive substring test per line; an empty spec matches any text with a
			// non-empty line, and text with no non-empty lines never matches.
			return false;
		}


		/**
		 * peersSearched counts this node before the scan, even if the scan fails. Matches are
		 * recorded as server/localUID/zone name/encoded description; an empty description becomes
		 * a space so the last segment is never empty.
		 */
		public void run()
		{
			// obtain the local UID...
			int localUID = searchPane.getServer().getAccountManager().getLocalUID();

			// obtain the server name...
			String server = searchPane.getServer().getAccountManager().getPeerDirectory().getName();

			// indicate that we've searched ourself...
			request.peersSearched++;

			try
			{
				// retrieve the zone list for the specified peer node...
				ArrayList list = searchPane.getServer().getAccountManager().getPeerDirectory().getZonesFor(request.getOwnerUID());

				// iterate over the zones...
				for (int i=0; i < list.size(); i++)
				{
					// obtain the peer zone from the list...
					PeerZone zone = (PeerZone)list.get(i);

					// check to see if the zone is scented...
					if (zone.getInfo().isSearchable())
					{
						// read out the scent and see if we add it to the queue list...
						String data = collectZoneText(zone, false);

						// compute statistics...
						request.servicesSearched += zone.getServiceArray().length;
						request.zonesSearched++;

						// process the result...
						if (matches(data, request.getSearchSpecification()))
						{
							// obtain the zone description...
							String zoneDescription = zone.getInfo().getDescription();

							// if the zone description is empty, fill it with a space...
							if (zoneDescription.length() == 0)
								zoneDescription = " ";

							// take the result and add it to the list...
							request.addLocalZone(server + "/" + localUID + "/" + zone.getName() + "/" + Utility.xmlEncode(zoneDescription));
						}
					}
				}
			}
			catch (Exception e)
			{
				// After an Exception the worker still reaches setLocalClosed below.
				e.printStackTrace();
			}

			// it appears that we won't be adding too many more results...
			request.setLocalClosed(true);
		}

	}


	// collects the scent text of a zone and its services
	public String collectZoneText(PeerZone peerZone, boolean silent)
	{
		// create a buffer to hold data...
		StringBuffer buffer = new StringBuffer(8192);

		// append zone scent...
		buffer.append(
				(silent ? "" : peerZone.getInfo().getScent() + "\n")
		);

		// test to see if it's a peer folder...
		if (peerZone.getInfo().isFolder())
		{
			// copy the services to avoid overthreading...
			Object[] os = peerZone.getServiceArray();

			// extrace and check the scent...
			for (int i=0; i < os.length; i++)
			{
				// read out the service node...
				ServiceNode sn = (ServiceNode)os[i];

				// acqupuire and append the scent...
				try
				{
					// A service whose scent fails to load is skipped; the other services are still
					// collected.
					String scent = ServerServiceMessenger.getServiceScent(sn.getPeerService());

					// if the scent was recovered, put the scent on the list...
					if (scent != null)
					{
						buffer.append(scent);
						buffer.append("\n");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Error e)
				{
					e.printStackTrace();
				}
			}
		}

		// With silent set the zone's own scent is left out; only folders add service scents.
		return buffer.toString();
	}


	// starts a thread that copies the search request down a branch of the peer tree...
	public synchronized void propagate(int zoneSide, SearchRequest request, SearchRequest parentRequest, boolean checkPath)
	{
		// Only the thread start is under the cache lock; the tree walk runs without it.
		new PropagateThread(zoneSide, request, parentRequest, checkPath).start();
	}


	// a propogate thread used to copy the search request down to all peers of a branch...
	private class PropagateThread
		extends Thread
	{
		int zoneSide;
		SearchRequest request;
		SearchRequest parentRequest;
		boolean checkPath;


		public PropagateThread(int zoneSide, SearchRequest request, SearchRequest parentRequest, boolean checkPath)
		{
			setName("Search propogate worker thread");
			this.zoneSide = zoneSide;
			this.request = request;
			this.parentRequest = parentRequest;
			this.checkPath = checkPath;
		}


		// recursive method for simple depth first propagation....
		private void propagateTo(PeerNode peer)
		{
			// Depth-first walk; children are visited whether or not this node was sent the
			// request, so non-client group nodes are still crossed. The online node is skipped
			// with its whole subtree.
			PeerTree peerTree = searchPane.getServer().getAccountManager().getPeerDirectory().getPeerTree();

			// if the top node is the online node, skip it...
			if ((peer == null) || (peer == peerTree.getOnlineNode()))
				return;

			// only remote peers, not remote services...
			if (peer.isPeerClient() && peer.isOnline())
			{
				// preset the path check result...
				boolean isContained = false;

				// if we are checking the route path, skip peers already on it...
				if (checkPath)
					isContained = request.pathContains(peer.getUID());

				if (!isContained)
				{
					// get the peer's thread...
					PeerThread peerThread = peer.threads.getSearchThread();

					// queue the search request...
					if (peerThread != null)
					{
						// Counts rise only when the peer thread accepts the request.
						if (peerThread.addSearchRequest(request))
						{
							// report back search propogation...
							if (searchPane.getServer().isDebug("search"))
								System.out.println("Node:" + peer.getUID() + " ID: " + request.getSearchID() + " has been sent a request");

							// keep track of how many peers report back in searching for this zone...
							request.setPropogateCount(request.getPropogateCount() + 1);

							// also do this on the recieved routed search...
							if (parentRequest != null)
								parentRequest.setPropogateCount(parentRequest.getPropogateCount() + 1);
						}
					}
				}
			}

			// retrieve children and then process branch...
			Object[] children = peer.getChildren();

			// propogate to all nodes in the branch...
			for (int i=0; i < children.length; i++)
				propagateTo((PeerNode)children[i]);
		}


		/**
		 * Side 0 walks the friends branch; any other value walks the anonymous branch.
		 */
		public void run()
		{
			// obtain the peer tree...
			PeerTree peerTree = searchPane.getServer().getAccountManager().getPeerDirectory().getPeerTree();

			// pick the branch of the peer tree to walk...
			if (zoneSide == 0)
				propagateTo(peerTree.getFriendsNode());
			else
				propagateTo(peerTree.getAnonymousNode());

			// A count of zero after the walk means no peer took the request, so the routed parent,
			// or the request itself when there is none, is closed here rather than left open for
			// the sweep to force closed.
			if (parentRequest != null)
			{
				// close the parent request if it is not closed and
				// it has no residual envelope count...
				if (!parentRequest.isClosed() && (parentRequest.getPropogateCount() == 0))
					parentRequest.setClosed(true);
			}
			else
			{
				// close the request if it is not closed and
				// we have no envelopes being sent...
				if (!request.isClosed() && (request.getPropogateCount() == 0))
					request.setClosed(true);
			}
		}
	}
}
