package qnext.client.server;

import java.net.Socket;
import java.util.ArrayList;

import qnext.net.proxy.ProxyConnector;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.user.PeerAddress;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.TokenUtil;

/**
 * An outgoing connection to a peer. It tries the peer's addresses in turn and hands the first
 * socket that connects to the limbo zone as an initiator thread; the protocol does the rest.
 */
public class ConnectionAttempt extends Thread
	{
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final String NO_ADDRESS = "0.0.0.0-0:0.0.0.0-0";

	private ConnectionManager manager;
	private QnextServer context;
	private PeerNodeClient client;

	// read by the manager: set until the attempt has handed over a socket
	boolean initiator = true;
	// read by the manager: set while the attempt works through the peer's addresses
	boolean live = false;

	private boolean verifyFailure = false;
	private boolean sendStatus = false;
	private boolean background = false;
	private boolean performAll = false;
	private int reason = 0;
	private int requestId = 0;
	// existing connection to the peer, used to ask it to connect back when this attempt fails
	private PeerThread thread = null;
	// the peer's addresses as they were when the attempt was made, or as the server updated them
	private volatile String ip;
	// set by updateIp: the address changed while connecting
	private boolean retry = false;
	// set by pulse: give up
	private boolean stopped = false;
	//
	//======================================================================
	//
	public ConnectionAttempt(ConnectionManager manager, PeerNodeClient client)
		{
		super(manager.getContext().connectionInitiators, "Connection Attempt: " + client.getUID());
		this.manager = manager;
		this.context = manager.getContext();
		this.client = client;
		this.ip = client.getIP();
		setDaemon(true);
		}
	//
	//======================================================================
	//
	public PeerNodeClient getClient()
		{
		return client;
		}
	//
	//======================================================================
	//
	public boolean isTrigger()
		{
		return background;
		}
	//
	//======================================================================
	//
	public void setVerifyFailure(boolean verifyFailure)
		{
		this.verifyFailure = verifyFailure;
		}
	//
	//======================================================================
	//
	public void setSendStatus(boolean sendStatus)
		{
		this.sendStatus = sendStatus;
		}
	//
	//======================================================================
	//
	public void setBackground(boolean background)
		{
		this.background = background;
		}
	//
	//======================================================================
	//
	public void setPerformAll(boolean performAll)
		{
		this.performAll = performAll;
		}
	//
	//======================================================================
	//
	public void setReason(int reason)
		{
		this.reason = reason;
		}
	//
	//======================================================================
	//
	public void setRequestId(int requestId)
		{
		this.requestId = requestId;
		}
	//
	//======================================================================
	//
	public void setThread(PeerThread thread)
		{
		this.thread = thread;
		}
	//
	//======================================================================
	//
	public void setLive(boolean live)
		{
		this.live = live;
		}
	//
	//======================================================================
	//
	public synchronized void pulse()
		{
		stopped = true;
		}
	//
	//======================================================================
	//
	public synchronized boolean updateIp(String newIP, int connectAttributes)
		{
		if (!live)
			{
			return false;
			}
		
		client.setConnectAttributes(connectAttributes);
		client.setIP(newIP);
		ip = newIP;
		retry = true;
		return true;
		}
	//
	//======================================================================
	//
	private synchronized boolean takeRetry()
		{
		boolean result = retry && !stopped;
		retry = false;
		return result;
		}
	//
	//======================================================================
	//
	private synchronized boolean isStopped()
		{
		return stopped || context.isShuttingDown();
		}
	//
	//======================================================================
	//
	private void log(String text)
		{
		if (sendStatus || context.hasDebugToken("initiator"))
			{
			System.out.println(text + ": " + client.getName() + " (UID " + client.getUID() + ", reason " + reason + ")");
			}
		}
	//
	//======================================================================
	//
	private ArrayList listAddresses()
		{
		// "[:]internal-port:external-port[:proxy-port...]", a leading ':' when the peer needs a proxy
		ArrayList result = new ArrayList();
		String current = ip;
		String[] addresses = TokenUtil.splitColon(current, false);
		if (addresses.length < 2 || current.startsWith("0.0.0.0-0"))
			{
			return result;
			}
		
		if (context.getNetworkRelation(client) == QnextServer.RELATION_SUBNET)
			{
			result.add(addresses[0]);
			}
		
		if (!TokenUtil.isColonPrefixed(current) && !result.contains(addresses[1]))
			{
			result.add(addresses[1]);
			}
		
		// proxies carry the connection on to the peer
		for (int lpc = 2; lpc < addresses.length; lpc++)
			{
			result.add(":" + addresses[lpc]);
			}
		return result;
		}
	//
	//======================================================================
	//
	private boolean connect()
		{
		ArrayList addresses = listAddresses();
		ProxyAuthenticator settings = ProxyAuthenticator.getInstance();
		
		for (int lpc = 0; lpc < addresses.size() && !isStopped(); lpc++)
			{
			String entry = (String)addresses.get(lpc);
			boolean proxied = entry.startsWith(":");
			PeerAddress address = new PeerAddress(proxied ? entry.substring(1) : entry);
			
			try
				{
				Socket socket = ProxyConnector.connect(address.getHost(), address.getPort(), CONNECT_TIMEOUT_MS,
						settings.getProxy(), settings.getPasswordAuthentication(), settings.getNtlmHost(),
						settings.getNtlmDomain(), true, true);
				
				Zone limbo = context.connectionManager.getTreeModel().findById(0);
				if (limbo == null || isStopped())
					{
					socket.close();
					return false;
					}
				
				initiator = false;
				log("Connected to " + address + (proxied ? " (proxy)" : ""));
				return limbo.connect(socket, true, client.getUID(), proxied, requestId, address);
				}
			catch (Exception ex)
				{
				log("Unable to connect to " + address);
				}
			}
		return false;
		}
	//
	//======================================================================
	//
	private boolean verifyAddress()
		{
		// the address may be stale: clear it and ask the server for the current one
		String failed = ip;
		client.setIP(NO_ADDRESS);
		client.setSessionID(0);
		client.refreshIP(context);
		ip = client.getIP();
		return client.isIPSet() && !ip.equals(failed);
		}
	//
	//======================================================================
	//
	private void fail()
		{
		if (requestId == 0)
			{
			return;
			}
		
		if (thread != null && thread.isAlive() && !thread.isAborted())
			{
			// the peer is asked over the existing connection to connect back for the request
			thread.sendObject(new PeerWrapper(11, Integer.toString(requestId), null));
			return;
			}
		
		PeerRequest request = context.getStatusManager().findById(requestId);
		if (request != null)
			{
			context.getStatusManager().removeConnector(request);
			request.fireCallback(false);
			}
		}
	//
	//======================================================================
	//
	public void run()
		{
		try
			{
			live = true;
			boolean verified = !verifyFailure;
			boolean connected = false;
			
			while (!connected && !isStopped())
				{
				connected = connect();
				
				if (!connected && !takeRetry())
					{
					if (verified || !verifyAddress())
						{
						break;
						}
					verified = true;
					}
				}
			
			if (!connected)
				{
				fail();
				}
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			fail();
			}
		finally
			{
			live = false;
			// for the last trigger to end, the manager sets live again: the server then goes live
			manager.removeConnection(this);
			if (live && performAll)
				{
				context.ensureServerConnection();
				}
			}
		}
	//
	//======================================================================
	};
