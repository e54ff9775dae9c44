package qnext.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;

import org.junit.Test;

import qnext.client.server.ServerFixture;

public class ProxyAuthenticatorTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		/** The proxy's user name and password go to the proxy that asks, not to a web server. */
		@Test
		public void onlyTheProxyIsGivenTheProxyPassword() throws Exception {
			ServerFixture.server();
			ProxyAuthenticator settings = ProxyAuthenticator.getInstance();
			settings.setUsername("ann");
			settings.setPassword("secret");
			URL page = new URL("http://www.example.org/private/");

			assertEquals("ann", Authenticator.requestPasswordAuthentication(null, "proxy.example.org", null, 8080,
				"http", "proxy", "basic", page, RequestorType.PROXY).getUserName());
			assertNull(Authenticator.requestPasswordAuthentication(null, "www.example.org", null, 80,
				"http", "private", "basic", page, RequestorType.SERVER));
		}
	}
}
