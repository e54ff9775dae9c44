/*
 * Keeps a list of super proxy IP strings for one server, matched by string equality, with each
 * method holding the object's lock. Adding an IP already present and removing one that is absent
 * change nothing. When the server has the "proxy" debug token, adds, duplicate adds and removals
 * are printed.
 */
package qnext.client.proxy2;

import java.util.ArrayList;
import java.util.List;

import qnext.client.server.QnextServer;

public class ProxyAddressTracker
{
	/**
	 * Holds IP strings, with at most one copy of each because addSuperProxy checks before adding.
	 */
	private List superProxyIps = new ArrayList();
	private QnextServer server;


	protected ProxyAddressTracker(QnextServer server)
	{
		this.server = server;
	}

	public synchronized void addSuperProxy(String ip)
	{
		if (!superProxyIps.contains(ip))
		{
			if (server.hasDebugToken("proxy"))
				System.out.println("Adding super proxy IP: " + ip);
			superProxyIps.add(ip);
		}
		else if (server.hasDebugToken("proxy"))
		{
			System.out.println("Attempt to add existing super proxy IP: " + ip);
		}
	}

	public synchronized void removeSuperProxy(String ip)
	{
		if (superProxyIps.contains(ip))
		{
			if (server.hasDebugToken("proxy"))
				System.out.println("Removing super proxy IP: " + ip);
			superProxyIps.remove(ip);
		}
	}

	public synchronized boolean isSuperProxy(String ip)
	{
		return superProxyIps.contains(ip);
	}

}
