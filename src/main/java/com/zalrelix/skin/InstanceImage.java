/*
 * Shows one frame of a horizontal image strip, whose width is split evenly by the frame count,
 * inside its inner area. The frame is either nine-sliced or tiled, and drawn between theme
 * graphics prepared and restored by the skin's theme manager. When the FrameImage has more than
 * one frame, the constructor creates an Animate thread. paintIcon starts that thread on the first
 * paint that has an icon. The thread advances animationFrame, repaints, waits out the delay and
 * counts down loops. The delay, loop and frame setters wake it through poke. close() stops it and
 * drops the reference, and this field and loopCounter are shared between the thread and callers.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;
import com.zalrelix.utility.GIFIcon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class InstanceImage extends JPanel implements InstanceQuery {
    private ComponentTemplate template = null;
    private FrameImage component = null;
    
    /* Animation */
    private int animationFrame = 0;
    private Animate animator = null;

    private Insets insets = null;

    private Skin skin = null;
    private Dimension preferredSize = null;
    private javax.swing.Icon icon = null;
    private int delay = 0;
    private int loopDelay = 0;
    private int loopCounter = -1;
    private boolean started = false;
    private Area regionArea = null;

    private ComponentBounds componentBounds = new ComponentBounds();
    private String themeWindowID = null;

    /**
     *
     * @param sc SkinFrame
     * @param c ComponentTemplate
     * @param mc FrameImage
     * @param insets Insets
     */
    public InstanceImage(SkinFrame sc, ComponentTemplate c, FrameImage mc, Insets insets) {
        /* Setup Component */
        Skin.validateThread();

        this.template = c;
        this.component = mc;
        this.insets = insets;

        if (sc != null) skin = sc.getSkin();
        InstanceToolBox.applyTemplate(mc, c, this);
        // The setters run before the animator exists, so their poke calls do nothing during
        // construction.
        setIcon(mc.getImage());
        setDelay(mc.getDelay());
        setLoopCounter(mc.getLoopCounter());
        setLoopDelay(mc.getLoopDelay());
        setInstanceBounds(sc);

        new SkinAdapter(this, mc);
        // The thread is only created here. It is started once, by paintIcon.
        if (mc.getFrames() > 1) animator = new Animate();
    }

    /**
     *
     * @param sk Skin
     * @param c ComponentTemplate
     * @param mc FrameImage
     * @param insets Insets
     */
    public InstanceImage(Skin sk, ComponentTemplate c, FrameImage mc, Insets insets) {
        // The skin is assigned only after the delegated setup has run with a null skin.
        this((SkinFrame)null, c, mc, insets);
        skin = sk;
    }

    public void setThemeWindowID(String themeWindowID) {
        this.themeWindowID = themeWindowID;
    }
    public String getThemeWindowID() {
        return themeWindowID;
    }
    public ComponentBounds getComponentBounds() {
        return componentBounds;
    }
    public JToolTip createToolTip() {
        return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }
    public void setRegionArea(Area regionArea) {
        this.regionArea = regionArea;
    }
    /**
     * The region area is tested with component-relative coordinates, exactly as Swing passes them.
     */
    public boolean contains(int x, int y) {
        if(regionArea == null)
            return super.contains(x, y);
        return regionArea.contains(x, y);
    }
    public boolean contains(Point p) {
        return contains(p.x, p.y);
    }
    public void resetState() {
    }

    
    public Icon getIcon() {
        Skin.validateThread();

        return icon;
    }
    public void setIcon(Icon i) {
        Skin.validateThread();

        icon = i;
        repaint();
    }
    public int getDelay() {
        return delay;
    }
    public void setDelay(int l) {
        // A negative delay is ignored and the previous value is kept. A delay of 0 makes the
        // animator's wait(0) block until it is poked.
        if (l < 0) {
            return;
        }
        delay = l;
        // notifyAll ends the animator's current wait early, so it moves on to the next frame right
        // away.
        if (animator != null) animator.poke();
    }
    public int getLoopDelay() {
        return loopDelay;
    }
    public void setLoopDelay(int l) {
        loopDelay = l;
        if (animator != null) animator.poke();
    }
    public int getLoopCounter() {
        return loopCounter;
    }
    /**
     * A count of 0 parks the animator. A positive count drops by one per full pass. A negative
     * one, such as the initial -1, is never decremented and loops until close.
     */
    public void setLoopCounter(int l) {
        loopCounter = l;
        if (animator != null) animator.poke();
    }
    public void setAnimationFrame(int i) {
        if (animator == null) return;
        /* while the animator is running the frame index is shifted by one */
        if (loopCounter != 0) i--;
        // Trace with loopCounter nonzero: setAnimationFrame(3) stores 2. The poke wakes the
        // animator, which increments to 3 and repaints, so frame 3 is shown. Asking for 0 stores
        // -1, which paintIcon clamps to 0.
        animationFrame = i;
        animator.poke();
        repaint();
    }
    public int getAnimationFrame() {
        return animationFrame;
    }

    public void setInstanceBounds(SkinFrame ws) {
        InstanceToolBox.setInstanceBounds(ws, this);
    }
    public Dimension getPreferredSize() {
        Skin.validateThread();

        if (skin == null) {
            return super.getPreferredSize();
        } else {
            return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
        }
    }
    public void setPreferredSize(Dimension preferredSize) {
        Skin.validateThread();

        this.preferredSize = preferredSize;
    }
    public void setExpressionBounds(Rectangle bounds) { } /* override this */
    public Dimension getPreferredSize(Graphics g) {
        /* Get the icon size */
        Skin.validateThread();

        if (preferredSize != null) {
            return preferredSize;
        }

        // The width covers one frame, not the whole strip. For example, a 120x30 strip with 4
        // frames and zero insets and margins gives 30x30.
        Dimension dim = new Dimension(0, 0);
        Insets margins = template.getAttributes().getMargins();

        if (getIcon() != null) {
            dim.width = getIcon().getIconWidth() / component.getFrames() + insets.left + insets.right + margins.right + margins.left;
            dim.height = getIcon().getIconHeight() + insets.top + insets.bottom + margins.top + margins.bottom;
        }

        return InstanceToolBox.adjustPreferredSize(this, dim);
    }
    public void close() {
        if (animator != null) {
            // Closing sets the flag and wakes the thread so its loop ends. Clearing the field
            // makes later setters skip poke, and paintIcon cannot start it again.
            animator.close();
            animator = null;
        }
    }
    public JComponent getBaseComponent() {
        Skin.validateThread();

        return this;
    }
    public ComponentTemplate getComponentTemplate() {
        return template;
    }
    public FrameComponent getFrameComponent() {
        return component;
    }

    protected void paintComponent(Graphics g) {
        /* Get the Skin window for access to runtime values */
        SkinFrame ws = SkinWindow.getSkinFrame(this);

        // Outside a skin window nothing clips the painting. The order is clip, then theme, then
        // icon.
        if (ws != null) {
            /* Clip to the window's content area */
            ws.getSkinContentPane().clipToContent(this, g);
        }

        /* Paint theme graphics under instance */
        ThemeGraphics tg = skin.getThemeManager().prepareComponent(ws, this, g, insets);
        // The icon is drawn after prepareComponent and before the restore, so the theme graphics
        // surround it.
        paintIcon(g, ws);
        skin.getThemeManager().restoreComponent(this, tg);
    }

    /**
     * Paint an icon sub-region depending on the current type
     * @param g the paint graphic context
     * @param icon the icon to draw
     * @param x1 absolute left X coordinate on the target
     * @param y1 absolute top Y coordinate on the target
     * @param x2 absolute right X coordinate on the target
     * @param y2 absolute bottom Y coordinate on the target
     * @param u1 absolute left X coordinate on the source
     * @param v1 absolute top Y coordinate on the source
     * @param u2 absolute right X coordinate on the source
     * @param v2 absolute bottom Y coordinate on the source
     */
    private void drawIconRegion(Graphics g, Icon icon, int x1, int y1, int x2, int y2, int u1, int v1, int u2, int v2) {
        // Only ImageIcon and GIFIcon are drawn. Any other Icon type paints nothing.
        if(icon instanceof ImageIcon) {
            g.drawImage(((ImageIcon)icon).getImage(), x1, y1, x2, y2, u1, v1, u2, v2, null);
        } else if(icon instanceof GIFIcon) {
            ((GIFIcon)icon).paintIcon(this, g, x1, y1, x2, y2, u1, v1, u2, v2);
        }
    }
    /**
     * Paint the current animation frame, edge-clipped or tiled
     * @param g the graphic context
     * @param ws the skin frame
     */
    protected void paintIcon(Graphics g, SkinFrame ws) {
        Skin.validateThread();

        int x1, x2, y1, y2, u1, u2, v1, v2;
        // Returning here also skips the start step at the end, so the animation does not begin
        // until an icon is set.
        if (getIcon() == null) {
            return;
        }

        /* inner region */
        Rectangle bnds = getBounds();
        bnds.width -= insets.left + insets.right;
        bnds.height -= insets.top + insets.bottom;

        /* paint background (Not really necessary) */
        g.setColor(getBackground());

        if (isOpaque())
            g.fillRect(insets.left, insets.top, bnds.width, bnds.height);

        // The animator and setAnimationFrame can leave the index at -1 or at the frame count, so
        // it is clamped into 0 to frames-1.
        int a = animationFrame;
        if (a >= component.getFrames()) { a = component.getFrames() - 1; }
        if (a < 0) a = 0;

        /* base coordinates for image */
        int iw = getIcon().getIconWidth() / component.getFrames();
        int ih = getIcon().getIconHeight();
        // The source rectangle is the current frame's slot. For example, a 120-pixel strip with 4
        // frames gives iw 30, and frame 2 spans u 60 to 90 at full height.
        u1 = iw * a;
        u2 = u1 + iw;
        v1 = 0;
        v2 = v1 + ih;

        Icon icon = getIcon();
        int bx = insets.left;
        int by = insets.top;

        if (component.useEdgeClip()) {
            // These clips come from the frame component, not the template, and are measured inside
            // the current frame's slot from u1 to u2.
            int filler[] = component.getEdgeClip();
            /* Corners */
            x1 = bx; y1 = by; x2 = bx + filler[0]; y2 = by + filler[1];
            drawIconRegion(g, icon, x1, y1, x2, y2, u1, v1, u1 + filler[0], v1 + filler[1]);
            x1 = bx + bnds.width - filler[2]; y1 = by; x2 = bx + bnds.width; y2 = by + filler[1];
            drawIconRegion(g, icon, x1, y1, x2, y2, u2 - filler[2], v1, u2, v1 + filler[1]);
            x1 = bx; y1 = by + bnds.height - filler[3]; x2 = bx + filler[0]; y2 = by + bnds.height;
            drawIconRegion(g, icon, x1, y1, x2, y2, u1, v2 - filler[3], u1 + filler[0], v2);
            x1 = bx + bnds.width - filler[2]; y1 = by + bnds.height - filler[3]; x2 = bx + bnds.width; y2 = by + bnds.height;
            drawIconRegion(g, icon, x1, y1, x2, y2, u2 - filler[2], v2 - filler[3], u2, v2);

            /* Top + Bottom */
            x1 = bx + filler[0]; y1 = by; x2 = bx + bnds.width - filler[2]; y2 = by + filler[1];
            // The edges stretch the one-pixel row or column just past the left or top clip of the
            // current frame.
            drawIconRegion(g, icon, x1, y1, x2, y2, u1 + filler[0], v1, u1 + filler[0] + 1, v1 + filler[1]);
            x1 = bx + filler[0]; y1 = by + bnds.height - filler[3]; x2 = bx + bnds.width - filler[2]; y2 = by + bnds.height;
            drawIconRegion(g, icon, x1, y1, x2, y2, u1 + filler[0], v2 - filler[3], u1 + filler[0] + 1, v2);

            /* Left + Right */
            x1 = bx; y1 = by + filler[1]; x2 = bx + filler[0]; y2 = by + bnds.height - filler[3];
            drawIconRegion(g, icon, x1, y1, x2, y2, u1, v1 + filler[1], u1 + filler[0], v1 + filler[1] + 1);
            x1 = bx + bnds.width - filler[2]; y1 = by + filler[1]; x2 = bx + bnds.width; y2 = by + bnds.height - filler[3];
            drawIconRegion(g, icon, x1, y1, x2, y2, u2 - filler[2], v1 + filler[1], u2, v1 + filler[1] + 1);

            /* Center */
            x1 = bx + filler[0]; y1 = by + filler[1]; x2 = bx + bnds.width - filler[2]; y2 = by + bnds.height - filler[3];
            // The center stretches the frame's middle between all four clips.
            drawIconRegion(g, icon, x1, y1, x2, y2, u1 + filler[0], v1 + filler[1], u2 - filler[2], v2 - filler[3]);
        } else {
            // Tiling uses frame-sized tiles on a tiled axis and a single stretched tile otherwise.
            // The tile count is rounded up, so a width of 70 with 30-pixel tiles draws 3 tiles and
            // the last one runs past the inner width.
            int w = component.getTileX() ? iw : bnds.width;
            int h = component.getTileY() ? ih : bnds.height;
            int xres = bnds.width / w;
            if (xres * w < bnds.width) xres++;
            int yres = bnds.height / h;
            if (yres * h < bnds.height) yres++;

            for (int x = 0; x < xres; x++) {
                for (int y = 0; y < yres; y++) {
                    // Here u1 and v1 hold destination coordinates. The source is always the whole
                    // current frame.
                    u1 = bx + x * w; v1 = by + y * h; u2 = u1 + w; v2 = v1 + h;
                    drawIconRegion(g, icon, u1, v1, u2, v2, iw * a, 0, iw * a + iw, ih);
                }
            }
        }

        // A Thread may only be started once, so the started flag keeps later paints from calling
        // start again.
        if (!started && animator != null) {
            started = true;
            animator.start();
        }
    }

    /**
     * The thread holds its own monitor for all of run. Each wait releases the monitor, which is
     * what lets poke and close get in and notify it.
     */
    private class Animate extends Thread {
        boolean closed = false;

        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        public synchronized void poke() {
            notifyAll();
        }

        public synchronized void run() {
            while (!closed) {
                // With no loops left, wait(0) blocks until a poke or close. The loop then checks
                // the flag and the counter again.
                if (loopCounter == 0) {
                    try {
                        wait(0);
                    } catch (java.lang.InterruptedException ie) { };
                    continue;
                }

                // Moving past the last frame is wrapped back to 0 here, at the start of the next
                // pass.
                if (animationFrame < 0 || animationFrame >= component.getFrames())
                    animationFrame = 0;

                repaint();

                try {
                    wait(getDelay());
                } catch (java.lang.InterruptedException ie) { }
                animationFrame++;

                // Trace with 4 frames and loopCounter 2: after frame 3, the index becomes 4 and
                // the count 1, then the loop delay runs. After the second pass the count hits 0
                // and the thread parks with the index at 4, which paintIcon clamps so the last
                // frame stays shown.
                if (animationFrame >= component.getFrames()) {
                    if (loopCounter > 0) {
                        loopCounter--;
                    }
                    if (getLoopDelay() > 0) {
                        try {
                            wait(getLoopDelay());
                        } catch (java.lang.InterruptedException ie) { }
                    }
                }
            }
        }
    }
}
