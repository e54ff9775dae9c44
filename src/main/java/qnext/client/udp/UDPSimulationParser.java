package qnext.client.udp;

import qnext.client.server.BaseDataParser;
import qnext.client.server.PeerWrapper;

/**
 * Dataparser used for simulated connect services to the qnext servers
 * 
 */
public final class UDPSimulationParser extends BaseDataParser
{
  private UDPSession session = null;

  public UDPSimulationParser()
  {
    super();
  }

  public String getName()
  {
    return ("UDP Simulation Parser");
  }

  public void sendPing()
  {
    // No pings are sent on this parser; the connection monitor is disabled instead
    peerThread.getConnectionMonitor().setEnabled(false);
  }

  public boolean isParseable(Object o)
  {
    return (true);
  }

  public boolean parseData(Object o)
  {
    if (o instanceof PeerWrapper)
      return (true);

    try
    {
      byte[] data = (byte[]) o;

      if (session == null)
        return (false);

      session.onReceive(data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return (false);
    }

    return (true);
  }

  protected void setSession(UDPSession session)
  {
    this.session = session;
    peerThread.getConnection().setTrafficClass(16);
  }
}
