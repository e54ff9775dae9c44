/*
 * Reads an image file through ImageIO and turns an unreadable result into an IOException.
 */
package com.zalrelix.utility;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
	* Loads Windows bitmap (.bmp) files.
	*/
public final class BMPLoader {
    private BMPLoader() {
    }

    public static Image loadBitmap(String file) throws IOException {
        Image image = ImageIO.read(new File(file));

        // ImageIO.read returns null when no installed reader recognizes the file's format.
        if (image == null) {
            throw new IOException("Not a readable bitmap: " + file);
        }		// if
        return image;
    }			// loadBitmap
}				// BMPLoader
