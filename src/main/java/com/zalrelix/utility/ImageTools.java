/*
 * Helpers for common image chores: matching file extensions against image types, switching a
 * Graphics2D between quality and default rendering hints, encoding a BufferedImage through the
 * first ImageIO writer for a MIME type into bytes or a file, and computing a shrink-to-fit size.
 * The createThumbnail overloads form a chain: File becomes an absolute path, a path becomes either
 * a bitmap load or the file's bytes, bytes become an ImageIcon, and each image form is sized by
 * calculateImageBestFit and scaled with getScaledInstance. Every failure path returns null or
 * false rather than throwing.
 */
package com.zalrelix.utility;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

// images NOT allowed to be 0 pixels wide or high
public class ImageTools {
    /**
     * Extensions are listed without a leading dot, so ".png" does not match, while "PNG" does
     * because the comparison ignores case.
     */
    private static String[]      imageExtensions = { "gif", "jpeg", "jpg", "png", "bmp" };

    // ------------------------------------------------------------------------------------------------- isImageFile
    public static boolean isImageFile(final String fileExtension) {
        // Linear scan that returns on the first match; a null extension throws
        // NullPointerException here.
        for (int i = 0; i < imageExtensions.length; i++) {
            if (fileExtension.equalsIgnoreCase(imageExtensions[i])) {
                return true;
            }				// if
        }					// for

        return false;
    }						// isImageFile

    // ---------------------------------------------------------------------------------------------- restoreGraphics
    public static void restoreGraphics(Graphics2D g) {
        // Meant to follow optimizeGraphics once drawing is done, so a shared Graphics2D does not
        // stay in quality mode; interpolation is reset to bilinear rather than to its default
        // value.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
    }						// restoreGraphics

    // ---------------------------------------------------------------------------------------------- optimizeGraphics
    public static void optimizeGraphics(Graphics2D g) {
        // Bicubic interpolation matters most when drawImage scales, as in the GIF frame scaling
        // and the fixed-size paint calls.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    }						// optimizeGraphics

    // -------------------------------------------------------------------------------------------------- imageToFile
    public static byte[] imageToFile(final BufferedImage sourceImage, final String format,
                                     final String compressionType,
                                     final float compressionQuality) {
        byte[] targetImageData;

        try {
            // The first registered writer for the MIME type, such as "image/png", is used; with no
            // writer the method returns null at the else branch.
            Iterator imageIter = ImageIO.getImageWritersByMIMEType(format);

            if (imageIter.hasNext()) {
                ImageWriter imageWriter = (ImageWriter) imageIter.next();
                ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();

                // A null type together with a quality of exactly 0 leaves the writer's default
                // settings; if the writer cannot compress, setting an explicit mode throws and the
                // catch returns null.
                if (compressionType != null || compressionQuality != 0) {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                }			// if

                if (compressionType != null) {
                    writeParam.setCompressionType(compressionType);
                }			// if

                // A quality outside 0 to 1 makes ImageIO throw IllegalArgumentException, which
                // also ends in a null result.
                if (compressionQuality != 0) {
                    writeParam.setCompressionQuality(compressionQuality);
                }			// if

                ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                // The writer needs an ImageOutputStream, so one is layered over the byte array
                // stream.
                MemoryCacheImageOutputStream cacheOutputStream = new MemoryCacheImageOutputStream(imageOutputStream);
                imageWriter.setOutput(cacheOutputStream);
                imageWriter.write(null, new IIOImage(sourceImage, null, null), writeParam);
                // Closing flushes the cached bytes into the ByteArrayOutputStream, so toByteArray
                // must come after close or the result could be incomplete.
                cacheOutputStream.close();
                targetImageData = imageOutputStream.toByteArray();

                return targetImageData;
            } else {
                return null;
            }		// else
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }			// catch
    }				// imageToFile

    /**
     * Same writer selection and compression rules as the byte-array version, but it reports
     * success as a boolean: true after the write, false when no writer exists or anything throws.
     */
    public static boolean imageToFile(final BufferedImage sourceImage, final String format,
                                      final String compressionType,
                                      final float compressionQuality, final File imageFile) {
        try {
            Iterator imageIter = ImageIO.getImageWritersByMIMEType(format);

            if (imageIter.hasNext()) {
                ImageWriter imageWriter = (ImageWriter) imageIter.next();
                ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();

                if (compressionType != null || compressionQuality != 0) {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                }			// if

                if (compressionType != null) {
                    writeParam.setCompressionType(compressionType);
                }			// if

                if (compressionQuality != 0) {
                    writeParam.setCompressionQuality(compressionQuality);
                }			// if

                FileImageOutputStream fileOutputStream = new FileImageOutputStream(imageFile);
                // The finally block closes the file stream whether the write succeeds or throws,
                // before true is returned or the exception reaches the catch.
                try {
                    imageWriter.setOutput(fileOutputStream);
                    imageWriter.write(null, new IIOImage(sourceImage, null, null), writeParam);
                    return true;
                } finally {
                    fileOutputStream.close();
                }
            }			// if
        } catch (Exception e) {
            e.printStackTrace();
        }			// catch

        return false;
    }				// imageToFile

    // ----------------------------------------------------------------------------------------------------------- isBMP
    public static boolean isBMP(final String fileExtension) {
        // Same case-insensitive, dot-free matching as isImageFile.
        return fileExtension.equalsIgnoreCase("bmp");
    }						// isBMP

    // --------------------------------------------------------------------------------------- calculateImageBestFit
    public static Dimension calculateImageBestFit(final int imageWidth, final int imageHeight, final int componentWidth,
                                                  final int componentHeight) {
        // Only shrinks: an image already inside the box keeps its size, so 50x30 in a 100x100 box
        // stays 50x30.
        int width = imageWidth;
        int height = imageHeight;
        double imageWHRatio = (double) imageWidth / (double) imageHeight;

        // The side that overflows proportionally more decides the scale; for a 400x200 image in a
        // 100x100 box, 4.0 beats 2.0, so width is bound.
        if ((double) width / (double) componentWidth > (double) height / (double) componentHeight) {
            if (width > componentWidth) {
                width = Math.min(width, componentWidth);
                // Adding 0.5 before the int cast rounds to nearest: 100 * (200 / 400) + 0.5 = 50.5
                // gives a height of 50.
                height = (int) (width * ((double) imageHeight / (double) imageWidth) + 0.5);
            }
        } else {
            if (height > componentHeight) {
                height = Math.min(height, componentHeight);
                // Height-bound case: a 200x400 image in a 100x100 box gives height 100 and width
                // 100 * 0.5 + 0.5 = 50.5, truncated to 50.
                width = (int) (height * imageWHRatio + 0.5);
            }
        }

        return new Dimension(width, height);
    }						// calculateImageBestFit

    // ----------------------------------------------------------------------------------------------- createThumbnail
    public static ImageIcon createThumbnail(final Image sourceImage, final int maxWidth, final int maxHeight) {
        try {
            int imageWidth = sourceImage.getWidth(null);
            int imageHeight = sourceImage.getHeight(null);

            // Image.getWidth(null) returns -1 while the size is not yet known, so such images
            // yield null instead of a bad fit.
            if (imageWidth <= 0 || imageHeight <= 0) {
                return null;
            }			// if

            Dimension bestFit = calculateImageBestFit(imageWidth, imageHeight, maxWidth, maxHeight);

            // SCALE_SMOOTH favors quality over speed; wrapping the scaled image in an ImageIcon
            // makes the icon load it before returning.
            Image scaledInstance = sourceImage.getScaledInstance(bestFit.width, bestFit.height, Image.SCALE_SMOOTH);
            return new ImageIcon(scaledInstance);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }			// catch
    }				// createThumbnail

    // -------------------------------------------------------------------------------------------- createThumbnail
    public static ImageIcon createThumbnail(final ImageIcon sourceImage, final int maxWidth, final int maxHeight) {
        try {
            int imageWidth = sourceImage.getIconWidth();
            int imageHeight = sourceImage.getIconHeight();

            // An ImageIcon whose data failed to load reports -1 sizes, so undecodable input ends
            // here as null.
            if (imageWidth <= 0 || imageHeight <= 0) {
                return null;
            }			// if

            if (sourceImage.getImage() == null) {
                return null;
            }			// if

            Dimension bestFit = calculateImageBestFit(imageWidth, imageHeight, maxWidth, maxHeight);

            Image scaledInstance = sourceImage.getImage().getScaledInstance(bestFit.width, bestFit.height, Image.SCALE_SMOOTH);
            return new ImageIcon(scaledInstance);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }			// catch
    }				// createThumbnail

    public static ImageIcon createThumbnail(final byte[] data, final int maxWidth, final int maxHeight) {
        ImageIcon originalIcon = new ImageIcon(data);
        if (originalIcon == null) {
            return null;
        }			// if
        // Bytes that decode to no image return null; otherwise the ImageIcon overload applies the
        // size checks and the fit.
        if (originalIcon.getImage() == null) {
            return null;
        }			// if
        return createThumbnail(new ImageIcon(data), maxWidth, maxHeight);
    }			// createThumbnail

    // -------------------------------------------------------------------------------------------------- createThumbnail
    public static ImageIcon createThumbnail(final String imageFile, final int maxWidth, final int maxHeight) {
        try {
            // The extension alone picks the route: bitmaps go through BMPLoader.loadBitmap,
            // anything else is read as raw bytes and decoded by ImageIcon; any Throwable on either
            // route returns null.
            if (isBMP(FileTools.getExtension(imageFile))) {
                return createThumbnail(BMPLoader.loadBitmap(imageFile), maxWidth, maxHeight);
            } else {
                return createThumbnail(FileTools.readFile(imageFile), maxWidth, maxHeight);
            }   // else
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }           // catch
    }           // createThumbnail

    // ------------------------------------------------------------------------------------------------------ createThumbnail
    public static ImageIcon createThumbnail(final File imageFile, final int maxWidth, final int maxHeight) {
        // Delegates to the String overload through the absolute path, so both overloads follow the
        // same extension rules.
        return createThumbnail(imageFile.getAbsolutePath(), maxWidth, maxHeight);
    }           // createThumbnail
}				// ImageTools
