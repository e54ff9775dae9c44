/*
 * Manages outgoing connection attempts to peer clients and keeps their network addresses current.
 * ConnectionAttempt objects live in connections, guarded by the manager's monitor.
 * initiateConnection adds them and removeConnection takes them out, marking a trigger live when no
 * other trigger remains. pulse asks the server layer for the addresses of every offline peer
 * client in the current account and applies each answer either through a live attempt or directly
 * onto the peer node, counting consecutive failures toward a restart. Connect signals start one
 * SignalWorker thread per UID, which applies one address after an optional delay and then
 * unregisters itself.
 */
package qnext.client.server;

import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import qnext.client.dialog.RestartDialog;
import qnext.client.internal.QNextServerLayer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ServiceCollection;

//
public class ConnectionManager
	{
	private ArrayList connections = new ArrayList();
	private QnextServer context;
	/**
	 * Count of consecutive failed pulses; any successful pulse resets it.
	 */
	private int pulseErrorCount = 0;
	/**
	 * Running SignalWorker threads, at most one per UID; guarded by synchronizing on the list
	 * itself.
	 */
	private final ArrayList initiators = new ArrayList();
	/**
	 * Set once the failure count reaches 20; nothing here clears it.
	 */
	private boolean restarting = false;
	/**
	 * Held for the whole of pulse instead of the object monitor, so the synchronized methods stay
	 * usable while the server call runs.
	 */
	private LockObject lock = new LockObject();
	//
	//======================================================================
	//
	public ConnectionManager(QnextServer context)
		{
		this.context = context;
		}

	//======================================================================
	public QnextServer getContext()
		{
		return context;
		}
	//
	//======================================================================
	//
	public synchronized void pulseAll()
		{
		// Each attempt's pulse runs while the manager monitor is held, so attempts cannot be added
		// or removed partway through the loop.
		for (int lpc = 0; lpc < connections.size(); lpc++)
			{
			((ConnectionAttempt)connections.get(lpc)).pulse();
			}
		}
	//
	//======================================================================
	//
	public boolean isRestarting()
		{
		return restarting;
		}
	//
	//======================================================================
	//
	private void clearPulseErrors()
		{
		// Logs only when there was a run of failures to clear, so steady success stays quiet.
		if (pulseErrorCount != 0)
			{
			System.err.println("Pulse errors cleared");
			}
		pulseErrorCount = 0;
		}
	//
	//======================================================================
	//
	private void recordPulseError(boolean record)
		{
		// pulse passes its concede flag here, so failures of a non-conceding pulse are not
		// counted.
		if (record == false)
			{
			return;
			}
		
		System.err.println("Pulse Error: " + (pulseErrorCount + 1) + " conseq. failures");
		pulseErrorCount++;
		
		// The equality test fires when a run of failures reaches 20; further failures in the same
		// run only log.
		if (pulseErrorCount == 20)
			{
			System.err.println("*** Restarting due to redirect pulse error count");
			restarting = true;
			// The restart is deferred through Toolbox.invokeLater rather than run on the pulsing
			// thread.
			Runnable runner = new Runnable()
				{
				public void run()
					{
					context.clientHandler.applicationRestart();
					}
				};
			Toolbox.invokeLater(runner);
			}
		}
	//
	//======================================================================
	//
	public synchronized ConnectionAttempt findLiveConnection(int uid)
		{
		for (int lpc = 0; lpc < connections.size(); lpc++)
			{
			ConnectionAttempt attempt = (ConnectionAttempt)connections.get(lpc);
			// A match needs all four conditions: same UID, a running attempt (isAlive), the
			// initiator flag and the live flag. The first such attempt is returned.
			if (attempt.getClient().getUID() == uid &&
					attempt.isAlive() &&
					attempt.initiator &&
					attempt.live)
				{
				return attempt;
				}
			}
		return null;
		}
	//
	//======================================================================
	//
	public synchronized int countOtherLiveConnections(ConnectionAttempt attempt)
		{
		int result = 0;
		for (int lpc = 0; lpc < connections.size(); lpc++)
			{
			ConnectionAttempt tmp = (ConnectionAttempt)connections.get(lpc);
			// The given attempt is skipped by identity, so only other entries are counted.
			if (tmp == attempt)
				{
				continue;
				}
			
			// Counts other running initiator attempts for the same UID whose live flag is still
			// false.
			if (tmp.getClient().getUID() == attempt.getClient().getUID() &&
					tmp.isAlive() &&
					tmp.initiator &&
					!tmp.live)
				{
				result++;
				}
			}
		return result;
		}
	//
	//======================================================================
	//
	public synchronized ConnectionAttempt initiateConnection(PeerNodeClient client, boolean isTrigger)
		{
		// An unreachable client gets no attempt; the debug log is skipped when the client's IP
		// equals the fixed all-zero string tested here.
		if (!getContext().isReachable(client))
			{
			if (getContext().hasDebugToken("initiator") &&
					!client.getIP().equals("0.0.0.0-0:0.0.0.0-0"))
				{
				System.out.println("Unable to add new initiator to connect to UID " + client.getUID() + " - " + client.getIP());
				}
			return null;
			}
		
		// A trigger request is refused when any attempt for the same UID is already live.
		// Non-trigger requests are always added, so several attempts for one UID can coexist.
		if (isTrigger)
			{
			for (int lpc = 0; lpc < connections.size(); lpc++)
				{
				ConnectionAttempt attempt = (ConnectionAttempt)connections.get(lpc);
				
				if (attempt.getClient().getUID() == client.getUID())
					{
					if (attempt.live)
						{
						return null;
						}
					}
				}
			}
		
		ConnectionAttempt connection = new ConnectionAttempt(this, client);
		// The new attempt is registered and returned; nothing here starts it.
		connections.add(connection);
		return connection;
		}
	//
	//======================================================================
	//
	public synchronized boolean removeConnection(ConnectionAttempt connection)
		{
		boolean result = connections.remove(connection);
		
		// Only removing a trigger affects the live state; removing any other attempt just returns
		// the list result.
		if (connection.isTrigger())
			{
			// if there are no other triggers active, go live
			boolean liveActive = false;
			for (int lpc = 0; lpc < connections.size(); lpc++)
				{
				ConnectionAttempt attempt = (ConnectionAttempt)connections.get(lpc);
				if (attempt.isTrigger())
					{
					if (context.hasDebugToken("initiator"))
						{
						System.out.println("Trigger pending: " + attempt.getClient().getName());
						}
					liveActive = true;
					break;
					}
				}
			if (!liveActive)
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println("Server listener activating...going live");
					}
				// The live flag is set on the attempt just removed, and only once no other trigger
				// remains in the list.
				connection.setLive(true);
				}
			else
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println(connections.size() + " active trigger initiators");
					}
				}
			}
		
		return result;
		}
	//
	//======================================================================
	//
	private void showRestartDialog(final String stringEntry, final boolean immediate)
		{
		Runnable runner = new Runnable()
			{
			public void run()
				{
				// Runs later through Toolbox.invokeLater; the reason text is looked up in the
				// skin's string table by the given key.
				RestartDialog dialog = new RestartDialog(context, immediate);
				dialog.showReason(context.skin.findStringTableEntry(stringEntry));
				}
			};
		Toolbox.invokeLater(runner);
		}
	//
	//======================================================================
	//
	private void handleRestartCode(int code)
		{
		// Code 1 shows a non-immediate restart dialog and code 16 an immediate one; any other code
		// does nothing.
		switch (code)
			{
			case 1:
				showRestartDialog("restart.IPRestart", false);
				break;

			case 16:
				showRestartDialog("restart.IPChange", true);
				break;
				
			default:
				break;
			}
		}
	//
	//======================================================================
	//
	private String stripTrailingColon(String input)
		{
		// Removes one trailing colon only, so "a:" becomes "a" and "a::" becomes "a:"; a null
		// input throws NullPointerException.
		if (input.endsWith(":"))
			{
			return input.substring(0, input.length() - 1);
			}
		return input;
		}
	//
	//======================================================================
	//
	public boolean updateClientAddress(PeerNodeClient client, String newIP, int connectAttributes, int sessionID)
		{
		boolean usedFieldValues = false;
		// Addresses that differ only by a trailing colon count as equal; in that case nothing is
		// written and false is returned.
		if (!stripTrailingColon(client.getIP()).equals(stripTrailingColon(newIP)))
			{
			if (context.hasDebugToken("initiator"))
				{
				System.out.println("IP change detected for: " + client.getName() + " at " + newIP);
				}
			
			// changed address
			ConnectionAttempt liveConnection = findLiveConnection(client.getUID());
			if (liveConnection != null)
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println("Notifying existing initiator of new ip: " + client.getName() + " at " + newIP);
					}
				
				// The result of updateIp is passed back, so the live attempt decides whether the
				// caller still has to write the fields itself.
				usedFieldValues = liveConnection.updateIp(newIP, connectAttributes);
				}
			else
				{
				// if live one exists, use it to get the connection...otherwise go at it
				usedFieldValues = true;
				// All three fields are written here, so the true result tells pulse not to write
				// them again.
				client.setConnectAttributes(connectAttributes);
				client.setIP(newIP);
				client.setSessionID(sessionID);
				// A reconnect is requested only when the new address counts as set and the client
				// is not already online.
				if (client.isIPSet())
					{
					if (!client.isOnline())
						{
						if (context.hasDebugToken("initiator"))
							{
							System.out.println("Creating new initiator for: " + client.getName() + " at " + newIP);
							}
						getContext().reconnectPeerNode(client.getUID(), false);
						}
					}
				else
					{
					if (context.hasDebugToken("initiator"))
						{
						System.out.println("Client has gone offline: " + client.getName());
						}
					}
				}
			}
		return usedFieldValues;
		}
	//
	//======================================================================
	//
	public int pulse(boolean concede)
		{
		try
			{
			lock.waitForLock();
			ServiceCollection accounts = context.getAccountManager();
			
			// uids and clients are parallel lists, so entry i of each describes the same peer, and
			// serverData.peers is later read by that same index.
			ArrayList uids = new ArrayList();
			ArrayList clients = new ArrayList();
			Object[] tmp = accounts.getCurrentItem().getPeerTree().getNodes();
			for (int lpc = 0; lpc < tmp.length; lpc++)
				{
				PeerNode node = (PeerNode)tmp[lpc];
				if (!node.isPeerClient())
					{
					continue;
					}
				
				// Only offline peer clients are queried; a UID that appears twice in the tree is
				// sent once, keeping the first node found.
				if (node.isOnline() == false)
					{
					Integer uid = node.getUID();
					if (uids.contains(uid) == false)
						{
						uids.add(uid);
						clients.add(node);
						}
					}
				}
			
			QNextServerLayer.ServerResponse result = context.serverLayer.userRedirect(uids);
			// Any error code other than 1 fails the pulse and returns 0 as the next interval.
			if (result.getErrorCode() != 1)
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println("Error - Server pulse: " + result.getErrorString());
					}
				recordPulseError(concede);
				return 0;
				}
			
			QNextServerLayer.PulseResponse serverData =
					(QNextServerLayer.PulseResponse)result.getServerData();
			// A null payload, or one whose peers array length differs from the number of UIDs
			// sent, also fails the pulse, because answers are matched to peers by position alone.
			if (serverData == null)
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println("Error: Server returned a null pulse response for ip refresh");
					}
				recordPulseError(concede);
				return 0;
				}
			else if (serverData.peers.length != uids.size())
				{
				if (context.hasDebugToken("initiator"))
					{
					System.out.println("Error: Server returned an invalid sized array for ip refresh");
					}
				recordPulseError(concede);
				return 0;
				}
			
			clearPulseErrors();
			for (int lpc = 0; lpc < clients.size(); lpc++)
				{
				PeerNodeClient client = (PeerNodeClient)clients.get(lpc);
				String newIP = serverData.peers[lpc].ipList;
				int connectAttributes = serverData.peers[lpc].attributes;
				
				boolean usedFieldValues = false;
				// With concede set, changes go through updateClientAddress, which may notify a
				// live attempt or reconnect. Otherwise, or when that call wrote nothing, the
				// fields are set directly below.
				if (concede)
					{
					usedFieldValues = updateClientAddress(client, newIP, connectAttributes,
							serverData.peers[lpc].sessionID);
					}
				
				if (!usedFieldValues)
					{
					// update value directly
					client.setConnectAttributes(connectAttributes);
					client.setIP(newIP);
					client.setSessionID(serverData.peers[lpc].sessionID);
					}
				
				}
			
			if (concede)
				{
				handleRestartCode(serverData.message);
				}
			
			// The server chooses the interval to the next pulse; every failure path returns 0
			// instead.
			return serverData.nextPulse;
			}
		finally
			{
			// Released on every exit, including the early error returns and any exception.
			lock.releaseLock();
			}
		}
	//
	//======================================================================
	//
	private SignalWorker findSignal(int uid)
		{
		synchronized(initiators)
			{
			for (int lpc = 0; lpc < initiators.size(); lpc++)
				{
				SignalWorker worker = (SignalWorker)initiators.get(lpc);
				if (worker.uid == uid)
					{
					return worker;
					}
				}
			
			return null;
			}
		}
	//
	//======================================================================
	//		
	private class SignalWorker extends Thread
		{
		private int uid;
		private int sessionId;
		private String ip;
		private int attributes;
		private boolean delayed;
		//
		//======================================================================
		//
		public SignalWorker(int uid, int sessionID, String ip, int attributes, boolean delayed)
			{
			// A daemon thread, so a pending worker does not keep the JVM running.
			this.setName("Connection signal worker thread");
			this.setDaemon(true);
			this.uid = uid;
			this.sessionId = sessionID;
			this.ip = ip;
			this.attributes = attributes;
			this.delayed = delayed;
			}
		//
		//======================================================================
		//
		public synchronized void run()
			{
			try
				{
				if (context.hasDebugToken("peer"))
					{
					System.out.println("Connect signal: " + uid + " - " + ip);
					}
				
				if (delayed)
					{
					try
						{
						// run is synchronized so the thread holds its own monitor, which wait
						// requires. The wait lasts up to 7500 ms, and an interrupt simply ends it
						// early.
						this.wait(7500);
						}
					catch (InterruptedException ex)
						{
						}
					}
				
				// The peer is looked up after the delay, so the online check reflects any
				// connection made in the meantime.
				PeerNode client = getContext().getAccountManager().getCurrentItem().getPeerTree().findNodeByUid(uid);
				if (client == null)
					{
					return;
					}
				
				if (!client.isPeerClient())
					{
					return;
					}
				
				if (client.isOnline())
					{
					return;
					}
				
				// The identity is cached before the address is applied.
				context.serverState.cacheIdentity(uid, ip, sessionId);
				
				ConnectionAttempt liveConnection = findLiveConnection(uid);
				if (liveConnection != null)
					{
					liveConnection.updateIp(ip, attributes);
					}
				else
					{
					// Without a live attempt, the node is given the new address and attributes and
					// a reconnect is requested; the session ID is only used in the cache call
					// above.
					PeerNodeClient clientRef = (PeerNodeClient)client;
					clientRef.setIP(ip);
					clientRef.setConnectAttributes(attributes);
					getContext().reconnectPeerNode(clientRef.getUID(), false);
					}
				
				if (context.hasDebugToken("peer"))
					{
					System.out.println("Connect signal successful for: " + uid + " - " + ip);
					}
				}
			finally
				{
				synchronized(initiators)
					{
					// Removal in finally runs on every exit, including the early returns, so the
					// next signal for this UID can start a fresh worker.
					initiators.remove(this);
					}
				}
			}
		//
		//======================================================================
		}
	//
	//======================================================================
	//
	public void startSignal(int uid, int sessionID, String ip, int attributes, boolean delayed)
		{
		synchronized(initiators)
			{
			// While a worker for the UID is still registered, a new signal is dropped, along with
			// its address and delay.
			SignalWorker worker = findSignal(uid);
			if (worker == null)
				{
				worker = new SignalWorker(uid, sessionID, ip, attributes, delayed);
				initiators.add(worker);
				worker.start();
				}
			}
		}
	//
	//======================================================================
	};
//
// End-o-Class
