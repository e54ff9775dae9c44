/*
 * Test listener that registers itself under a fixed key when constructed. It accepts every user
 * and ignores data and closes. When a session reports status 1 it starts a thread that closes that
 * session after 20 seconds.
 */
package qnext.client.udp;

import qnext.client.server.QnextServer;
import qnext.services.api.UDPInterface;

/**
 * <code>UDPInterface</code> listener for implmenting our application UDP streams
 * 
 */
public final class UDPTestInterface implements UDPInterface
{
  private QnextServer    server    = null;

  private static final String TEST_NAME = "qnext UDP test connect";

  public UDPTestInterface(QnextServer server)
  {
    this.server = server;
    this.server.udpListener.register(TEST_NAME, this);
  }

  public void sessionClosed(int sessionID)
  {
  }

  public void closeTestSession(int sessionID)
  {
    // Passes its argument as the node ID, so this opens a new test session to that node.
    server.udpListener.startSessionFor(sessionID, TEST_NAME, false);
  }

  public boolean acceptUser(boolean knowsUs)
  {
    return (true);
  }

  public void sessionCallback(int sessionID, int statusCode)
  {
    if (statusCode == 1)
    {
      if (server.hasDebugToken("udp"))
        System.out.println("Session: " + sessionID + " reports READY in interface");

      new SessionTimeout(sessionID).start();
    }
  }

  public void parseUDPData(int sessionID, byte[] data)
  {
  }

  private class SessionTimeout extends Thread
  {
    private int sessionID = 0;

    public SessionTimeout(int sessionID)
    {
      this.sessionID = sessionID;
    }

    public synchronized void run()
    {
      try
      {
        // Nothing else notifies this thread, so the wait lasts the full 20 seconds unless the
        // thread is interrupted.
        wait(20000);
      }
      catch (InterruptedException x)
      {
      }

      server.udpListener.closeSession(sessionID);
    }
  }
}
