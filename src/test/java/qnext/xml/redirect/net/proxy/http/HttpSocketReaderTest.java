package qnext.xml.redirect.net.proxy.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Reading a proxy's 407 answer on a connection that stays open: the challenges come out of the
 * headers, and draining the rest does not wait for more data.
 */
public class HttpSocketReaderTest {

	@Test(timeout = 5000)
	public void readsTheChallengesAndDrainsWithoutWaitingOnAnOpenConnection() throws Exception {
		PipedOutputStream proxy = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(proxy, 4096);
		proxy.write(("Proxy-Authenticate: NTLM\r\nProxy-Authenticate: Basic realm=\"p\"\r\n"
			+ "Content-Length: 12\r\n\r\n<html>\r\n</>\r\n").getBytes(StandardCharsets.US_ASCII));

		assertArrayEquals(new String[] { "NTLM", "Basic realm=\"p\"" }, HttpSocketReader.getProxyAuthenticate(in));
		assertEquals("Basic", AuthSchemeParser.extractScheme("Basic realm=\"p\""));
		HttpSocketReader.drain(in);
		assertEquals(0, in.available());
		proxy.close();
	}

	@Test(timeout = 5000)
	public void findsTheChallengeWhateverTheCaseOfItsHeaderName() throws Exception {
		PipedOutputStream proxy = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(proxy, 4096);
		proxy.write("proxy-authenticate: Basic realm=\"p\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

		assertArrayEquals(new String[] { "Basic realm=\"p\"" }, HttpSocketReader.getProxyAuthenticate(in));
		proxy.close();
	}
}
