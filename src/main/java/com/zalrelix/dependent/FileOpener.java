/*
 * Opens files, paths and URLs by calling, through reflection, a static openURL(String) method
 * located once when the class loads. The static initializer runs findOpenMethod and caches the
 * FileSystemView. Each public entry point checks a File or turns a string into a URL, then hands
 * it to openUrl, which passes the URL's external form to the cached method. When no such method
 * was found, every open ends in an IOException.
 */
package com.zalrelix.dependent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.filechooser.FileSystemView;

/**
 * Package private helper for opening files and URLs
 * 
 */
final class FileOpener {
    /**
     * These scheme names serve as default protocols for parseUrl; FILE_SCHEME makes it build the
     * URL from a File instead of prefixing the scheme.
     */
    public static final String HTTP_SCHEME = "http";
    public static final String FILE_SCHEME = "file";
    public static final String FTP_SCHEME = "ftp";
    
    /**
     * Stays null when neither class loads or the class has no openURL(String); openUrl then always
     * throws.
     */
    private static Method openMethod = null;
    private static final FileSystemView fileSystemView;

    static {
        findOpenMethod();
        fileSystemView = FileSystemView.getFileSystemView();
    }

    /**
     * Both lookups always run, and if the second class loads it replaces the first in c, so only
     * one class is searched for openURL.
     */
    private static void findOpenMethod() {
        Class c = null;
        try {
            c = Class.forName("com.apple.eio.FileManager");
        } catch (ClassNotFoundException ignored) {
        }
        try {
            c = Class.forName("com.apple.mrj.MRJFileUtils");
        } catch (ClassNotFoundException ignored) {
        }
        if (null != c) {
            try {
                openMethod = c.getMethod("openURL", new Class[] { String.class });
            } catch (NoSuchMethodException ignored) {
            }
        }
        if(null == openMethod) {
            System.err.println("Cannot init correctly File Manager");
        }
    }

    private static URL parseUrl(String path, String defaultProtocol) throws MalformedURLException {
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException ex) {
            if (null == defaultProtocol) {
                throw ex;
            }
            System.err.println(ex.getMessage());
        }
        if (null == url || null == url.getProtocol()) {
            if (null != defaultProtocol) {
                if (FILE_SCHEME.equalsIgnoreCase(defaultProtocol)) {
                    url = toUrl(new File(path));
                } else {
                    url = new URL(defaultProtocol + "://" + path);
                }
            }
        }
        if (null == url.getProtocol()) {
            throw new MalformedURLException("Cannot find protocol: " + url);
        }
        return url;
    }

    private static void openUrl(URL url) throws IOException {
        if (null == url) {
            throw new NullPointerException("url");
        }
        String spec = url.toExternalForm();
        if (null != openMethod) {
            try {
                System.out.println("Try to open: " + spec);
                Object[] args = new Object[] { spec };
                // openURL is static, so the receiver is null; the single argument is the URL's
                // external form.
                openMethod.invoke(null, args);
                System.out.println("Open returns without exception");
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException("Cannot open: " + url);
            }
        } else {
            throw new IOException("Currebt OS does not support File system management!");
        }
    }

    /**
     * The existence check comes first, so a missing file fails with FileNotFoundException before
     * the opener is called.
     */
    public static void openFile(File file) throws IOException {
    	if (!file.exists()) {
    	    throw new FileNotFoundException("Path does not exists: " + file);
    	}    	
    	openUrl(toUrl(file));
    	
    }

    /**
     * Traversability is judged by the cached FileSystemView; openFile then also requires that the
     * path exists.
     */
    public static void openTraversableFile(File file) throws IOException {
    	if (!fileSystemView.isTraversable(file)) {
    	    throw new IOException("Path does not exist or is not traversable: " + file);
    	}    	
    	openFile(file);
    	
    }

    public static URL toUrl(File file) throws MalformedURLException {
    	return file.toURI().toURL();
    }

    public static void openPath(String path) throws IOException {
        openUrl(parseUrl(path, FILE_SCHEME));
    }

    public static void openHttpUrl(String url) throws IOException {
        openUrl(parseUrl(url, HTTP_SCHEME));
    }
}
