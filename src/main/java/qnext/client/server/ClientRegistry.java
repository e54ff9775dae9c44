/*
 * Keeps the list of Zone objects and mirrors each one into the controller's tree model under the
 * root node. Lookups scan the synchronized list while holding its lock. Adds and removals update
 * both the list and the tree, and tree edits are made while holding the tree model's monitor.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientRegistry
	{
	private PeerConnectionManager host;
	private final List clients = Collections.synchronizedList(new ArrayList());
	
	public ClientRegistry(PeerConnectionManager context)
		{
		host = context;
		}

	public QnextServer getContext()
		{
		return host.getController();
		}

	public int size()
		{
		return clients.size();
		}

	public Object[] getAll()
		{
		return clients.toArray();
		}

	public Zone getByIndex(int location)
		{
		return (Zone)clients.get(location);
		}

	/**
	 * Case-insensitive name match; the first hit wins, and null is returned if there is none.
	 */
	public Zone findByName(String name)
		{
		synchronized (clients)
			{
			for (int lpc = 0; lpc < clients.size(); lpc++)
				{
				Zone tmp = (Zone)clients.get(lpc);
				if (tmp.getName().compareToIgnoreCase(name) == 0)
					{
					return tmp;
					}
				}
			return null;
			}
		}

	public Zone findById(int id)
		{
		synchronized (clients)
			{
			for (int lpc = 0; lpc < clients.size(); lpc++)
				{
				Zone tmp = (Zone)clients.get(lpc);
				if (tmp.getId() == id)
					{
					return tmp;
					}
				}
			return null;
			}
		}

	public boolean addClient(String name, int id)
		{
		// Ids are unique: a second add with an existing id is refused with false and nothing is
		// created.
		if (findById(id) != null)
			{
			return false;
			}
		
		Zone newClient = new Zone(this, name, id);
		clients.add(newClient);
		synchronized (getContext().getTreeModel())
			{
			// The new node goes in at the index the zone just took at the end of the list, which
			// keeps tree order in step with list order.
			getContext().getTreeModel().insertNodeInto(newClient.getTreeNode(), getContext().getRootNode(), clients.size() - 1);
			}
		return true;
		}

	public boolean removeClient(Zone client)
		{
		synchronized (getContext().getTreeModel())
			{
			getContext().getTreeModel().removeNodeFromParent(client.getTreeNode());
			}
		return clients.remove(client);
		}
	
	public boolean reassignThread(Zone current, PeerThread thread, int destinationID)
		{
		// Returns false without moving anything when the id is unknown or names the current zone.
		Zone destination = findById(destinationID);
		if (destination == null)
			{
			return false;
			}
		if (destination == current)
			{
			return false;
			}
		
		current.containsThread(thread);
		destination.addThread(thread);
		return true;
		}
	
	};
	
// END
