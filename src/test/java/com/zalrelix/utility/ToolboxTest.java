/*
 * Checks the byte cipher with the right and a wrong key, the file encrypt and decrypt pair, the
 * CRC list and class table read from a jar, and that Toolbox.invokeAndWait called on the event
 * thread runs its task there.
 */
package com.zalrelix.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolboxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 24-byte key of one repeated character, so 'a' and 'b' give two different keys.
     */
    private static byte[] key(char c) {
        byte[] key = new byte[24];
        Arrays.fill(key, (byte) c);
        return key;
    }

    @Test
    public void cipherRoundTripsAndWrongKeyFails() throws Exception {
        byte[] plain = "secret password".getBytes("utf-8");
        byte[] crypted = Toolbox.encryptData(plain, key('a'));

        assertFalse(Arrays.equals(plain, crypted));
        assertArrayEquals(plain, Toolbox.decryptData(crypted, key('a')));
        try {
            // A wrong key passes either by throwing or by giving bytes other than the plaintext.
            assertFalse(Arrays.equals(plain, Toolbox.decryptData(crypted, key('b'))));
        } catch (Exception e) {
            // a wrong key mostly fails the padding check
        }

        File src = folder.newFile("account.new");
        FileTools.createFile(src.getPath(), plain);
        String dst = new File(folder.getRoot(), "account.dat").getPath();
        // The same 192 goes to encryptFile and decryptFile for the round trip.
        assertTrue(Toolbox.encryptFile(src.getPath(), dst, 192));
        assertFalse(Arrays.equals(plain, FileTools.readFile(dst)));
        assertArrayEquals(plain, Toolbox.decryptFile(dst, 192));
    }

    @Test
    public void crcPackageAndClassBlobDescribeTheJarClasses() throws Exception {
        byte[] classBytes = {(byte) 0xca, (byte) 0xfe, 1, 2, 3};
        File jar = folder.newFile("service.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("a/b/Service.class"));
        out.write(classBytes);
        out.putNextEntry(new ZipEntry("a/b/readme.txt"));
        out.write(7);
        out.close();

        CRC32 crc = new CRC32();
        crc.update(classBytes);
        // Only .class entries are listed, each as name=crc;, so the readme is left out and the
        // whole string is one pair.
        assertEquals("a/b/Service.class=" + crc.getValue() + ";", Toolbox.generateCRCPackage(jar.getPath()));

        // Class bytes are keyed by dotted name without .class; the text file gives no entry, hence
        // size 1.
        Hashtable table = ClassExtractor.blobToTable(new ClassExtractor(jar.getPath()).getBlob());
        assertEquals(1, table.size());
        assertArrayEquals(classBytes, (byte[]) table.get("a.b.Service"));
    }

    @Test
    public void invokeAndWaitRunsInlineOnTheEventThread() throws Exception {
        final boolean[] ran = {false};
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // This call is already on the event thread, where SwingUtilities.invokeAndWait
                // itself would throw, so the test shows Toolbox's version copes with that.
                Toolbox.invokeAndWait(new Runnable() {
                    public void run() {
                        ran[0] = SwingUtilities.isEventDispatchThread();
                    }
                });
            }
        });
        assertTrue(ran[0]);
    }
}
