package qnext.client.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

import qnext.client.http.TestClient;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.TestServer;
import qnext.services.api.UDPInterface;

/**
 * Session requests a peer sends over its link, handed to the client's UDP manager: the answer goes
 * back over the same link as a serialised transport.
 */
public class UDPManagerTest {

	/** Reads the answer the link sends: a UTF-16 "{DFO}length" line, then the serialised object. */
	private static UDPMessage readAnswer(DataInputStream in) throws Exception {
		in.readChar(); // byte order mark
		StringBuilder header = new StringBuilder();
		for (char c; (c = in.readChar()) != '\n';) {
			header.append(c);
		}
		byte[] object = new byte[Integer.parseInt(header.substring("{DFO}".length()))];
		in.readFully(object);
		return new UDPMessage((UDPTransport) new ObjectInputStream(new ByteArrayInputStream(object)).readObject());
	}

	private static UDPMessage negotiate(UDPManager manager, PeerThread link, DataInputStream in, String key) throws Exception {
		while (true) {
			manager.dispatch(new UDPMessage(key, 77, UDPMessage.MSG_NEGOTIATE, false, 0), link);
			try {
				return readAnswer(in);
			} catch (SocketTimeoutException linkNotRunningYet) {
			}
		}
	}

	/** The client's end of the link the socket opened to it. */
	private static PeerThread linkOf(QnextServer server, Socket socket) {
		PeerThread link = null;
		while (link == null) {
			Object[] links = server.connectionManager.getTreeModel().findById(0).getChildren();
			for (int i = 0; i < links.length; i++) {
				if (((PeerThread) links[i]).getConnection().getSocket().getPort() == socket.getLocalPort()) {
					link = (PeerThread) links[i];
				}
			}
		}
		return link;
	}

	@Test(timeout = 30000)
	public void sessionRequestsAreAnsweredOverTheLink() throws Exception {
		QnextServer server = TestClient.getServer();
		Socket socket = new Socket("127.0.0.1", TestClient.getPort());
		try {
			socket.setSoTimeout(500);
			PeerThread link = linkOf(server, socket);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			UDPManager manager = server.udpListener;

			UDPMessage unknown = negotiate(manager, link, in, "no such service");
			manager.register("game", new UDPInterface() {
				public void sessionCallback(int sessionID, int statusCode) {
				}

				public void sessionClosed(int sessionID) {
				}

				public void parseUDPData(int sessionID, byte[] data) {
				}

				public boolean acceptUser(boolean knowsUs) {
					return true;
				}
			});
			UDPMessage stranger = negotiate(manager, link, in, "game");

			assertEquals(UDPMessage.MSG_RESPONSE + " -77 " + UDPMessage.ERR_NEGOTIATE + " " + manager.getPort(),
				unknown.getReason() + " " + unknown.getID() + " " + unknown.getResponse() + " " + unknown.getUsePort());
			assertEquals("game " + UDPMessage.ERR_REJECTED, stranger.getClient() + " " + stranger.getResponse());
		} finally {
			socket.close();
		}
	}

	/** A session that closes gives back the datagram socket it opened. */
	@Test(timeout = 30000)
	public void closedSessionReleasesItsSocket() throws Exception {
		QnextServer server = TestClient.getServer();
		Socket socket = new Socket("127.0.0.1", TestClient.getPort());
		try {
			server.udpListener.register("chat", TestServer.stub(UDPInterface.class, null));
			UDPSession session = new UDPSession(server.udpListener, linkOf(server, socket), "chat", 5, true);
			Field field = UDPSession.class.getDeclaredField("socket");
			field.setAccessible(true);
			session.close();
			assertTrue(((DatagramSocket) field.get(session)).isClosed());
		} finally {
			socket.close();
		}
	}
}
