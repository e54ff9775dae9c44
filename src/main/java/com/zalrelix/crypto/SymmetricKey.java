package com.zalrelix.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Triple-DES key (192 bits) that encrypts and decrypts in CBC mode; the 8-byte IV, random for
 * each message, goes in front of the cipher text.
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
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
		byte[] result = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
		return result;
		}

	public synchronized byte[] decrypt(byte[] cipherText) throws Exception
		{
		return cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(cipherText, 8)).doFinal(cipherText, 8, cipherText.length - 8);
		}

	private Cipher cipher(int mode, byte[] iv) throws Exception
		{
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher;
		}
	}
