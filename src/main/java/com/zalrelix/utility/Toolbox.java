package com.zalrelix.utility;

import java.awt.Component;
import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.Box;
import javax.swing.SwingUtilities;

/**
	* Static helpers used all over the client: text replacement, platform checks, event thread calls, the Triple-DES
	* data cipher, serialization and reflection helpers.
	*/
public final class Toolbox {
    private static final int OS_WINDOWS = 1;
    private static final int OS_UNIX    = 2;
    private static final int OS_MAC     = 4;

    private static final String CIPHER   = "DESede/CBC/PKCS5Padding";
    private static final int    IV_BYTES = 8;

    private static final SecureRandom random = new SecureRandom();

    private Toolbox() {
    }

	/**
		* Replaces every occurrence of <code>token</code> in <code>src</code> by <code>value</code>; the token is plain
		* text, not a pattern.  A null source or empty token gives the source back.
		*/
    public static String replaceAll(String src, String token, String value) {
        if (src == null || token == null || token.length() == 0) {
            return src;
        }		// if

        return src.replace(token, value == null ? "null" : value);
    }			// replaceAll

	/**
		* Returns 1 on Windows, 4 on Mac OS and 2 on Linux and other Unix systems.
		*/
    public static int getOS() {
        String name = System.getProperty("os.name", "").toLowerCase();

        if (name.startsWith("windows")) {
            return OS_WINDOWS;
        }		// if
        if (name.startsWith("mac")) {
            return OS_MAC;
        }		// if
        return OS_UNIX;
    }			// getOS

	/**
		* The name of the platform of <code>getOS()</code>: "Windows", "Mac" or "Linux".
		*/
    public static String getOSString() {
        switch (getOS()) {
            case OS_WINDOWS:
                return "Windows";
            case OS_MAC:
                return "Mac";
            default:
                return "Linux";
        }		// switch
    }			// getOSString

	/**
		* Queues the task on the event thread.
		*/
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }			// invokeLater

	/**
		* Runs the task on the event thread and waits for it; on the event thread itself the task runs at once.  An
		* unchecked exception of the task reaches the caller in both cases.
		*/
    public static void invokeAndWait(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }		// if

        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }		// if
            if (cause instanceof Error) {
                throw (Error) cause;
            }		// if
            throw new RuntimeException(cause);
        }			// catch
    }				// invokeAndWait

	/**
		* Prints an unexpected condition with the stack of the caller to standard error.
		*/
    public static void reportException(String message) {
        new Exception(message).printStackTrace();
    }			// reportException

	/**
		* Encrypts with Triple-DES under a 24-byte key.  The result is a random 8-byte IV followed by the cipher text.
		*/
    public static byte[] encryptData(byte[] data, byte[] key) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);

        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] crypted = cipher.doFinal(data);
        byte[] result = new byte[IV_BYTES + crypted.length];
        System.arraycopy(iv, 0, result, 0, IV_BYTES);
        System.arraycopy(crypted, 0, result, IV_BYTES, crypted.length);
        return result;
    }			// encryptData

	/**
		* Reverses <code>encryptData</code>.  A wrong key usually fails the padding check and throws.
		*/
    public static byte[] decryptData(byte[] data, byte[] key) throws Exception {
        if (data.length < IV_BYTES) {
            throw new IllegalArgumentException("Encrypted data too short");
        }		// if

        byte[] iv = new byte[IV_BYTES];
        System.arraycopy(data, 0, iv, 0, IV_BYTES);
        return createCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }			// decryptData

    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws Exception {
        if (key == null || key.length != 24) {
            throw new IllegalArgumentException("Triple-DES needs a 24-byte key");
        }		// if

        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, factory.generateSecret(new DESedeKeySpec(key)), new IvParameterSpec(iv));
        return cipher;
    }			// createCipher

	/**
		* Encrypts the file <code>src</code> into <code>dst</code> with the file key of the current user.
		*
		* @return true once <code>dst</code> is written
		*/
    public static boolean encryptFile(String src, String dst, int bits) throws Exception {
        byte[] data = FileTools.readFile(src);
        if (data == null) {
            return false;
        }		// if

        byte[] crypted = encryptData(data, getFileKey(bits));
        FileOutputStream out = new FileOutputStream(dst);
        try {
            out.write(crypted);
        } finally {
            out.close();
        }		// finally
        return true;
    }			// encryptFile

	/**
		* Reads a file written by <code>encryptFile</code> and returns its plain bytes.
		*/
    public static byte[] decryptFile(String path, int bits) throws Exception {
        byte[] data = FileTools.readFile(path);
        if (data == null) {
            throw new IOException("Unable to read " + path);
        }		// if

        return decryptData(data, getFileKey(bits));
    }			// decryptFile

	/**
		* The key of the account files: bound to the user name, so the files stay readable when the network or locale
		* changes.  Only 192 bits (Triple-DES) is supported.
		*/
    private static byte[] getFileKey(int bits) throws Exception {
        if (bits != 192) {
            throw new IllegalArgumentException("Unsupported key size: " + bits);
        }		// if

        String seed = "zalrelix.file:" + System.getProperty("user.name", "anon");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("utf-8"));
        byte[] key = new byte[bits / 8];
        System.arraycopy(hash, 0, key, 0, key.length);
        return key;
    }			// getFileKey

	/**
		* Calls the public method <code>method</code> of class <code>c</code> on <code>target</code> with
		* <code>args</code>.  Returns the method's result, or null when the class has no such method.
		*/
    public static Object objectReflection(Object target, Class c, String method, Object[] args) throws Exception {
        int count = (args == null) ? 0 : args.length;
        Method[] methods = c.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == count) {
                try {
                    methods[i].setAccessible(true);
                } catch (RuntimeException e) {
                    // the method may still be callable without it
                }		// catch
                try {
                    return methods[i].invoke(target, (count == 0) ? new Object[0] : args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }	// if
                    throw (Error) cause;
                }		// catch
            }			// if
        }				// for

        return null;
    }					// objectReflection

    public static byte[] objectToBytes(Object object) {
        return BitStream.objectToBytes(object);
    }

    public static Object bytesToObject(byte[] data) {
        return BitStream.bytesToObject(data);
    }

	/**
		* A plain syntax check: one '@', a local part and a dotted domain ending in a name of two or more letters.
		*/
    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }		// if
        return email.matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }			// isValidEmail

	/**
		* Lists the CRC32 of every class in a jar as <code>path/Name.class=crc;</code> entries, the block the server
		* sends for its CRC check.
		*/
    public static String generateCRCPackage(String jarPath) throws IOException {
        StringBuffer block = new StringBuffer();
        ZipFile jar = new ZipFile(jarPath);

        try {
            Enumeration entries = jar.entries();
            byte[] buffer = new byte[8192];

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }		// if

                CRC32 crc = new CRC32();
                InputStream in = jar.getInputStream(entry);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        crc.update(buffer, 0, read);
                    }	// while
                } finally {
                    in.close();
                }		// finally
                block.append(entry.getName()).append('=').append(crc.getValue()).append(';');
            }			// while
        } finally {
            jar.close();
        }				// finally

        return block.toString();
    }					// generateCRCPackage

	/**
		* An empty component that takes up the given space.
		*/
    public static Component createPlaceHolder(int width, int height) {
        return Box.createRigidArea(new Dimension(width, height));
    }			// createPlaceHolder
}				// Toolbox
