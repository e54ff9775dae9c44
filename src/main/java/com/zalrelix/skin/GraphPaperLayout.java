package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Lays components out on a grid of cells spread over the container, like graph paper. Each
 * component is added with a Rectangle[2] constraint: [0] is its area in cells (x, y, width,
 * height) and [1] moves and grows that area by pixels (left, top, width, height). Neighbouring
 * areas are kept hgap and vgap pixels apart.
 */
public class GraphPaperLayout implements LayoutManager2 {
	private Dimension gridSize;
	private int hgap;
	private int vgap;
	private Hashtable constraints = new Hashtable();

	public GraphPaperLayout(Dimension gridSize, int hgap, int vgap) {
		this.gridSize = new Dimension(Math.max(1, gridSize.width), Math.max(1, gridSize.height));
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(Component component, Object constraint) {
		if (!(constraint instanceof Rectangle[]))
			throw new IllegalArgumentException("GraphPaperLayout needs a Rectangle[] constraint");
		Rectangle[] area = (Rectangle[])constraint;
		constraints.put(component, new Rectangle[] { new Rectangle(area[0]), new Rectangle(area[1]) });
	}

	public void addLayoutComponent(String name, Component component) {
	}

	public void removeLayoutComponent(Component component) {
		constraints.remove(component);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			Component[] children = parent.getComponents();
			for (int i = 0; i < children.length; i++) {
				Rectangle[] area = (Rectangle[])constraints.get(children[i]);
				if (area == null)
					continue;
				Rectangle cells = area[0];
				Rectangle pixels = area[1];
				int left = insets.left + cells.x * width / gridSize.width;
				int right = insets.left + (cells.x + cells.width) * width / gridSize.width;
				int top = insets.top + cells.y * height / gridSize.height;
				int bottom = insets.top + (cells.y + cells.height) * height / gridSize.height;
				// The gap goes after each area, so an area on the far edge still reaches it.
				int gapX = (cells.x + cells.width < gridSize.width) ? hgap : 0;
				int gapY = (cells.y + cells.height < gridSize.height) ? vgap : 0;
				children[i].setBounds(left + pixels.x, top + pixels.y,
					Math.max(0, right - left - gapX + pixels.width), Math.max(0, bottom - top - gapY + pixels.height));
			}
		}
	}

	/**
	 * The smallest container in which every component gets its preferred size.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			Dimension size = new Dimension(0, 0);
			Component[] children = parent.getComponents();
			for (int i = 0; i < children.length; i++) {
				Rectangle[] area = (Rectangle[])constraints.get(children[i]);
				if (area == null || area[0].width <= 0 || area[0].height <= 0)
					continue;
				Dimension d = preferred ? children[i].getPreferredSize() : children[i].getMinimumSize();
				int w = Math.max(0, d.width - area[1].width + hgap);
				int h = Math.max(0, d.height - area[1].height + vgap);
				size.width = Math.max(size.width, w * gridSize.width / area[0].width);
				size.height = Math.max(size.height, h * gridSize.height / area[0].height);
			}
			Insets insets = parent.getInsets();
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
			return size;
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
