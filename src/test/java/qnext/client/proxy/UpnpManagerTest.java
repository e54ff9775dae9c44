package qnext.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalrelix.upnp.InternetGatewayDevice;
import com.zalrelix.upnp.UpnpDiscovery;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import qnext.client.http.TestClient;
import qnext.client.server.QnextServer;

/**
 * The connection settings the client keeps in proxy.xml, and the UPnP port mapping they ask for,
 * done against a router stand-in on 127.0.0.1 (SSDP answer, device description, SOAP control).
 */
public class UpnpManagerTest {

	/** A router that answers the search, describes itself and keeps the port mappings it is asked for. */
	private static class Router implements HttpHandler {
		final Map<String, String> mappings = new TreeMap<String, String>();
		final DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

		Router() throws Exception {
			http.createContext("/", this);
			http.start();
			Thread answer = new Thread() {
				public void run() {
					try {
						while (true) {
							DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
							ssdp.receive(search);
							byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
								+ "Location: http://127.0.0.1:" + http.getAddress().getPort() + "/igd.xml\r\n\r\n").getBytes("US-ASCII");
							ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
						}
					} catch (Exception closed) {
					}
				}
			};
			answer.setDaemon(true);
			answer.start();
		}

		public synchronized void handle(HttpExchange exchange) {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				String action = exchange.getRequestHeaders().getFirst("SOAPAction");
				String key = value(body, "NewExternalPort") + " " + value(body, "NewProtocol");
				int status = 200;
				String reply = "";
				if (exchange.getRequestURI().getPath().equals("/igd.xml")) {
					reply = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceList><device><serviceList>"
						+ "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
						+ "<controlURL>/common</controlURL></service>"
						+ "<service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
						+ "<controlURL>/wan</controlURL></service></serviceList></device></deviceList></device></root>";
				} else if (action.endsWith("#AddPortMapping\"")) {
					mappings.put(key, value(body, "NewInternalClient") + ":" + value(body, "NewInternalPort") + " "
						+ value(body, "NewPortMappingDescription"));
				} else if (mappings.containsKey(key) && action.endsWith("#DeletePortMapping\"")) {
					mappings.remove(key);
				} else if (mappings.containsKey(key)) {
					String[] mapping = mappings.get(key).split("[: ]");
					reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
						+ "<u:GetSpecificPortMappingEntryResponse xmlns:u=\"urn:schemas-upnp-org:service:WANIPConnection:1\">"
						+ "<NewInternalPort>" + mapping[1] + "</NewInternalPort><NewInternalClient>" + mapping[0]
						+ "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>" + mapping[2]
						+ "</NewPortMappingDescription></u:GetSpecificPortMappingEntryResponse></s:Body></s:Envelope>";
				} else {
					status = 500;
					reply = "<s:Envelope><s:Body><s:Fault><detail><UPnPError><errorCode>714</errorCode>"
						+ "<errorDescription>NoSuchEntryInArray</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
				}
				byte[] data = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, data.length);
				exchange.getResponseBody().write(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			exchange.close();
		}

		private static String value(String xml, String name) {
			Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
			return matcher.find() ? matcher.group(1) : null;
		}

		void close() {
			ssdp.close();
			http.stop(0);
		}
	}

	@Test(timeout = 30000)
	public void settingsAreWrittenToProxyXmlAndReadBack() throws Exception {
		QnextServer server = TestClient.getServer();
		ProxyAuthenticator settings = ProxyAuthenticator.getInstance();
		settings.setProxyType(ProxyAuthenticator.TYPE_SOCKS);
		settings.setHost("proxy<1>&co");
		settings.setPort(1080);
		settings.setAuthenticate(true);
		settings.setUsername("me & you");
		settings.setPassword("pass <s3cret>");
		settings.setNtlmHost("WS1");
		settings.setNtlmDomain("CORP");
		settings.setTcpPort(6000);
		settings.setOutgoing(2);
		settings.saveConfig(server, null);

		String xml = new String(Files.readAllBytes(new File(QnextServer.getDataDirectory() + "proxy.xml").toPath()), "utf-8");
		assertTrue(xml, xml.contains("<password>Encode:"));
		assertFalse(xml, xml.contains("s3cret"));

		settings.setProxyType(ProxyAuthenticator.TYPE_HTTP);
		settings.setHost("");
		settings.setPort(0);
		settings.setAuthenticate(false);
		settings.setUsername("");
		settings.setPassword("");
		settings.setNtlmHost("");
		settings.setNtlmDomain("");
		settings.setTcpPort(5235);
		settings.setOutgoing(0);
		settings.loadConfig(server);

		assertTrue(settings.isConfigLoaded());
		assertEquals(ProxyAuthenticator.TYPE_SOCKS + " proxy<1>&co:1080 true me & you/pass <s3cret> WS1\\CORP 6000 2",
			settings.getProxyType() + " " + settings.getHost() + ":" + settings.getPort() + " " + settings.isAuthenticate()
			+ " " + settings.getUsername() + "/" + settings.getPassword() + " " + settings.getNtlmHost() + "\\"
			+ settings.getNtlmDomain() + " " + settings.getTcpPort() + " " + settings.getOutgoing());
	}

	@Test(timeout = 30000)
	public void upnpModeMapsTheConfiguredPortsOnTheRouterAndReleasesThem() throws Exception {
		QnextServer server = TestClient.getServer();
		Router router = new Router();
		try {
			System.setProperty("upnp.ssdp.address", "127.0.0.1");
			System.setProperty("upnp.ssdp.port", Integer.toString(router.ssdp.getLocalPort()));
			int tcp = TestClient.freePort();
			ProxyAuthenticator settings = ProxyAuthenticator.getInstance();
			settings.setConfigure(false);
			settings.setUpnp(1);
			settings.setHttpMonitor(false);
			settings.setTcpPort(tcp);
			settings.setUdpPort(tcp + 1);
			settings.saveConfig(server, null);

			UpnpManager manager = server.getConnectionSettings();
			manager.reloadSettings();
			while (manager.getStage() < UpnpManager.STAGE_FAILED) {
				Thread.sleep(50);
			}
			String client = manager.getLocalAddress();
			assertEquals("{" + tcp + " TCP=" + client + ":" + tcp + " Peerway, " + (tcp + 1) + " UDP=" + client + ":" + (tcp + 1)
				+ " Peerway}", router.mappings.toString());
			assertEquals(tcp, manager.getTcpPort());

			manager.releaseAndWait();
			assertEquals("{}", router.mappings.toString());
		} finally {
			router.close();
		}
	}

	@Test(timeout = 30000)
	public void withoutARouterTheUdpPortIsAppliedOnceTheSearchGivesUp() throws Exception {
		QnextServer server = TestClient.getServer();
		// nothing answers the search, and a router found by another test is forgotten
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("upnp.ssdp.address", "127.0.0.1");
			System.setProperty("upnp.ssdp.port", Integer.toString(silent.getLocalPort()));
			Method forget = InternetGatewayDevice.class.getDeclaredMethod("setService", URL.class, String.class);
			forget.setAccessible(true);
			forget.invoke(UpnpDiscovery.getInstance().getGateway(), null, null);
			int udp = TestClient.freePort();
			ProxyAuthenticator settings = ProxyAuthenticator.getInstance();
			settings.setConfigure(false);
			settings.setUpnp(1);
			settings.setHttpMonitor(false);
			settings.setUdpPort(udp);
			settings.saveConfig(server, null);

			new UpnpManager(server).awaitStage(UpnpManager.STAGE_FAILED);
			assertEquals(udp, server.udpListener.getPort());
		}
	}
}
