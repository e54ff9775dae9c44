/*
 * Wraps one node of the current account's peer tree so callers can query and change it by uid or
 * by node reference. Tree changes look up the peer tree from the account manager on each call and
 * then act on the held node. Most getters check for a missing node and fall back to false, 0, an
 * empty array, offline status or the skin's "node.unknown" text. getState chooses what to report
 * by the node's kind.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServer;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.SubscriberPeerNode;
import qnext.client.user.ExternalPeerNode;

public final class PeerNodeWrapper
{
	private QnextServer client;
	private PeerNode peernode;

	public PeerNodeWrapper(QnextServer client, int uid)
	{
		this.client = client;

		// The lookup may leave peernode null. The getters allow for that, but addChild, remove,
		// update, resort and getChildCount use the node directly, so they need nodeExists() to be
		// true first.
		peernode = client.getAccountManager().getCurrentAccount().getPeerTree().findNodeByUid(uid);
	}

	public PeerNodeWrapper(QnextServer client, PeerNode peernode)
	{
		this.client = client;

		this.peernode = peernode;
	}

	public boolean addChild(PeerNodeWrapper tw)
	{
		PeerTree peertree = client.getAccountManager().getCurrentAccount().getPeerTree();

		peertree.getProtocolsNode();

		return peertree.addChild(peernode, tw.peernode);
	}

	public boolean remove()
	{
		PeerTree peertree = client.getAccountManager().getCurrentAccount().getPeerTree();

		return peertree.attachChild(peernode.getParent(), peernode);
	}

	public void update()
	{
		PeerTree peertree = client.getAccountManager().getCurrentAccount().getPeerTree();

		peertree.getTreeModel().nodeChanged(peernode.getNode());
	}

	public void resort()
	{
		PeerTree peertree = client.getAccountManager().getCurrentAccount().getPeerTree();

		peertree.getTreeModel().resortNode(peernode.getNode());
	}

	// Tree structure

	public int getChildCount()
	{
		return peernode.getChildCount();
	}

	public PeerNodeWrapper getParent()
	{
		if (peernode == null)
		{
			return null;
		}

		if (peernode.getParent() == null)
		{
			return null;
		}

		// Each call builds a new wrapper, so two wrappers for the same parent are not the same
		// object.
		return new PeerNodeWrapper(client, peernode.getParent());
	}

	public String toString()
	{
		return peernode == null ? "???" : peernode.toString();
	}

	public boolean nodeExists()
	{
		return peernode != null;
	}

	public boolean isOnline()
	{
		return peernode != null ? peernode.isOnline() : false;
	}

	public boolean isKnown()
	{
		return peernode != null ? peernode.isKnownPeer() : false;
	}

	public boolean isGroup()
	{
		return peernode != null ? peernode.isGroup() : false;
	}

	public int getUID()
	{
		return peernode != null ? peernode.getUID() : 0;
	}

	public boolean isQnextClient()
	{
		return peernode != null ? peernode.isPeerClient() : false;
	}

	public boolean isEmailClient()
	{
		return peernode != null ? peernode.isEmailClient() : false;
	}

	public boolean isProtocolNode()
	{
		// instanceof is false for null, so a missing node needs no separate check here or in
		// isExternalNode.
		return (peernode instanceof SubscriberPeerNode);
	}

	public boolean isExternalNode()
	{
		return (peernode instanceof ExternalPeerNode);
	}

	public PeerNodeSubscriber getPeerNodeSubscriber()
	{
		if (isExternalNode())
		{
			return ((ExternalPeerNode) peernode).getSubscriber();
		}
		else
		{
			return null;
		}
	}

	public ProtocolSubscriber getClientSubscriber()
	{
		if (isProtocolNode())
		{
			return ((SubscriberPeerNode) peernode).getSubscriber();
		}
		else
		{
			return null;
		}
	}

	public String getEmail()
	{
		// The isEmailClient check comes before the cast to EmailContact.
		if (peernode != null && peernode.isEmailClient())
		{
			return ((EmailContact) peernode).getEmail();
		}
		else
		{
			return client.skin.findStringTableEntry("node.unknown");
		}
	}

	public String getName()
	{
		return peernode != null ? peernode.getName() : client.skin.findStringTableEntry("node.unknown");
	}

	public String getToolTip()
	{
		return client.qnextApp.getUserTree().getNodeText(peernode);
	}

	public Object[] getEvents()
	{
		// A missing node gives an empty array rather than null, so callers can loop over the
		// result without checking it.
		return peernode != null ? peernode.event.toArray() : new Object[0];
	}

	/**
	 * Email contacts give 0. A Qnext client gives STATUS_OFFLINE when offline and its own state
	 * when online. An external client gives its subscriber's state. A missing node or any other
	 * kind falls through to STATUS_OFFLINE.
	 */
	public int getState()
	{
		if (peernode != null)
		{
			if (peernode.isEmailClient())
			{
				return 0;
			}
			else if (peernode.isPeerClient())
			{
				if (!peernode.isOnline())
				{
					return ClientSubscriber.STATUS_OFFLINE;
				}
				else
				{
					return ((PeerNodeClient) peernode).getState();
				}
			}
			else if (peernode.isExternalClient())
			{
				return ((ExternalPeerNode) peernode).getSubscriber().getState();
			}
		}

		return ClientSubscriber.STATUS_OFFLINE;
	}

	public ImageIcon getStateIcon(boolean selected)
	{
		return client.getContactsPanel().getNodeIcon(peernode, selected);
	}
}
