package com.zalrelix.crypto;

import java.security.SecureRandom;

import com.zalrelix.utility.Toolbox;

/**
 * A Triple-DES key (192 bits) and the data cipher of Toolbox under it.
 */
public final class SymmetricKey
	{
	private static final SecureRandom random = new SecureRandom();

	private byte[] key = null;

	/**
	 * Random key bytes; 192 bits gives a Triple-DES key.
	 */
	public static byte[] generateKeyBytes(int bits)
		{
		byte[] bytes = new byte[bits / 8];
		random.nextBytes(bytes);
		return bytes;
		}

	public synchronized void setKey(byte[] key)
		{
		if (key == null || key.length != 24)
			{
			throw new IllegalArgumentException("Triple-DES needs a 24-byte key");
			}
		this.key = key.clone();
		}

	public synchronized byte[] encrypt(byte[] plain) throws Exception
		{
		if (key == null)
			{
			throw new IllegalStateException("Key has not been set");
			}
		return Toolbox.encryptData(plain, key);
		}

	public synchronized byte[] decrypt(byte[] crypted) throws Exception
		{
		if (key == null)
			{
			throw new IllegalStateException("Key has not been set");
			}
		return Toolbox.decryptData(crypted, key);
		}
	}
