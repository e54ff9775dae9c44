package qnext.client.udp;

import java.security.SecureRandom;
import java.util.Hashtable;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.services.api.UDPAPI;
import qnext.services.api.UDPInterface;

/**
 * Manages registered <code>UDPInterface</code> listeners and the UDP sessions opened for them. This class also
 * employs, manages, and controls <code>UDPListener</code> to establish, and terminate UDP sessions.
 * 
 */
public final class UDPManager
{
  private QnextServer server = null;

  private Hashtable listeners = new Hashtable();
  private Hashtable sessions = new Hashtable();

  private UDPListener listener = null;

  private static final SecureRandom sessionIdSource = new SecureRandom();

  /**
   * Reference to the UDP API
   */
  public UDPAPI api = new UDPAPI(this);

  private int port = 5237;

  /**
   * ThreadGroup for application UDPSessions
   */
  protected ThreadGroup group = new ThreadGroup("Qnext UDP Sessions");

  /**
   * Default constructor
   */
  public UDPManager(QnextServer owner)
  {
    this.server = owner;
  }

  /**
   * Obtain a reference to the server instance
   */
  protected QnextServer getServer()
  {
    return (this.server);
  }

  /**
   * Register an applicaiton <code>UDPInterface</code> listener at the specified key.
   * 
   * @param key the key to lock the listener to.
   * @param ul the UDPInterface to register
   */
  public void register(String key, UDPInterface ul)
  {
    listeners.put(key, ul);

    if (server.hasDebugToken("udp"))
      System.out.println("Registered '" + key + "' with UDPManager");
  }

  /**
   * Unregister an application <code>UDPInterface</code> listener
   * 
   * @param key the lock key to unregister.
   */
  public void unregister(String key)
  {
    listeners.remove(key);

    if (server.hasDebugToken("udp"))
      System.out.println("Unregistered '" + key + "' with UDPManager");
  }

  /**
   * Obtain the listener locked to the specified key.
   * 
   * @param key Key to obtain listener for.
   * @return Listener locked to key.
   */
  protected UDPInterface getListener(String key)
  {
    return ((UDPInterface) listeners.get(key));
  }

  /**
   * Boxes a session ID for use as a session table key.
   * 
   * @param value the ID to box
   * @return the boxed ID.
   */
  private Integer boxId(int value)
  {
    return value;
  }

  private Integer sessionKey(UDPSession s)
  {
    return (boxId(s.getSessionId()));
  }

  protected void removeSession(UDPSession s)
  {
    sessions.remove(sessionKey(s));
  }

  protected void addSession(UDPSession s)
  {
    if (server.hasDebugToken("udp"))
      System.out.println("Session added: " + s.getSessionId());

    sessions.put(sessionKey(s), s);
  }

  /**
   * Obtain the UDPSession with the specified ID.
   * 
   * @param sessionID the ID to return the session for.
   * @return the UDPSession with that ID.
   */
  public UDPSession getSession(int sessionID)
  {
    return ((UDPSession) sessions.get(boxId(sessionID)));
  }


  /**
   * Check to determine if a port value is valid.
   * 
   * @return true if the port is valid.
   */
  public boolean isValidPort(int value)
  {
    return ((value > 0));
  }

  /**
   * Returns the current port the <code>UDPManager</code> is listening. The default is 5237.
   * 
   * @return the current port the <code>UDPManager</code> is listening on.
   */
  public int getPort()
  {
    return (port);
  }

  /**
   * Change the port being listened by <code>UDPManager</code>.
   * 
   * @param newValue the new port to listen on.
   */
  public void setPort(int newValue)
  {
    if (listener != null)
    {
      listener.shutdown();
      listener = null;
    }

    if (server.hasDebugToken("udp"))
      System.out.println("Local udp port set to: " + newValue);

    port = newValue;
    try
    {
      synchronized (this)
      {
        listener = new UDPListener(this);
        listener.start();
      }
    }
    catch (Exception e)
    {
      listener = null;
      System.out.println("UDP Listener failed: " + e);
    }
  }

  private int startSession(UDPInterface listener, PeerThread peer, String clientName, boolean forceTCP)
  {
    UDPSession session;
    int sessionID;

    if (this.listener == null)
      setPort(port);

    while (true)
    {
      sessionID = sessionIdSource.nextInt(2147483646);
      sessionID++;
      if (!sessions.containsKey(boxId(sessionID)))
        break;
    }

    try
    {
      session = new UDPSession(this, peer, clientName, sessionID, forceTCP);
      addSession(session);
      session.start();
      return (session.getSessionId());
    }

    catch (Exception e)
    {
      listener.sessionCallback(0, -7);
    }

    return (0);
  }

  /**
   * Opens a UDP stream to the client at the specified accountID. If the <code>forceTCP</code> flag is set then the
   * UDP receive test is skipped and the packet streams are bridged through a TCP connection.
   * 
   * @param nodeID The peer nodeID to access
   * @param clientID The client identification string for locking data
   * @param forceTCP If <code>true</code> then enforce TCP data streams
   * @return The session id handle for this connection or 0 upon failure.
   */
  public synchronized int startSessionFor(int nodeID, String clientID, boolean forceTCP)
  {
    UDPInterface listener;
    PeerThread peer;
    PeerNode node;

    listener = getListener(clientID);
    if (listener == null)
      return (0);

    node = server.getAccountManager().getNodeRegistry().getNodes().findNode(nodeID);

    if (node == null)
    {
      listener.sessionCallback(0, -2);
      return (0);
    }

    if (!node.isOnline())
    {
      listener.sessionCallback(0, -3);
      return (0);
    }

    peer = node.threads.getFirst();
    if (peer == null)
    {
      listener.sessionCallback(0, -4);
      return (0);
    }

    if (peer.isAborted())
    {
      listener.sessionCallback(0, -4);
      return (0);
    }

    return (startSession(listener, peer, clientID, forceTCP));
  }

  private boolean finishSession(int sessionID, boolean sendClose)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    if (!session.isOpen())
      return (false);

    if (sendClose)
    {
      session.getPeer().sendObject(new UDPMessage(session.getClientName(), sessionID, UDPMessage.MSG_CLOSE).toTransport());
    }

    session.close();

    return (true);
  }

  /**
   * Set the outgoing buffer length for the specified session.
   * 
   * @param size the new output buffer size
   */
  public boolean setSendBufferSize(int sessionID, int size)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.setSendBuffer(size);
    return (true);
  }

  /**
   * Change the <code>UDPInterface</code> for the specified sessionID.
   * 
   * @param sessionID the sessionID to modify.
   * @param ui the new <code>UDPInterface</code> for sessionID.
   */
  public boolean setSessionCallback(int sessionID, UDPInterface ui)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.setInterface(ui);
    return (true);
  }

  /**
   * Close the streams of the specified sessionID. Notifies the remote peer running the other side of the
   * <code>UDPSession</code>.
   * 
   * @param sessionID The sessionID to close.
   * @return true if successful.
   */
  public boolean closeSession(int sessionID)
  {
    return (finishSession(sessionID, true));
  }

  private void writeSessionHeader(int value, byte[] buffer)
  {
    buffer[0] = (byte) ((value & 0xff000000) >> 24);
    buffer[1] = (byte) ((value & 0x00ff0000) >> 16);
    buffer[2] = (byte) ((value & 0x0000ff00) >> 8);
    buffer[3] = (byte) ((value & 0x000000ff) >> 0);
  }

  /**
   * Queue a data array for transmission.
   * 
   * @param sessionID The sessionID to attach data to.
   * @param buffer The data buffer to send over the udp connection.
   * @param tryBridge If true, block until the session's send queue has been drained.
   * @return true if successful
   */
  public boolean sendData(int sessionID, byte[] buffer, int offset, int length, boolean tryBridge)
  {
    UDPSession session;
    byte[] bufCopy;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    bufCopy = new byte[length + 4];
    System.arraycopy(buffer, offset, bufCopy, 4, length);

    writeSessionHeader(-sessionID, bufCopy);

    session.queueSend(bufCopy, tryBridge);

    return (true);
  }

  /**
   * Sends a buffer slice over a UDP session without waiting for the send queue to drain.
   * 
   * @param sessionID the sessionID to use.
   * @param buffer The data buffer to send over the UDP network.
   * @param offset The data offset into the buffer to send.
   * @param length The data length of buffer to send.
   * @return true if successful.
   */
  public boolean sendSlice(int sessionID, byte[] buffer, int offset, int length)
  {
    return (sendData(sessionID, buffer, offset, length, false));
  }

  /**
   * Sends a whole buffer over a UDP session. See sendSlice(...) for sending part of a buffer.
   * 
   * @param sessionID the sessionID to use.
   * @param buffer The data buffer to send over the UDP streams.
   * @return true if successful.
   */
  public boolean sendBuffer(int sessionID, byte[] buffer, boolean tryBridge)
  {
    return (sendData(sessionID, buffer, 0, buffer.length, tryBridge));
  }

  /**
   * Alias for sendData(sessionID, buffer, 0, buffer.length, false)
   */
  public boolean sendBytes(int sessionID, byte[] buffer)
  {
    return (sendData(sessionID, buffer, 0, buffer.length, false));
  }

  private boolean replyNegotiation(UDPMessage message, PeerThread thread, int response)
  {
    thread.sendObject(new UDPMessage(message, response, this.getPort()).toTransport());
    return (true);
  }

  private boolean handleNegotiateRequest(UDPMessage message, PeerThread thread)
  {
    UDPInterface listener;
    PeerNode peer;
    UDPSession session;

    if (server.hasDebugToken("udp"))
      System.out.println("Request from UDP session: " + message.getID());

    listener = getListener(message.getClient());
    if (listener == null)
      return (replyNegotiation(message, thread, UDPMessage.ERR_NEGOTIATE));

    peer = server.getAccountManager().getNodeRegistry().getNodes().findNode(thread.getNodeId());
    if (peer == null)
      return (replyNegotiation(message, thread, UDPMessage.ERR_REJECTED));
    else if (!listener.acceptUser(peer.isKnownPeer()))
      return (replyNegotiation(message, thread, UDPMessage.ERR_REJECTED));

    try
    {
      session = new UDPSession(this, message, thread);
      addSession(session);
      session.start();

      return (replyNegotiation(message, thread, UDPMessage.REASON_OK));
    }
    catch (Exception e)
    {
      return (replyNegotiation(message, thread, UDPMessage.ERR_FAILED));
    }
  }

  private boolean handleNegotiateResponse(UDPMessage message)
  {
    UDPSession session;

    session = this.getSession(-message.getID());
    if (session != null)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Response from UDP Session: " + message.getID() + " = " + message.getResponse());

      switch (message.getResponse())
      {
        case UDPMessage.REASON_OK:
          session.setRemotePort(message.getUsePort());

          if (server.hasDebugToken("udp"))
            System.out.println("UDP-Stage 2: Comfirming transmission-receive abilities: " + session.getSessionId());

          session.getInterface().sessionCallback(session.getSessionId(), 0);
          session.testReceiver();
          break;

        default:
          this.removeSession(session);
          session.getInterface().sessionCallback(session.getSessionId(), -6);
          break;
      }
    }
    else if (server.hasDebugToken("udp"))
      System.out.println("ERROR: Unknown session in processNegotiateResponse");

    return (session != null);
  }

  private boolean testReceiver(int sessionID)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.testReceiver();
    return (true);
  }

  private boolean confirmPassed(int sessionID)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.onPassed();
    return (true);
  }

  private boolean activateReceive(int sessionID)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.startReceive();
    return (true);
  }

  private boolean notifyReady(int sessionID)
  {
    UDPSession session;

    session = getSession(sessionID);
    if (session == null)
      return (false);

    session.getInterface().sessionCallback(sessionID, 1);
    return (true);
  }

  /**
   * [server use only] parses the incoming object for UDP packets and performs proper actions.
   */
  public final boolean dispatch(UDPMessage message, PeerThread thread)
  {
    switch (message.getReason())
    {
      case UDPMessage.MSG_NEGOTIATE:
        handleNegotiateRequest(message, thread);
        return (true);

      case UDPMessage.MSG_RESPONSE:
        handleNegotiateResponse(message);
        return (true);

      case UDPMessage.MSG_CLOSE:
        finishSession(-message.getID(), false);
        return (true);

      case UDPMessage.MSG_TEST_RECEIVER:
        testReceiver(-message.getID());
        return (true);

      case UDPMessage.MSG_BROADCAST:
        confirmPassed(-message.getID());
        return (true);

      case UDPMessage.MSG_PASS:
        activateReceive(-message.getID());
        return (true);

      case UDPMessage.MSG_RECEIVE_START:
        notifyReady(-message.getID());
        return (true);

      default:
        return (false);
    }
  }
}
