package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.JTextPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The sorted tree model the contact and zone trees rest on, and the length and character rules of
 * the skinned text widgets' document. Headless.
 */
public class GenericTreeModelTest
{
	@Test
	public void childrenStaySortedAndResortIsReportedAsAMove() throws Exception
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		GenericTreeModel model = new GenericTreeModel(root, new GenericTreeModel.GenericTreeSort()
		{
			public boolean compareNodes(DefaultMutableTreeNode a, DefaultMutableTreeNode b)
			{
				return a.toString().compareTo(b.toString()) < 0;
			}
		});
		final ArrayList events = new ArrayList();
		model.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e) {}
			public void treeNodesInserted(TreeModelEvent e) { events.add(e); }
			public void treeNodesRemoved(TreeModelEvent e) { events.add(e); }
			public void treeStructureChanged(TreeModelEvent e) {}
		});

		DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");
		// The index asked for is ignored.
		model.insertNodeInto(b, root, 0);
		model.insertNodeInto(new DefaultMutableTreeNode("c"), root, 0);
		model.insertNodeInto(new DefaultMutableTreeNode("a"), root, 0);
		assertEquals("[a, b, c]", childNames(root));

		// A renamed node moves to its new place; listeners see a removal and an insertion marked
		// as a resort.
		events.clear();
		b.setUserObject("d");
		model.resortNode(b);
		assertEquals("[a, c, d]", childNames(root));
		assertEquals(2, events.size());
		assertTrue(events.get(0) instanceof GenericTreeModel.ResortTreeModelEvent);
		assertEquals(1, ((TreeModelEvent)events.get(0)).getChildIndices()[0]);
		assertEquals(2, ((TreeModelEvent)events.get(1)).getChildIndices()[0]);
	}

	@Test
	public void templateDocumentKeepsLengthAndCharacterRules() throws Exception
	{
		TemplateDocument document = new TemplateDocument(4, 0, "0123456789");
		// A text pane accepts only styled documents.
		JTextPane pane = new JTextPane();
		pane.setDocument(document);
		pane.setText("12345678");
		assertEquals("1234", pane.getText());
		document.remove(0, 4);
		document.insertString(0, "1a2", null);
		assertEquals("", pane.getText());
	}

	private static String childNames(DefaultMutableTreeNode node)
	{
		ArrayList names = new ArrayList();
		for (int i = 0; i < node.getChildCount(); i++)
			names.add(node.getChildAt(i).toString());
		return names.toString();
	}
}
