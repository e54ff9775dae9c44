/*
 * Receives every datagram that arrives on the manager's UDP port and hands its payload to the
 * session whose ID is in the first four bytes. The constructor binds the socket. run() loops on a
 * receive with a short timeout so that it notices shutdown(). Each payload is copied out and
 * passed to UDPSession.onReceive, and the listener thread closes the socket itself once the loop
 * ends.
 */
package qnext.client.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Thread object for listening for, receiving, and dispatching UDP packets for Sessions.
 * 
 */

public final class UDPListener extends Thread
{
  private static final int MAX_PACKET_SIZE = 65508;
  /**
   * Receive blocks for at most this long, so a shutdown is noticed within about 200 ms.
   */
  private static final int SOCKET_TIMEOUT_MS = 200;

  private UDPManager    manager = null;

  private DatagramSocket  socket = null;
  private boolean stopped = false;

  private byte[] buffer = null;
  private DatagramPacket packet = null;

  protected UDPListener(UDPManager udpManager) throws Exception
  {
    super(udpManager.getServer().utilityThreads, "UDP Port Listener - " + udpManager.getPort());

    // One buffer and one packet are reused for every receive, so processPacket must copy the
    // payload out before the next receive overwrites it.
    buffer = new byte[MAX_PACKET_SIZE];
    packet = new DatagramPacket(buffer, buffer.length);

    this.manager = udpManager;

    // The configured port is bound here, so a port that is already in use makes the constructor
    // throw, and UDPManager.setPort catches that.
    socket = new DatagramSocket(udpManager.getPort());
  }

  protected synchronized void shutdown()
  {
    if (!stopped)
    {
      stopped = true;
      notifyAll();
    }
  }

  private void closeSocket()
  {
    if (socket != null)
    {
      synchronized (this)
      {
        socket.close();
        socket = null;
      }
    }
  }

  private int toUnsigned(byte x)
  {
    int ret;

    if (x >= 0)
      ret = (int) x;
    else
      ret = 256 + (int) x;

    return (ret);
  }

  private UDPSession parseSession(byte[] data, int offset)
  {
    int value;
    // Reads the header as a big-endian int, the layout UDPManager.writeSessionHeader writes; bytes
    // FF FF FF D6 yield -42, which is the key of a responder session.
    value = (toUnsigned(data[offset]) << 24)
      + (toUnsigned(data[offset + 1]) << 16)
      + (toUnsigned(data[offset + 2]) << 8)
      + (toUnsigned(data[offset + 3]) << 0);

    return (manager.getSession(value));
  }

  private void processPacket()
  {
    UDPSession session;
    byte[] bufCopy;

    // Packets shorter than the header are dropped; a packet of exactly four bytes passes and
    // delivers an empty payload, as the session probe does.
    if (packet.getLength() < 4)
    {
      if (manager.getServer().hasDebugToken("udp"))
        System.out.println("Invalid incoming packet size:" + packet.getAddress());
      return;
    }

    session = parseSession(packet.getData(), packet.getOffset());
    if (session != null)
    {
      bufCopy = new byte[packet.getLength() - 4];
      // The packet wraps buffer at offset 0, so the payload starts at index 4.
      System.arraycopy(packet.getData(), 4, bufCopy, 0, bufCopy.length);
      session.onReceive(bufCopy);
    }
  }

  @Override
  public void run()
  {
    try
    {
      if (socket != null)
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    while ((socket != null) && (!stopped))
    {
      try
      {
        synchronized (this)
        {
          socket.receive(packet);
          processPacket();
        }
      }
      catch (SocketTimeoutException t)
      {
        // Do nothing
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }

    closeSocket();
  }
}
