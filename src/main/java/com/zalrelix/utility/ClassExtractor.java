package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
	* Packs the classes of a jar into one blob and unpacks a blob into a table of class name to class bytes.
	* <p>
	* Blob format: the number of classes, then per class its name (UTF) and its length and bytes.
	*/
public class ClassExtractor {
    private String jarPath;

    public ClassExtractor(String jarPath) {
        this.jarPath = jarPath;
    }

	/**
		* All classes of the jar, named like "pkg.Name".
		*/
    public byte[] getBlob() throws IOException {
        Hashtable classes = new Hashtable();
        ZipFile jar = new ZipFile(jarPath);

        try {
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.endsWith(".class")) {
                    continue;
                }		// if

                byte[] data = FileTools.extractFile(jar, name);
                if (data == null) {
                    throw new IOException("Unable to read " + name + " from " + jarPath);
                }		// if
                classes.put(name.substring(0, name.length() - 6).replace('/', '.'), data);
            }			// while
        } finally {
            jar.close();
        }				// finally

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(classes.size());
        Enumeration names = classes.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            byte[] data = (byte[]) classes.get(name);
            out.writeUTF(name);
            out.writeInt(data.length);
            out.write(data);
        }		// while
        out.close();
        return bytes.toByteArray();
    }			// getBlob

	/**
		* Reverses <code>getBlob()</code>; null when the blob is damaged.
		*/
    public static Hashtable blobToTable(byte[] blob) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            int count = in.readInt();
            Hashtable classes = new Hashtable();

            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                int length = in.readInt();
                if (length < 0 || length > in.available()) {
                    return null;
                }	// if
                byte[] data = new byte[length];
                in.readFully(data);
                classes.put(name, data);
            }		// for
            if (in.available() != 0) {
                return null;
            }		// if
            return classes;
        } catch (Exception e) {
            return null;
        }		// catch
    }			// blobToTable
}				// ClassExtractor
