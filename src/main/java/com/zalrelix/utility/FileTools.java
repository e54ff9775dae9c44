package com.zalrelix.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
	* Reading and writing whole files, and single entries of a jar or of a folder.
	*/
public final class FileTools {
    private FileTools() {
    }

	/**
		* Returns the bytes of <code>entry</code> in <code>path</code>, which is a jar (zip) file or a folder; null when
		* there is no such entry or it cannot be read.
		*/
    public static byte[] extractFile(String path, String entry) {
        File source = new File(path);

        if (source.isDirectory()) {
            return readFile(new File(source, entry).getPath());
        }		// if

        try {
            ZipFile jar = new ZipFile(source);
            try {
                return extractFile(jar, entry);
            } finally {
                jar.close();
            }	// finally
        } catch (IOException e) {
            return null;
        }		// catch
    }			// extractFile

	/**
		* Returns the bytes of <code>entry</code> in an open jar; null when it has no such entry or it cannot be read.
		*/
    public static byte[] extractFile(ZipFile jar, String entry) {
        try {
            ZipEntry zipEntry = jar.getEntry(entry);
            if (zipEntry == null || zipEntry.isDirectory()) {
                return null;
            }	// if

            return readStream(jar.getInputStream(zipEntry));
        } catch (IOException e) {
            return null;
        }		// catch
    }			// extractFile

	/**
		* The modification time of <code>entry</code> in a jar or folder, in milliseconds; 0 when there is no such
		* entry.
		*/
    public static long getFileTime(String path, String entry) {
        File source = new File(path);

        if (source.isDirectory()) {
            return new File(source, entry).lastModified();
        }		// if

        try {
            ZipFile jar = new ZipFile(source);
            try {
                ZipEntry zipEntry = jar.getEntry(entry);
                return (zipEntry == null || zipEntry.getTime() < 0) ? 0L : zipEntry.getTime();
            } finally {
                jar.close();
            }	// finally
        } catch (IOException e) {
            return 0L;
        }		// catch
    }			// getFileTime

	/**
		* The whole file; null when it cannot be read.
		*/
    public static byte[] readFile(String path) {
        try {
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }		// catch
    }			// readFile

	/**
		* Writes the data to <code>path</code>, creating missing parent folders and replacing an existing file.
		*/
    public static void createFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create folder " + parent);
        }		// if

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }		// finally
    }			// createFile

	/**
		* Copies <code>src</code> to <code>dst</code>.
		*
		* @return false when the source cannot be read or the copy cannot be written
		*/
    public static boolean copyFile(String src, String dst) {
        byte[] data = readFile(src);

        if (data == null) {
            return false;
        }		// if
        try {
            createFile(dst, data);
            return true;
        } catch (IOException e) {
            return false;
        }		// catch
    }			// copyFile

	/**
		* The text after the last '.' of the name, so "*.cvf" gives "cvf" and "*.*" gives "*"; "" when the name has no
		* extension.
		*/
    public static String getExtension(String fileName) {
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');

        return (dot > separator) ? fileName.substring(dot + 1) : "";
    }			// getExtension

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

	/**
		* Reads the stream to its end and closes it.
		*/
    private static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;

            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }		// while
            return bytes.toByteArray();
        } finally {
            in.close();
        }	// finally
    }			// readStream
}				// FileTools
