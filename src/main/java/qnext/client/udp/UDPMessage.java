package qnext.client.udp;

/**
 * Implementation of an <code>UDPTransport<code> providing supporting API
 * 
 */
public final class UDPMessage
{
  public static final int MSG_NEGOTIATE = 0;
  public static final int MSG_RESPONSE = 1;
  public static final int MSG_CLOSE = 2;
  public static final int MSG_TEST_RECEIVER = 3;
  public static final int MSG_BROADCAST = 4;
  public static final int MSG_PASS = 5;
  public static final int MSG_RECEIVE_START = 6;

  public static final int REASON_OK = 0;
  public static final int ERR_NEGOTIATE = -1;
  public static final int ERR_REJECTED = -2;
  public static final int ERR_FAILED = -3;

  private UDPTransport    transport = new UDPTransport();

  /**
   * Builder to create a response message.
   * 
   * @param request The request received.
   * @param reason The response reason.
   * @param localPort The local port the session will use.
   */
  public UDPMessage(UDPMessage request, int reason, int localPort)
  {
    transport.client = request.getClient();
    transport.ID = -request.getID();
    transport.reason = MSG_RESPONSE;
    transport.response = reason;
    transport.usePort = localPort;
  }


  /**
   * Full version constructor.
   * 
   * @param client
   * @param sessionID
   * @param reason
   * @param forceTCP
   * @param usePort
   */
  public UDPMessage(String client, int sessionID, int reason, boolean forceTCP, int usePort)
  {
    transport.client = client;
    transport.ID = sessionID;
    transport.reason = reason;
    transport.forceTCP = forceTCP;
    transport.usePort = usePort;
  }

  /**
   * Reinflate a udp object provide the <code>Serializable</code> transport
   * 
   * @param transportClone the transport object to rebuild the <code>UDPMessage</code>.
   */
  public UDPMessage(UDPTransport transportClone)
  {
    this.transport = transportClone.copy();
  }

  /**
   * Helper method to snap-shot this <code>UDPMessage</code> into its transport form.
   * 
   * @return a <code>Serializable</code> snap shot to be shipped where-ever.
   */
  public UDPTransport toTransport()
  {
    return (this.transport.copy());
  }

  /**
   * Constructor for building a request.
   * 
   * @param client the client id of the request
   * @param sessionID the session id of the request
   * @param reason the reason of the request
   */
  public UDPMessage(String client, int sessionID, int reason)
  {
    this(client, sessionID, reason, false, 0);
  }

  /**
   * Return the int response contained in the request.
   * 
   * @return The int response contained in the request.
   */
  public int getResponse()
  {
    return (transport.response);
  }

  /**
   * Get the client value of this message.
   * 
   * @return The client value of this message.
   */
  public String getClient()
  {
    return (transport.client);
  }

  /**
   * Get the ID value of the transaction.
   * 
   * @return The ID value
   */
  public int getID()
  {
    return (transport.ID);
  }

  /**
   * Return a true value if the transmission must bridge.
   * 
   * @return true value if the transmission must bridge.
   */
  public boolean isForceTCP()
  {
    return (this.transport.forceTCP);
  }

  /**
   * Returns the port to open the session to.
   * 
   * @return the port to open the session to.
   */
  public int getUsePort()
  {
    return (this.transport.usePort);
  }

  /**
   * Returns the int value of the reason contained in the request.
   * 
   * @return The int value of the reason contained in the request.
   */
  public int getReason()
  {
    return (transport.reason);
  }
}
