package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Assume;
import org.junit.Test;

import qnext.client.server.parser.HTTPData;

public class BanManagerTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		/**
		 * Peers that connect and hang up with no protocol line are failures; after twelve the
		 * listener closes the address's connections unread.
		 */
		@Test
		public void failingPeerIsShutOutAtTheListener() throws Exception {
			QnextServer server = ServerFixture.server();
			Assume.assumeFalse("the local address is never banned", "127.0.0.1".equals(server.getConnectionSettings().getLocalAddress()));
			int port = ServerFixture.freePort();
			assertTrue(server.connectionManager.addConnection(port, false));
			server.connectionManager.setAllEnabled(false);

			for (int i = 0; i < 12; i++) {
				new Socket("127.0.0.1", port).close();
			}
			long deadline = System.currentTimeMillis() + 10000;
			while (!server.contactFilter.isBanned("127.0.0.1") && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(server.contactFilter.isBanned("127.0.0.1"));
			Socket socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(2000);
			assertEquals(-1, socket.getInputStream().read());
			socket.close();
		}

		/**
		 * Failures count against the address only on connections it opened and that got no
		 * parser; a parsed connection clears the count.
		 */
		@Test
		public void onlyUnparsedIncomingFailuresCount() throws Exception {
			BanManager bans = new BanManager(ServerFixture.server());
			Socket[] pair = ServerFixture.socketPair();
			PeerThread outgoing = ServerFixture.thread(pair[0], true);
			PeerThread incoming = ServerFixture.thread(pair[1], false);
			PeerThread parsed = ServerFixture.thread(pair[1], false);
			parsed.setParser(new HTTPData());

			for (int i = 0; i < 24; i++) {
				bans.recordFailure(outgoing);
			}
			for (int i = 0; i < 11; i++) {
				bans.recordFailure(incoming);
			}
			bans.recordFailure(parsed);
			for (int i = 0; i < 11; i++) {
				bans.recordFailure(incoming);
			}
			assertFalse(bans.isBanned(incoming));
			bans.recordFailure(incoming);
			assertTrue(bans.isBanned("127.0.0.1"));
			pair[0].close();
		}
	}
}
