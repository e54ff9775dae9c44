package qnext.client.user;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;

/**
 * maps a node id (Integer key) to the list of peer threads open for it; an id stays in the table
 * only while its list is non-empty
 */
public final class PeerThreadRegistry
{
	// variables

	private final Hashtable threadsById;

	// interface

	public PeerThreadRegistry()
	{
		// initialize our thread collection keyed by node id
		this.threadsById = new Hashtable();
	}

	protected int getCount()
	{
		// return the number of node ids we currently have threads for
		return this.threadsById.size();
	}

	private PeerNodeClient lookupClient(QnextServer server, int node)
	{
		// find a peer node with the node id through our account manager
		return (PeerNodeClient) server.getAccountManager().getAccount().getNodeTree().findNode(node);
	}

	protected PeerNodeClient[] getClients(QnextServer server)
	{
		ArrayList clients = new ArrayList();

		// lock our collection and scan it for peer clients
		synchronized (this.threadsById) {
			// get the peer nodes that we have peer connections for
			Enumeration e = this.threadsById.keys();
			// ids whose node is not found in the tree are left out, so the array can be shorter
			// than getCount()
			while (e.hasMoreElements()) {
				// get the next node identifier key from the list
				int key = ((Integer) e.nextElement()).intValue();

				// look up the client with this node id
				PeerNodeClient client = this.lookupClient(server, key);

				// if we found a client, then add it to our list
				if (client != null) {
					clients.add(client);
				}
			}
		}

		// convert the client list to an array
		PeerNodeClient array[] = new PeerNodeClient[clients.size()];
		clients.toArray(array);

		// return the array of clients we found to the caller
		return array;
	}

	protected void addThread(PeerThread thread)
	{
		// determine the node id for the thread we're being given
		int nodeid = thread.getNodeId();
		// threads with a negative node id are never registered
		if (nodeid < 0) {
			return;
		}

		synchronized (this.threadsById) {
		// find the list of existing threads associated with this id
		ArrayList threads = (ArrayList) this.threadsById.get(nodeid);

		// if we don't currently have an array, create one now;
		// otherwise, make sure we don't already have the thread
		// we were asked to add, since that would create a duplicate
		if (threads == null) {
			// a new list only becomes visible through the put below; nodeid is boxed to an Integer
			// key, which getClients relies on
			threads = new ArrayList();
		} else if (threads.contains(thread)) {
			// adding a thread that is already listed changes nothing
			return;
		}

		// lock the array and add the thread to it
		synchronized (threads) {
			threads.add(thread);
		}

		// replace the list of threads associated with this node id
		this.threadsById.put(nodeid, threads);
		}
	}

	protected void removeThread(PeerThread thread)
	{
		// fetch the node id from the thread we're being given
		int nodeid = thread.getNodeId();

		synchronized (this.threadsById) {
		// find the list of client threads for the node id we're given
		ArrayList threads = (ArrayList) this.threadsById.get(nodeid);

		// lock the array and remove this peer thread from it
		if (threads != null) {
			synchronized (threads) {
				threads.remove(thread);
			}

			// if we removed the last thread, remove this node as well
			if (threads.size() == 0) {
				// dropping the empty list keeps getCount equal to the number of nodes that still
				// have threads
				this.threadsById.remove(nodeid);
			}
		}
		}
	}

	protected PeerThread findFreeThread(int nodeid)
	{
		// look up the threads attached for this node id
		ArrayList threads = (ArrayList) this.threadsById.get(nodeid);

		// if we didn't find any threads for this node id, fail
		if (threads == null) {
			return null;
		}

		// scan the existing list, if any, looking for a free thread
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++) {
				// determine if this thread is free to be used
				PeerThread candidate = (PeerThread) threads.get(i);
				// the first thread in registration order that is neither aborted nor closed wins;
				// those two flags are the only test used
				if ((!candidate.isAborted()) && (!candidate.isClosed())) {
					return candidate;
				}
			}
		}

		// not one of the peer threads we own is free for our use
		return null;
	}
}
