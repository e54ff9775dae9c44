/*
 * Holds a port number and a TCP/UDP flag that together identify one gateway mapping; toString
 * renders e.g. 5235 (TCP) for log messages.
 */
package qnext.client.proxy;

public final class PortMapping
{
	private int     port;
	private boolean tcp;
	
	protected PortMapping(int port, boolean tcp)
	{
		this.port = port;
		this.tcp  = tcp;
	}
	
	public String toString()
	  { return (port + " (" + ((tcp) ? "TCP" : "UDP") + ")"); }
	
	protected int getPort()
	  { return port; }
	
	protected boolean isTcp()
	  { return tcp; }
}
