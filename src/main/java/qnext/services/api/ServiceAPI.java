package qnext.services.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.ServiceNode;
import qnext.client.zone.PeerLinkParser;

/**
 * <H1>Service API</H1>
 * The <CODE>ServiceAPI</CODE> class provides a standard interface for external programs to access functions
 * in the thread manager and skin library.
 * <P>
 *
 *
 */

public final class ServiceAPI extends CommonAPI
{
	//constants
	public static final int BROADCAST_ALL					= -1;
	/**
	 * NO_EXCEPTION shares -1 with BROADCAST_ALL. When passed as excpid, it excludes no thread
	 * unless some thread has node id -1.
	 */
	public static final int NO_EXCEPTION					= -1;
	public static final int INVALID_THREAD					= -1;

	//private members
	private ServiceNode   threadManager	= null;

	//public members
	public SkinAPI skin 				= null;

	/**
	 * The actual <CODE>ServiceAPI</CODE> constructor.
	 * @param	manager		An active <CODE>ServiceNode</CODE> object.
	 */
	public ServiceAPI(ServiceNode manager)
	{
		// Only this constructor sets threadManager. Every network, account and thread-list method
		// below dereferences it.
		super();
		threadManager = manager;
	}

	/**
	 * Creates a <CODE>ServiceAPI</CODE> that only provides the skin API.
	 */
	public ServiceAPI(QnextServer client)
	{
		super();
		// This instance offers the skin API only; threadManager stays null.
		skin = new SkinAPI(client);
	}

	public void setSkin()
	{
		// Builds the skin API from the inherited server, and only once; an existing skin is kept.
		if(skin == null)
			skin = new SkinAPI(server);
	}

// ----------- BEGIN NETWORK COMMUNICATION FUNCTIONS --------------------

	public synchronized int getActiveThreadID(BroadcastNode broadcastNode)
	{
		// A broadcast node with no active thread reports INVALID_THREAD rather than a node id.
		if(broadcastNode.peerThread == null)
			return INVALID_THREAD;

		return broadcastNode.peerThread.getNodeId();
	}

	public synchronized int getServerThreadID()
	{
		return getClientThreadID();
	}

	/**
	    <HR>
	    <BR><BI>Network Communication</BI>
	    @param data - the byte array containing the data to send.
	    @param offset - the offset to start reading from.
	    @param bytes - the number of bytes to send.
	    @param thrdid - the node id of the destination node thread.
	    @param excpid - the node id of the source node thread.
	    @return is true if the broadcast was successful OR false if the specified thread ID was invalid. */
	public synchronized boolean broadcast(byte[] data, int offset, int bytes, int thrdid, int excpid)
	{
		// A positive id sends to that one thread only. Zero or any negative id (such as
		// BROADCAST_ALL) sends to every thread except excpid. False only means the target is
		// missing or its send failed.
		if(thrdid > 0)
		{
			PeerThread thrd = threadManager.findThreadById(thrdid);
			boolean res = false;
			if(thrd != null)
				res = thrd.sendBytes(data, offset, bytes);
			return res;
		}

		// In the all-threads path, per-thread send results are ignored and the result is always
		// true.
		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd.getNodeId() != excpid)
				thrd.sendBytes(data, offset, bytes);
		}
		return true;
	}

	/**
	    <HR>
	    <BR><BI>Network Communication</BI>
	    @param obj - the object to send.
	    @param thrid - the node id of the destination node thread.
	    @param excpid - the node id of the source node thread.
	    @return is true if the broadcast was successful OR false if the specified thread ID was invalid. */
	public synchronized boolean broadcast(Object obj, int thrid, int excpid)
	{
		// Same routing rule as the byte-array broadcast: a positive id targets one thread,
		// anything else reaches all threads but excpid.
		if(thrid > 0)
		{
			PeerThread thrd = threadManager.findThreadById(thrid);
			boolean res = false;
			if(thrd != null)
				res = thrd.sendObject(obj);
			return res;
		}

		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd.getNodeId() != excpid)
				thrd.sendObject(obj);
		}
		return true;
	}


	/**
	    <HR>
	    <BR><BI>Network Communication</BI>
	    @param stream - the string to send.
	    @param thrid - the node id of the destination node thread.
	    @param excpid - the node id of the source node thread.
	    @return is true if the broadcast was successful OR false if the specified thread ID was invalid. */
	public synchronized boolean broadcast(String stream, int thrid, int excpid)
	{

		// Same routing rule as the byte-array broadcast: a positive id targets one thread,
		// anything else reaches all threads but excpid.
		if(thrid > 0)
		{
			PeerThread thrd = threadManager.findThreadById(thrid);
			boolean res = false;
			if(thrd != null)
				res = thrd.sendString(stream);
			return res;
		}

		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd.getNodeId() != excpid)
				thrd.sendString(stream);
		}
		return true;
	}

	/**
	    <HR>
	    <BR><BI>Network Communication</BI>
	    @param file - the file to send.
	    @param blockSize - the size of data blocks to read and send..
	    @param thrid - the node id of the destination node thread.
	    @param excpid - the node id of the source node thread.
	    @return is true if the file was sent OR false if the file could not be found or read. */
	public synchronized boolean broadcast(File file, int blockSize, int thrid, int excpid)
	{
		try {
			// blockSize must be at least 1. A zero-length buffer makes read return 0 forever, and
			// a negative size throws before the try can report false.
			byte[] data = new byte[blockSize];
			FileInputStream fis = new FileInputStream(file);
			try {
				int readamt = 0;
				// Each chunk is sent with its real length, so a 10000-byte file with blockSize 4096
				// goes out as 4096, 4096 and 1808 bytes. The results of the individual sends are
				// ignored.
				while((readamt = fis.read(data)) >= 0)
					broadcast(data, 0, readamt, thrid, excpid);
			} finally {
				fis.close();
			}
			return true;
		} catch(FileNotFoundException e) {
			return false;
		} catch(IOException e) {
			return false;
		}
	}

// ----------- BEGIN ACCOUNT RESOLUTION FUNCTIONS --------------------

	/**
	    <HR>
	    <BR><BI>Account Services</BI>
	    @param thrid - the node id of the destination node thread.
	    @return is the specified threads username account name.  */
	public synchronized String getUser(int thrid)
	{
		// The thread must exist first; its node id is then looked up in that thread's own peer
		// table. Null if either lookup fails.
		PeerThread thrd = threadManager.findThreadById(thrid);
		if(thrd != null)
		{
			PeerNode node = null;
			node = thrd.getApp().getAccountManager().getContactList().getPeerTable().findPeer(thrid);
			if(node != null)
				return node.getAccountName();
		}
		return null;
	}

	/**
	    <HR>
	    <BR><BI>Account Services</BI>
	    @param username - username user name for the thread.
	    @return is the specified threads id.  */
	public synchronized int findUser(String username)
	{
		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd != null)
			{
				PeerNode node = null;
				node = thrd.getApp().getAccountManager().getContactList().getPeerTable().findPeer(thrd.getNodeId());
				// Names match case-insensitively and the first matching thread wins. -1 means no
				// thread matched.
				if(node != null && node.getAccountName().compareToIgnoreCase(username) == 0)
					return thrd.getNodeId();
			}

		}
		return -1;
	}

// ----------- BEGIN THREAD LISTING FUNCTIONS --------------------

	/**
	    <HR>
	    <BR><BI>Thread List Services</BI>
	    @param index - the index of the thread to access BUT NOT the thread id.
	    @return is the specified threads id. */
	public synchronized int getThread(int index)
	{
		// index is a position in the thread list, not a node id. Out-of-range indexes and null
		// slots both give -1.
		if(index >= threadManager.getThreadCount() || index < 0)
			return -1;
		PeerThread thrd = threadManager.getThread(index);
		if(thrd != null)
			return thrd.getNodeId();
		else
			return -1;

	}

	/**
	    <HR>
	    <BR><BI>Thread List Services</BI>
	    @param nodeid - the node id to filter the threads by.
	    @return is a array containing all of the broadcast nodes for the user. */
	public synchronized BroadcastNode[] getThreads(int nodeid)
	{
		// The first pass counts every matching thread, but the second fills only threads with a
		// PeerLinkParser. Trailing entries may therefore be null.
		int tcnt = 0;

		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd == null) continue;
			if(thrd.getNodeId() == nodeid) tcnt++;
		}

		BroadcastNode[] nlist = new BroadcastNode[tcnt];

		int cidx = 0;
		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd == null) continue;
			if(thrd.getNodeId() != nodeid) continue;
			else if(thrd.getParser() instanceof PeerLinkParser)
			{
				PeerLinkParser parser = (PeerLinkParser) thrd.getParser();
				nlist[cidx++] = parser.getBroadcastNode();
			}
		}

		return nlist;
	}

	/**
	    <HR>
	    <BR><BI>Thread List Services</BI>
	    @return is a array containing all of the broadcast nodes in the thread manager. */
	public synchronized BroadcastNode[] getThreads()
	{
		// Slot i corresponds to thread index i. Null threads and threads without a PeerLinkParser
		// leave their slot null.
		BroadcastNode[] nlist = new BroadcastNode[threadManager.getThreadCount()];

		for(int i = 0; i < threadManager.getThreadCount(); i++)
		{
			PeerThread thrd = threadManager.getThread(i);
			if(thrd != null)
			{
				if(thrd.getParser() instanceof PeerLinkParser)
				{
					PeerLinkParser parser = (PeerLinkParser) thrd.getParser();
					nlist[i] = parser.getBroadcastNode();
				}
			}
		}

		return nlist;
	}

	/**
	    <HR>
	    <BR><BI>Thread List Services</BI>
	    @return returns the number of threads being managed by the thread manager. */
	public synchronized int threadCount()
	{
		return threadManager.getThreadCount();
	}
}
