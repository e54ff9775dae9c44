package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import qnext.client.server.parser.PeerData;

public class PortListenerTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		/**
		 * Opens a released listener, as acquireBasePort and ensureServerConnection do.
		 */
		private static int listen(boolean secure) throws Exception {
			QnextServer server = ServerFixture.server();
			int port = ServerFixture.freePort();
			assertTrue(server.connectionManager.addConnection(port, secure));
			server.connectionManager.setAllEnabled(false);
			return port;
		}

		/**
		 * This side plays the initiator by hand: hello, the key exchange of ids 21 and 22, a ping,
		 * then an identity.
		 */
		@Test
		public void sslPeerIsAnsweredAndExchangesKeys() throws Exception {
			int port = listen(true);

			// the peer's own settings: TLS, the shipped keystore trusted
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(new FileInputStream("user.keys"), "<keystore-password>".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
			socket.setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
			socket.startHandshake();

			PeerThread initiator = ServerFixture.thread(socket, true);
			PeerStream pipe = new PeerStream(initiator.getConnection(), initiator);
			assertTrue(pipe.writeLine("QN-I:UTF-16", true, false));
			assertEquals("QN-R:UTF-16", pipe.readMessage());

			ForeignKeyCrypto keys = initiator.sendQueue;
			assertTrue(pipe.writeObject(new PeerWrapper(21, keys.getLocalPublicKeyHex(), null)));
			PeerWrapper answer = (PeerWrapper) pipe.readMessage();
			assertEquals(21, answer.getMessageID());
			String[] fields = PeerData.decodeTokens(answer.getStringData(null));
			keys.completeKeyExchange(fields[0], fields[1]);

			assertTrue(pipe.writeObject(new PeerWrapper(22, keys.getLocalKeyHex(), null)));
			answer = (PeerWrapper) pipe.readMessage();
			assertEquals(22, answer.getMessageID());
			// the responder's session key opens with this side's private key
			keys.installForeignKey(answer.getStringData(null));

			assertTrue(pipe.writeObject(new PeerWrapper(2)));
			assertEquals(3, ((PeerWrapper) pipe.readMessage()).getMessageID());

			// uid, session, incoming, name, address, attributes, status, flags: no central server
			// vouches for this one, so the responder drops the connection
			String identity = PeerData.encodeFields(new Object[] {"42", "7", "false", "peer", "127.0.0.1", "0", "here", "0"});
			assertTrue(pipe.writeObject(new PeerWrapper(4, identity, keys)));
			assertNull(pipe.readMessage());
			socket.close();
		}

		@Test
		public void peerDataIsRefusedOnAPlainPort() throws Exception {
			Socket socket = new Socket("127.0.0.1", listen(false));
			PeerThread initiator = ServerFixture.thread(socket, true);
			PeerStream pipe = new PeerStream(initiator.getConnection(), initiator);
			assertTrue(pipe.writeLine("QN-I:UTF-16", true, false));
			assertNull(pipe.readMessage());
			socket.close();
		}
	}
}
