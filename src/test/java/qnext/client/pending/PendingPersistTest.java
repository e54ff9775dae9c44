/*
 * Points user.home at a temporary folder and installs the client's security manager around each
 * test, then restores both afterwards. The test builds an account whose contact sits in a group.
 * It saves a pending event and that contact's node event through cookies of a freshly loaded
 * store. It then loads a second store and checks that both events come back. loadStore puts each
 * new store on the server and calls the protected startBackgroundLoad by reflection.
 */
package qnext.client.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.security.AppSecurityManager;
import qnext.client.server.InstanceDataMonitor;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.TestServer;

/**
 * Pending events and the node events of contacts go into the account's persistent store and come
 * back from it the way QnextServer.startServer restores them. The store checks its callers with
 * the client's security manager.
 */
public class PendingPersistTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;
	/**
	 * Null when no security manager was running before; only then does teardown remove the one
	 * installed here.
	 */
	private SecurityManager previous;
	private QnextServer server;

	@Before
	public void installSecurityManager() throws Exception
	{
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		server = TestServer.create();
		// the client's own, as its server installs it, unless one runs already
		previous = System.getSecurityManager();
		if (previous == null) {
			try {
				System.setSecurityManager(new AppSecurityManager(server));
			} catch (UnsupportedOperationException e) {
				// A JVM that refuses security managers throws here, and the test is then skipped
				// instead of failing.
				Assume.assumeNoException("the client needs a JVM that allows a security manager", e);
			}
		}
	}

	@After
	public void removeSecurityManager()
	{
		if (previous == null)
			System.setSecurityManager(null);
		System.setProperty("user.home", home);
	}

	private static InstanceDataMonitor loadStore(QnextServer server) throws Exception
	{
		InstanceDataMonitor store = new InstanceDataMonitor(server);
		// Replacing the server's store on each call means the second load starts empty and sees
		// only what the first store saved.
		TestServer.set(server, "persistentStore", store);
		// startServer's load of the active account's store (protected)
		Method load = InstanceDataMonitor.class.getDeclaredMethod("startBackgroundLoad");
		load.setAccessible(true);
		load.invoke(store);
		return store;
	}

	@Test
	public void pendingAndNodeEventsComeBackFromTheStore() throws Exception
	{
		List calls = new ArrayList();
		// calls records each stub call as its name and argument array; the text 3 messages given
		// by writeNodeEvent is what must come back through readNodeEvent.
		PeerNodeMenu chat = TestServer.stub(PeerNodeMenu.class, calls, "getName", "Chat", "writeNodeEvent", "3 messages");
		server.getExternalNodeMenus().add(chat);
		Account account = new Account(server.getAccountManager());
		account.setUid(1234);
		server.getAccountManager().addItem(account);
		assertTrue(server.getAccountManager().selectItem(1));
		PeerTree tree = account.getPeerTree();
		PeerNode group = new PeerNode(tree, "Work", -103, 6);
		tree.addChild(tree.getFriendsNode(), group);
		PeerNode carol = new PeerNodeClient(tree, "Carol", 77, 22);
		tree.addChild(group, carol);

		InstanceDataMonitor store = loadStore(server);
		PendingManager pending = new PendingManager();
		pending.setServer(server);
		store.setCookie("PendingManager", pending, false);
		PeerNodeEventPersist persist = new PeerNodeEventPersist();
		PeerNodeEventPersist.setServer(server);
		store.setCookie("PeerNodeEventPersist", persist, false);

		// Added before the save so it is written with the store, then removed so that carol holds
		// no events once the save is done.
		carol.event.addAndRefresh(new NodeEvent(chat, "3 messages", 77));
		try {
			// adding a pending event saves the whole store
			pending.add("Chat", 77, "hello");
		} finally {
			carol.event.removeAllEvents();
		}

		store = loadStore(server);
		PendingManager pending2 = new PendingManager();
		pending2.setServer(server);
		// The cookie comes back as an Object[] that add turns into pending events again.
		pending2.add((Object[]) store.getCookie("PendingManager"));
		Object[] events = (Object[]) pending2.getProxyObject();
		assertEquals(1, events.length);
		PendingEvent event = (PendingEvent) events[0];
		assertEquals("Chat", event.getOwner());
		assertEquals(77, event.getUID());
		assertEquals("hello", event.getData());

		calls.clear();
		new PeerNodeEventPersist().add((Object[]) store.getCookie("PeerNodeEventPersist"));
		// The last recorded call must be readNodeEvent with uid 77 and the text that was written
		// for carol.
		Object[] read = (Object[]) calls.get(calls.size() - 1);
		assertEquals("readNodeEvent", read[0]);
		assertEquals(Arrays.asList(Integer.valueOf(77), "3 messages"), Arrays.asList((Object[]) read[1]));
	}
}
