package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar UI of InstanceScrollBar. The arrow buttons are the bar's skinned buttons; the thumb
 * is a skinned button painted over the thumb area (hovered and pressed as the thumb is); the
 * track is the scroll bar image when the skin gives one, else the bar's background.
 */
public class SkinScrollBarUI extends BasicScrollBarUI {
	private InstanceButton decreaseInstance;
	private InstanceButton increaseInstance;
	private InstanceButton thumbInstance;
	private InstanceImage trackImage;
	// Paints the thumb and track widgets without adding them to the bar, so the bar itself keeps
	// the mouse for dragging.
	private CellRendererPane rendererPane = new CellRendererPane();

	public SkinScrollBarUI(SkinFrame frame, InstanceScrollBar scrollBar, InstanceButton decreaseInstance,
		InstanceButton increaseInstance, InstanceButton thumbInstance, InstanceImage trackImage) {
		this.decreaseInstance = decreaseInstance;
		this.increaseInstance = increaseInstance;
		this.thumbInstance = thumbInstance;
		this.trackImage = trackImage;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		c.add(rendererPane);
	}

	public void uninstallUI(JComponent c) {
		c.remove(rendererPane);
		super.uninstallUI(c);
	}

	protected JButton createDecreaseButton(int orientation) {
		return decreaseInstance;
	}

	protected JButton createIncreaseButton(int orientation) {
		return increaseInstance;
	}

	/**
	 * The thumb never gets smaller than one frame of its image.
	 */
	protected Dimension getMinimumThumbSize() {
		Dimension size = thumbInstance.getPreferredSize();
		return new Dimension(Math.max(size.width, 8), Math.max(size.height, 8));
	}

	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		if (trackImage != null) {
			rendererPane.paintComponent(g, trackImage, c, trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height, true);
			return;
		}
		if (c.isOpaque()) {
			g.setColor(c.getBackground());
			g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		}
	}

	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
			return;
		thumbInstance.setStates(isThumbRollover(), isDragging);
		rendererPane.paintComponent(g, thumbInstance, c, thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, true);
	}
}
