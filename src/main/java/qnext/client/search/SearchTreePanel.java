package qnext.client.search;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;

/**
 * The search tree panel.  This displays the list of searches and zone results.
 */
public class SearchTreePanel
	extends InstanceTree
{

	// reference to the search manager
	private SearchManager searchManager = null;

	// reference to the main client.
	private QnextServer parent = null;

	// listens and acts on tree events...
	private SearchTreeListener treeListener = new SearchTreeListener(this);

	// root node...
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
	/**
	 * Every insert and removal goes through treeModel rather than rootNode directly, so the JTree
	 * is told about each change.
	 */
	private GenericTreeModel treeModel = new GenericTreeModel(rootNode);

	// Icons for the search tree...
	private ImageIcon folderOpenIcon = null;
	private ImageIcon folderClosedIcon = null;
	private ImageIcon zoneHitIcon = null;
	private ImageIcon zoneMissIcon = null;

	// color constants...
	private Color[] zoneColors = {
		new Color(0, 0, 0),
		new Color(0, 0, 255),
		new Color(128, 0, 0)
		};

	// private enumeration constants for the tree actions...
	private static final int ADD_ZONE = 0;
	private static final int EMPTY_RESULT = 1;
	private static final int ADD_SEARCH = 2;

	// enumeration constants for the menu
	protected static final int MENU_REMOVE = 100;
	protected static final int MENU_STOP = 101;
	protected static final int MENU_OPEN = 102;
	protected static final int MENU_CLEAR = 103;

	// used to identify objects inside of menus
	protected static final String NODE_KEY = "node";


	/**
	 * Constructor for the search tree panel.
	 * 
	 * @param searchManager The search manager instance.
	 * @param parent The main client.
	 * @param frame The frame within which the tree resides.
	 * @param tree The component tree (skin entry for the search tree)
	 * @param frameTree The frame tree (skin entry for the search frame)
	 * @param insets Insets surrounding the search tree.
	 */
	public SearchTreePanel(SearchManager searchManager,
						   	QnextServer parent,
						   	SkinFrame frame,
						   	ComponentTree tree,
						   	FrameTree frameTree,
						   	Insets insets)
	{
		// initialize super class...
		super(frame, tree, frameTree, insets);

		// store search manager...
		this.searchManager = searchManager;

		// store parent...
		this.parent = parent;

		// retrieve colors...
		zoneColors[0] = frameTree.resolveColor("Color.Search", zoneColors[0]);
		// Index 0 colours search folders and text markers, 1 zone hits from known peers, 2 zone
		// hits from unknown or unlisted peers; the array values are passed in as the defaults.
		zoneColors[1] = frameTree.resolveColor("Color.Search.Known", zoneColors[1]);
		zoneColors[2] = frameTree.resolveColor("Color.Search.Unknown", zoneColors[2]);

		// retrieve icons...
		folderOpenIcon = Skin.findImage("Image.Search.Folder.Open");
		folderClosedIcon = Skin.findImage("Image.Search.Folder.Closed");

		// substitue icons...
		if (folderOpenIcon == null)
			folderOpenIcon = tree.getFolderOpen();
		// Folder icons fall back to the tree's own; the zone icons have no fallback and may stay
		// null.
		if (folderClosedIcon == null)
			folderClosedIcon = tree.getFolderClosed();

		// retrieve zone icons...
		zoneHitIcon = Skin.findImage("Image.Search.Zone.Hit");
		zoneMissIcon = Skin.findImage("Image.Search.Zone.Miss");

		// format tree...
		setRootVisible(false);
		// With the root hidden, each search shows as a top-level entry with its own expand handle.
		setShowsRootHandles(true);

		// setup cell renderer...
		setCellRenderer(new ZoneCellRenderer());

		// setup model...
		setModel(treeModel);

		// setup listener...
		addMouseListener(treeListener);
		addMouseMotionListener(treeListener);
		addTreeSelectionListener(treeListener);
	}


	// dispatches an action to the swing thread and waits for it to finish...
	protected void dispatchAction(int action, SearchResult zone, SearchObject searchObject)
	{
		// The action and its arguments are captured in a TreeAction, so the tree model is only
		// changed from inside TreeAction.run().
		Toolbox.invokeAndWait(new TreeAction(action, zone, searchObject));
	}


	// tells the user that the search provided no results...
	protected void showEmptyMarker(SearchObject searchObject)
	{
		dispatchAction(EMPTY_RESULT, null, searchObject);
	}


	// adds a zone to the tree...
	protected void addZone(SearchResult zone)
	{
		dispatchAction(ADD_ZONE, zone, null);
	}


	// adds an entire search to the tree...
	protected void addSearch(SearchObject searchObject)
	{
		dispatchAction(ADD_SEARCH, null, searchObject);
	}


	// menu selections and clicks end up here...
	protected void performAction(int action, SearchResult zone, SearchObject searchObject)
	{
		dispatchAction(action, zone, searchObject);
	}


	// renders and colorizes the nodes based on zone type...
	public class ZoneCellRenderer
		extends DefaultTreeCellRenderer
	{

		public ZoneCellRenderer()
		{
		}


		// this method extends the default rendering by introducing colors into the mix...
		public Component getTreeCellRendererComponent(JTree tree,
													Object value,
													boolean sel,
													boolean expanded,
													boolean leaf,
													int row,
													boolean hasFocus)
		{
			// pass in the initial settings, but override the color values afterwards...
			JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			// override the color values...
			if (sel == false)
			{
				// The renderer component is reused for every row, so both colour sets are reset on
				// each call before the per-type overrides below.
				label.setForeground(((InstanceTree)tree).getForeground());
				label.setBackground(((InstanceTree)tree).getBackground());
				label.setOpaque(tree.isOpaque());
			}
			else
			{
				label.setForeground(((InstanceTree)tree).getSelectionForeground());
				label.setBackground(((InstanceTree)tree).getSelectionBackground());
				label.setOpaque(true);
			}

			// if the node is not a tree node, get out...
			if ((value instanceof DefaultMutableTreeNode) == false)
				return label;

			// extract the user object, look for a search object...
			Object uo = ((DefaultMutableTreeNode)value).getUserObject();
			// User objects are a SearchObject for a search folder, a String for the empty-result
			// marker, or a SearchResult for a zone hit.
			if (uo instanceof SearchObject)
			{
				// set folder status...
				if (expanded)
					label.setIcon(folderOpenIcon);
				else
					label.setIcon(folderClosedIcon);

				// do the coloring...
				if (sel == false)
					setForeground(zoneColors[0]);
			}

			// colorize and iconize name string...
			if (uo instanceof String)
			{
				// iconize...
				label.setIcon(zoneMissIcon);

				// do the coloring...
				if (sel == false)
					setForeground(zoneColors[0]);
			}

			// colorize and iconize zone results...
			if (uo instanceof SearchResult)
			{
				// iconize...
				label.setIcon(zoneHitIcon);

				// do the coloring...
				if (sel == false)
				{
					SearchResult zone = (SearchResult)uo;
					// A zone whose peer is not found in the peer tree is drawn in the unknown
					// colour.
					PeerNode node = parent.getAccountManager().getPeerDirectory().getPeerTree().findPeer(zone.getPort());

					boolean known = false;
					if (node != null)
						known = node.isKnownPeer();

					// choose the appropriate color...
					if (known)
						setForeground(zoneColors[1]);
					else
						setForeground(zoneColors[2]);
				}
			}

			return label;
		}
	}


	public class SearchTreeListener
		extends MouseInputAdapter
		implements ActionListener, TreeSelectionListener
	{
		private TreePath popupPath = null;
		private JTree tree = null;


		public SearchTreeListener(JTree tree)
		{
			this.tree = tree;
		}


		// opens zone receivers...
		private void openZoneOnClick(TreePath path, int clickCount)
		{
			// get and check the last selected node...
			DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			if (lastNode == null)
				return;

			// read in the user object...
			Object object = lastNode.getUserObject();
			if (object == null)
				return;

			// a double click on a zone result opens it...
			if (object instanceof SearchResult)
			{
				// A single click only selects; a double click on a zone hit opens it.
				if (clickCount == 2)
					performAction(MENU_OPEN, (SearchResult)object, null);
			}
		}


		public void mousePressed(MouseEvent e)
		{
			// Pressing outside any row clears the selection.
			if (tree.getRowForLocation(e.getX(), e.getY()) != -1)
			{
				// select the clicked path...
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				// The row is selected before the popup is built, so the menu always acts on the
				// row under the cursor.
				tree.setSelectionPath(path);

				// open up zone receivers...
				openZoneOnClick(path, e.getClickCount());

				// display menu...
				showPopupIfTrigger(path, e);
			}
			else
				tree.clearSelection();
		}


		/**
		 * The popup trigger is checked on both press and release because platforms differ in which
		 * event reports it.
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (tree.getRowForLocation(e.getX(), e.getY()) != -1)
				showPopupIfTrigger(tree.getPathForLocation(e.getX(), e.getY()), e);
		}


		// creates an entry in the popup menu...
		private InstanceMenuItem createMenuItem(JComponent menu, String menuTitleKey,  int id)
		{
			// The item is registered with this listener and the id, which actionPerformed reads
			// back as the action.
			return parent.skin.skinMenu.constructMenuItem(menuTitleKey, "???", this, menu, id);
		}


		// creates a search submenu...
		private SkinPopupMenu createSearchMenu(SearchObject object)
		{
			// generate new menu...
			SkinPopupMenu popup = new SkinPopupMenu();
			// The menu is rebuilt on each trigger, so Stop appears only while the search is not
			// complete.
			parent.skin.skinMenu.initializePopup(popup);

			// add items...
			createMenuItem(popup, "Menu.Zone.Search.Remove", MENU_REMOVE).putClientProperty(NODE_KEY, object);

			// map the cancel button only if the search is in progress...
			if ((object.isComplete()) == false)
				createMenuItem(popup, "Menu.Zone.Search.Stop", MENU_STOP).putClientProperty(NODE_KEY, object);

			// clear out all old searches...
			parent.skin.skinMenu.addSeparator(popup);
			// MENU_CLEAR ignores this node and clears the searches selected in the search list
			// instead.
			createMenuItem(popup, "Menu.Zone.Search.Clear", MENU_CLEAR).putClientProperty(NODE_KEY, object);

			return popup;
		}


		// creates a zones menu...
		private SkinPopupMenu createZoneMenu(SearchResult result)
		{
			// add select menu items...
			SkinPopupMenu popup = new SkinPopupMenu();
			parent.skin.skinMenu.initializePopup(popup);
			createMenuItem(popup, "Menu.Zone.Search.Open", MENU_OPEN).putClientProperty(NODE_KEY, result);

			return popup;
		}


		private void showPopupIfTrigger(TreePath path, MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				// remember the popup path...
				popupPath = path;

				// get and check the last selected node...
				DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)path.getLastPathComponent();
				if (lastNode == null)
					return;

				// read in the user object...
				Object object = lastNode.getUserObject();
				if (object == null)
					return;

				// Nodes holding a String, such as the empty-result marker, get no popup.
				SkinPopupMenu popup= null;

				// build the menu for a search...
				if (object instanceof SearchObject)
					popup = createSearchMenu((SearchObject)object);

				// build the menu for a zone result...
				if (object instanceof SearchResult)
					popup = createZoneMenu((SearchResult)object);

				// show the popup menu...
				if (popup != null)
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}


		public void actionPerformed(ActionEvent e)
		{
			// read out the menu item and its id...
			InstanceMenuItem item = (InstanceMenuItem)e.getSource();
			// The id is one of the MENU_ constants passed to createMenuItem.
			int action = parent.skin.skinMenu.getMenuItemID(item);

			// extract and read out the user object...
			Object object = item.getClientProperty(NODE_KEY);
			SearchObject searchObject = null;
			SearchResult zone = null;

			// look for a search object...
			if (object instanceof SearchObject)
				searchObject = (SearchObject)object;

			// look for a zone result...
			if (object instanceof SearchResult)
				zone = (SearchResult)object;

			// send the event out for processing...
			performAction(action, zone, searchObject);
		}


		/**
		 * Any selection change refreshes the enabled state of the search actions.
		 */
		public void valueChanged(TreeSelectionEvent e)
		{
			// modify the actions in accordance...
			searchManager.updateMenuState();
		}
	}


	// runs a single update of the search tree on the swing thread...
	private class TreeAction
		implements Runnable
	{
		private SearchResult zone;
		private SearchObject searchObject;
		private int action;



		public TreeAction(int action, SearchResult zone, SearchObject searchObject)
		{
			// copy variables...
			this.action = action;
			this.zone = zone;
			this.searchObject = searchObject;
		}


		public void run()
		{
			// Any failure in one update is printed and dropped, so it does not escape run().
			try
			{
				// query the action type...
				switch (action)
				{
				case ADD_SEARCH:

					// add the entry...
					treeModel.insertNodeInto(searchObject.getTreeNode(), rootNode, 0);
					// Index 0 puts the newest search at the top; the hidden root is expanded so it
					// shows at once.
					expandPath(new TreePath(getModel().getRoot()));
					setSelectionPath(new TreePath((searchObject.getTreeNode()).getPath()));
					break;


				// Zone hits are appended, so they keep arrival order; the branch is expanded only
				// on its first child, so a later collapse by the user is not undone.
				case ADD_ZONE:

					// increment the number of zones found...
					zone.getSearchObject().searchCount++;

					// get the search object...
					DefaultMutableTreeNode searchNode = (zone.getSearchObject()).getTreeNode();

					// add the search result onto the search branch of the tree...
					treeModel.insertNodeInto(zone.getTreeNode(), searchNode, searchNode.getChildCount());

					// check child count, if first, expand the branch...
					if (searchNode.getChildCount() == 1)
						expandPath(new TreePath(searchNode.getPath()));
					break;


				// The marker is added only if no zone hit arrived; it is a String node, so it gets
				// the miss icon and no popup.
				case EMPTY_RESULT:

					// add an empty entry to the search result...
					DefaultMutableTreeNode tree = searchObject.getTreeNode();

					// check the child count for this search branch, if zero, then there were no zone...
					if (tree.getChildCount() == 0)
					{
						// produce an empty marker...
						treeModel.insertNodeInto(new DefaultMutableTreeNode(parent.skin.findStringTableEntry("search.no.zones.found")),
															 	 tree, tree.getChildCount());
						// expand the branch...
						expandPath(new TreePath(tree.getPath()));
					}
					break;


				// A null search object ends run() with no change.
				case MENU_REMOVE:

					// if the search object is null, get out...
					if (searchObject == null)
						return;

					// close the search object...
					searchObject.setClosed(true);

					// remove the search object from the tree...
					treeModel.removeNodeFromParent((searchObject.getTreeNode()));

					// remove search object from search manager...
					searchManager.searchList.removeSearch(searchObject.getSearchID());
					break;


				// Stop keeps the node in the tree; nodeChanged lets it redraw in its closed state.
				case MENU_STOP:

					// terminate the search...
					if (searchObject != null)
					{
						// pass along the message for closure...
						searchObject.setClosed(true);

						// redraw the node...
						treeModel.nodeChanged(searchObject.getTreeNode());

						// stop the search...
						searchManager.stopSearch(searchObject);
					}
					break;


				case MENU_OPEN:

					// get the selected search zone...
					if (zone != null)
						parent.getLiveDialog().openUrlHere(zone.getSearchUrl());
					break;


				// The indices are read once before the loop; entries with no search object are
				// skipped.
				case MENU_CLEAR:

					// read out the selected indices...
					int[] selected = searchManager.searchList.getSelectedIndices();

					// remove all selected items...
					for (int i=0; i < selected.length; i++)
					{
						// get the search object...
						SearchObject object = searchManager.searchList.getSearchAt(selected[i]);

						// if found, remove it from the tree and the search manager...
						if (object != null)
						{
							// close the search object...
							object.setClosed(true);

							// remove the search object from the tree...
							treeModel.removeNodeFromParent((object.getTreeNode()));

							// remove object from search manager...
							searchManager.searchList.removeSearch(object.getSearchID());
						}
					}
					// update the menu items...
					searchManager.updateMenuState();
					break;
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
