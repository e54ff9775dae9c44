/*
 * Models a remote peer client whose endpoint data is a PeerClientData, so most accessors read or
 * write that object through a cast of getData(). copy duplicates the address, session, connect
 * attributes, state, threads, known-peer and super-proxy flag, but not the external node list,
 * zone list or removal flag. refreshIP asks the server for the address, attributes and session id
 * only while the address is still unset.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.zone.ZoneExtension;

public class PeerNodeClient extends PeerNode {

	private PeerNodeChildren peerExternalNodeList = new PeerNodeChildren(this);
	/**
	 * Public and mutable, so callers may change it directly.
	 */
	public PeerZoneList externZoneList = new PeerZoneList(this);	// holds remote peer zone info
	private boolean removeOnConnectionFailure = false;
	
	public PeerNodeClient(final PeerTree context, final String name, final int uid, final int attributes) {
		super(context, name, uid, attributes);
	}

	public PeerNode copy() {
		// The new node gets its own fresh external node list and zone list, and its removal flag
		// starts false.
		final PeerNodeClient peer = new PeerNodeClient(context, getName(), getUID(), getAttributes());
		peer.setIP(getIP());
		peer.setSessionID(getSessionID());
		peer.setConnectAttributes(getConnectAttributes());
		// The status message is passed along with the state because setState stores both together.
		peer.setState(getState(), ((PeerClientData) getData()).getStatusMessage());
		peer.threads.copyFrom(this.threads);
		peer.setKnownPeer(this.isKnownPeer());
		peer.setSuperProxy(this.isSuperProxy());
		return peer;
	}
	
	public PeerNodeChildren getPeerExternalNodeList() {
		return peerExternalNodeList;
	}

	public String getUniqueID() {
		// For uid 42 this yields "PNC: 42".
		return "PNC: " + getUID();
	}
	
	/**
	 * The casts in the accessors rely on the data being the PeerClientData made here.
	 */
	protected Endpoint createData(final String name, final int uid) {
		return new PeerClientData(name, uid);
	}
	
	public PeerNodeEntry getExternalNode(final int uid) {
		return peerExternalNodeList.getChild(uid);
	}
	
	public boolean containsIP(final String ip) {
		// Passing true asks TokenUtil to prune proxy entries before matching, and the match
		// ignores case.
		final String[] remoteIP = getIPList(true);

		for (int i = 0; i < remoteIP.length; i++) {
			if (ip.equalsIgnoreCase(remoteIP[i])) {
				return true;
			}
		}

		return false;
		
	}

	public String getQnextURL(final PeerNodeEntry ext) {
		return ZoneExtension.buildZoneUrl(getUID(), ext.getDisplayName());
	}
	
	public boolean isPeerClient() {
		return true;
	}

	public boolean getRemoveOnConnectionFailure() {
		return removeOnConnectionFailure;
	}

	public void setRemoveOnConnectionFailure(final boolean value) {
		removeOnConnectionFailure = value;
	}

	public String[] getIPList(final boolean pruneproxy) {
		return TokenUtil.splitColon(getIP(), pruneproxy);
	}
	
	public String getIP() {
		return ((PeerClientData) getData()).getIpAddress();
	}
	
	/**
	 * Sets the given string as the address.
	 */
	public void setIP(final String ip) {
		((PeerClientData) getData()).setIpAddress(ip);
	}

	public boolean isSuperProxy() {
		return ((PeerClientData) getData()).isFlagged();
	}
	
	public void setSuperProxy(final boolean b) {
		((PeerClientData) getData()).setFlagged(b);
	}

	public int getConnectAttributes() {
		return ((PeerClientData) getData()).getFlags();
	}
	
	public void setConnectAttributes(final int val) {
		((PeerClientData) getData()).setFlags(val);
	}
	
	public void setState(final int state, final String cause) {
		((PeerClientData) getData()).setLevelAndMessage(state, cause);
	}
	
	public int getState() {
		return ((PeerClientData) getData()).getSupportLevel();
	}

	public String getStateMessage() {
		// An offline node reports the context's offline text instead of its stored message.
		if (!isOnline()) return context.getOfflineText();
		return ((PeerClientData) getData()).getStatusMessage();
	}

	public int getSessionID() {
		return ((PeerClientData) getData()).getSessionID();
	}
	
	public void setSessionID(final int val) {
		((PeerClientData) getData()).setSessionID(val);
	}

	public boolean isIPSet() {
		// The address counts as unset while it still begins with this placeholder prefix.
		return !getIP().startsWith("0.0.0.0-0");
	}

	/**
	 * Refreshes the ip address, attributes and session id of this node.
	 * 
	 * @param srv
	 *            The server used to query the peer.
	 * @return true if able to refresh the remote address.
	 */
	public boolean refreshIP(final QnextServer srv) {
		// When the address is already set, no server call is made and the result is true.
		if (!isIPSet()) {
			// get ip address, attributes and session id
			// of this peer from the server
			
			final ArrayList peers = new ArrayList();
			peers.add(Integer.valueOf(getUID()));

			final QNextServerLayer.ServerResponse resp = srv.serverLayer.userRedirect(peers);
			// Any error code other than 1 means the redirect failed.
			if (resp.getErrorCode() != 1) return false;

			final QNextServerLayer.PulseResponse pulse = (QNextServerLayer.PulseResponse)resp.getServerData();
			if (pulse.peers == null) return false;
			// Only one uid was sent, so any other count of replies is treated as failure.
			if (pulse.peers.length != 1) return false;
			setConnectAttributes(pulse.peers[0].attributes);
			setIP(pulse.peers[0].ipList);
			setSessionID(pulse.peers[0].sessionID);
		}

		// else ip was known already
		return true;
	}

	public boolean getRequiresProxy() {
		// Whether a proxy is needed is decided only by whether the address string is
		// colon-prefixed.
		return TokenUtil.isColonPrefixed(getIP());
	}
	
}
