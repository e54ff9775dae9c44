package qnext.client.audience;

import qnext.client.user.PeerNode;

/**
 * Listener for peer drop events.
 *  
 */
public interface PeerDropListener {

    // called with the peer that was dropped
    public void onPeerDropped(PeerNode peer);
}
