package com.zalrelix.utility;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
	* Displays a GIF animation on a component.  The animation can be displayed as both an icon or component
	* (through registering it).
	*/
public class GIFIcon implements Icon {
    private byte[] data;

    private GIFDecoder decoder;
    /**
     * Read by painting threads and advanced by the timer thread.
     */
    private int currentFrame       = 0;
    private Timer animationTimer = null;

    /**
     * Holds the regions painted since the last tick; each tick drains the list, so a component
     * stays animated only while it keeps painting the icon.
     */
    private final List registeredComponents = Collections.synchronizedList(new ArrayList());

    /**
     * A region to repaint on each tick; a width or height of 0 means the current icon size.
     */
    private class RegisteredComponent {
        protected JComponent component;
        private int x;
        private int y;
        private int width;
        private int height;

        // --------------------------------------------------------------------------------------- RegisteredComponent
        private RegisteredComponent(final JComponent component,
                                    final int x, final int y, final int width, final int height) {
            this.component  = component;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }				// RegisteredComponent
    }					// RegisteredComponent

    private class Animation extends TimerTask {
        // ------------------------------------------------------------------------------------------------- Animation
        @Override
        public void run() {
            RegisteredComponent[] repaintIcons = null;
            boolean stopped = false;

            // The snapshot and clear happen under the list lock, so paints made during this tick's
            // repaint register for the next tick.
            synchronized (registeredComponents) {
                repaintIcons = new RegisteredComponent[registeredComponents.size()];
                registeredComponents.toArray(repaintIcons);
                registeredComponents.clear();

                // The animation stops only when nothing was painted during the last tick and the last
                // frame is showing; stopAnimation resets to frame 0, and the next paint restarts the
                // timer.
                if (repaintIcons.length == 0 && currentFrame == decoder.getNumFrames() - 1) {
                    stopAnimation();
                    stopped = true;
                }			// if
            }			// synchronized

            if (stopped) {
                return;
            } else {
                currentFrame++;
                if (currentFrame == decoder.getNumFrames()) {
                    currentFrame = 0;
                }			// if

                // Each tick schedules a one-shot task with the delay of the new frame, because
                // frames can have different delays.
                animationTimer.schedule(new Animation(), decoder.getDelay(currentFrame));

                final RegisteredComponent[] snapshot = repaintIcons;

                Runnable repaintTask = new Runnable() {
                    public void run() {
                        for (int i = 0; i < snapshot.length; i++) {
                            int width = snapshot[i].width != 0? snapshot[i].width: getIconWidth();
                            int height = snapshot[i].height != 0? snapshot[i].height: getIconHeight();

                            // Hidden components are skipped and, not being re-registered, drop out
                            // of the animation.
                            if (snapshot[i].component.isVisible()) {
                                snapshot[i].component.paintImmediately(snapshot[i].x, snapshot[i].y, width, height);
                            }		// if
                        }			// for
                    }				// run
                };				// runnable

                if (snapshot.length > 0) {
                    Toolbox.invokeAndWait(repaintTask);
                }			// if
            }				// else
        }					// run
    }						// Animation

	/**
		* Creates a new GIF animation icon.
		*
		* @param data				The GIF image to display.
		* @param maxWidth		The maximum width, in pixels, of the animation frames.
		* @param maxHeight		The maximum height, in pixels, of the animation frames.
		*/
    public GIFIcon(final byte[] data, final int maxWidth, final int maxHeight) {
        this.data = data;
        // The constructor decodes and composes all frames before it returns.
        decoder = new GIFDecoder(data, maxWidth, maxHeight);
    }			// GIFIcon

	/**
		* Creates a new GIF animation icon.
		*
		* @param data				The GIF image to display.
		*/
    public GIFIcon(final byte[] data) {
        // Limits of -1 turn off scaling in GIFDecoder.
        this(data, -1, -1);
    }			// GIFIcon

	/**
		* Returns the data used to create the animation.
		*/
    public byte[] getData() {
        return data;
    }			// getData

	/**
		* Indicates if the GIF image contains animation data.
		*
		* @return True if the icon contains animation data, recognized by the <code>GIFIcon</code> class.
		*/
    public boolean isAnimated() {
        // A single-frame GIF is never registered and never starts a timer.
        return decoder.getNumFrames() > 1;
    }			// isAnimated

	/**
		* Returns the width of the displayed icon, in pixels.
		*/
    public int getIconWidth() {
        return decoder.getWidth();
    }			// getIconWidth

	/**
		* Returns the height of the displayed icon, in pixels.
		*/
    public int getIconHeight() {
        return decoder.getHeight();
    }			// getIconHeight

    private boolean isAnimationRunning() {
        return(animationTimer != null);
    }			// isAnimationRunning

	/**
		* Returns the first animation frame of the GIF.
		*/
    public Image getFirstFrame() {
        return decoder.getFrame(0);
    }			// getFirstFrame

    private void startAnimation() {
        currentFrame = 0;

        // A daemon timer does not keep the JVM running.
        animationTimer = new Timer("GIF Animation Thread", true);
        animationTimer.schedule(new Animation(), decoder.getDelay(currentFrame));
    }			// startAnimation

    private void stopAnimation() {
        if (animationTimer != null) {
            // Cancelling drops the pending Animation; a null timer marks the animation as stopped.
            animationTimer.cancel();
            animationTimer = null;
            currentFrame = 0;
        }			// if
    }			// stopAnimation

    private void registerComponent(final Component component, final int x, final int y, final int width,
                                   final int height) {
        // Static images need no repaints.
        if (!isAnimated()) {
            return;
        }			// if

        synchronized (registeredComponents) {
            boolean found = false;
            int cnt = 0;

            // A component painting the same rectangle several times per tick is kept once, so it
            // repaints once.
            while (cnt < registeredComponents.size() && !found) {
                RegisteredComponent comp = (RegisteredComponent) registeredComponents.get(cnt++);
                found = comp.component == component && comp.x == x && comp.y == y && comp.width == width
                        && comp.height == height;
            }			// while

            if (!found) {
                // The registrant must be a JComponent, or this cast throws.
                registeredComponents.add(new RegisteredComponent((JComponent) component, x, y, width, height));
            }			// if
        }				// synchronized

        // ensure animation is running
        if (!isAnimationRunning()) {
            startAnimation();
        }			// if
    }			// registerComponent

	/**
		* Draws the current animation frame at the specified location on the component.
		*
		* @param component			The component being painted.
		* @param graphics				The current graphic to draw the animation frame on.
		* @param locationX			The horizontal location of the animation frame, in pixels.
		* @param locationY			The vertical location of the animation frame, in pixels.
		* @param registrant			The component to actually register for animation repaints.
		* @param registrantX		The horizontal location of locationX on the registrant component.
		* @param registrantY		The vertical location of locationY on the registrant component.
		* @param width					The maximum width of animation to draw.
		* @param height					The maximum height of animation to draw.
		*/
    public void paintIcon(final Component component, final Graphics graphics, final int locationX, final int locationY,
                          final Component registrant, final int registrantX, final int registrantY, final int width,
                          final int height) {
        if (decoder == null) {
            return;
        }			// if

        // A width or height of 0 means the natural icon size.
        int drawWidth = width != 0? width: getIconWidth();
        int drawHeight = height != 0? height: getIconHeight();

        ImageTools.optimizeGraphics((Graphics2D) graphics);
        graphics.drawImage(decoder.getFrame(currentFrame), locationX, locationY, drawWidth, drawHeight, null);
        ImageTools.restoreGraphics((Graphics2D) graphics);
        // The caller's width and height are registered, not drawWidth and drawHeight, so 0 still
        // means the icon size at tick time.
        registerComponent(registrant, registrantX, registrantY, width, height);
    }			// paintIcon

	/**
		* Draws the current animation frame at the specified location on the component.
		*
		* @param component			The component to register for repaints if any part of the graphic becomes invalid.
		* @param graphics				The current graphic to draw the animation frame on.
		* @param dx1						The horizontal location, in pixels, of the upper-left corner that is to be drawn into
		*													in the destination drawing surface.
		* @param dy1						The vertical location, in pixels, of the upper-left corner that is to be drawn into
		*													in the destination drawing surface.
		* @param dx2						The horizontal location, in pixels, of the lower-right corner that is to be drawn into
		*													in the destination drawing surface.
		* @param dy2						The vertical location, in pixels, of the lower-right corner that is to be drawn into
		*													in the destination drawing surface.
		* @param sx1						The horizontal location, in pixels, of the upper-left corner of the source animation frame.
		* @param sy1						The vertical location, in pixels, of the upper-left corner of the source animation frame.
		* @param sx2						The horizontal location, in pixels, of the lower-right corner of the source animation frame.
		* @param sy2						The vertical location, in pixels, of the lower-right corner of the source animation frame.
		*/
    public void paintIcon(final Component component, final Graphics graphics, final int dx1, final int dy1,
                          final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2) {
        if (decoder == null) {
            return;
        }			// if

        ImageTools.optimizeGraphics((Graphics2D) graphics);
        graphics.drawImage(decoder.getFrame(currentFrame), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
        ImageTools.restoreGraphics((Graphics2D) graphics);
        // Spans are inclusive: dx1 0 and dx2 31 give a width of 32.
        registerComponent(component, dx1, dy1, dx2 - dx1 + 1, dy2 - dy1 + 1);
    }			// paintIcon

	/**
		* Draws the current animation frame at the specified location on the component.
		*
		* @param component			The component to register for repaints if any part of the graphic becomes invalid.
		* @param graphics				The current graphic to draw the animation frame on.
		* @param locationX			The horizontal location of the animation frame, in pixels.
		* @param locationY			The vertical location of the animation frame, in pixels.
		*/
    public void paintIcon(final Component component, final Graphics graphics, final int locationX,
                          final int locationY) {
        if (decoder == null) {
            return;
        }			// if

        ImageTools.optimizeGraphics((Graphics2D) graphics);
        graphics.drawImage(decoder.getFrame(currentFrame), locationX, locationY, null);
        ImageTools.restoreGraphics((Graphics2D) graphics);
        // A width and height of 0 make each tick repaint an area the size of the icon.
        registerComponent(component, locationX, locationY, 0, 0);
    }			// paintIcon

	/**
		* Returns the width of a GIF image.
		*
		* @param data		The GIF image to get the width for.
		*
		* @return The width of the GIF image.
		*/
    public static int getWidth(final byte[] data) {
        // Bytes 6 and 7 hold the logical screen width, low byte first; 0x40 then 0x01 gives 320.
        // Callers should check isGIF first, since it ensures there are enough bytes.
        int low = data[6] & 0xff;
        int high = data[7] & 0xff;

        return (high << 8) + low;
    }			// getWidth

	/**
		* Returns the height of a GIF image.
		*
		* @param data		The GIF image to get the height for.
		*
		* @return The height of the GIF image.
		*/
    public static int getHeight(final byte[] data) {
        // Bytes 8 and 9 hold the logical screen height, low byte first.
        int low = data[8] & 0xff;
        int high = data[9] & 0xff;

        return (high << 8) + low;
    }			// getHeight

	/**
		* Indicates if a specified data stream is in the GIF format.
		*
		* @param data		The data to check for the GIF format.
		*
		* @return	True if the data stream is a GIF, false otherwise.
		*/
    public static boolean isGIF(final byte[] data) {
        // Accepts "GIF87a" and "GIF89a"; the 10-byte minimum covers the size bytes read by
        // getWidth and getHeight.
        return data.length >= 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8'
               && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }			// isGif
}				// GIFIcon
