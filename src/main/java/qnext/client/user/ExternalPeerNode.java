package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.services.peernode.PeerNodeSubscriber;

/**
 * peer node backed by a PeerNodeSubscriber; name, online state, known flag and icon are read from
 * the subscriber on every call
 */
public final class ExternalPeerNode extends PeerNode
{
	// variables

	private PeerNodeSubscriber subscriber;

	// interface

	public ExternalPeerNode(PeerTree owner, PeerNodeSubscriber subscriber, int pid)
	{
		// create this peer node as an instance of our superclass
		super(owner, subscriber.getDisplayName(), pid, 2);

		// store our subscriber that we represent locally
		this.subscriber = subscriber;

		// mark subscriber peers as static
		this.setStatic(true);
	}

	public PeerNodeSubscriber getSubscriber()
	{
		return this.subscriber;
	}

	public boolean isExternalClient()
	{
		return true;
	}

	/**
	 * example: client name "abc" and identifier 7 give "PNX: abc:7"
	 */
	public String getUniqueID()
	{
		// compute and return our unique id that identifies this node
		return "PNX: " + this.subscriber.getClient().getClientName()
			+ ":" + this.subscriber.getIdentifier();
	}

	static public boolean isSubscriberId(int nodeid)
	{
		// accepts -1000 down to -99999 inclusive; -1000 is a subscriber id, -100000 and any
		// non-negative id are not
		return ((nodeid <= -1000) && (nodeid > -100000));
	}

	public String toString()
	{
		// return the name we should show in our UI as a user
		return this.getName();
	}

	public String getName()
	{
		// fetch and return the display name from our subscriber
		return this.subscriber.getDisplayName();
	}

	public boolean isOnline()
	{
		// fetch and return our online flag from the subscriber we represent
		return this.subscriber.isOnline();
	}

	public boolean isKnownPeer()
	{
		// fetch and return our known peer from the subscriber we represent
		return this.subscriber.isKnown();
	}

	public ImageIcon getStateIcon()
	{
		// fetch and return the state icon for the subscriber
		return this.subscriber.getStateIcon();
	}
}
