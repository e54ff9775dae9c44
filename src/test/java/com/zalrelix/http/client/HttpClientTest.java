package com.zalrelix.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class HttpClientTest {

	/** Reads a request header and returns its Proxy-Authorization line, or "". */
	private static String readHeader(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String line, auth = "";
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			if (line.startsWith("Proxy-Authorization:")) {
				auth = line;
			}
		}
		return auth;
	}

	@Test(timeout = 20000)
	public void bodyIsReadWholeWhenHeaderNamesAreLowerCase() throws Exception {
		try (final ServerSocket server = new ServerSocket(0)) {
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					readHeader(socket);
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\ncontent-length: 10\r\n\r\n01234".getBytes("ISO-8859-1"));
					out.flush();
					Thread.sleep(500);
					out.write("56789".getBytes("ISO-8859-1"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			answer.start();
			HttpClient client = new HttpClient(null, null, 5000, 5000, null, null, null, null, false);
			byte[] body = client.get(new URL("http://127.0.0.1:" + server.getLocalPort() + "/"), true).getBody();
			assertEquals("0123456789", new String(body, "ISO-8859-1"));
		}
	}

	@Test(timeout = 20000)
	public void digestForTheTunnelCoversHostAndPort() throws Exception {
		try (final ServerSocket proxy = new ServerSocket(0)) {
			final String[] auth = new String[1];
			Thread answer = new Thread(() -> {
				try {
					try (Socket socket = proxy.accept()) {
						readHeader(socket);
						socket.getOutputStream().write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
								+ "Proxy-Authenticate: Digest realm=\"proxy\", nonce=\"abc\"\r\n\r\n").getBytes("ISO-8859-1"));
					}
					try (Socket socket = proxy.accept()) {
						auth[0] = readHeader(socket);
						socket.getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes("ISO-8859-1"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			answer.start();
			HttpClient client = new HttpClient(null, null, 5000, 5000,
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())),
					new PasswordAuthentication("ann", "secret".toCharArray()), null, null, false);
			try {
				client.get(new URL("https://example.test:8443/"), true);
			} catch (IOException expected) {
				// this proxy refuses every answer
			}
			answer.join(5000);
			assertTrue(auth[0], auth[0].contains("uri=\"example.test:8443\""));
		}
	}
}
