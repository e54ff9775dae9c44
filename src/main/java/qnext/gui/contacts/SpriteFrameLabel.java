/*
 * A label that paints one frame of a sprite image whose frames are stacked vertically, drawing the
 * second frame when selected.
 */
package qnext.gui.contacts;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class SpriteFrameLabel extends JLabel {

    private ImageIcon spriteImage;
    private int frameCount;
    private boolean selected;
    private Dimension frameSize;

    public SpriteFrameLabel(ImageIcon spriteImage, int fcount, boolean selected) {
        this.spriteImage = spriteImage;
        this.frameCount = fcount;
        this.selected = selected;
        // Each frame is the full width and 1/fcount of the height; a 16x32 image with 2 frames
        // gives 16x16 frames.
        this.frameSize = new Dimension(spriteImage.getIconWidth(), spriteImage.getIconHeight() / fcount);
    }

    public Dimension getPreferredSize() {
        return frameSize;
    }

    protected void paintComponent(Graphics g) {
        // When selected, the 16x32 example draws source rows 16 to 32; with a single frame the
        // index stays 0.
        final int index = Math.min(selected ? 1 : 0, frameCount - 1);
        final int frameY = (int) (frameSize.getHeight() * index);
        g.drawImage(spriteImage.getImage(), 0, 0, frameSize.width, frameSize.height, 0, frameY, frameSize.width, frameY + frameSize.height, null);
    }
}
