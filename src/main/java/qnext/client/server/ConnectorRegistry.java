/*
 * Holds the PeerRequest objects created for numeric ids, with every list operation synchronized on
 * the registry. createConnector builds and registers a request, findById returns the first one
 * with a given id, and removeExpired drops requests that report themselves expired. The
 * Request-named methods are thin aliases that delegate to the Connector-named ones.
 */
package qnext.client.server;

import java.util.ArrayList;

//
public class ConnectorRegistry
	{
	private ArrayList connectors = new ArrayList();
	private QnextServer context;
	//
	//==============================================================
	//
	public ConnectorRegistry(QnextServer context)
		{
		this.context = context;
		}
	//
	//==============================================================
	//
	public synchronized QnextServer getContext()
		{
		return context;
		}
	//
	//==============================================================
	//
	public synchronized PeerRequest findById(int id)
		{
		// Linear scan; createConnector does not check for an existing id, so when ids repeat the
		// oldest request wins.
		for (int lpc = 0; lpc < connectors.size(); lpc++)
			{
			PeerRequest temp = (PeerRequest)connectors.get(lpc);
			if (temp.getId() == id)
				{
				return temp;
				}
			}
		return null;
		}
	//
	//==============================================================
	//
	public synchronized void removeExpired()
		{
		// Iterates a snapshot array, so removing entries during the loop does not shift the
		// indices being walked.
		Object[] tmp = connectors.toArray();
		for (int lpc = 0; lpc < tmp.length; lpc++)
			{
			PeerRequest socket = (PeerRequest)tmp[lpc];
			if (socket.isExpired())
				{
				System.err.println("Removing expired connector: (Reason-" + socket.getType() + " Thread Reference-" + socket.getThread() + ")");
				// Removal goes through the synchronized removeConnector, which re-enters the
				// monitor already held here.
				removeConnector(socket);
				}
			}
		}
	//
	//==============================================================
	//
	public synchronized PeerRequest createConnector(int id)
		{
		PeerRequest connector = new PeerRequest(this, id);
		connectors.add(connector);
		return connector;
		}
	//
	//==============================================================
	//
	public synchronized boolean removeConnector(PeerRequest connector)
		{
		return connectors.remove(connector);
		}
	//
	//==============================================================
	//
	public PeerRequest createRequest(int id)
		{
		return createConnector(id);
		}
	//
	//==============================================================
	//
	public PeerRequest findRequest(int id)
		{
		return findById(id);
		}
	//
	//==============================================================
	//
	public boolean removeRequest(PeerRequest connector)
		{
		return removeConnector(connector);
		}
	//
	//==============================================================
	//
	};
//
// END
