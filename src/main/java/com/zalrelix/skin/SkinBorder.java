package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Paints a FrameBorder image around a component: corners unscaled, edges stretched, the centre
 * left to the component. The insets are the border's edge clip plus any added margins. A null FrameBorder
 * paints nothing, and its insets are the margins alone.
 */
public class SkinBorder extends AbstractBorder {
	private FrameBorder frameBorder = null;
	private Insets margins = new Insets(0, 0, 0, 0);

	public SkinBorder(FrameBorder frameBorder) {
		this.frameBorder = frameBorder;
	}

	/**
	 * Adds to the space kept inside the border image. A null margin is ignored.
	 */
	public void addMargin(Insets margin) {
		if (margin == null)
			return;
		margins.left += margin.left;
		margins.top += margin.top;
		margins.right += margin.right;
		margins.bottom += margin.bottom;
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = margins.left;
		insets.top = margins.top;
		insets.right = margins.right;
		insets.bottom = margins.bottom;
		if (frameBorder != null) {
			int[] clip = frameBorder.getEdgeClip();
			insets.left += clip[0];
			insets.top += clip[1];
			insets.right += clip[2];
			insets.bottom += clip[3];
		}
		return insets;
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (frameBorder == null || frameBorder.getImage() == null)
			return;

		Image image = frameBorder.getImage().getImage();
		int iw = frameBorder.getImage().getIconWidth();
		int ih = frameBorder.getImage().getIconHeight();
		int[] clip = frameBorder.getEdgeClip();
		int l = clip[0], t = clip[1], r = clip[2], b = clip[3];

		// Corners
		g.drawImage(image, x, y, x + l, y + t, 0, 0, l, t, null);
		g.drawImage(image, x + width - r, y, x + width, y + t, iw - r, 0, iw, t, null);
		g.drawImage(image, x, y + height - b, x + l, y + height, 0, ih - b, l, ih, null);
		g.drawImage(image, x + width - r, y + height - b, x + width, y + height, iw - r, ih - b, iw, ih, null);

		// Top, bottom, left and right edges, stretched from the image between the corners
		g.drawImage(image, x + l, y, x + width - r, y + t, l, 0, iw - r, t, null);
		g.drawImage(image, x + l, y + height - b, x + width - r, y + height, l, ih - b, iw - r, ih, null);
		g.drawImage(image, x, y + t, x + l, y + height - b, 0, t, l, ih - b, null);
		g.drawImage(image, x + width - r, y + t, x + width, y + height - b, iw - r, t, iw, ih - b, null);
	}
}
