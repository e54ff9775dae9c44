package qnext.gui.contacts;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A view node kept across a re-sort, with whether it was expanded.
 */
public class NodeFlag
{
	public DefaultMutableTreeNode node;
	public boolean flag;

	public NodeFlag(DefaultMutableTreeNode node, boolean flag)
	{
		this.node = node;
		this.flag = flag;
	}
}
