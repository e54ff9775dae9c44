package qnext.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.query.QueryEncoder;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.client.user.TestServer;
import qnext.services.DefaultConfiguration;
import qnext.services.DefaultHTTPApplication;
import qnext.services.DefaultServer;
import qnext.services.emoticon.EmoticonManager;

/**
 * Raw HTTP requests sent to the peer listener of the client on 127.0.0.1: the HTTP parser hands
 * them to the embedded server, which routes them to an application registered with the client.
 */
public class HTTPProcessTest {
	private static QnextServer server;
	private static String key;
	private static final List<String> seen = new ArrayList<String>();

	/** An application open to anyone: answers GETs with a page and records what is posted. */
	public static class EchoApplication extends DefaultHTTPApplication {
		public String getIdentification() {
			return "ECHO";
		}

		public boolean isActive() {
			return true;
		}

		public boolean isPublic() {
			return true;
		}

		public boolean processGet(HTTPConnect connect) {
			connect.response.out("page " + connect.getResource() + connect.getParamString());
			connect.response.commit();
			return true;
		}

		public boolean processPost(HTTPConnect connect) {
			Request request = connect.request;
			Part file = request.getPart("file");
			seen.add(request.getParameter("name") + "|" + request.getParameter("note") + "|"
				+ (file == null ? null : file.getFileName() + ":" + new String(file.getData())));
			connect.response.commit();
			return true;
		}
	}

	/** The main service of a zone type, as a plug-in's Server-N class is. */
	public static class GardenService extends DefaultServer {
		public String getName() {
			return "Garden service";
		}
	}

	public static class GardenConfiguration extends DefaultConfiguration {
		public boolean isMainService() {
			return true;
		}
	}

	@BeforeClass
	public static void startClient() throws Exception {
		server = TestClient.getServer();
		key = server.getHttpClient().register(null, new EchoApplication());
	}

	private static String send(byte[] request) throws Exception {
		Socket socket = new Socket("127.0.0.1", TestClient.getPort());
		try {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, count);
			}
			return answer.toString("ISO-8859-1");
		} finally {
			socket.close();
		}
	}

	private static String get(String path) throws Exception {
		return send(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
	}

	private static byte[] post(String path, String type, byte[] body) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Type: " + type
			+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		request.write(body);
		return request.toByteArray();
	}

	@Test(timeout = 30000)
	public void requestsAreRoutedToTheRegisteredApplication() throws Exception {
		String page = get("/0/" + key + "/a%20b/?x=1");
		assertTrue(page, page.startsWith("HTTP/1.1 200 \r\n"));
		assertTrue(page, page.contains("Server: Qnext HTTP Application Link\r\n"));
		assertTrue(page, page.endsWith("\r\n\r\npage /a b/?x=1\r\n"));

		String moved = get("/0/" + key);
		assertTrue(moved, moved.startsWith("HTTP/1.1 301 \r\n"));
		assertTrue(moved, moved.contains("Location: /0/" + key + "/\r\n"));

		assertTrue(get("/0/nosuchservice/x.html").startsWith("HTTP/1.1 404 \r\n"));
		assertTrue(get("/0/" + key + "/missing.png").startsWith("HTTP/1.1 404 \r\n"));
	}

	@Test(timeout = 30000)
	public void postedFormsReachTheApplication() throws Exception {
		seen.clear();
		send(post("/0/" + key + "/", "application/x-www-form-urlencoded", "Name=J%C3%B6rg+K&note=a%26b".getBytes("ISO-8859-1")));

		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nJ\u00f6rg\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
			+ "line 1\r\nline 2\r\n--XyZ--\r\n";
		send(post("/0/" + key + "/", "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8")));

		assertEquals("[J\u00f6rg K|a&b|null, J\u00f6rg|null|a.txt:line 1\r\nline 2]", seen.toString());
	}

	@Test(timeout = 30000)
	public void aQueryValueKeepsItsEqualsSigns() throws Exception {
		seen.clear();
		send(post("/0/" + key + "/?note=a=b", "application/x-www-form-urlencoded", "name=Ann".getBytes("ISO-8859-1")));

		assertEquals("[Ann|a=b|null]", seen.toString());
	}

	@Test(timeout = 30000)
	public void binaryQueryIsAnsweredInTheSessionCipher() throws Exception {
		QueryEncoder query = new QueryEncoder();
		query.put("SET_WEBAPP", "NAME", key);
		query.put("WEBAPP_STARTED", null, null);
		int session = server.getUser().getAccount().getSessionKey();
		byte[] cipher = query.createKey(session, HTTPProcess.KEY_SIZE);

		String answer = send(post("/0/QNQUERY/", "application/octet-stream", query.encode(cipher)));
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 \r\n"));
		byte[] reply = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
		QueryEncoder decoded = new QueryEncoder();
		decoded.decode(reply, cipher);
		assertEquals("[WEBAPP_STARTED]", decoded.getQuestions().toString());
		assertEquals("YES", decoded.get("WEBAPP_STARTED", "ECHO"));
	}

	/**
	 * A zone's root is its index page from the client's jar, filled in for the zone; /favicon.ico is
	 * the jar's favicon and /emoticons/<n> an image of the emoticon set the account registers at
	 * start from the install folder.
	 */
	@Test(timeout = 30000)
	public void zoneRootFaviconAndEmoticonsAreServed() throws Exception {
		server.getHostServices().add(new GardenService());
		server.getHostConfigurations().add(new GardenConfiguration());
		PeerZone zone = new PeerZone(server);
		zone.setName("Garden");
		ServiceNode node = new ServiceNode(server, zone);
		node.setName("DEFAULTSERVER");
		node.setPeerService(new GardenService());
		zone.addService(node);
		String page = get("/" + server.getAccountManager().getCurrentKey() + "/" + zone.register(server, false) + "/");
		assertTrue(page, page.startsWith("HTTP/1.1 200 \r\n"));
		assertTrue(page, page.contains("<title>Garden</title>") && page.contains("Garden service"));

		String icon = get("/favicon.ico");
		assertTrue(icon, icon.startsWith("HTTP/1.1 200 \r\n") && icon.contains("\r\n\r\nGIF8"));

		// as startServer does: a manager for the emoticons, then the account registers its sets
		TestServer.set(server, "emoticonManager", new EmoticonManager(Color.BLUE));
		server.getAccountManager().getCurrentItem().refreshAll();
		String emoticon = get("/emoticons/0");
		assertTrue(emoticon, emoticon.startsWith("HTTP/1.1 200 \r\n") && emoticon.contains("\r\n\r\nGIF8"));
	}
}
