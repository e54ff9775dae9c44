/*
 * Image element holding an ImageIcon, animation settings (frame count, frame delay, loop delay,
 * loop counter), an optional edge clip and tiling flags. realize resolves the template and builds
 * an InstanceImage sized with the border insets. It marks the element skin-bounded, attaches the
 * instance to the parent component, then applies cursor and border. The getters expose these
 * settings to the instance.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class FrameImage extends FrameComponent {

    private ImageIcon               image = null;
    /**
     * Defaults: one frame, a delay of 1000, loop counter -1 and no loop delay.
     */
    private int                     frames = 1;
    private int                     delay = 1000;
    private int                     loopCounter = -1;
    private int                     loopDelay = 0;
    /**
     * Clip amounts in left, top, right, bottom order, matching the L/T/R/B lines printed by
     * output.
     */
    private int[]                   edgeClip = { 0,0,0,0 };
    /**
     * Stays false until setEdgeClip is first called, so an all-zero clip set explicitly still
     * counts as enabled.
     */
    private boolean                 edgeClipEnabled = false;
    private boolean                 tileX = false;
    private boolean                 tileY = false;

    // ----------------------------------------------------

    @Override
    public void output() {
        super.output();
        System.out.println("\t\tImage: " + image);
        System.out.println("\t\tFrames: " + frames);
        System.out.println("\t\tDelay: " + delay);
        System.out.println("\t\tLoop Delay: " + loopDelay);
        System.out.println("\t\tLoop Counter: " + loopCounter);
        if (edgeClipEnabled) {
            System.out.println("\tImage Clip:\n" +
                    "\t\tL-" + edgeClip[0] + "\n\t\t" +
                    "T-" + edgeClip[1] + "\n\t\t" +
                    "R-" + edgeClip[2] + "\n\t\t" +
                    "B-" + edgeClip[3]);
        }
        System.out.println("");
    }

    /**
     * Throws SkinException when the template ID is unknown; the skin-bounded flag is set before
     * realizeParent so that tabbed or split parents can clear it.
     */
    @Override
    protected void realize(SkinFrame frame, JComponent baseComponent) throws SkinException {
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
        if (template == null) {
            throw new SkinException("Unknown template ID: " + getTemplate());
        }
        if (!(template instanceof ComponentTemplate)) {
            throw new SkinException("ComponentTemplate expected: found " + template.getClass());
        }

        // Create the component object
        InstanceImage component = new InstanceImage(frame, template, this,
                getBorderInsets(frame.getSkin(), template));
        setSkinBounded(true);

        // Set the parent and layout
        realizeParent(baseComponent, component);

        // Configure it
        realizeComponent(frame.getSkin(), component, template);
    }

    public int[] getEdgeClip() {
        return edgeClip;
    }

    /**
     * Index must be 0 to 3 or the array access throws; the returned array from getEdgeClip is the
     * live one, so changes through it also affect this element.
     */
    public void setEdgeClip(int index, int value) {
        edgeClipEnabled = true;
        edgeClip[index] = value;
    }

    public boolean useEdgeClip() {
        return edgeClipEnabled;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getLoopDelay() {
        return loopDelay;
    }

    public void setLoopDelay(int delay) {
        this.loopDelay = delay;
    }

    public int getLoopCounter() {
        return loopCounter;
    }

    public void setLoopCounter(int loopCounter) {
        this.loopCounter = loopCounter;
    }

    public ImageIcon getImage() {
        return image;
    }

    /**
     * Null data is ignored and keeps the current image.
     */
    public void setImage(byte[] imageData) {
        if (imageData == null) return;
        image = Skin.findImage(imageData);
    }

    public void setImage(ImageIcon image) {
        this.image = image;
    }

    public boolean getTileX() {
        return tileX;
    }

    public void setTileX(boolean tileX) {
        this.tileX = tileX;
    }

    public boolean getTileY() {
        return tileY;
    }

    public void setTileY(boolean tileY) {
        this.tileY = tileY;
    }

}
