package qnext.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.user.TestServer;

/**
 * A peer's zone search reaching this client: the cache searches the zones shared with that peer
 * and answers once no other peer is left to ask.
 */
public class SearchCacheTest
{
	private QnextServer server;
	private Account account;

	@Test
	public void peersFindTheSearchableZonesSharedWithThem() throws Exception
	{
		server = TestServer.create();
		account = new Account(server.getAccountManager());
		account.setName("me");
		account.setUid(1000);
		server.getAccountManager().selectItem(server.getAccountManager().addAccount(account));
		PeerTree peers = account.getPeerTree();
		PeerNode work = new PeerNode(peers, "Work", -103, 38);
		peers.addChild(peers.getFriendsNode(), work);
		PeerNode bob = peers.createNode("bob", 7, 22, true);
		peers.addChild(work, bob);
		// Shared with the peer's group or the peer; the last two are not searchable or not shared
		zone("Photos", "Summer at the BEACH", "sun", true, work);
		zone("Notes", "", "beach plans", true, bob);
		zone("Diary", "beach", "", false, work);
		zone("House", "beach house", "", true, null);

		SearchManager manager = new SearchManager(server);
		SearchRequest request = request(manager, 1, " Beach", SearchObject.TYPE_REMOTE);
		assertTrue(manager.handleRequest(request, null));
		awaitClosed(request);
		// The peer's own zones come before its group's
		assertEquals("me/1000/Notes/ \nme/1000/Photos/Summer at the BEACH\n", request.getLocalZoneList());

		// Passed on to the other peers: none is online, so it ends with the local answer
		request = request(manager, 2, "sun", SearchObject.TYPE_PROPAGATE);
		manager.handleRequest(request, null);
		awaitClosed(request);
		assertEquals("me/1000/Photos/Summer at the BEACH\n", request.getLocalZoneList());
		assertEquals(0, request.getPropogateCount());
	}

	private void zone(String name, String description, String keywords, boolean searchable, PeerNode sharedWith)
	{
		PeerZone zone = new PeerZone(server);
		zone.setName(name);
		zone.setUid(account.getZones().allocateId());
		zone.getInfo().setDescription(description);
		zone.getInfo().setTags(keywords);
		zone.getInfo().setSearchActive(searchable);
		account.getZones().addZone(zone);
		if (sharedWith != null)
			sharedWith.zones.setZone(zone.getUid(), true);
	}

	/** A search as the peer with uid 7 sends it. */
	private static SearchRequest request(SearchManager manager, int id, String text, int type)
	{
		SearchObject search = new SearchObject(id, manager);
		search.start(type, text);
		return new SearchRequest(search, 7);
	}

	private static void awaitClosed(SearchRequest request) throws InterruptedException
	{
		for (int i = 0; i < 100 && !request.isClosed(); i++)
			Thread.sleep(50);
		assertTrue(request.isClosed());
	}
}
