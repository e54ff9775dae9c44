package qnext.client.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import qnext.client.server.parser.PeerData;

/**
 * The two ends of a peer link after the key exchange of messages 21 and 22, as PeerData runs it.
 */
public class ForeignKeyCryptoTest {
	private static void exchange(String publicKey, ForeignKeyCrypto to) throws Exception {
		String[] fields = PeerData.decodeTokens(publicKey);
		to.completeKeyExchange(fields[0], fields[1]);
	}

	@Test
	public void whatOneSideSendsIsEncryptedAndOnlyTheOtherSideReadsIt() throws Exception {
		ForeignKeyCrypto alice = new ForeignKeyCrypto();
		ForeignKeyCrypto bob = new ForeignKeyCrypto();
		String alicePublicKey = alice.getLocalPublicKeyHex();
		exchange(bob.getLocalPublicKeyHex(), alice);
		exchange(alicePublicKey, bob);
		bob.installForeignKey(alice.getLocalKeyHex());
		alice.installForeignKey(bob.getLocalKeyHex());

		PeerWrapper status = new PeerWrapper(29, "away", alice);
		assertFalse(Arrays.equals("away".getBytes("UTF-16"), status.getByteData(null)));
		assertEquals("away", status.getStringData(bob));

		byte[] file = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		PeerWrapper chunk = new PeerWrapper(30, file, bob);
		assertFalse(Arrays.equals(file, chunk.getByteData(null)));
		assertArrayEquals(file, chunk.getByteData(alice));
	}
}
