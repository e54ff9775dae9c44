package com.zalrelix.skin;

import java.nio.ByteBuffer;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Shared image cache. Image data is kept by name, and each distinct content is decoded once: two
 * loads of the same file give the same ImageIcon.
 */
public class ImageTable {
	private final Hashtable data = new Hashtable();   // name -> byte[]
	private final Hashtable icons = new Hashtable();  // ByteBuffer (content) -> ImageIcon

	public ImageTable() {
	}

	/**
	 * Null names or data are ignored. A later put under the same name replaces the data.
	 */
	public synchronized void put(String name, byte[] image) {
		if (name == null || image == null)
			return;
		data.put(name, image);
	}

	/**
	 * Returns the icon for this image data, decoding it on first use. Null data gives null.
	 */
	public synchronized ImageIcon findImage(byte[] image) {
		if (image == null)
			return null;
		ByteBuffer key = ByteBuffer.wrap(image);
		ImageIcon icon = (ImageIcon)icons.get(key);
		if (icon == null) {
			icon = new ImageIcon(image);
			icons.put(key, icon);
		}
		return icon;
	}

	/**
	 * Returns the icon stored under name, or null. A missing name is reported when reportError is
	 * set.
	 */
	public ImageIcon findImage(String name, boolean reportError) {
		byte[] image = findData(name);
		if (image == null) {
			if (reportError)
				System.err.println("Image not found: " + name);
			return null;
		}
		return findImage(image);
	}

	public synchronized byte[] findData(String name) {
		if (name == null)
			return null;
		return (byte[])data.get(name);
	}
}
