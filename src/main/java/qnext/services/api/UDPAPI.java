/*
 * Thin wrapper over a UDPManager that lets services register a UDPInterface under a class id, open
 * and close sessions, set a session's send buffer size and callback, and send bytes. Each method
 * forwards to a single manager call and returns its result, and the id returned by
 * initializeSession is the sid the other methods take.
 */
package qnext.services.api;

import qnext.client.udp.UDPManager;

public class UDPAPI
{
	private UDPManager manager = null;

	public UDPAPI(UDPManager manager)
	{
		this.manager = manager;
	}

	public synchronized void registerClient(String classID, UDPInterface component)
	{
		manager.register(classID, component);
	}

	public synchronized void unregisterClient(String classID)
	{
		manager.unregister(classID);
	}

	/**
	 * Only registration, unregistration and session start are synchronized on this wrapper; the
	 * per-session calls below are not.
	 */
	public synchronized int initializeSession(int serverPort, String hostname, boolean accepting)
	{
		return manager.startSessionFor(serverPort, hostname, accepting);
	}

	public boolean closeSession(int sid)
	{
		return manager.closeSession(sid);
	}

	public boolean isInitiator(int sid)
	{
		return manager.isValidPort(sid);
	}

	public boolean setSessionBufferSize(int sid, int bufferSize)
	{
		return manager.setSendBufferSize(sid, bufferSize);
	}

	public boolean setSessionInterface(int sid, UDPInterface cb)
	{
		return manager.setSessionCallback(sid, cb);
	}

	public boolean broadcast(int sid, byte[] data, int off, int len, boolean compress)
	{
		return manager.sendData(sid, data, off, len, compress);
	}

	public boolean broadcast(int sid, byte[] data, int off, int len)
	{
		return manager.sendSlice(sid, data, off, len);
	}

	public boolean broadcast(int sid, byte[] data, boolean compress)
	{
		return manager.sendBuffer(sid, data, compress);
	}

	public boolean broadcast(int sid, byte[] data)
	{
		return manager.sendBytes(sid, data);
	}
}
