/*
 * Decrypts hex strings held in the class with a fixed 24-byte key, turns the certificate texts
 * into public keys, and registers a decrypted license id and key with IClientFactory, all inside
 * the constructor. decryptString is the shared decoding path: hex decode via BitStream, then
 * Toolbox.decryptData, then UTF-8 text. A second key can be built from three CRC32 values of a jar
 * manifest, which readEncodeControl uses to decrypt that manifest's Encode-Control attribute. The
 * remaining private helpers encrypt test text or the certificates, print the hex to standard error
 * and then end the process.
 */
package qnext.client;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.EmbeddedKey;
import com.zalrelix.utility.Toolbox;
import com.zion.jbuddy.IClientFactory;

import java.security.PublicKey;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

public final class LicenseVerifier {
	private final static boolean featureNewFlag = false;
	private final static boolean featureIntFlag = false;
	private final static boolean featureByteFlag = false;

	private String encodeString = "";

	private final String encryptedLicenseKey = "380e4d75a475dc9ef6e914308f6e52bf4104d2754efdba35d7aca9576c2dfbb9447183c58288d735";
	private final String licenseId = "dc846804d9ca96fc511fdd3a672ce7ec";

	/**
	 * Entries are hex ciphertext until the constructor runs, which overwrites each one in place
	 * with its decrypted text; because the array is static, every later reader sees the decrypted
	 * form.
	 */
	private static final String[] encodedCertificates = {
			"8894bacf1ac46123b28c6ba453307b929d2f58ffb61eb46da603e8f08ed52ab7d4a5ac55571f2ff01b8dc61fd73e88633da2e23913e5a84c0ea56b8de9d05f0b5e9615fce186b7988e5d4a6849a6f03af13152e92f7329e949561dcbfd32a4f1a2a6a99de541712d7a1fd1db5a2605ef3d5a39f619029e1c7a015003b968e19cdb5c4c6deb17f1aea1244319a79fbedab0774413b72aaa6cac13b38734c24e71ffdacd545489ab328841f53ac0c7315d7aa8805f6659552b558201c3b6e140f7e3ef8fdbcd7345bc34d2a20d88576f1cf00a90e6c5ef2885a843a1329db6fb015509300862a84518c3f577236241ddafe8e108fe4e291e80973cc9aa0ddcdd802b8d9c6979a4e045e67d7858f7c6f039646bd5197860e63051c449f41a6e8ea02f7d562ab3727ff371a6e454800ee5b80c2efd844d127408a4f0abd61f46b96b1a23f3a9494fbd5c97fdc5890e9bc1699d21a32a082ccffa4b58589b6241e5a2307b9876859a556a244ddcc6a5a7477bb4518e1930025d214594800ac51e0e7dca6de6eda7b7b8d84cef18b460c9ea354f6345ce1958aa387a58c0f87f0eee92de36777c2e0db46df615b6f7f5bf91228aa23c1b32868888d328650244628ddb5f05eb9d9a9444f0ef6fc4f07208daca69edabbe46a4a8a1a9c138c70472dec13740b1b4d0f2c1bb597140b957c6b04081fc66883f18ffe815906b229a7b81ac8167932981b7478c9bdcb3ef79a3780e177c284384a08e965052ceb842e0cc46c664fc2afa3fb319c250aa82b94b8ccd311cc7a4a91e41a5b81e4ada7f3dedf9eee8a3d207865ef0df68797a9f3c78a875b9fa449f538c4ded5faaa4b555e3a71c1752e00e334ac1ee4bc05cf3ac47fd66b45755fd7ad733c15d8878e6c0bc789d954f0e4f3a094f9794fdc4dc10e209c16f75d784bf3242cef1562e4b3022bc0a8700e64886b10c5148934e76942408a99145a992a2bac78e3c56bfb9338ef238f3a940674ec44dd7f3f5ac34b2ab1f65f6793c7155307491d6450d89f09c41f6bc4f6c80bf484fd6a1594785668aae7b1d893d5617f9eb2016ff0e46f22ffbff4a9068dea5c72a87d73c51a785edbb6a686689f545a670619ef085443344a196872565e64891fbeb7609bf9af158fd02e655922313a3048636fc99b2d2c79739f175c40cbb101a6c01903f2fef642b55a0fac0057af8621d34bc331e6fdeaeb93b90ef6592ff27b7e7ee08ad214e99f57e04a3a44adb77e9d603beab974438a49440509681406684f6cd38448c79a7e5594b81fdc30fadcb23e6dad4d8392c",

	};

	/**
	 * Filled by the constructor with one key per certificate entry in the same index order;
	 * getPublicKeys returns this array itself, not a copy.
	 */
	private PublicKey[] publicKeys = null;

	/**
	 * Any failure in decryption, key parsing or license registration propagates, so an instance
	 * exists only when every step succeeded.
	 */
	protected LicenseVerifier() throws Exception {
		// Decrypt all of the byte arrays
		for (int i = 0; i < encodedCertificates.length; i++)
			encodedCertificates[i] = decryptString(encodedCertificates[i]);

		// Read the public keys
		EmbeddedKey[] keys = new EmbeddedKey[encodedCertificates.length];
		publicKeys = new PublicKey[encodedCertificates.length];
		for (int i = 0; i < encodedCertificates.length; i++) {
			keys[i] = new EmbeddedKey(encodedCertificates[i]);
			publicKeys[i] = keys[i].getKey();
		}

		// Begin the licensing
		String licenseKey = decryptString(encryptedLicenseKey);
		String id = decryptString(licenseId);
		IClientFactory.useLicense(10, id, licenseKey);
		IClientFactory.useLicense(40, id, licenseKey);
		IClientFactory.useLicense(30, id, licenseKey);
		IClientFactory.useLicense(20, id, licenseKey);
	}

	protected void onMessage(String msg) {
	}

	protected PublicKey[] getPublicKeys() {
		return publicKeys;
	}

	/**
	 * Decodes a string via the stock key
	 * 
	 * @param enc
	 *            the input string
	 * @return string - the decoded
	 */
	private String decryptString(String enc) throws Exception {
		byte[] encodeBytes = getEncodingKey();
		byte[] cryptedString = BitStream.decodeHexString(enc);
		return new String(Toolbox.decryptData(cryptedString, encodeBytes),
				"utf-8");
	}

	/**
	 * Encrypts and decrypts a test string with the stock key, prints the
	 * results and exits
	 */
	private void runEncodeSelfTest() {
		try {
			// Round trip check: "xxx" is encrypted with the stock key, hex encoded, then passed
			// back through decryptString, so the last printed line matches the first when key and
			// cipher agree.
			byte[] cryptedBytes, encodeBytes = getEncodingKey();
			String test = "xxx";
			System.err.println("Active encode string: " + test);
			cryptedBytes = Toolbox.encryptData(test.getBytes("utf-8"),
					encodeBytes);
			test = BitStream.encodeHexString(cryptedBytes);
			System.err.println("Encrypted encode string: " + test);
			System.err.println("Verified encode string: " + decryptString(test));
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		System.exit(0);
	}

	private void encodeJarAndExit(String jarName) {
		try {
			// Uses the manifest-derived key instead of the stock key, so the printed hex decrypts
			// only with the same Jar-Version, Update-Modified and Main-Class values.
			byte[] cryptedBytes, encodeBytes = getJarKeyBytes(jarName);
			String test = this.encodeString;
			System.err.println("Active encode string: " + test);
			cryptedBytes = Toolbox.encryptData(test.getBytes("utf-8"),
					encodeBytes);
			test = BitStream.encodeHexString(cryptedBytes);
			System.err.println("Encrypted encode string: " + test);
			System.err.println("Verified encode string: "
					+ this.readEncodeControl(jarName));
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		System.exit(0);
	}

	private void printCertificateEncodings() {
		try {
			byte[] cryptedBytes, encodeBytes = getEncodingKey();
			// By the time an instance exists the constructor has replaced each entry with its
			// decrypted text, so this prints that text and then re-encrypts it with the stock key.
			for (int i = 0; i < encodedCertificates.length; i++) {
				System.err.println("\n\nEncoding certificate\n" + i);
				System.err.println(encodedCertificates[i]);
				System.err.println("\n\n");
				cryptedBytes = Toolbox.encryptData(
						encodedCertificates[i].getBytes("utf-8"), encodeBytes);
				String test = BitStream.encodeHexString(cryptedBytes);
				System.err.println("Encoded results\n");
				final int SIZE = 60;
				// Splits the hex into 60-character quoted pieces: a 130-character string gives
				// pieces 0-60 and 60-120 ending in " +" and piece 120-130 ending in ",", the
				// layout of one array element in source.
				for (int j = 0; j < test.length(); j += SIZE) {
					int end = Math.min(test.length(), j + SIZE);
					System.err.print("\t\t\t\"" + test.substring(j, end) + "\"");
					if (end < test.length())
						System.err.println(" +");
					else
						System.err.println(",");
				}
				System.err.println("\n\n");
			}
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Returns the fixed stock encoding key
	 * 
	 */
	private byte[] getEncodingKey() {
		try {
			// Only the first 24 UTF-8 bytes are used; a shorter string makes arraycopy throw,
			// which the catch turns into a null return.
			byte[] bytes = "ENCODING_KEY_PLACEHOLDER".getBytes("utf-8");
			byte[] res = new byte[24];
			System.arraycopy(bytes, 0, res, 0, res.length);
			return res;
		}
		catch (Exception ex) {
			return null;
		}
	}

	// Decrypts the jar manifest's Encode-Control attribute with the key
	// built from that manifest; null if anything is missing
	public String readEncodeControl(String jarName) {
		// Every failure returns null, including a jar with no manifest, where getManifest()
		// returns null and the next call throws.
		try {
			@SuppressWarnings("resource")
			JarFile jarFile = new JarFile(jarName, false);
			Attributes attributes = jarFile.getManifest().getMainAttributes();
			if (attributes == null)
				return null;
			String encodeCtl = attributes.getValue("Encode-Control");
			if (encodeCtl == null)
				return null;
			byte[] encodedBytes = getJarKeyBytes(jarName);
			byte[] crypted = BitStream.decodeHexString(encodeCtl);
			return new String(Toolbox.decryptData(crypted, encodedBytes),
					"utf-8");
		}
		catch (Exception ex) {
			return null;
		}
	}

	private byte[] crcAttribute(Attributes attributes, String key) {
		// Get the CRC
		String value = attributes.getValue(key);
		if (value == null)
			return null;
		CRC32 crc = new CRC32();
		// value.getBytes() uses the platform default charset, so a non-ASCII attribute value can
		// give a different CRC, and so a different key, on another platform.
		crc.update(value.getBytes());
		return BitStream.longToBytes(crc.getValue());
	}

	/**
	 * Builds the 24-byte manifest key from three 8-byte slices: bytes 0-7 from the Jar-Version
	 * CRC, 8-15 from Update-Modified and 16-23 from Main-Class; returns null if the jar cannot be
	 * opened, has no manifest or lacks any of the three attributes.
	 */
	private byte[] getJarKeyBytes(String jarName) {
		try {
			JarFile jarFile = new JarFile(jarName, false);
			Attributes attributes = jarFile.getManifest().getMainAttributes();
			if (attributes == null)
				return null;

			// Get the CRCs for the applicable attributes
			byte[] jarVersion = this.crcAttribute(attributes, "Jar-Version");
			byte[] modifiedDate = this.crcAttribute(attributes,
					"Update-Modified");
			byte[] mainClass = this.crcAttribute(attributes, "Main-Class");

			if (jarVersion == null || modifiedDate == null || mainClass == null)
				return null;

			// Compile the key bytes from the three CRCs of this manifest
			byte[] compiledKey = new byte[24];
			// Each slice is compiledKey.length / 3 = 8 bytes, so each CRC byte array must hold at
			// least 8 bytes or arraycopy throws and the method returns null.
			System.arraycopy(jarVersion, 0, compiledKey, 0,
					compiledKey.length / 3);
			System.arraycopy(modifiedDate, 0, compiledKey, compiledKey.length
					/ 3, compiledKey.length / 3);
			System.arraycopy(mainClass, 0, compiledKey, 2 * (compiledKey.length
					/ 3), compiledKey.length / 3);
			return compiledKey;
		}
		catch (Exception ex) {
			return null;
		}
	}

}
