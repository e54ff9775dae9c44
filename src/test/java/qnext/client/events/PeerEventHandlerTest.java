package qnext.client.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.TestServer;

/**
 * Friend list events go through the server's event bus to the selected account's group order,
 * and tell which changes the central server must learn of.
 */
public class PeerEventHandlerTest
{
	@Test
	public void groupEventsReachTheSelectedAccountsGroupOrder() throws Exception
	{
		QnextServer server = TestServer.create();
		Account account = new Account(server.getAccountManager());
		server.getAccountManager().addItem(account);
		server.getAccountManager().selectItem(1);

		server.peerEvents.postEvent(new FriendEvent("Work", -103, FriendEvent.GROUP_ADDED));
		server.peerEvents.postEvent(new FriendEvent("Home", -103, FriendEvent.GROUP_ADDED));
		server.peerEvents.postEvent(new FriendEvent("Work", "Job", -103, FriendEvent.GROUP_RENAMED));
		server.peerEvents.postEvent(new FriendEvent("Carol", 77, FriendEvent.FRIEND_ADDED));
		assertArrayEquals(new String[] {"Job", "Home"}, account.getGroupList().getNames());

		server.peerEvents.postEvent(new FriendEvent("Home", -103, FriendEvent.GROUP_REMOVED));
		assertArrayEquals(new String[] {"Job"}, account.getGroupList().getNames());
	}

	@Test
	public void onlyListChangesOfQnextContactsUpdateTheServer()
	{
		assertTrue(new FriendEvent(77, FriendEvent.FRIEND_ADDED).isServerUpdateRequired());
		assertTrue(new FriendEvent("Work", -103, FriendEvent.GROUP_REMOVED).isServerUpdateRequired());
		// an IM contact of a plug-in is not on the server's list
		assertFalse(new FriendEvent(-1000, FriendEvent.FRIEND_ADDED).isServerUpdateRequired());
		assertFalse(new FriendEvent(77, FriendEvent.STATE_CHANGE).isServerUpdateRequired());
	}
}
