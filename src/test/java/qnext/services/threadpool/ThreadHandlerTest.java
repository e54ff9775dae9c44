package qnext.services.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.server.ServerFixture;
import qnext.services.api.ThreadPool;

public class ThreadHandlerTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		private final List<ThreadConnector> connectors = new ArrayList<ThreadConnector>();
		private final List<Boolean> results = new ArrayList<Boolean>();

		private final ThreadListener listener = new ThreadListener() {
			public void connectCallback(ThreadConnector connector, boolean connected) {
				connectors.add(connector);
				results.add(Boolean.valueOf(connected));
			}
		};

		@Test
		public void poolHandsBackReleasedConnectionsAndReapsIdleOnes() throws Exception {
			QnextServer server = ServerFixture.server();
			// as PeerMenuAPI.createThreadPool makes it: peer 7, idle connections dropped after 600 ms
			ThreadHandler handler = new ThreadHandler(server, 7, 600);
			handler.start();
			ThreadPool pool = new ThreadPool(handler);

			// peer 7 is not in the contact tree: the listener hears of the failure at once
			assertTrue(pool.allocate(listener));
			assertEquals(Boolean.FALSE, results.get(0));

			// a connection for the pool's request is made, as PeerData reports it
			PeerRequest request = server.getStatusManager().createRequest(3);
			request.setCallback(handler);
			request.setObjectArgs(new Object[] {listener});
			PeerThread thread = ServerFixture.thread(ServerFixture.socketPair()[1], true);
			thread.attachToSlot(request.getId());
			request.fireCallback(true);
			assertEquals(Boolean.TRUE, results.get(1));
			assertSame(thread, connectors.get(1).getThread());

			// released, it is handed out again without a new connection
			pool.release(connectors.get(1));
			assertTrue(pool.allocate(listener));
			assertSame(thread, connectors.get(2).getThread());

			// released and left idle, the reaper aborts it
			pool.release(connectors.get(2));
			long deadline = System.currentTimeMillis() + 5000;
			while (!thread.isAborted() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(thread.isAborted());

			pool.close();
			assertFalse(pool.allocate(listener));
		}
	}
}
