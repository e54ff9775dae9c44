/*
 * Makes two RSA keys with keytool, signs a one-entry jar with the first through jarsigner, and
 * checks what verifyJar refuses: an unsigned jar, a jar signed by a key not in the array, and the
 * signed jar with one entry's bytes changed, each with a matching message. The signed jar passes
 * once its key is anywhere in the array.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signature check that service jars pass before they load: signed by one of the given keys,
 * and every entry as signed. Keys and signatures come from the JDK's keytool and jarsigner.
 */
public class JarVerifierTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyJarsSignedByAKnownKeyVerify() throws Exception
	{
		// Both keys go into one keystore file, which keytool creates on the first call.
		File store = new File(folder.getRoot(), "keys.jks");
		PublicKey one = newKey(store, "one");
		PublicKey two = newKey(store, "two");
		File plain = new File(folder.getRoot(), "plain.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(plain));
		out.putNextEntry(new ZipEntry("service/a.txt"));
		out.write("service data".getBytes());
		out.close();
		File signed = new File(folder.getRoot(), "signed.jar");
		// Writes a signed copy of plain.jar, which itself stays unsigned.
		run("jarsigner", "-keystore", store.getPath(), "-storepass", "secret", "-signedjar", signed.getPath(), plain.getPath(), "one");

		assertRefused(plain, new PublicKey[] { one }, "does not contain a valid signature");
		assertRefused(signed, new PublicKey[] { two }, "does not contain a known signature");
		// Key one is second in the array, so the match does not depend on position.
		JarVerifier.verifyJar(signed.getPath(), new PublicKey[] { two, one }, null, true, true, false);

		// The same signature over changed content
		File changed = new File(folder.getRoot(), "changed.jar");
		JarFile source = new JarFile(signed);
		out = new JarOutputStream(new FileOutputStream(changed));
		// Copies every entry, manifest and signature files included, so the old signature still
		// lists the old digests; only a.txt gets new bytes.
		for (Enumeration e = source.entries(); e.hasMoreElements();)
		{
			JarEntry entry = (JarEntry)e.nextElement();
			out.putNextEntry(new ZipEntry(entry.getName()));
			out.write(entry.getName().endsWith("a.txt") ? "other data!!".getBytes() : source.getInputStream(entry).readAllBytes());
		}
		out.close();
		source.close();
		assertRefused(changed, new PublicKey[] { one }, "digest");
	}

	/**
	 * fail throws an AssertionError, which the catch of Exception does not take, so a jar that
	 * verifies fails the test; otherwise the message must contain reason.
	 */
	private static void assertRefused(File jar, PublicKey[] keys, String reason)
	{
		try {
			JarVerifier.verifyJar(jar.getPath(), keys, null, false, true, false);
			fail(jar.getName() + " verified");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(reason) >= 0);
		}
	}

	/**
	 * keytool stores the key pair with a self-signed certificate, whose public key is read back.
	 */
	private static PublicKey newKey(File store, String alias) throws Exception
	{
		run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-alias", alias,
			"-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=" + alias, "-validity", "2");
		KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
		return keys.getCertificate(alias).getPublicKey();
	}

	private static void run(String tool, String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/" + tool;
		System.arraycopy(args, 0, command, 1, args.length);
		// Output is merged and read fully before waitFor, so a full pipe cannot stall the tool; a
		// nonzero exit fails with that output as message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}
}
