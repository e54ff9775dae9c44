package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The contact tree model: groups and contacts under Friends, a contact moved between groups the
 * way the contact list does it (copy into the new group, remove from the old), and the zones a
 * contact or group shares.
 */
public class PeerTreeTest
{
	private PeerTree tree;
	private PeerNode family;
	private PeerNode work;
	private PeerNode carol;

	@Before
	public void buildTree()
	{
		tree = new Account(null).getPeerTree();
		family = new PeerNode(tree, "Family", -103, 6);
		work = new PeerNode(tree, "Work", -103, 6);
		carol = new PeerNodeClient(tree, "Carol", 77, 22);
		assertTrue(tree.addChild(tree.getFriendsNode(), family));
		assertTrue(tree.addChild(tree.getFriendsNode(), work));
		assertTrue(tree.addChild(family, carol));
	}

	@Test
	public void contactMovesBetweenGroupsAndLeavesWhenRemoved()
	{
		// a group name or a uid is taken only once per parent
		assertFalse(tree.addChild(tree.getFriendsNode(), new PeerNode(tree, "WORK", -103, 6)));
		assertFalse(tree.addChild(family, new PeerNodeClient(tree, "Other", 77, 22)));

		PeerNode moved = tree.createNode("Carol", 77, 22, true);
		assertTrue(tree.addChild(work, moved));
		// both nodes of the uid share one record while attached
		moved.setName("Caroline");
		assertEquals("Caroline", carol.getName());

		assertTrue(tree.attachChild(family, carol));
		assertNull(family.findChild(77));
		assertSame(moved, tree.findNodeByUid(77));
		assertTrue(moved.isKnownPeer());
		assertEquals("Caroline", tree.getState().getHandler(77).getName());

		assertTrue(tree.attachChild(work, moved));
		assertEquals(0, tree.getNodesByUid(77).size());
		assertNull(tree.getState().getHandler(77));
	}

	@Test
	public void offlineContactKeepsItsStatusMessageWhenMoved()
	{
		((PeerNodeClient) carol).setState(1, "Gone fishing");
		assertTrue(tree.addChild(work, tree.createNode("Carol", 77, 22, true)));
		assertEquals("Gone fishing", ((PeerClientData) carol.getData()).getStatusMessage());
	}

	@Test
	public void zoneSharingCoversEveryNodeOfTheUidAndGroupMembers()
	{
		PeerNode copy = tree.createNode("Carol", 77, 22, true);
		tree.addChild(work, copy);

		carol.zones.setZone(100, true);
		assertTrue(copy.zones.hasZone(100));
		copy.zones.setZone(100, false);
		assertFalse(carol.zones.hasZone(100));

		tree.setZoneRecursive(family, 101, true);
		assertTrue(family.zones.hasZone(101));
		assertTrue(copy.zones.hasZone(101));
		assertFalse(work.zones.hasZone(101));

		// a node without the share attribute shares nothing
		PeerNode plain = new PeerNodeClient(tree, "Plain", 88, 2);
		tree.addChild(work, plain);
		assertFalse(plain.zones.setZone(100, true));
		assertEquals(0, plain.zones.getZoneCount());
	}
}
