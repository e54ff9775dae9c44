/*
 * Runs one end of a peer data session controlled through a PeerThread: a worker thread sends
 * queued datagrams, and a ReceivePump thread feeds received data to the registered UDPInterface.
 * The initiator sends MSG_NEGOTIATE when started, and the responder is built from that message
 * with the negated ID, so each side's ID is the negation of the other's. A ReceiveTest then waits
 * up to 3.5 seconds for the remote to confirm a probe, while onReceive, onPassed and startReceive
 * advance the handshake as UDPManager dispatches control messages. On failure, or when TCP is
 * forced, data moves through a separate bridge PeerThread, and close tears everything down once
 * and wakes every waiting thread.
 */
package qnext.client.udp;

import com.zalrelix.utility.Toolbox;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.api.UDPInterface;

/**
 * Hosts sending and receiving functionality and employs ReceivePump in passing objects off to the
 * UDPListener to the proper service channel defined in the TCP negotiation phase.
 * 
 */
public final class UDPSession extends Thread implements PeerThread.ShutdownListener
{
  /**
   * Control connection for negotiation and handshake messages; it stays attached after bridging,
   * and its shutdown closes this session.
   */
  private PeerThread peer = null;
  /**
   * Set once by close; the worker loop, both queues and the receive test check it to stop work.
   */
  private boolean closed = false;
  private UDPInterface udpInterface = null;
  private UDPManager manager = null;
  private QnextServer server = null;

  private String clientName = "";
  /**
   * The initiator's ID is positive; the responder stores its negation, and each receiver negates
   * incoming message IDs before looking them up.
   */
  private int sessionId = 0;

  private boolean initiator = true;

  private DatagramSocket socket = null;

  /**
   * Packets waiting for the run loop; queueSend and dequeueSend use the session's own monitor to
   * wait on and signal this list.
   */
  private List sendQueue = Collections.synchronizedList(new ArrayList());
  /**
   * Payloads waiting for ReceivePump; signalled through the pump's monitor, not the session's.
   */
  private List receiveQueue = Collections.synchronizedList(new ArrayList());

  private ReceivePump receivePump = null;

  private InetAddress address = null;
  /**
   * False until the remote sends MSG_PASS and startReceive runs; until then arriving data is
   * treated as a probe and answered rather than delivered.
   */
  private boolean receiving = false;

  private ReceiveTest receiveTest = null;

  /**
   * When set, outgoing packets go over this TCP PeerThread instead of the socket; only bridge with
   * doConfirm sets it.
   */
  private PeerThread bridgedPeer = null;

  private boolean forceTCP = false;
  /**
   * Zero until the remote's port is known, and queueSend drops data while it is zero; the
   * responder reads it from the negotiate message, and the initiator receives it through
   * setRemotePort on an OK response.
   */
  private int remotePort = 0;

  /**
   * Opening Constructor
   */
  public UDPSession(UDPManager manager, PeerThread peer, String clientName, int sessionId, boolean forceTCP)
    throws SocketException
  {
    super(manager.group, "UDP Sesssion - " + clientName);

    if (manager.getServer().hasDebugToken("udp"))
      System.out.println("Attaching UDP (initiator) session:" + sessionId + " on " + peer);

    this.manager = manager;
    this.server = manager.getServer();

    this.peer = peer;
    this.clientName = clientName;
    this.udpInterface = manager.getListener(clientName);
    this.sessionId = sessionId;
    this.forceTCP = forceTCP;

    this.receivePump = new ReceivePump();

    openSocket();
    // Registering as a shutdown listener makes loss of the control connection close this session
    // through threadShutDownCallback.
    peer.addShutdownListener(this);
  }

  /**
   * Repsonder Constructor
   */
  public UDPSession(UDPManager manager, UDPMessage message, PeerThread peer)
    throws SocketException
  {
    super(manager.group, "UDP Responder Sesssion - " + message.getClient());

    if (manager.getServer().hasDebugToken("udp"))
      System.out.println("Attaching UDP (responder) session:" + (-message.getID()) + " on " + peer);

    this.manager = manager;
    this.server = manager.getServer();

    this.peer = peer;
    this.clientName = message.getClient();
    this.udpInterface = manager.getListener(clientName);
    // Negating the initiator's ID makes messages sent from this side, once negated by the
    // receiver, match the initiator's session key.
    this.sessionId = -message.getID();
    this.initiator = false;
    this.forceTCP = message.isForceTCP();
    this.remotePort = message.getUsePort();

    this.receivePump = new ReceivePump();

    openSocket();
    peer.addShutdownListener(this);
  }

  private void openSocket() throws SocketException
  {
    socket = new DatagramSocket();
    try
    {
      // A failure to set the traffic class is ignored, so the socket stays usable.
      socket.setTrafficClass(16);
    }
    catch (Exception e)
    {
    }
    ;
  }

  protected void setRemotePort(int newValue)
  {
    remotePort = newValue;
  }

  /**
   * Sets the threading priority of the session threads.
   * 
   * @param priority the new thread priority for session threads
   */
  public void setThreadPriority(int priority)
  {
    this.setPriority(priority);
    this.receivePump.setPriority(priority);
  }

  /**
   * Return the sessionID of this <code>UDPSession</code>
   * 
   * @return sessionID of this <code>UDPSession</code>
   */
  public int getSessionId()
  {
    return (this.sessionId);
  }

  protected UDPInterface getInterface()
  {
    return (this.udpInterface);
  }

  protected void setInterface(UDPInterface ui)
  {
    this.udpInterface = ui;
  }

  protected PeerThread getPeer()
  {
    return (peer);
  }

  protected boolean isInitiator()
  {
    return (initiator);
  }

  protected String getClientName()
  {
    return (this.clientName);
  }

  /**
   * Called when the control peer or a bridge peer shuts down, because both register this listener.
   */
  public void threadShutDownCallback(PeerThread thread)
  {
    if (!closed)
      close();
  }

  public boolean isOpen()
  {
    return (!closed);
  }

  public void close()
  {
    // Checking and setting the flag under the lock makes close run once, even when the worker, a
    // shutdown callback and closeSession race.
    synchronized (this)
    {
      if (closed)
        return;
      closed = true;
    }

    if (bridgedPeer != null)
      bridgedPeer.abort();

    if (server.hasDebugToken("udp"))
      System.out.println("Closing UDP Session ID:" + sessionId + " on " + peer);

    manager.removeSession(this);
    peer.removeShutdownListener(this);

    sendQueue.clear();
    receiveQueue.clear();

    udpInterface.sessionClosed(getSessionId());
    // wakeUp signals the pump's monitor so a blocked dequeue sees closed and returns null; the
    // notifyAll below does the same for dequeueSend and for senders waiting in queueSend.
    receivePump.wakeUp();
    socket.close();

    synchronized (this)
    {
      this.notifyAll();
    }
  }

  /**
   * Change the sending buffer size for this connection.
   * 
   * @param size The new size of the buffer
   */
  public synchronized void setSendBuffer(int size)
  {
    try
    {
      // Applies to whichever transport carries outgoing data; errors are swallowed.
      if (bridgedPeer != null)
        bridgedPeer.getConnection().setSendBufferSize(size);
      else
        socket.setSendBufferSize(size);
    }
    catch (Exception e)
    {
    }
    ;
  }

  protected synchronized void startReceive()
  {
    this.receiving = true;

    if (server.hasDebugToken("udp"))
      System.out.println("UDP session receive has been activatated " + this.getSessionId());

    // MSG_RECEIVE_START lets the remote report readiness to its interface through sessionCallback
    // with 1.
    this.getPeer().sendObject(new UDPMessage(this.getClientName(), this.getSessionId(), UDPMessage.MSG_RECEIVE_START)
      .toTransport());
  }

  protected void onPassed()
  {
    // Runs when the remote reports our probe arrived (MSG_BROADCAST); complete(true) beats the
    // timeout so no TCP fallback starts, and MSG_PASS tells the remote to begin delivery. Does
    // nothing if no test is running.
    if (receiveTest != null)
    {
      receiveTest.complete(true);

      synchronized (this)
      {
        if (server.hasDebugToken("udp"))
          System.out.println("UDP packets originating from " + this.getSessionId() + ": passed");

        this.getPeer().sendObject(new UDPMessage(this.getClientName(), this.getSessionId(), UDPMessage.MSG_PASS)
          .toTransport());
      }

    }
  }

  protected synchronized void testReceiver()
  {
    // Runs at most once per session; later calls are ignored while receiveTest is set.
    if ((receiveTest == null) && (!closed))
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Session: " + this.getSessionId() + " testing receiver ability of endpoint at port: "
          + remotePort);

      // Only the initiator asks the remote to test; the responder arrives here through that
      // message, so both ends probe each other.
      if (this.isInitiator())
        this.getPeer().sendObject(new UDPMessage(this.getClientName(), this.getSessionId(), UDPMessage.MSG_TEST_RECEIVER)
          .toTransport());

      receiveTest = new ReceiveTest();
      receiveTest.start();

      // The empty probe goes through manager.sendBytes to gain the four-byte session header; with
      // forceTCP no probe is sent, and the test fails at once.
      if (!forceTCP)
        manager.sendBytes(this.getSessionId(), new byte[0]); // Send an empty probe packet
    }
  }

  private void resolveAddress()
  {
    try
    {
      // When the peer node is this account itself, packets go to the local host; any exception
      // leaves address null, so queueSend drops the data.
      if (server.getAccountManager().getUserId() == peer.getNodeId())
      {
        address = QnextServer.networkHosts.localHost();
      }
      else
      {
        address = InetAddress.getByName(peer.getConnection().getHostAddress());
      }

      if (server.hasDebugToken("udp"))
        System.out.println("Resolving session: " + this.getSessionId() + " to IP -> " + address.getHostAddress());
    }
    catch (Exception e)
    {
    }
  }

  protected synchronized void queueSend(byte[] data, boolean useBridge)
  {
    DatagramPacket packet;

    if (!closed)
    {
      // Data sent before the remote port is known is discarded, not queued.
      if (remotePort == 0)
        return;

      if (address == null)
        resolveAddress();

      if (address != null)
      {
        packet = new DatagramPacket(data, data.length, address, remotePort);
        sendQueue.add(packet);
        notifyAll();

        // With useBridge the caller blocks until dequeueSend finds the queue empty or close runs;
        // wait releases the session lock so the worker can proceed.
        if (useBridge)
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
          }
          ;
        }
      }
    }
  }

  protected void onReceive(byte[] data)
  {
    if (!closed)
    {
      // Before receive is activated, each arrival shows the remote's probe got through and is
      // answered with MSG_BROADCAST; repeated probes send one message each.
      if (receiving)
        receivePump.enqueue(data);
      else
      {
        if (server.hasDebugToken("udp"))
          System.out.println(this.getSessionId() + " is broadcasting received");

        this.getPeer().sendObject(new UDPMessage(this.getClientName(), this.getSessionId(), UDPMessage.MSG_BROADCAST)
          .toTransport());
      }
    }
  }

  private synchronized DatagramPacket dequeueSend()
  {
    DatagramPacket data = null;
    while (sendQueue.size() == 0)
    {
      // Notifying on an empty queue wakes queueSend callers waiting for the drain; returning null
      // after close lets the run loop exit.
      notifyAll();

      if (closed)
        return (null);

      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
      ;
    }

    data = (DatagramPacket) sendQueue.get(0);
    sendQueue.remove(0);
    return (data);
  }

  /**
   * Bridges the sending and receiving capabilities of the session through an alternate <code>PeerThread</code>. The
   * previous peerThread remains attached to the session for negotiation messages.
   * 
   * @param bridgePeer The new <code>PeerThread</code> to bridge this session through.
   * @param doConfirm If true then send outgoing data through the bridge and send the pass message
   */
  public synchronized void bridge(PeerThread bridgePeer, boolean doConfirm)
  {
    if (server.hasDebugToken("udp"))
      System.out.println("UDP Simulation: " + this.getSessionId() + " owner=" + doConfirm + " " + bridgePeer);

    bridgePeer.setName(Toolbox.replaceAll(server.skin.findStringTableEntry("status.udp.tcp.bridge"), "%1", clientName));
    bridgePeer.setVisible(false);

    UDPSimulationParser parser;
    parser = new UDPSimulationParser();
    
    // The parser passes byte arrays arriving on the bridge to onReceive, and the shutdown listener
    // also ties the session's life to the bridge.
    bridgePeer.setParser(parser);
    parser.setSession(this);

    bridgePeer.addShutdownListener(this);

    // Without doConfirm the bridge only receives and sends stay on the socket; with it, sends
    // switch to the bridge and MSG_PASS goes to the remote.
    if (doConfirm)
    {
      bridgedPeer = bridgePeer;
      this.getPeer().sendObject(new UDPMessage(this.getClientName(), this.getSessionId(), UDPMessage.MSG_PASS)
        .toTransport());
    }
  }

  /**
   * Main methods for the internal UDP worker. Should <b>not</b> be run external to the package.
   */
  public void run()
  {
    DatagramPacket packet;

    // The pump starts with the worker, so received data can be delivered as soon as receiving is
    // enabled.
    receivePump.start();

    if (initiator)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Broadcasting UDP Port Negotiation: " + sessionId);

      peer.sendObject(new UDPMessage(clientName, sessionId, UDPMessage.MSG_NEGOTIATE, forceTCP, manager.getPort())
        .toTransport());
    }

    while (!closed)
    {
      packet = dequeueSend();
      if (packet != null)
      {
        try
        {
          // Over the bridge the first four bytes, the header written by UDPManager.sendData, are
          // skipped; the socket path sends them.
          if (bridgedPeer != null)
            bridgedPeer.sendBytes(packet.getData(), 4, packet.getLength() - 4);
          else
            socket.send(packet);
        }

        catch (Exception e)
        {
          e.printStackTrace();
          if (server.hasDebugToken("udp"))
            System.out.println("UDP Host connection reset");

          // A send error ends the session, and -1 is reported after close has already called
          // sessionClosed.
          this.close();
          udpInterface.sessionCallback(this.getSessionId(), -1);
        }
      }
    }
  }

  /**
   * One-shot timer deciding whether the remote confirmed our probe; complete keeps only the first
   * outcome.
   */
  private class ReceiveTest extends Thread implements PeerRequest.RequestCallback
  {
    private boolean result = false;
    private boolean pending = true;

    public ReceiveTest()
    {
      super(UDPSession.this.manager.group, "UDP Receive Test - " + clientName);
    }

    public void connectCallback(PeerRequest request, boolean status)
    {
      if (status)
      {
        String bridge = Toolbox.replaceAll(server.skin.findStringTableEntry("status.udp.tcp.bridge"), "%1", clientName);
        request.getThread().setName(bridge);
        
        // Sends a PeerWrapper carrying the negated session ID as text before making this
        // connection the bridge.
        request.getThread().sendObject(new PeerWrapper(19, Integer.toString(-getSessionId()), request.getThread().sendQueue));
        UDPSession.this.bridge(request.getThread(), true);
      }
      else
      {
        if (server.hasDebugToken("udp"))
          System.out.println("UDP spawn for simulated connect " + getSessionId() + ": failed");
        manager.closeSession(getSessionId());
      }
    }

    public synchronized void complete(boolean result)
    {
      if (pending)
      {
        pending = false;
        this.result = result;
        notifyAll();
      }
    }

    public synchronized void run()
    {
      PeerNode node;

      if (!forceTCP)
      {
        try
        {
          // wait releases the monitor held by this synchronized run, so onPassed can call
          // complete(true) and wake it early; forceTCP skips the wait.
          wait(3500);
        }
        catch (InterruptedException e)
        {
        }
        ;
      }

      // Does nothing if a result already arrived; otherwise it records the timeout as failure.
      complete(false);
      if (!result)
      {
        if (server.hasDebugToken("udp"))
        {
          if (forceTCP)
            System.out.println("UDP packets originating from " + getSessionId() + ": TCP enforced due to request");
          else
            System.out.println("UDP packets originating from " + getSessionId() + ": failed");
        }

        // The TCP fallback is tried only for peer-client nodes, and connectCallback later bridges
        // or closes; any other node closes the session through the manager, which also sends
        // MSG_CLOSE.
        node = server.getAccountManager().getNodeRegistry().getNodes().findNode(peer.getNodeId());
        if (node != null)
        {
          if (node.isPeerClient())
          {
            PeerRequest request;
            request = server.getStatusManager().createRequest(3);
            request.setCallback(this);

            server.connectPeer((PeerNodeClient) node, 4, request.getId(), true);
          }
          else
            node = null;
        }

        if (node == null)
        {
          if (server.hasDebugToken("udp"))
            System.out.println("UDP spawn for simulated connect " + getSessionId() + ": failed");

          manager.closeSession(getSessionId());
        }
      }
    }
  }

  /**
   * Separates delivery to the interface from the thread calling onReceive, since enqueue only
   * appends and signals.
   */
  private class ReceivePump extends Thread
  {
    public ReceivePump()
    {
      super(UDPSession.this.manager.group, "UDP Receive Pump - " + UDPSession.this.clientName);
    }

    private void enqueue(byte[] data)
    {
      // Data arriving after close is dropped instead of queued.
      if (!closed)
      {
        synchronized (this)
        {
          receiveQueue.add(data);
          notifyAll();
        }
      }
    }

    private synchronized void wakeUp()
    {
      notifyAll();
    }

    private synchronized byte[] dequeue()
    {
      byte[] data = null;
      while (receiveQueue.size() == 0)
      {
        if (UDPSession.this.closed)
          return (null);

        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
        }
        ;
      }

      data = (byte[]) receiveQueue.get(0);
      receiveQueue.remove(0);
      return (data);
    }

    public void run()
    {
      byte[] data;

      if (server.hasDebugToken("udp"))
        System.out.println("UDP Session receive queue pump started: " + UDPSession.this.getSessionId());

      while (!closed)
      {
        data = this.dequeue();
        // A null result only appears after close, so the loop then exits on its closed check.
        if (data != null)
          udpInterface.parseUDPData(getSessionId(), data);
      }
    }
  }
}
