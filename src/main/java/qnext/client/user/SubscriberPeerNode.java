/*
 * A peer node that takes its display name from a protocol subscriber, keeps that subscriber for
 * getSubscriber, and is marked static right after the super call.
 */
package qnext.client.user;

import qnext.services.peernode.ProtocolSubscriber;

/**
 * A static peer node backed by a protocol subscriber.
 */
public class SubscriberPeerNode extends PeerNode {
	private ProtocolSubscriber subscriber;

	public SubscriberPeerNode( PeerTree tree, ProtocolSubscriber subscriber, int listType ) {
		super( tree, subscriber.getDisplayName(), listType, 2 );
		this.subscriber = subscriber;
		setStatic( true );
	}
	public ProtocolSubscriber getSubscriber() {
		return subscriber;
	}
}
