package qnext.net.proxy;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import qnext.client.server.ServerFixture;

/**
 * The proxy page's Test of the connection wizard: a secure connection through an HTTP proxy, with
 * the client certificate factory, which reads the keystore user.keys from the working directory;
 * so it runs in a child JVM whose working directory gets the shipped keystore.
 */
public class ProxyConnectorTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InInstall.class);
	}

	public static class InInstall {
		@Test
		public void secureConnectionThroughAnHttpProxyReachesTheHost() throws Exception {
			Files.copy(Paths.get(System.getProperty("fixture.dist"), "user.keys"), Paths.get("user.keys"));
			try (ServerSocket host = new ServerSocket(0); ServerSocket proxy = new ServerSocket(0)) {
				String[] request = new String[1];
				Thread proxyThread = new Thread(() -> {
					// the proxy reads the CONNECT request and reaches the host
					try (Socket client = proxy.accept(); Socket target = new Socket("127.0.0.1", host.getLocalPort())) {
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
						request[0] = in.readLine();
						while (!in.readLine().isEmpty()) {
						}
						client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
						client.getOutputStream().flush();
						host.accept().close();
					} catch (Exception e) {
						request[0] = e.toString();
					}
				});
				proxyThread.start();
				// as ConnectionTestPane's test: secure, certificates checked against the keystore
				ProxyConnector.connect("127.0.0.1", host.getLocalPort(), 5000,
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())), null, null, null, true, false).close();
				proxyThread.join(5000);
				assertEquals("CONNECT 127.0.0.1:" + host.getLocalPort() + " HTTP/1.1", request[0]);
			}
		}
	}
}
