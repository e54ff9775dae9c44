package qnext.client.server;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ConfigurationProxyCalls;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * A list of service objects that mirrors each PeerConfiguration, PeerClient and PeerService it
 * holds as a child node under a Swing tree root. add and remove keep the tree in step: each node
 * is fetched from the matching proxy class, inserted or detached in the model, and then the list
 * itself is changed. Other element types, such as LiveZonePanel and HTTPApplication, are stored
 * without a tree node but can still be found by identification. Only the overridden methods take
 * the list's lock; inherited ArrayList methods do not.
 */
public class ServiceManager extends ArrayList
	{
	//
	//==============================================================
	//
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(this);
	private GenericTreeModel treeModel = new GenericTreeModel(rootNode);
	//
	//==============================================================
	//
	public GenericTreeModel getTreeModel()
		{
		return treeModel;
		}
	//
	//==============================================================
	//
	public DefaultMutableTreeNode getRootNode()
		{
		return rootNode;
		}
	//
	//==============================================================
	//
	public String toString()
		{
		return "Service Manager";
		}
	//
	//==============================================================
	//
	public synchronized int size()
		{
		return super.size();
		}
	//
	//==============================================================
	//
	public synchronized Object[] toArray()
		{
		return super.toArray();
		}
	//
	//==============================================================
	//
	public synchronized Object get(int index)
		{
		return super.get(index);
		}
	//
	//==============================================================
	//
	public synchronized Object findByIdentification(String identification)
		{
		// Scans in list order and returns the first match, or null. The instanceof chain means an
		// object matching several types is checked under the first one listed.
		for (int lpc = 0; lpc < size(); lpc++)
			{
			Object tmp = get(lpc);
			if (tmp instanceof PeerConfiguration)
				{
				if (((PeerConfiguration)tmp).getIdentification().equals(identification))
					{
					return tmp;
					}
				}
			else if (tmp instanceof PeerClient)
				{
				if (((PeerClient)tmp).getIdentification().equals(identification))
					{
					return tmp;
					}
				}
			else if (tmp instanceof PeerService)
				{
				if (((PeerService)tmp).getIdentification().equals(identification))
					{
					return tmp;
					}
				}
			else if (tmp instanceof LiveZonePanel)
				{
				if (((LiveZonePanel)tmp).getIdentification().equals(identification))
					{
					return tmp;
					}
				}
			else if (tmp instanceof HTTPApplication)
				{
				if (((HTTPApplication)tmp).getIdentification().equals(identification))
					{
					return tmp;
					}
				}
			}
		return null;
		}
	//
	//==============================================================
	//
	public Object lookup(String identification)
		{
		// Same lookup as getTemplate; both delegate to findByIdentification.
		return findByIdentification(identification);
		}
	//
	//==============================================================
	//
	public Object getTemplate(String identification)
		{
		return findByIdentification(identification);
		}
	//
	//==============================================================
	//
	public synchronized boolean add(Object o)
		{
		if (o instanceof PeerConfiguration)
			{
			PeerConfiguration impl = (PeerConfiguration)o;
			DefaultMutableTreeNode treeNode = ConfigurationProxyCalls.getTreeNode(impl);
			// Appending at getChildCount() keeps tree children in the order they were added.
			getTreeModel().insertNodeInto(treeNode, getRootNode(), getRootNode().getChildCount());
			}
		else if (o instanceof PeerClient)
			{
			PeerClient impl = (PeerClient)o;
			DefaultMutableTreeNode treeNode = ClientProxyCalls.getTreeNode(impl);
			getTreeModel().insertNodeInto(treeNode, getRootNode(), getRootNode().getChildCount());
			}
		else if (o instanceof PeerService)
			{
			PeerService impl = (PeerService)o;
			DefaultMutableTreeNode treeNode = ServerServiceMessenger.getTreeNode(impl);
			getTreeModel().insertNodeInto(treeNode, getRootNode(), getRootNode().getChildCount());
			}
		// The element joins the list after its node is in the tree, even for types that get no
		// node.
		return super.add(o);
		}
	//
	//==============================================================
	//
	public synchronized boolean remove(Object o)
		{
		if (o instanceof PeerConfiguration)
			{
			PeerConfiguration impl = (PeerConfiguration)o;
			DefaultMutableTreeNode treeNode = ConfigurationProxyCalls.getTreeNode(impl);
			// The node is detached before the list removal, and the list removal's result is
			// returned.
			getTreeModel().removeNodeFromParent(treeNode);
			}
		else if (o instanceof PeerClient)
			{
			PeerClient impl = (PeerClient)o;
			DefaultMutableTreeNode treeNode = ClientProxyCalls.getTreeNode(impl);
			getTreeModel().removeNodeFromParent(treeNode);
			}
		else if (o instanceof PeerService)
			{
			PeerService impl = (PeerService)o;
			DefaultMutableTreeNode treeNode = ServerServiceMessenger.getTreeNode(impl);
			getTreeModel().removeNodeFromParent(treeNode);
			}
		return super.remove(o);
		}
	//
	//==============================================================
	//
	};
