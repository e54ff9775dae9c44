/*
 * Keeps a cached copy of each setting it applies, so the getters can still answer after the socket
 * has been detached or refuses the query. Each getter asks the live socket first and falls back to
 * the cached value only when it is positive, otherwise returning -1. Each setter updates the cache
 * only after the socket accepts the value, and buffer-size changes are also reported to registered
 * BufferListeners. Every method except waitForConnect locks the wrapper.
 */
package qnext.client.server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

//
// Wraps a socket, remembering its buffer, timeout and traffic settings
//
public final class ManagedSocket
	{
	private Socket socket;
	private ArrayList bufferListeners = new ArrayList();
	
	/**
	 * -1 means unknown; the constructor fills these fields in from the socket it is given.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	private int soTimeout = -1;
	//
	//==============================================================
	//
	public ManagedSocket(Socket socket)
		{
		this.socket = socket;
		
		// Snapshots the socket's current settings so later fallbacks have values to return.
		receiveBufferSize = getReceiveBufferSize();
		sendBufferSize = getSendBufferSize();
		trafficClass = getTrafficClass();
		soTimeout = getSoTimeout();
		}
	//
	//==============================================================
	//
	public synchronized void addBufferListener(BufferListener listener)
		{
		// A listener already present, by equals, is not added twice, so it is notified once per
		// change.
		if (!bufferListeners.contains(listener))
			{
			bufferListeners.add(listener);
			}
		}
	//
	//==============================================================
	//
	public synchronized void removeBufferListener(BufferListener listener)
		{
		if (bufferListeners.contains(listener))
			{
			bufferListeners.remove(listener);
			}
		}
	//
	//==============================================================
	//
	public synchronized int getSendBufferSize()
		{
		if (socket != null)
			{
			try
				{
				return socket.getSendBufferSize();
				}
			catch (Exception ex)
				{
				}
			}
		
		if (sendBufferSize > 0)
			{
			return sendBufferSize;
			}
		else
			{
			return -1;
			}
		}
	//
	//==============================================================
	//
	public synchronized boolean setSendBufferSize(int bufferSize)
		{
		if (socket != null)
			{
			try
				{
				socket.setSendBufferSize(bufferSize);
				// Listeners receive the requested size, which the socket may treat as a hint. The
				// cache is written only after every listener returns, so an exception from the
				// socket or a listener leaves it unchanged and the method returns false.
				for (int lpc = 0; lpc < bufferListeners.size(); lpc++)
					{
					((BufferListener)bufferListeners.get(lpc)).sendBufferSizeChanged(bufferSize);
					}
				sendBufferSize = bufferSize;
				return true;
				}
			catch (Exception ex)
				{
				}
			}
		return false;
		}
	//
	//==============================================================
	//
	public synchronized int getReceiveBufferSize()
		{
		if (socket != null)
			{
			try
				{
				return socket.getReceiveBufferSize();
				}
			catch (Exception ex)
				{
				}
			}

		if (receiveBufferSize > 0)
			{
			return receiveBufferSize;
			}
		else
			{
			return -1;
			}
		}
	//
	//==============================================================
	//
	public synchronized boolean setReceiveBufferSize(int bufferSize)
		{
		if (socket != null)
			{
			try
				{
				socket.setReceiveBufferSize(bufferSize);
				for (int lpc = 0; lpc < bufferListeners.size(); lpc++)
					{
					((BufferListener)bufferListeners.get(lpc)).receiveBufferSizeChanged(bufferSize);
					}
				receiveBufferSize = bufferSize;
				return true;
				}
			catch (Exception ex)
				{
				}
			}
		return false;
		}
	//
	//==============================================================
	//
	public synchronized int getSoTimeout()
		{
		// This is not checked for null. After detachSocket the call throws inside the try and the
		// cached value is used instead.
		try
			{
			return socket.getSoTimeout();
			}
		catch (Exception ex)
			{
			}
		// A cached 0, meaning no timeout, is reported as -1. For example, setSoTimeout(0) followed
		// by detachSocket makes this return -1.
		if (soTimeout > 0)
			{
			return soTimeout;
			}
		else
			{
			return -1;
			}
		}
	//
	//==============================================================
	//
	public synchronized void setSoTimeout(int millis)
		{
		try
			{
			socket.setSoTimeout(millis);
			soTimeout = millis;
			}
		catch (Exception ex)
			{
			}
		}
	//
	//==============================================================
	//
	public synchronized void setTrafficClass(int value)
		{
		try
			{
			socket.setTrafficClass(value);
			trafficClass = value;
			}
		catch (Exception ex)
			{
			}
		}
	//
	//==============================================================
	//
	public synchronized int getTrafficClass()
		{
		try
			{
			return socket.getTrafficClass();
			}
		catch (Exception ex)
			{
			}
		// Likewise, a cached class of 0 falls through to -1.
		if (trafficClass > 0)
			{
			return trafficClass;
			}
		else
			{
			return -1;
			}
		}
	//
	//==============================================================
	//
	public synchronized Socket getSocket()
		{
		return socket;
		}
	//
	//==============================================================
	//
	protected synchronized void detachSocket()
		{
		// This only drops the reference without closing the socket; from then on isOpen is false
		// and the getters use cached values.
		this.socket = null;
		}
	//
	//==============================================================
	//
	public synchronized void close()
		{
		// Closing keeps the reference, so isOpen still returns true afterwards; it reports
		// attachment, not whether the socket is closed.
		if (isOpen() && !socket.isClosed())
			{
			try
				{
				socket.close();
				}
			catch (IOException ex)
				{
				}
			}
		}
	//
	//==============================================================
	//
	public synchronized boolean isOpen()
		{
		return (socket != null);
		}
	//
	//==============================================================
	//
	public synchronized int getPort()
		{
		return (socket == null) ? 0 : socket.getPort();
		}
	//
	//==============================================================
	//
	public synchronized String getHostAddress()
		{
		return (socket == null) ? "0.0.0.0" : socket.getInetAddress().getHostAddress();
		}
	//
	//==============================================================
	//
	public void waitForConnect(int timeoutMs) throws InterruptedException
		{
		// It is not synchronized, so other callers can use the wrapper while this sleeps, and each
		// check re-reads the socket through the locked getter.
		long deadline = System.currentTimeMillis() + timeoutMs;
		Socket current;
		// Returns when the socket is detached, connected, or past the deadline, without saying
		// which. For example, 200 ms allows about four 50 ms sleeps.
		while ((current = getSocket()) != null && !current.isConnected() && System.currentTimeMillis() < deadline)
			{
			Thread.sleep(50);
			}
		}
	//
	//==============================================================
	};
//
// End Of Class
