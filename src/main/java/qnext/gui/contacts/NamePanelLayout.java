package qnext.gui.contacts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of the name and status column of a contact row: the child takes the full width it is
 * given, however long its text, and its preferred height, centred vertically. It asks for no
 * width of its own, so long names are cut rather than widening the row.
 */
public class NamePanelLayout implements LayoutManager
{
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		int height = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
			height = Math.max(height, parent.getComponent(i).getPreferredSize().height);
		return new Dimension(insets.left + insets.right, height + insets.top + insets.bottom);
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
			int h = Math.min(c.getPreferredSize().height, height);
			c.setBounds(insets.left, insets.top + (height - h) / 2, Math.max(width, 0), h);
		}
	}
}
