/*
 * Checks the Proxy-Authorization values of the Basic, Digest and NTLM schemes. Digest is checked
 * against a known worked example without qop. NTLM is taken through its three messages: the
 * negotiate message, a hand-built 48-byte challenge, and the answer to it, whose fields are
 * checked byte by byte.
 */
package qnext.net.http.client.proxy.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * The Proxy-Authorization values the proxy schemes produce.
 */
public class AuthSchemeTest {

	/**
	 * Credentials for the Basic case; the expected value is "Basic " followed by the Base64 of the
	 * name and password joined by a colon.
	 */
	private static final PasswordAuthentication ALADDIN = new PasswordAuthentication("Aladdin", "open sesame".toCharArray());

	@Test
	public void basicAndDigestAnswerTheChallenge() throws Exception {
		assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==",
			new BasicAuthScheme("Basic realm=\"proxy\"", ALADDIN).authenticate("CONNECT", "/"));

		// RFC 2617 3.5 without qop: response = MD5(MD5(A1):nonce:MD5(A2))
		String digest = new DigestAuthScheme("Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
			+ "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"", new PasswordAuthentication("Mufasa", "Circle Of Life".toCharArray()))
			.authenticate("GET", "/dir/index.html");
		// Only the prefix and single fields are checked, so the test does not depend on the order
		// of the remaining fields.
		assertTrue(digest, digest.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\""));
		assertTrue(digest, digest.contains("response=\"670fd8c2df070c60b045671b8b24ff02\""));
		// The opaque value of the challenge must be sent back unchanged.
		assertTrue(digest, digest.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
	}

	@Test
	public void ntlmNegotiatesThenAnswersTheChallenge() throws Exception {
		// NTLM hashes the password as UTF-16LE, so md4 is checked on that encoding against a known
		// digest.
		assertEquals("88323d4fbf6258dd0f1e22eb939a2da0", hex(NtlmAuthScheme.md4("password".getBytes(StandardCharsets.UTF_16LE))));

		NtlmAuthScheme ntlm = new NtlmAuthScheme("NTLM", new PasswordAuthentication("DOM\\bob", "pw".toCharArray()));
		// substring(5) drops "NTLM "; byte 8 is the message type, which follows the 8-byte
		// signature.
		byte[] type1 = Base64.getDecoder().decode(ntlm.authenticate("HOST", "").substring(5));
		assertEquals(1, type1[8]);

		byte[] type2 = new byte[48];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, type2, 0, 8);
		type2[8] = 2;
		type2[24] = 0x11; // server challenge
		type2[12] = 0; type2[16] = 48; // empty target name at offset 48
		ntlm.processChallenge("NTLM " + Base64.getEncoder().encodeToString(type2));

		// The second authenticate call, made after the challenge, yields the type 3 answer.
		byte[] type3 = Base64.getDecoder().decode(ntlm.authenticate("HOST", "").substring(5));
		assertEquals(3, type3[8]);
		// The domain and the user are split from "DOM\\bob" and sent as UTF-16LE, hence the zero
		// byte after each letter.
		assertTrue(new String(type3, StandardCharsets.ISO_8859_1).contains("D\0O\0M\0"));
		assertTrue(new String(type3, StandardCharsets.ISO_8859_1).contains("b\0o\0b\0"));
		assertEquals(24, type3[12]); // LMv2 response length
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
