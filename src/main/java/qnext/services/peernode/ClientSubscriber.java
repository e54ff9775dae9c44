/*
 * Declares what a client plugged into the peer node services must provide: it takes a global state
 * change, moves or removes contacts by uid, reports its names, identifier and protocol, and
 * supplies a file handler for a contact.
 */
package qnext.services.peernode;

import qnext.services.api.ExternalFileHandler;

public interface ClientSubscriber
{
	public final static int STATUS_ONLINE = 0;
	public final static int STATUS_AWAY = 1;
	public final static int STATUS_NA = 2;
	public final static int STATUS_DND = 3;
	public final static int STATUS_BUSY = 4;
	public final static int STATUS_BRB = 5;
	/**
	 * Equals the number of consecutive state codes 0 through 5 declared above.
	 */
	public final static int STATUS_COUNT = 6;
	/**
	 * Sits outside the 0 to STATUS_COUNT-1 range; PeerNodeWrapper.getState returns it for offline,
	 * missing or unrecognised nodes.
	 */
	public final static int STATUS_OFFLINE = 99;

	public void setGlobalState(int state, String message);

	public void moveToFriends(int uid);

	public void removeFriend(int uid, boolean blacklist);

	public void showAddFriend();

	public String getDisplayName();

	public String getClientName();

	public String getIdentifier();

	public String getProtocolName();

	public int getProtocol();

	public ExternalFileHandler getFileHandler(int uid);
}
