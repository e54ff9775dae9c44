/*
 * Pairs a peer node with the zone it is to be invited to; both values are set in the constructor
 * and only read afterwards.
 */
package qnext.client.audience;

import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;

/**
 * Pair of client node and zone to send to.
 *  
 */
public final class InviteTarget {

    private PeerNode node = null;
    private PeerZone qcast = null;

    public InviteTarget(PeerNode node, PeerZone qcast) {
        this.node = node;
        this.qcast = qcast;
    }

    public PeerNode getNode() {
        return node;
    }

    public PeerZone getQcast() {
        return qcast;
    }
}
