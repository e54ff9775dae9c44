/*
 * Keeps the PortListener for each added port in a synchronized list and applies bulk actions to
 * them: holding, shutdown and lookup by port. It also owns the ClientRegistry tree model, which
 * refreshLists fills with three fixed entries plus the current account's zones. Loops that index
 * into the list hold its lock. Shutdowns instead work from a snapshot or take the head element
 * each time.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.user.PeerZone;
import qnext.client.user.ZoneManager;

public final class PeerConnectionManager
{
	private final List connections = Collections.synchronizedList(new ArrayList());
	private QnextServer controller = null;
	private ClientRegistry treeModel = null;

	public PeerConnectionManager(QnextServer controller)
	{
		this.controller = controller;
		treeModel = new ClientRegistry(this);
	}

	public QnextServer getController()
	{
		return controller;
	}

	public ClientRegistry getTreeModel()
	{
		return treeModel;
	}

	public synchronized void setAllEnabled(boolean state)
	{
		synchronized (connections)
		{
			for (int i = 0; i < connections.size(); i++)
			{
				((PortListener)connections.get(i)).setHolding(state);
			}
		}
	}

	public void disposeAll()
	{
		// Shuts down from a copy, so listeners leaving the list during shutdown do not upset the
		// loop.
		Object[] drain = connections.toArray();
		
		for (int i = 0; i < drain.length; i++)
		{
			((PortListener)drain[i]).shutdown();
		}
	}

	public int getConnectionCount()
	{
		return connections.size();
	}

	public PortListener findConnection(int port)
	{
		synchronized (connections)
		{
			for (int i = 0; i < connections.size(); i++)
			{
				PortListener listener = (PortListener)connections.get(i);
				if (listener.getPort() == port)
				{
					return listener;
				}
			}
			return null;
		}
	}

	public synchronized void refreshLists()
	{
		// The fixed entries use ids 0 to 2, and each zone follows under its own uid.
		treeModel.addClient("Limbo", 0);
		treeModel.addClient("Known Peers", 1);
		treeModel.addClient("Unknown Peers", 2);

		ZoneManager peerZones = getController().getAccountManager().getCurrentAccount().getZoneManager();
		for (int i = 0; i < peerZones.getZoneCount(); i++)
		{
			PeerZone zone = peerZones.getZone(i);
			treeModel.addClient(zone.getName(), zone.getUid());
		}
	}

	public synchronized boolean addConnection(int port, boolean useThreading)
	{
		try
		{
			PortListener listener = new PortListener(this, port, useThreading);
			// The listener joins the list before it is started, so it stays in the list even when
			// startAndWait returns false. An exception anywhere makes the method return false.
			connections.add(listener);
			return listener.startAndWait();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public synchronized void closeAllConnections()
	{
		// The loop ends only if each shutdown removes its listener from the list, for example
		// through removeConnection. Otherwise the same head element would be taken again.
		while(connections.size() > 0)
		{
			PortListener listener = (PortListener)connections.get(0);
			listener.shutdown();
		}
	}

	public boolean removeConnection(PortListener listener)
	{
		return connections.remove(listener);
	}
}
