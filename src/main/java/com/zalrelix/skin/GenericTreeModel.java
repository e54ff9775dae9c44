package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree model that keeps children sorted. With a sort interface, inserted nodes go to their sorted
 * place whatever index is asked for, and resortNode moves a node whose sort key changed. All
 * changes are made holding the model's lock, which establishLock also holds while a listener
 * reads the tree, so the listener sees no change half made. Out of immediate mode the changes
 * and their events are made on the event thread, as a JTree showing the model needs.
 */
public class GenericTreeModel extends DefaultTreeModel {

	/**
	 * Order of the children: compareNodes is true when a sorts before b.
	 */
	public interface GenericTreeSort {
		public boolean compareNodes(DefaultMutableTreeNode a, DefaultMutableTreeNode b);
	}

	/**
	 * Told, holding the model's lock, that it may now read the tree.
	 */
	public interface GenericTreeLock {
		public void lockEstablished(Object lock);
	}

	/**
	 * The removal and insertion events of resortNode, so listeners can tell a move from a real
	 * removal.
	 */
	public static class ResortTreeModelEvent extends TreeModelEvent {
		public ResortTreeModelEvent(Object source, Object[] path, int[] childIndices, Object[] children) {
			super(source, path, childIndices, children);
		}
	}

	private GenericTreeSort sort = null;
	private boolean immediateMode = true;

	public GenericTreeModel(TreeNode root) {
		super(root);
	}

	public GenericTreeModel(TreeNode root, GenericTreeSort sort) {
		super(root);
		this.sort = sort;
	}

	public void setSortInterface(GenericTreeSort sort) {
		this.sort = sort;
	}

	/**
	 * In immediate mode (the default) changes are made on the calling thread; otherwise on the
	 * event thread, the caller waiting for them.
	 */
	public void setImmediateMode(boolean immediateMode) {
		this.immediateMode = immediateMode;
	}

	/**
	 * Calls lock.lockEstablished(value) holding the model's lock.
	 */
	public void establishLock(final GenericTreeLock lock, final Object value) {
		perform(new Runnable() {
			public void run() {
				lock.lockEstablished(value);
			}
		});
	}

	/**
	 * Runs a change under the model's lock, on the event thread out of immediate mode. The lock
	 * is taken on the thread that makes the change, so a caller waiting for the event thread
	 * never holds it.
	 */
	private void perform(final Runnable change) {
		Runnable locked = new Runnable() {
			public void run() {
				synchronized (GenericTreeModel.this) {
					change.run();
				}
			}
		};
		if (immediateMode)
			locked.run();
		else
			Toolbox.invokeAndWait(locked);
	}

	/**
	 * With a sort interface the index is ignored and the child goes before the first sibling it
	 * sorts before.
	 */
	public void insertNodeInto(final MutableTreeNode child, final MutableTreeNode parent, final int index) {
		perform(new Runnable() {
			public void run() {
				GenericTreeModel.super.insertNodeInto(child, parent, sortedIndex(child, parent, index));
			}
		});
	}

	public void removeNodeFromParent(final MutableTreeNode node) {
		perform(new Runnable() {
			public void run() {
				GenericTreeModel.super.removeNodeFromParent(node);
			}
		});
	}

	public void nodeChanged(final TreeNode node) {
		perform(new Runnable() {
			public void run() {
				GenericTreeModel.super.nodeChanged(node);
			}
		});
	}

	public void nodeStructureChanged(final TreeNode node) {
		perform(new Runnable() {
			public void run() {
				GenericTreeModel.super.nodeStructureChanged(node);
			}
		});
	}

	/**
	 * Moves the node to its sorted place among its siblings. Listeners get a removal and an
	 * insertion, both as ResortTreeModelEvents. Nothing happens without a parent.
	 */
	public void resortNode(final DefaultMutableTreeNode node) {
		perform(new Runnable() {
			public void run() {
				MutableTreeNode parent = (MutableTreeNode)node.getParent();
				if (parent == null)
					return;
				int oldIndex = parent.getIndex(node);
				parent.remove(oldIndex);
				fireResort(parent, oldIndex, node, false);
				int newIndex = sortedIndex(node, parent, oldIndex);
				parent.insert(node, newIndex);
				fireResort(parent, newIndex, node, true);
			}
		});
	}

	private void fireResort(TreeNode parent, int index, TreeNode child, boolean inserted) {
		TreeModelListener[] listeners = getTreeModelListeners();
		if (listeners.length == 0)
			return;
		ResortTreeModelEvent event = new ResortTreeModelEvent(this, getPathToRoot(parent), new int[] { index }, new Object[] { child });
		for (int i = listeners.length - 1; i >= 0; i--) {
			if (inserted)
				listeners[i].treeNodesInserted(event);
			else
				listeners[i].treeNodesRemoved(event);
		}
	}

	private int sortedIndex(MutableTreeNode child, MutableTreeNode parent, int index) {
		if (sort == null || !(child instanceof DefaultMutableTreeNode))
			return index;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode sibling = parent.getChildAt(i);
			if (sibling != child && sibling instanceof DefaultMutableTreeNode
				&& sort.compareNodes((DefaultMutableTreeNode)child, (DefaultMutableTreeNode)sibling))
				return i;
		}
		return count;
	}
}
