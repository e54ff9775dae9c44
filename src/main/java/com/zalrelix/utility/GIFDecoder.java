package com.zalrelix.utility;

import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.gif.GIFStreamMetadata;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;

/**
	* Decodes the frames of a GIF animation through ImageIO.  This class is used by <code>GIFIcon</code>.
	*/
public class GIFDecoder {
    private static final int DISPOSAL_NONE							= 0;		// corresponds with GIF spec
    private static final int DISPOSAL_DO_NOT_DISPOSE			= 1;
    private static final int DISPOSAL_RESTORE_BACKGROUND	= 2;
    private static final int DISPOSAL_RESTORE_PREVIOUS		= 3;

    private int frameCount								=  0;
    private int[] delays									= null;
    private int[] frameTopPositions				= null;
    private int[] frameLeftPositions			= null;
    private int[] disposalMethods					= null;
    private boolean[] transparentFlags		= null;

    private int width					= 0;
    private int height							= 0;
    private Color backgroundColor  = Color.BLACK;

    private byte[][] encodedFrames	= null;									// stored animation frames
    /**
     * Soft references let the collector drop decoded frames under memory pressure; getFrame
     * rebuilds them from encodedFrames.
     */
    private SoftReference[] frameCache	= null;									// uncompressed animation frames
    private BufferedImage[] compositeFrames	= null;						// used only until frames have been encoded

	/**
		* Creates a new GIF decoder instance.
		*
		* @param data				The GIF image to decode.
		* @param maxWidth		The maximum width, in pixels, of the returned images.
		* @param maxHeight		The maximum height, in pixels, of the returned images.
		*/
    public GIFDecoder(final byte[] data, final int maxWidth, final int maxHeight) {
        // Header width and height are read before decoding, so they stay set even when decoding
        // fails and the frame count drops to 0.
        width =  GIFIcon.getWidth(data);
        height = GIFIcon.getHeight(data);

        // Any failure here is swallowed; the decoder then has no composite or encoded frames, and
        // getFrame returns null for every frame.
        try {
            BufferedImage[] frames = readFrames(data);
            Dimension bestFit = null;

            // Scaling happens only when both limits and both header sizes are positive;
            // GIFIcon(data) passes -1 and -1, so its frames keep their full size.
            if (maxWidth > 0 && maxHeight > 0 && width > 0 && height > 0) {
                bestFit = ImageTools.calculateImageBestFit(width, height, maxWidth, maxHeight);
            }			// if

            // After this call width and height hold the scaled size when bestFit was set.
            compositeFrames = composeFrames(frames, bestFit);

            // PNG encoding runs in the background, and getFrame serves the composite frames until
            // it finishes.
            new BackgroundTask("Serialize GIFDecoder Composite Images", true) {
                @Override
                public void performTask() {
                    encodeFrames();
                }			// performTask
            }.start();			// BackgroundTask
        } catch (Throwable e) {
            // report no frames
            clearFrames();
        }						// catch
    }			// GIFDecoder

	/**
		* Returns the number of milliseconds each frame should be displayed for.
		*/
    public int[] getDelays() {
        if (delays != null) {
            // A copy is returned so callers cannot alter the stored delays.
            int[] newDelays = new int[delays.length];
            System.arraycopy(delays, 0, newDelays, 0, delays.length);
            return newDelays;
        } else {
            // Empty when reading failed or no frames were read.
            return new int[0];
        }		// else
    }			// getDelays

	/**
		* Returns the number of frames in the animation.
		*/
    public int getNumFrames() {
        return frameCount;
    }			// getNumFrames

	/**
		* Returns the specified animation frame.
		*
		* @param frame		The animation frame to get.
		*
		* @return The animation frame image, or null if the frame is invalid.
		*/
    public Image getFrame(final int frame) {
        if (frame < 0 || frame >= frameCount) {
            return null;
        } else {
            // Until encodeFrames swaps in the PNG data, frames come straight from compositeFrames;
            // the lock matches the swap in encodeFrames.
            if (encodedFrames == null) {
                synchronized (this) {
                    if (compositeFrames != null) {
                        return compositeFrames[frame];
                    }		// if
                }		// synchronized

                // compositeFrames was null inside the lock, so either the swap just finished or
                // composing failed and both are null.
                if (encodedFrames == null) {
                    return null;
                }		// if
            }			// if

            // Created on the first call after encoding has finished.
            if (frameCache == null) {
                frameCache = new SoftReference[frameCount];
            }			// if

            // A cleared reference gives null, and the frame is decoded again from its PNG bytes.
            ImageIcon frameIcon = frameCache[frame] == null? null: (ImageIcon) frameCache[frame].get();

            if (frameIcon == null) {
                frameIcon = new ImageIcon(encodedFrames[frame]);
                frameCache[frame] = new SoftReference(frameIcon);
            }			// if

            return frameIcon.getImage();
        }		// else
    }			// getFrame

	/**
		* Returns the number of milliseconds a specified frame should be displayed for.
		*
		* @param frame		The frame to get the delay for.
		*
		* @return The milliseconds the frame should be displayed for.
		*/
    public int getDelay(final int frame) {
        // Out-of-range frames get 100 ms, the same value readFrames uses for too-short delays.
        return frame >= 0 && frame < frameCount? delays[frame]: 100;
    }			// getDelay

	/**
		* Returns the width, in pixels, of the images returned by this decoder.
		*/
    public int getWidth() {
        return width;
    }			// getWidth

	/**
		* Returns the height, in pixels, of the images returned by this decoder.
		*/
    public int getHeight() {
        return height;
    }			// getHeight

    private void clearFrames() {
        // With the count at 0, getFrame returns null and getDelays returns an empty array; the
        // other per-frame arrays are left as they are.
        frameCount = 0;
        delays = null;
    }			// clearFrames

    private void encodeFrames() {
        // Nothing to encode when reading or composing failed.
        if (compositeFrames == null) {
            return;
        }			// if

        byte[][] encodedArray = new byte[frameCount][];

        try {
            for (int i = 0; i < frameCount; i++) {
                // PNG keeps the alpha channel; null type and 0 quality leave the writer at its
                // defaults.
                encodedArray[i] = ImageTools.imageToFile(compositeFrames[i], "image/png", null, 0.0f);
                compositeFrames[i].flush();
            }				// for
        } catch (Exception e) {
            // On failure compositeFrames is kept and getFrame keeps serving it.
            e.printStackTrace();
            return;
        }			// catch

        // encodedFrames is set before compositeFrames is cleared, so getFrame always finds one of
        // them.
        synchronized (this) {
            encodedFrames = encodedArray;
            compositeFrames = null;
        }			// synchronized
    }			// encodeFrames

    /**
     * Each frame is drawn over lastFrame, the canvas the previous frame's disposal method left
     * behind, so partial frames show as full images.
     */
    private BufferedImage[] composeFrames(final BufferedImage[] frames, final Dimension bestFit) {
        if (frames == null) {
            return null;
        }			// if

        BufferedImage[] scaledFrames = new BufferedImage[frameCount];
        // ARGB keeps transparent pixels transparent through compositing.
        BufferedImage lastFrame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int i = 0; i < frameCount; i++) {
            BufferedImage backdrop = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = backdrop.createGraphics();

            graphics.drawImage(lastFrame, 0, 0, null);
            graphics.drawImage(frames[i], frameLeftPositions[i], frameTopPositions[i], null);
            graphics.dispose();
            scaledFrames[i] = backdrop;

            switch (disposalMethods[i]) {
                // The frame's rectangle is cleared to the background color for the next frame,
                // unless the frame has a transparent color, in which case the canvas is left
                // unchanged.
                case DISPOSAL_RESTORE_BACKGROUND: {
                    if (!transparentFlags[i]) {
                        graphics = lastFrame.createGraphics();
                        graphics.setColor(backgroundColor);
                        graphics.fillRect(frameLeftPositions[i], frameTopPositions[i], frames[i].getWidth(),
                                          frames[i].getHeight());
                        graphics.dispose();
                    }		// if
                    break;
                }			// DISPOSAL_RESTORE_BACKGROUND

                // The composed frame becomes the base for the next frame.
                case DISPOSAL_NONE:
                case DISPOSAL_DO_NOT_DISPOSE: {
                    Graphics2D lastFrameGraphics = lastFrame.createGraphics();
                    lastFrameGraphics.drawImage(backdrop, 0, 0, null);
                    lastFrameGraphics.dispose();
                    break;
                }			// DISPOSAL_DO_NOT_DISPOSE

                // DISPOSAL_RESTORE_PREVIOUS leaves the last frame unchanged
                default: {
                }			// default
            }				// switch

            if (bestFit != null) {
                BufferedImage newImage = new BufferedImage(bestFit.width, bestFit.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D scaledGraphics = newImage.createGraphics();

                ImageTools.optimizeGraphics(scaledGraphics);
                // The source rectangle uses the full canvas size, which is still unscaled at this
                // point.
                scaledGraphics.drawImage(backdrop, 0, 0, bestFit.width, bestFit.height, 0, 0, width, height, null);
                ImageTools.restoreGraphics(scaledGraphics);
                scaledGraphics.dispose();
                scaledFrames[i] = newImage;
            }			// if
        }				// for

        // Updated only after the loop because the loop needs the unscaled size; for example, a
        // 400x200 GIF with limits of 100x100 becomes 100x50.
        if (bestFit != null) {
            width = bestFit.width;
            height = bestFit.height;
        }			// if

        return scaledFrames;
    }			// composeFrames

    private BufferedImage[] readFrames(final byte[] data) {
        BufferedImage[] frames;

        try {
            // The first registered GIF reader is used; with none, null is returned and the frame
            // count stays 0.
            Iterator imageIter = ImageIO.getImageReadersByFormatName("gif");

            if (!imageIter.hasNext()) {
                return null;
            }			// if

            ImageReader imageReader = (ImageReader) imageIter.next();
            ImageInputStream imageInputStream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));

            imageReader.setInput(imageInputStream);
            // Passing true makes the reader scan the whole stream to count the frames.
            frameCount = imageReader.getNumImages(true);
            delays = new int[frameCount];
            frameTopPositions = new int[frameCount];
            frameLeftPositions = new int[frameCount];
            disposalMethods = new int[frameCount];
            transparentFlags = new boolean[frameCount];
            frames = new BufferedImage[frameCount];

            // Metadata that is not GIFStreamMetadata throws ClassCastException here, which the
            // catch below handles.
            GIFStreamMetadata streamMetadata = (GIFStreamMetadata) imageReader.getStreamMetadata();

            if (streamMetadata.globalColorTable != null) {
                byte[] colorTable = streamMetadata.globalColorTable;
                // Each color table entry is three bytes, red, green and blue; background index 5
                // starts at byte 15.
                int baseIndex = streamMetadata.backgroundColorIndex * 3;
                int red = colorTable[baseIndex] & 0xff;
                int green = colorTable[baseIndex + 1] & 0xff;
                int blue = colorTable[baseIndex + 2] & 0xff;

                backgroundColor = new Color(red, green, blue);
            }		// if

            for (int i = 0; i < frameCount; i++) {
                IIOMetadata imageMetadata = imageReader.getImageMetadata(i);

                // Frames without GIF metadata keep delay 0, offset 0,0, disposal 0 and no
                // transparency.
                if (imageMetadata instanceof GIFImageMetadata) {
                    GIFImageMetadata gifMetadata = (GIFImageMetadata) imageMetadata;

                    // For example, a delayTime of 5 becomes 50 ms.
                    delays[i] = gifMetadata.delayTime * 10;		// GIF delays are in hundredths of a second

                    if (delays[i] < 20) {
                        delays[i] = 100;			// delays under 20 milliseconds fall back to 100 milliseconds
                    }			// if

                    frameTopPositions[i] = gifMetadata.imageTopPosition;
                    frameLeftPositions[i] = gifMetadata.imageLeftPosition;
                    disposalMethods[i] = gifMetadata.disposalMethod;
                    transparentFlags[i] = gifMetadata.transparentColorFlag;
                }		// if

                frames[i] = imageReader.read(i);
            }			// for

            imageInputStream.close();
        } catch (Throwable e) {
            // Any error resets the count to 0, so the decoder reports no frames.
            clearFrames();
            frames = null;
            e.printStackTrace();
        }			// catch

        return frames;
    }			// readFrames
}				// GIFDecoder
