/*
 * Checks two parts of QnextServer in a child JVM started by runForked, using ServerFixture's
 * server. createDataParser chooses a parser from the first line a connection sends, and the
 * server's start loads service jars from services/ only when the verification registry marks them
 * verified.
 */
package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

import qnext.client.internal.PeerDataParser;
import qnext.client.security.AppSecurityManager;
import qnext.client.server.parser.HTTPData;
import qnext.client.server.parser.PeerData;

public class QnextServerTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		@Test
		public void firstLinePicksAFreshParser() throws Exception {
			QnextServer server = ServerFixture.server();
			Socket[] pair = ServerFixture.socketPair();
			PeerThread thread = ServerFixture.thread(pair[1], false);

			PeerDataParser peer = server.createDataParser(thread, "QN-I:UTF-16");
			assertTrue(peer instanceof PeerData);
			// A second call gives a new PeerData object, so parsers are never shared between
			// connections.
			assertNotSame(peer, server.createDataParser(thread, "QN-R:UTF-16"));
			assertTrue(server.createDataParser(thread, "GET /index.html HTTP/1.1") instanceof HTTPData);
			// A plain HTTP request line and a QNHTTPAPPL line both get the HTTP parser.
			assertTrue(server.createDataParser(thread, "QNHTTPAPPL:0:key:80") instanceof HTTPData);
			// An unrecognised first line gets no parser.
			assertNull(server.createDataParser(thread, "HELLO"));
			pair[0].close();
		}

		/**
		 * With no jar keys no signature verifies: a new unsigned jar is refused; only the one the
		 * saved registry knows as verified is loaded.
		 */
		@Test
		public void unsignedServiceJarIsRefused() throws Exception {
			QnextServer server = ServerFixture.server();
			String services = new File("services").getAbsolutePath() + "/";
			AppSecurityManager.VerificationRegistry registry = server.getSecurityManager().getVerificationRegistry();

			// Only known.jar was loaded: plugin.jar stays at state 0, while known.jar keeps the
			// state 1 that the fixture saved.
			assertEquals(1, server.getHostClients().size());
			assertEquals(0, registry.getState(services + "plugin.jar"));
			assertEquals(1, registry.getState(services + "known.jar"));
		}
	}
}
