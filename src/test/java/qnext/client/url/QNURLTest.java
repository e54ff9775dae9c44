package qnext.client.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.client.http.TestClient;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;

/**
 * qn://uid/zone URLs opened through the client's URL handler: a bad URL is refused on the spot with
 * the skin's message, a good one is resolved on a worker thread that reports to the listener.
 */
public class QNURLTest {
	/**
	 * Shared between the listener's callbacks and the test thread, and only touched inside the
	 * synchronized report and awaitReports.
	 */
	private final List<String> reports = new ArrayList<String>();

	private final URLConnectionManager.URLConnectionListener listener = new URLConnectionManager.URLConnectionListener() {
		public void onStatusChange(QNURL url, int status) {
			report(url + " status " + status);
		}

		public void onComplete(QNURL url) {
			report(url + " complete");
		}

		public void onError(QNURL url, int state) {
			report(url + " error " + state);
		}
	};

	private synchronized void report(String text) {
		reports.add(text);
		notifyAll();
	}

	/**
	 * Waits in a loop because notifyAll fires on every report, not only when the count is reached.
	 */
	private synchronized void awaitReports(int count) throws InterruptedException {
		while (reports.size() < count) {
			wait();
		}
	}

	@Test(timeout = 30000)
	public void urlsAreCheckedThenResolvedOnAWorker() throws Exception {
		QnextServer server = TestClient.getServer();
		// Each pair holds an input and its expected message; the last shows the message quoting
		// the URL without its query.
		String[][] refused = {
			{"42/Games", "No protocol: 42/Games"},
			{"http://42/Games", "Not a qn URL: http://42/Games"},
			{"qn://42", "No user: qn://42"},
			{"qn://0/Games", "Bad user: qn://0/Games"},
			{"qn://42/Games?x", "Bad user: qn://42/Games"},
		};
		for (int i = 0; i < refused.length; i++) {
			try {
				server.urlHandler.open(refused[i][0], listener);
				fail(refused[i][0]);
			} catch (QNURLException e) {
				assertEquals(refused[i][1], e.getMessage());
			}
		}

		// A contact that is offline, and a user the (unreachable) server cannot locate
		PeerTree contacts = server.getAccountManager().getAccount().getPeerTree();
		// 4711 becomes a known contact, while 4712 is added nowhere.
		contacts.addNode(contacts.getAnonymousNode(), new PeerNodeClient(contacts, "friend", 4711, 16));
		server.urlHandler.open("qn://4711/Games?who=a%20b", listener);
		// Waiting for both reports of the first URL before opening the second keeps the order of
		// the list fixed for the final assertion.
		awaitReports(2);
		server.urlHandler.open("qn://4712/Games", listener);
		awaitReports(4);
		assertEquals("[qn://4711/Games status 1, qn://4711/Games error " + QNURL.ERROR_OFFLINE
			+ ", qn://4712/Games status 1, qn://4712/Games error " + QNURL.ERROR_UNABLE_TO_RESOLVE + "]", reports.toString());
	}

	@Test
	public void parameterEncodingRoundTrips() {
		String text = "50% off & more? a=b %20";
		String encoded = QNURL.paramEncode(text);
		// Worked example: '%' becomes %25, space %20, '&' %26, '?' %3F and '=' %3D. The literal
		// "%20" in the text therefore becomes "%2520", which is what lets the decode give back the
		// original.
		assertEquals("50%25%20off%20%26%20more%3F%20a%3Db%20%2520", encoded);
		assertEquals(text, QNURL.paramDecode(encoded));
	}
}
