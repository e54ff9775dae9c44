package com.zalrelix.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import com.zalrelix.utility.BitStream;

/**
 * An RSA key pair for a key exchange: the local public key is handed out as modulus and exponent,
 * the peer's public key is set from the same two values in hex. <code>encrypt</code> uses the
 * peer's key, <code>decrypt</code> the local private key.
 */
public final class PublicKeyCipher
	{
	private static final int KEY_BITS = 2048;
	private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private KeyPair keyPair;
	private PublicKey foreignKey = null;

	public PublicKeyCipher() throws Exception
		{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_BITS);
		keyPair = generator.generateKeyPair();
		}

	public byte[] getModulus()
		{
		return ((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray();
		}

	public byte[] getPublicExponent()
		{
		return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toByteArray();
		}

	/**
	 * Sets the peer's public key from the hex of its modulus and public exponent.
	 */
	public synchronized void setForeignKey(String modulusHex, String exponentHex) throws Exception
		{
		BigInteger modulus = new BigInteger(1, BitStream.decodeHexString(modulusHex));
		BigInteger exponent = new BigInteger(1, BitStream.decodeHexString(exponentHex));
		foreignKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		}

	public synchronized byte[] encrypt(byte[] plain) throws Exception
		{
		if (foreignKey == null)
			{
			throw new IllegalStateException("Foreign key has not been set");
			}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, foreignKey);
		return cipher.doFinal(plain);
		}

	public byte[] decrypt(byte[] crypted) throws Exception
		{
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return cipher.doFinal(crypted);
		}
	}
