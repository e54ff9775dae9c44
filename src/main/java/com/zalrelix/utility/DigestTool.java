package com.zalrelix.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
	* Message digests of byte data.
	*/
public class DigestTool {
	/**
		* The digest of the data as lower-case hex; null when the algorithm is unknown.
		*/
    public static String getHashValue(String algorithm, byte[] data) {
        try {
            return BitStream.encodeHexString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }		// catch
    }			// getHashValue

	/**
		* Whether the data has the given digest, which is Base64 text as in a jar manifest (e.g. "SHA1-Digest").
		*/
    public static boolean verifyDataDigest(String algorithm, String digest, byte[] data) throws Exception {
        byte[] expected = Base64.getDecoder().decode(digest.trim());
        return MessageDigest.isEqual(expected, MessageDigest.getInstance(algorithm).digest(data));
    }			// verifyDataDigest
}				// DigestTool
