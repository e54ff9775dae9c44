package qnext.gui.contacts;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer of the contact tree. The rows are drawn by the ContactTreePainter it creates,
 * which picks a renderer by the row's user object; rows the painter has none for (the hidden
 * root) are drawn as plain labels.
 */
public class ContactTreeCellRenderer extends DefaultTreeCellRenderer
{
	/** The painter that draws the rows, also used by the tree for backgrounds and row sizes. */
	public ContactTreePainter renderer;

	public ContactTreeCellRenderer(ContactTree tree)
	{
		renderer = new ContactTreePainter(tree);
	}

	/**
	 * Loads the renderers' strings again, as when a model is installed.
	 */
	public void refreshRenderer()
	{
		renderer.resetRenderers();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Component c = renderer.getTreeCellComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (c != null)
			return c;
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
