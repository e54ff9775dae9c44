package qnext.gui.contacts;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import qnext.client.server.QnextServer;

/**
 * Cell renderer for the other trees of the main window (the shares list): the rows are drawn by
 * the contact tree's renderer, so they look like the contact tree's rows.
 */
public class ContactRendererWrapper implements TreeCellRenderer
{
	private QnextServer client;

	public ContactRendererWrapper(QnextServer client)
	{
		this.client = client;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		TreeCellRenderer renderer = client.qnextApp.getUserTree().getCellRenderer();
		return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
