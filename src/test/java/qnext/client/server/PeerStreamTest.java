package qnext.client.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class PeerStreamTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		private static PeerStream stream(Socket socket, boolean initiator) throws Exception {
			PeerThread thread = ServerFixture.thread(socket, initiator);
			return new PeerStream(thread.getConnection(), thread);
		}

		@Test
		public void framesTextBytesAndObjects() throws Exception {
			Socket[] pair = ServerFixture.socketPair();
			PeerStream out = stream(pair[0], true);
			PeerStream in = stream(pair[1], false);

			assertTrue(out.writeLine("grüße", true, false));
			assertTrue(out.writeLine("QN-I:UTF-16", false, false));
			assertTrue(out.writeBytes(new byte[] {1, 2, 3}, 0, 3, true));
			assertTrue(out.writeObject(new PeerWrapper(29, "away", null)));

			assertEquals("grüße", in.readMessage());
			assertEquals("QN-I:UTF-16", in.readMessage());
			assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) in.readMessage());
			PeerWrapper status = (PeerWrapper) in.readMessage();
			assertEquals(29, status.getMessageID());
			assertEquals("away", status.getStringData(null));

			out.close(false);
			assertNull(in.readMessage());
		}

		/** An object of a class outside the peer protocol is not made; the link reads on. */
		@Test
		public void anObjectOfAnotherClassIsNotRead() throws Exception {
			Socket[] pair = ServerFixture.socketPair();
			PeerStream out = stream(pair[0], true);
			PeerStream in = stream(pair[1], false);

			assertTrue(out.writeObject(new Point(1, 2)));
			assertTrue(out.writeObject(new PeerWrapper(29, "away", null)));

			assertNull(in.readMessage());
			assertEquals(29, ((PeerWrapper) in.readMessage()).getMessageID());
			out.close(false);
		}

		/**
		 * UTF-16 with a byte order mark or without one (a zero byte first or second), else UTF-8.
		 */
		@Test
		public void eachLineIsReadInTheEncodingItStartsWith() throws Exception {
			Socket[] pair = ServerFixture.socketPair();
			PeerStream in = stream(pair[1], false);
			OutputStream raw = pair[0].getOutputStream();

			raw.write("{DFS}eight\r\n".getBytes("UTF-8"));
			raw.write("{DFS}little\r\n".getBytes("UTF-16LE"));
			raw.write("{DFS}big\n".getBytes("UTF-16BE"));
			raw.write("{DFS}marked\n".getBytes("UTF-16"));
			raw.write("HTTP/1.1 200 OK\r\n".getBytes("UTF-8"));

			assertEquals("eight", in.readMessage());
			assertEquals("little", in.readMessage());
			assertEquals("big", in.readMessage());
			assertEquals("marked", in.readMessage());
			assertEquals("HTTP/1.1 200 OK", in.readMessage());
			pair[0].close();
		}

		@Test
		public void badLengthEndsTheStream() throws Exception {
			Socket[] pair = ServerFixture.socketPair();
			PeerStream in = stream(pair[1], false);
			pair[0].getOutputStream().write("{DFR}many\n".getBytes("UTF-16"));
			assertNull(in.readMessage());
			pair[0].close();
		}
	}
}
