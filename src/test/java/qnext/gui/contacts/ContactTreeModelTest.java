package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServer;
import qnext.client.server.ServerUrls;
import qnext.client.user.Account;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.TestServer;
import qnext.gui.TestSkin;
import qnext.services.DefaultPeerNodeMenu;

/**
 * The contact list's two views of the account's peer tree: the group view and the flat view
 * (Online, Offline, ...), each kept sorted as the peer tree changes. The list is built as the main
 * window builds it, in a frame of the program's skin. Needs a display (xvfb-run).
 */
public class ContactTreeModelTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The components of the main window that the contact list looks up. */
	private static final String FRAME_XML = "<skin><frame><name>CONTACTS</name><width>200</width><height>300</height>"
		+ "<panel><id>MAIN.banner.container</id><template>Default.Panel</template><x>0</x><y>0</y><width>200</width><height>20</height></panel>"
		+ "<panel><id>MAIN.banner.account</id><template>Default.Panel</template><x>0</x><y>0</y><width>100</width><height>20</height></panel>"
		+ "<panel><id>MAIN.contact.upper.ad.container</id><template>Default.Panel</template><x>100</x><y>0</y><width>100</width><height>20</height></panel>"
		+ "<panel><id>MAIN.contact.lower.ad.container</id><template>Default.Panel</template><x>0</x><y>280</y><width>200</width><height>20</height></panel>"
		+ "<tree><id>MAIN.friends</id><template>Default.Tree</template><scrollpane>Default.ScrollPane</scrollpane>"
		+ "<x>0</x><y>20</y><width>200</width><height>260</height></tree></frame></skin>";

	private static Skin skin;

	private QnextServer server;
	private SkinDialog dialog;
	private ContactTree tree;
	private PeerTree peers;
	private PeerNode work;
	private PeerNode family;
	private PeerNode bob;

	@BeforeClass
	public static void loadSkin() throws Exception
	{
		skin = TestSkin.load(folder.getRoot(), "CONTACTS", FRAME_XML);
	}

	@Before
	public void buildList() throws Exception
	{
		server = TestServer.create();
		TestServer.set(server, "eventBroadcaster", server.peerEvents);
		TestServer.set(server, "eventSource", server.peerEvents);
		TestServer.set(server, "contactsPanel", new StateIconCache());
		// The ad panes load from here: a closed port of this machine
		Hashtable urls = new Hashtable();
		urls.put("URLUK", "http://127.0.0.1:1/");
		server.bandwidthReporter = new ServerUrls(server);
		TestServer.set(server.bandwidthReporter, "urls", urls);
		Account account = new Account(server.getAccountManager());
		account.setName("me");
		account.setUid(1000);
		server.getAccountManager().selectItem(server.getAccountManager().addAccount(account));
		peers = account.getPeerTree();
		work = group("Work");
		contact(work, "carol", 3);
		bob = contact(work, "Bob", 2);
		family = group("Family");
		contact(family, "dave", 4);
		// Groups stand in the user's order
		account.getGroupOrder().addName("Family");
		account.getGroupOrder().addName("Work");

		onEdt(() -> {
			server.skin = skin;
			dialog = new SkinDialog(server.skin, null, (JFrame)null, "CONTACTS", false, null);
			InstanceTree place = (InstanceTree)dialog.getSkinContentPane().findComponent("MAIN.friends", InstanceTree.class, true);
			FrameTree component = (FrameTree)place.getFrameComponent();
			ComponentTree template = (ComponentTree)place.getComponentTemplate();
			tree = new ContactTree(server, dialog, template, component, component.getBorderInsets(server.skin, template));
			((JViewport)place.getParent()).setView(tree);
			tree.setTreeModel(peers.getTreeModel());
		});
	}

	@After
	public void closeList() throws Exception
	{
		onEdt(() -> dialog.dispose());
	}

	@Test
	public void viewsStaySortedAsContactsComeMoveAndGo() throws Exception
	{
		GroupModel groups = (GroupModel)tree.getModel();
		// The view menu's switch; it takes effect on the event thread
		onEdt(() -> tree.selectModel(FlatModel.class));
		onEdt(() -> {});
		FlatModel flat = (FlatModel)tree.getModel();
		assertEquals("[Family[dave], Work[Bob, carol]]", rows(groups));
		assertEquals("[Online, Offline[Bob, carol, dave]]", rows(flat));

		onEdt(() -> {
			contact(work, "alice", 5);
			peers.removeNode(work, peers.findNodeByUid(3));
			// A move: the contact joins the other group, then leaves its own
			peers.addNode(family, peers.createNode("Bob", 2, 22, true));
			peers.removeNode(work, bob);
		});
		assertEquals("[Family[Bob, dave], Work[alice]]", rows(groups));
		assertEquals("[Online, Offline[alice, Bob, dave]]", rows(flat));
	}

	@Test
	public void visitorsShowUnderTheirLabelWhileThere() throws Exception
	{
		GroupModel groups = (GroupModel)tree.getModel();
		PeerNode[] guest = new PeerNode[1];
		onEdt(() -> {
			guest[0] = peers.createNode("guest", 9, 22, false);
			peers.addNode(peers.getAnonymousNode(), guest[0]);
		});
		assertEquals("[Family[dave], Work[Bob, carol], Visitors[guest]]", rows(groups));
		onEdt(() -> peers.removeNode(peers.getAnonymousNode(), guest[0]));
		assertEquals("[Family[dave], Work[Bob, carol]]", rows(groups));
	}

	@Test
	public void editingHoldsChangesThenRenamesTheGroup() throws Exception
	{
		GroupModel groups = (GroupModel)tree.getModel();
		onEdt(() -> {
			groups.onSelect(work);
			contact(work, "alice", 5);
		});
		assertEquals("[Family[dave], Work[Bob, carol]]", rows(groups));
		onEdt(() -> groups.onToggle(false));
		assertEquals("[Family[dave], Work[alice, Bob, carol]]", rows(groups));

		// The edited text renames the group, unless another group has that name
		DefaultMutableTreeNode row = (DefaultMutableTreeNode)groups.getChild(groups.getRoot(), 1);
		onEdt(() -> groups.valueForPathChanged(new TreePath(row.getPath()), " Office "));
		onEdt(() -> groups.valueForPathChanged(new TreePath(row.getPath()), "family"));
		assertEquals("[Family[dave], Office[alice, Bob, carol]]", rows(groups));
		assertEquals("Office", work.getName());
	}

	@Test
	public void aGroupDroppedOnAnotherGroupIsAcceptedAndTakesItsPlace() throws Exception
	{
		GroupModel groups = (GroupModel)tree.getModel();
		DefaultMutableTreeNode familyRow = (DefaultMutableTreeNode)groups.getChild(groups.getRoot(), 0);
		DefaultMutableTreeNode workRow = (DefaultMutableTreeNode)groups.getChild(groups.getRoot(), 1);
		boolean[] accepted = new boolean[1];
		// The drop of the Work row, dragged onto the Family row
		onEdt(() -> accepted[0] = groups.canMoveNode(workRow, familyRow, false));
		assertTrue(accepted[0]);
		assertEquals("[Work[Bob, carol], Family[dave]]", rows(groups));
	}

	@Test
	public void aVisitorOrLimboCopyOfAContactIsListedOnlyInItsGroup() throws Exception
	{
		GroupModel groups = (GroupModel)tree.getModel();
		onEdt(() -> {
			// The general group, where the view files a contact whose group it does not find
			tree.createNamedGroup("Contacts");
			// A contact's request to be shown adds a copy of it under Anonymous
			PeerNode copy = bob.copy();
			copy.setAttributes(0);
			peers.addChild(peers.getAnonymousNode(), copy);
		});
		assertEquals("[Family[dave], Work[Bob, carol], Contacts]", rows(groups));
		// The view built anew
		onEdt(() -> tree.establishTreeLock());
		assertEquals("[Family[dave], Work[Bob, carol], Contacts]", rows(groups));

		// A stranger's connection stands under Limbo until the stranger is added as a contact,
		// which shares the copy's data; a new connection resorts both
		PeerNode[] stranger = new PeerNode[1];
		onEdt(() -> {
			stranger[0] = new PeerNodeClient(peers, "unknown", 7, 0);
			stranger[0].setKnownPeer(false);
			peers.addChild(peers.getLimboNode(), stranger[0]);
			tree.addFriend(null, "ben", 7, false);
			peers.getTreeModel().resortNode(stranger[0].getNode());
		});
		assertEquals("[Family[dave], Work[Bob, carol], Contacts[unknown]]", rows(groups));
	}

	@Test
	public void theFlatRowOfAContactCopiedThenRemovedShowsTheCopyThatStays() throws Exception
	{
		onEdt(() -> tree.selectModel(FlatModel.class));
		onEdt(() -> {});
		FlatModel flat = (FlatModel)tree.getModel();
		PeerNode[] copy = new PeerNode[1];
		onEdt(() -> {
			// Copy to, then Remove from the first group
			copy[0] = peers.createNode("Bob", 2, 22, true);
			peers.addNode(family, copy[0]);
			peers.removeNode(work, bob);
		});
		assertSame(copy[0], flat.findContactNodeByUid(flat.rootNode, 2).getUserObject());
	}

	@Test
	public void aLeftDragOfARowStartsItsDragWhereGroupsCanChange() throws Exception
	{
		onEdt(() -> tree.selectModel(FlatModel.class));
		onEdt(() -> drag(bob));
		assertNull(((PeerTransferHandler)tree.getTransferHandler()).getDragNode());

		onEdt(() -> tree.selectModel(GroupModel.class));
		onEdt(() -> drag(bob));
		assertSame(bob, ((PeerTransferHandler)tree.getTransferHandler()).getDragNode().getUserObject());
	}

	@Test
	public void aBannedRowDrawnAfterAContactWithEventsShowsNoEventIcons() throws Exception
	{
		// A plug-in's pending event on Bob, such as an unread message
		DefaultPeerNodeMenu messages = new DefaultPeerNodeMenu() {
			public Icon getTreeNodeImage(int uid, NodeEvent event) {
				return new ImageIcon(new BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB));
			}
		};
		bob.event.addEvents(new NodeEvent[] { new NodeEvent(messages, null, 2) });
		ContactTreeModel model = (ContactTreeModel)tree.getModel();
		DefaultMutableTreeNode bobRow = model.findContactNodeByUid(model.rootNode, 2);
		DefaultMutableTreeNode bannedRow = new DefaultMutableTreeNode(
			server.getAccountManager().getCurrentItem().getBanList().addEntry("eve", 6, System.currentTimeMillis()));
		int[] icons = new int[2];
		onEdt(() -> {
			icons[0] = eventIcons(tree.getCellRenderer().getTreeCellRendererComponent(tree, bobRow, false, false, true, 1, false));
			icons[1] = eventIcons(tree.getCellRenderer().getTreeCellRendererComponent(tree, bannedRow, false, false, true, 2, false));
		});
		bob.event.removeAllEvents();
		assertEquals(1, icons[0]);
		assertEquals(0, icons[1]);
	}

	/** The number of event icons that a drawn row holds. */
	private static int eventIcons(Component row)
	{
		if (row instanceof EventIconPanel)
			return ((EventIconPanel)row).iconsLabel.getComponentCount();
		int count = 0;
		if (row instanceof Container)
			for (Component child : ((Container)row).getComponents())
				count += eventIcons(child);
		return count;
	}

	/** A press with the left button on the middle of the contact's row, then a first drag event already on the next row. */
	private void drag(PeerNode contact)
	{
		ContactTreeModel model = (ContactTreeModel)tree.getModel();
		Rectangle row = tree.getPathBounds(new TreePath(model.findContactNodeByUid(model.rootNode, contact.getUID()).getPath()));
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
			(int)row.getCenterX(), (int)row.getCenterY(), 1, false));
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
			(int)row.getCenterX(), (int)row.getMaxY() + 2, 0, false));
	}

	private PeerNode group(String name)
	{
		PeerNode group = new PeerNode(peers, name, -103, 38);
		peers.addChild(peers.getFriendsNode(), group);
		return group;
	}

	private PeerNode contact(PeerNode group, String name, int uid)
	{
		PeerNode contact = peers.createNode(name, uid, 22, true);
		peers.addChild(group, contact);
		return contact;
	}

	/** The rows of a view, each with the rows under it in brackets. */
	private static String rows(TreeModel model)
	{
		return children((DefaultMutableTreeNode)model.getRoot());
	}

	private static String children(DefaultMutableTreeNode node)
	{
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < node.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			text.append(i > 0 ? ", " : "").append(child.getUserObject() instanceof PeerNode ? ((PeerNode)child.getUserObject()).getName() : child.toString());
			if (child.getChildCount() > 0)
				text.append(children(child));
		}
		return text.append("]").toString();
	}

	private interface EdtTask
	{
		void run() throws Exception;
	}

	private static void onEdt(EdtTask task) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				task.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}
}
