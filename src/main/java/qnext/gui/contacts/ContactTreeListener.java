package qnext.gui.contacts;

import com.zalrelix.utility.Toolbox;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Follows the changes of one contact view. While the view is shown, every change publishes the
 * tree's selection state again, because the selected contact may have gone online, offline or
 * away, and the skin's menus follow that state.
 */
public class ContactTreeListener implements TreeModelListener
{
	private ContactTree tree;
	private ContactTreeModel model;

	public ContactTreeListener(ContactTree tree, ContactTreeModel model)
	{
		this.tree = tree;
		this.model = model;
		model.addTreeModelListener(this);
	}

	/**
	 * The model may change on any thread; the state is published on the event thread.
	 */
	private void viewChanged()
	{
		if (tree.getModel() == model)
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					tree.publishSelectionState();
				}
			});
	}

	public void treeNodesChanged(TreeModelEvent e)
	{
		viewChanged();
	}

	public void treeNodesInserted(TreeModelEvent e)
	{
		viewChanged();
	}

	public void treeNodesRemoved(TreeModelEvent e)
	{
		viewChanged();
	}

	public void treeStructureChanged(TreeModelEvent e)
	{
		viewChanged();
	}
}
