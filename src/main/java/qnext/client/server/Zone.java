/*
 * Groups peer connection threads under one named, numbered entry of a ClientRegistry, and offers a
 * tree node that wraps the zone itself for display. Threads and new socket connections are passed
 * to the zone's PeerThreadList, and the controller is reached through the parent registry.
 */
package qnext.client.server;

import java.net.Socket;

import javax.swing.tree.DefaultMutableTreeNode;

public class Zone
{
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
	private PeerThreadList zoneContents = new PeerThreadList(this);
	private String name = null;
	private int id = 0;
	private ClientRegistry parent = null;
	
	public QnextServer getController()
	{
		return parent.getContext();
	}
	
	public Zone(ClientRegistry parent, String name, int id)
	{
		this.parent = parent;
		this.name = name;
		this.id = id;
	}
	
	public ClientRegistry getParent()
	{
		return parent;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getId()
	{
		return id;
	}
	
	public DefaultMutableTreeNode getTreeNode()
	{
		return treeNode;
	}
	
	public Object[] getChildren()
	{
		return zoneContents.toArray();
	}
	
	public String toString()
	{
		return "Zone [" + id + "]: " + name;
	}
	
	public void close()
	{
		// The contents' startAll runs before the zone is removed from its parent registry.
		zoneContents.startAll();
		parent.removeClient(this);
	}
	
	public void addThread(PeerThread t)
	{
		zoneContents.addExistingThread(t);
	}
	
	public boolean containsThread(PeerThread t)
	{
		// Returns the result of zoneContents.removeThread(t), so the list is asked to remove t,
		// not only to look for it.
		return zoneContents.removeThread(t);
	}

	public boolean connect(Socket socket, boolean isSSL, int uid, boolean offline, int uidFriendTable, qnext.client.user.PeerAddress addr)
	{
		return zoneContents.addConnection(socket, isSSL, uid, offline, uidFriendTable, addr);
	}
}
