/*
 * Thread that copies bytes one way, from the source socket to the destination, in reads of up to
 * 8192 bytes. When an initPacket is given, everything read is dropped until one read returns
 * exactly that packet. The matching read is dropped too, and every later read is written and
 * flushed. When the source ends or fails, both sockets are closed.
 */
package qnext.client.proxy2;

import java.net.Socket;
import java.net.SocketTimeoutException;

// ========================================================================
// Raw Proxy Socket Data Pump
// ========================================================================
public class SocketRelay extends Thread
{
	private final static int BUFFER_SIZE = 8192;
	private Socket source = null;
	private Socket destination = null;
	private boolean debug;
	private byte[] initPacket;
	private boolean initialized = false;
	private String description = "HTTP Proxy - not set";

	public SocketRelay(Socket source, Socket destination, boolean debug, byte[] initPacket)
	{
		this.setDaemon(true);
		this.debug = debug;
		this.initPacket = initPacket;
		// With no init packet, forwarding starts with the first read.
		this.initialized = initPacket == null;
		this.setName("Raw proxy pump: s=" + source + ", d=" + destination);

		// The description is built only when both sockets are non-null; otherwise toString keeps
		// the default text used in debug output.
		if(source != null && destination != null)
			description =
				"\tSource: " + source.getInetAddress().getHostAddress() + "\n" +
				"\tDest: " + destination.getInetAddress().getHostAddress();

		this.source = source;
		this.destination = destination;
	}

	public String toString()
	{
		return description;
	}

	private boolean matchesInitPacket(byte[] dataRead, int numBytesRead)
	{
		// A match needs a single read of exactly the packet's length and bytes. A read that joins
		// the packet with other bytes, or splits it, does not match and is discarded.
		if (numBytesRead == initPacket.length)
		{
			for (int i = 0; i < initPacket.length; i++)
			{
				if (initPacket[i] != dataRead[i])
					return false;
			}
			return true;
		}

		return false;
	}

	public synchronized void run()
	{
		byte[] data = new byte[BUFFER_SIZE];
		while(true)
		{
			try
			{
				// Read the data.
				int numBytesRead = this.source.getInputStream().read(data);

				// If done, break out of our run.
				if(numBytesRead < 0)
					break;

				if(debug)
					System.out.println("HTTP Proxy Data\n" + this + "\n" +
						"\tData read from source: " + numBytesRead);

				if (!initialized)
				{
					initialized = matchesInitPacket(data, numBytesRead);
					if (debug)
					{
						if (!initialized)
							System.out.println("\tData read from source - Data discarded: " + numBytesRead);
						else
							System.out.println("\tData read from source: INITIALIZE PACKAGE");
					}
				}
				else
				{
					// Write the data.
					this.destination.getOutputStream().write(data, 0, numBytesRead);
					this.destination.getOutputStream().flush();

					if(debug)
						System.out.println("\tData written to destination: " + numBytesRead);
				}
			}
			catch(SocketTimeoutException ste)
			{
				// A socket timeout is not a fatal error, ignore it.
			}
			catch(Exception e)
			{
				// Fatal error - attempt to disconnect.
				break;
			}
		}

		// This is reached at end of stream or after any exception other than
		// SocketTimeoutException, which only retries the read. Errors while closing are ignored.
		try
		{
			//disconnect both sockets
			this.source.close();
			this.destination.close();
		}
		catch(Exception e)
		{
		}

		// Exit the thread.
		return;
	}
}
