package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.client.Qnext;
import qnext.client.StartupThread;
import qnext.client.account.LogonDialog;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.stub.redirect.RedirectStandIn;

/**
 * Two clients as peers, each in its own JVM, both signed on at one redirect stand-in: bob listens
 * on the port he reported at logon, alice takes him as a contact and connects to the address the
 * server gives for him. Each side ends with the other bound to the connection, which it does only
 * once the identity sent over the peer link has been verified. Before that, alice's start goes live
 * and asks the server for proxies, which offers bob.
 */
public class PeerConnectionTest {
	@Test
	public void contactIsConnectedAndIdentifiedOnBothSides() throws Exception {
		File ready = File.createTempFile("bob", ".ready");
		ready.delete();
		RedirectStandIn standIn = new RedirectStandIn(0, Files.createTempDirectory("redirect").toFile(), null);
		standIn.start();
		final String devserver = "-Ddevserver=http://127.0.0.1:" + standIn.getPort() + "/redirect";
		FutureTask<Void> bob = new FutureTask<Void>(() -> {
			ServerFixture.runForked(Bob.class, devserver, "-Dpeer.ready=" + ready);
			return null;
		});
		new Thread(bob).start();
		for (int i = 0; i < 600 && !ready.exists() && !bob.isDone(); i++) {
			Thread.sleep(100);
		}
		if (ready.exists()) {
			ServerFixture.runForked(Alice.class, devserver);
		}
		bob.get(200, TimeUnit.SECONDS);
		ready.delete();
		standIn.close();
	}

	/**
	 * A server signed on under a new account, with a free TCP port in its proxy.xml.
	 */
	static QnextServer signOn(String name) throws Exception {
		int port = ServerFixture.freePort();
		new File(QnextServer.getDataDirectory()).mkdirs();
		Files.write(Paths.get(QnextServer.getDataDirectory() + "proxy.xml"), ("<qnext><connection><configure>false</configure><static><port><tcp>" + port
			+ "</tcp><udp>" + (port + 2) + "</udp></port></static><http><monitor>false</monitor></http></connection></qnext>").getBytes("UTF-8"));
		final QnextServer server = ServerFixture.server();
		Field field = Qnext.class.getDeclaredField("server");
		field.setAccessible(true);
		field.set(server.qnextApp, server);
		new File("language").mkdir();
		Files.copy(Paths.get(System.getProperty("fixture.dist"), "../language/qnext.default.xml"), Paths.get("language/qnext.default.xml"));
		server.skin.registry.loadLanguage("qnext");

		int uid = ((Integer) server.serverLayer.accountRegister(name, "secret").getServerData()).intValue();
		Account account = new Account(server.getAccountManager());
		server.getAccountManager().addAccount(account);
		account.setName(name);
		account.setUid(uid);
		final AtomicReference<LogonDialog> logon = new AtomicReference<LogonDialog>();
		SwingUtilities.invokeAndWait(() -> logon.set(new LogonDialog(server)));
		assertEquals(1, logon.get().logon(account, "secret"));
		// as the start puts the account's own node among the contacts
		PeerTree tree = account.getPeerTree();
		tree.addChild(tree.getFriendsNode(), new PeerNodeClient(tree, name, uid, 22));
		return server;
	}

	/** Waits up to a minute for a peer of the uid to be bound to a live connection. */
	static boolean waitOnline(PeerTree tree, int uid) throws Exception {
		for (int i = 0; i < 600; i++) {
			PeerNode node = tree.findNodeByUid(uid);
			if (node != null && node.isOnline()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static class Bob {
		@Test
		public void aliceIsIdentifiedThroughTheServer() throws Exception {
			QnextServer server = signOn("bob");
			server.acquireBasePort();
			server.connectionManager.setAllEnabled(false);
			new File(System.getProperty("peer.ready")).createNewFile();
			// alice signs on after bob, so her account is the next one
			int alice = server.getAccountManager().getUid() + 1;
			assertTrue(waitOnline(server.getAccountManager().getActiveAccount().getPeerTree(), alice));
		}
	}

	public static class Alice {
		@Test
		public void bobIsConnectedAtTheAddressTheServerGives() throws Exception {
			QnextServer server = signOn("alice");
			int bob = server.getAccountManager().getUid() - 1;
			// the start goes live and asks the server for proxies: bob, signed on, is one
			Thread start = new StartupThread(server);
			start.start();
			start.join(60000);
			assertNotNull(server.getStatusChecker().findProxy(bob));
			// as the contact list adds a friend
			PeerTree tree = server.getAccountManager().getActiveAccount().getPeerTree();
			PeerNodeClient node = (PeerNodeClient) tree.createNode("bob", bob, 22, true);
			node.setKnownPeer(true);
			assertTrue(node.refreshIP(server));
			tree.addChild(tree.getFriendsNode(), node);

			server.connectAllPeers(false, 1, false);
			assertTrue(waitOnline(tree, bob));
		}
	}
}
