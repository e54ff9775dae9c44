package com.zalrelix.skin;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

/**
 * A named custom cursor from the skin file: an image and its hot spot.
 */
public class SkinCursor {
	private String name = "";
	private ImageIcon image = null;
	private Point hotSpot = new Point(0, 0);
	private Cursor reference = null;

	public void output() {
		System.out.println("\tCursor: " + name);
		System.out.println("\tImage: " + image);
		System.out.println("\tHot Spot: " + hotSpot.x + "," + hotSpot.y);
		System.out.println("");
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Null data keeps the current image.
	 */
	protected void setImage(byte[] data) {
		if (data != null)
			image = Skin.findImage(data);
	}

	protected void setHotSpot(int x, int y) {
		hotSpot = new Point(x, y);
	}

	/**
	 * The cursor is built on first use. Without an image, or where the toolkit cannot make custom
	 * cursors, the default cursor is returned.
	 */
	public synchronized Cursor getReference() {
		if (reference == null) {
			reference = Cursor.getDefaultCursor();
			if (image != null) {
				try {
					reference = Toolkit.getDefaultToolkit().createCustomCursor(image.getImage(), hotSpot, name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return reference;
	}
}
