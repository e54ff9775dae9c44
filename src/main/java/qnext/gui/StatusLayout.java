/*
 * Sizes the panel to its widest and tallest child plus insets, and lays out every child in the
 * same inner area, so children overlap. The minimum size equals the preferred size, and adding or
 * removing children needs no bookkeeping.
 */
package qnext.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of a status panel laid over a view: each child gets its preferred size, no larger than
 * the panel, and is centred in the panel.
 */
public class StatusLayout implements LayoutManager
{
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension size = new Dimension(0, 0);
		// Width and height are maximised separately: children of 100x20 and 40x60 give 100x60
		// before insets.
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Dimension d = parent.getComponent(i).getPreferredSize();
			size.width = Math.max(size.width, d.width);
			size.height = Math.max(size.height, d.height);
		}
		Insets insets = parent.getInsets();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Component c = parent.getComponent(i);
			Dimension d = c.getPreferredSize();
			int w = Math.min(d.width, width);
			int h = Math.min(d.height, height);
			// Integer halving centres each child, rounding down: a 300-wide area and a 101-wide
			// child put it at the left inset plus 99.
			c.setBounds(insets.left + (width - w) / 2, insets.top + (height - h) / 2, w, h);
		}
	}
}
