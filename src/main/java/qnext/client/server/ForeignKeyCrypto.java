/*
 * Sets up an encrypted channel with one peer in two steps before any data can pass. First, the
 * local public key goes out via getLocalPublicKeyHex and the peer's is loaded with
 * completeKeyExchange. Then each side's symmetric key travels encrypted under that key pair:
 * getLocalKeyHex sends ours and installForeignKey loads theirs. After that, outgoing data is
 * encrypted with the local symmetric key and incoming data is decrypted with the peer's, and every
 * data method throws until the foreign key is installed. All public methods share the object's
 * lock.
 */
package qnext.client.server;

import com.zalrelix.crypto.PublicKeyCipher;
import com.zalrelix.crypto.SymmetricKey;
import com.zalrelix.utility.BitStream;

import qnext.client.server.parser.PeerData;

public final class ForeignKeyCrypto implements PeerWrapper.Crypto
	{
	private static final int KEY_BITS = 192;

	private PublicKeyCipher keyPair = null;
	
	private SymmetricKey localKey = null;
	private byte[] localKeyBytes = null;

	private SymmetricKey foreignKey = null;
	/**
	 * Set once by completeKeyExchange and never reset; it gates the key-pair encrypt and decrypt
	 * helpers.
	 */
	private boolean keyExchangeDone = false;
	/**
	 * Set once by installForeignKey and never reset; every data method checks it first.
	 */
	private boolean foreignKeyInstalled = false;

	public ForeignKeyCrypto()
		{
		// If any step throws, the trace is printed and the fields after that step keep their null
		// defaults.
		try
			{
			keyPair = new PublicKeyCipher();
			localKey = new SymmetricKey();
			localKeyBytes = SymmetricKey.generateKeyBytes(KEY_BITS);
			localKey.setKey(localKeyBytes);
			foreignKey = new SymmetricKey();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}

	public synchronized String getLocalPublicKeyHex() throws Exception
		{
		// The public key can be read only before the peer's key is set.
		if (keyExchangeDone)
			{
			throw new Exception("Access denied: foreign key has been set");
			}
		
		Object[] items = new Object[2];
		items[0] = BitStream.encodeHexString(keyPair.getModulus());
		items[1] = BitStream.encodeHexString(keyPair.getPublicExponent());
		// Returns the modulus and public exponent as two hex fields packed by
		// PeerData.encodeFields.
		return PeerData.encodeFields(items);
		}

	public synchronized void completeKeyExchange(String peerKey, String extra) throws Exception
		{
		if (keyExchangeDone)
			{
			throw new Exception("Foreign key already set");
			}
		// The flag is set only after setForeignKey returns, so a failed call leaves the exchange
		// open for another try.
		keyPair.setForeignKey(peerKey, extra);
		keyExchangeDone = true;
		}
	
	private String encryptWithKeyPair(byte[] raw) throws Exception
		{
		if (!keyExchangeDone)
			{
			throw new Exception("Foreign key has not been set");
			}
		
		if (keyPair == null)
			{
			return null;
			}
		else
			{
			return BitStream.encodeHexString(keyPair.encrypt(raw));
			}
		}

	private byte[] decryptWithKeyPair(String cipherText) throws Exception
		{
		if (!keyExchangeDone)
			{
			throw new Exception("Foreign key has not been set");
			}

		if (keyPair == null)
			{
			return null;
			}
		else
			{
			return keyPair.decrypt(BitStream.decodeHexString(cipherText));
			}
		}
	
	public synchronized String getLocalKeyHex() throws Exception
		{
		// Our symmetric key bytes, encrypted under the peer's key and hex-encoded; throws before
		// completeKeyExchange.
		return encryptWithKeyPair(localKeyBytes);
		}

	public synchronized void installForeignKey(String keyCipher) throws Exception
		{
		if (foreignKeyInstalled)
			{
			throw new Exception("Foreign key already set");
			}

		// If decryption throws, the flag stays false and the call can be repeated.
		foreignKey.setKey(decryptWithKeyPair(keyCipher));
		foreignKeyInstalled = true;
		}

	public synchronized byte[] encryptToBytes(String plain) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}
		
		// Strings are encoded as UTF-16, matching the charset decryptToString uses on the other
		// side.
		return localKey.encrypt(plain.getBytes("UTF-16"));
		}

	public synchronized String decryptToString(byte[] cipherText) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return new String(foreignKey.decrypt(cipherText), "UTF-16");
		}
	
	public synchronized byte[] encryptToBytes(byte[] bytes) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return localKey.encrypt(bytes);
		}

	public synchronized byte[] decryptToBytes(byte[] byteCipher) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return foreignKey.decrypt(byteCipher);
		}
	
	public synchronized String identity2(String cipherText) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		// Returns the text unchanged; the only effect is the installed-key check above.
		return cipherText;
		}
	
	public synchronized String identity(String cipherText) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return cipherText;
		}
	
	public synchronized String encodeHex(byte[] raw) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return BitStream.encodeHexString(raw);
		}
	
	public synchronized byte[] decodeHex(String cipherText) throws Exception
		{
		if (!foreignKeyInstalled)
			{
			throw new Exception("Foreign key has not been set");
			}

		return BitStream.decodeHexString(cipherText);
		}

	};
	
// END
