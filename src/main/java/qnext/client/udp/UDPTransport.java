package qnext.client.udp;

import java.io.Serializable;

/**
 * Container object passed over the Qnext network for UDP socket negotiation
 * 
 */
public final class UDPTransport implements Serializable, Cloneable
{
  public String client = "";
  public int ID = 0;

  public int reason = 0;
  public int response = 0;
  public boolean forceTCP = false;

  public int usePort = 0;

  /**
   * Construct a shallow copy of this object.
   * 
   * @return a shallow copy.
   */
  public UDPTransport copy()
  {
    try
    {
      return (UDPTransport) this.clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }
}
