package com.zalrelix.crypto;

import java.security.SecureRandom;

/**
 * A Triple-DES key (192 bits).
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
	}
