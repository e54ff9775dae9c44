package qnext.gui.contacts;

import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.QnextServer;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;

/**
 * Paints row backgrounds, supplies cell components and fixes row sizes for the contact tree. Each
 * call is dispatched on the type of the node's user object. Group rows go to groupRenderer,
 * contact and history rows to nodeRenderer, and entry and zone rows to textRenderer.
 */
public class ContactTreePainter
	implements InstanceTree.BackgroundPaint, InstanceTree.NodeDimensionCalculator
{    
	// Row indent
	protected static final int ROW_INDENT=14;
	// Text gap indent
	protected static final int TEXT_GAP=9;
    // Border gap
	protected static final int BORDER_GAP=2;

	// Icon gap
	protected static final int ICON_GAP=4;

	// Renderers
	protected GroupNodeRenderer groupRenderer;
	protected ContactTreeNodeRenderer nodeRenderer;
    protected ZoneAndEntryNodeRenderer textRenderer;

	// tree
	private ContactTree tree;

	// Initialized flag
	private boolean initialized = false;

	// Borders
	private Border selectedBorder = null;
	private Border plainBorder = null;

	/**
	 * Constructor - creates the renderer objects that paint the text and images to the screen
	 * @param tree source tree
	 */
	public ContactTreePainter(ContactTree tree)
	{
		super();

		this.tree = tree;

		// Borders are empty space unless the boolean method determines
		// the drop location
		int topBorder = 1;
		int bottomBorder = 1;
		
		plainBorder = BorderFactory.createEmptyBorder(topBorder,0,bottomBorder,0);
		selectedBorder = BorderFactory.createMatteBorder(topBorder,0,bottomBorder,0,tree.getServer().skin.getFocusColor());

		// Get the basic tree UI
		BasicTreeUI ui = (BasicTreeUI) tree.getUI();
		// Set the values for which we do not want any indents besides the hard coded row indent
		ui.setRightChildIndent(0);
		ui.setLeftChildIndent(0);
        // get the default icons from the basic tree ui
		Icon defExpandedIcon = ui.getExpandedIcon();
		Icon defCollapsedIcon = ui.getCollapsedIcon();
		// Now set those icons to null
		ui.setExpandedIcon(null);
		ui.setCollapsedIcon(null);

        ImageIcon leafIcon = Skin.findImage("Image.Friends.Node.Empty");

		tree.setPainter(this);
		tree.setNodeCalculator(this);

		// create the node renderers to paint the user nodes and groups
		groupRenderer = new GroupNodeRenderer(this);
		groupRenderer.setOpenIcon(defExpandedIcon);
		groupRenderer.setClosedIcon(defCollapsedIcon);
		groupRenderer.setLeafIcon(leafIcon);
        
		nodeRenderer = new ContactTreeNodeRenderer(this);
        
        // create the special renderer for the flat and minimal views
        textRenderer = new ZoneAndEntryNodeRenderer(this);
	}

	/**
	 * Get the border to use at a given toggle
	 * @param selected toggle
	 * @return selected ? selectedBorder : plainBorder
	 */
	protected Border getBorder(boolean selected)
	{
		return(selected ? selectedBorder : plainBorder);
	}

	/**
	 * Get a reference to the qnextServer object
	 * @return reference
	 */
	protected QnextServer getClient()
	{
		return(tree.getServer());
	}

	/**
	 * Get the text for a given node in the tree
	 * @param userObj node object
	 * @return appropriate tooltip text
	 */
	protected String getNodeText(Object userObj)
	{
		if (userObj instanceof PeerNodeEntry)
		{
			return(textRenderer.externalTooltipText((PeerNodeEntry) userObj));
		}
		else if (userObj instanceof PeerZone)
		{
			return(textRenderer.zoneTooltipText((PeerZone) userObj));
		}
		else
		{
			// pass the call on to the appropriate node renderer
			return(nodeRenderer.getTooltipFor(userObj));
		}
	}

	protected String trimNewlines(String str)
	{
		// A null string is returned as is. Trailing newlines are removed one at a time, so
		// "hi\n\n" becomes "hi".
		if (str != null)
		{
			// If we have any newlines at the end, trim them off
			while (str.endsWith("\n"))
			{
				str = str.substring(0, str.length() - 1);
			}
			// Replace newline combos with single newlines
			str = Toolbox.replaceAll(str, "\n\n", "\n");
		}

		return(str);
	}

	/**
	 * Widen a dimension to the width of the visible area of the tree
	 * @param dim dimension object to widen ('in place')
	 * @return the modified dimension
	 */
	protected Dimension widenToVisible(Dimension dim)
	{
		// This changes the given object in place. The height is kept and only the width is
		// replaced.
		dim.width = this.getTree().getVisibleRect().width;
		return(dim);
	}
	
	protected Dimension widenToVisible(JTree tree, Dimension dim)
	{
		dim.width = tree.getVisibleRect().width;
		return(dim);
	}

	/**
	 * Get a reference to the tree
	 * @return reference
	 */
	protected ContactTree getTree()
	{
		return(tree);
	}

	/**
	 * This adds the offsets of every container between source and parent, excluding parent itself.
	 * For example, source bounds (5,5) inside a panel at (10,20) give (15,25). If parent is not an
	 * ancestor, the walk runs up to the root. rect is filled and returned rather than allocating a
	 * new one.
	 */
	protected Rectangle computeBoundsIn(JComponent source, Container parent, Rectangle rect)
	{
		int offX = 0;
		int offY = 0;

		Container cont = source.getParent();
		while ((cont != parent)&&(cont != null))
		{
			offX += cont.getX();
			offY += cont.getY();
			cont = cont.getParent();
		}

		source.getBounds(rect);

		rect.x += offX;
		rect.y += offY;

		return(rect);
	}

	public void onNodeClick(DefaultMutableTreeNode node, TreePath path, MouseEvent mouseEvent)
	{
		Object nodeObj = null;
		// A click with no node, such as on empty space, clears any hover popup.
		if (node == null)
		{
			nodeRenderer.refreshHover(true);
			return;
		}

		nodeObj = node.getUserObject();

		// Is the object a contact?
		if ((nodeObj instanceof PeerNodeClient)||
				(nodeObj instanceof ExternalPeerNode)||
				(nodeObj instanceof EmailContact))
		{
			// Remove any popups that exist
			nodeRenderer.refreshHover(false);

			nodeRenderer.showHoverPopup(node, path, mouseEvent, false);
		}
		else
		{
			// Remove any popups that exist
			nodeRenderer.refreshHover(true);
		}

	}

	/**
	 * Should we toggle off this node?
	 * @param node node to check toggle
	 * @param path path to node being checked
	 * @param mouseEvent event involved
	 * @return true to toggle off, false to leave node expanded
	 */
	public boolean shouldToggle(DefaultMutableTreeNode node, TreePath path, MouseEvent mouseEvent)
	{
		// Always false, so clicks never expand or collapse nodes through this path.
		return(false);
	}

	/**
	 * Reload the icons for this painter
	 */
	public void reloadIcons()
	{
		nodeRenderer.clearHover();
	}

	protected void resetRenderers()
	{
		nodeRenderer.loadStrings();
        textRenderer.loadStrings();
		// Set only after both renderers have loaded their strings.
		initialized=true;
	}

	protected boolean isInitialized()
	{
		return(initialized);
	}

	protected void overlayHiliteIcon(PeerNode hiliteNode, JLabel node)
	{
		// The highlight is drawn at the top right of the existing icon. With a 16-pixel icon and
		// an 8-pixel highlight it is drawn at x = 8. With no existing icon, the highlight alone is
		// used.
		if (hiliteNode.isOnlineHilite() && this.getClient().getContactsPanel().getOnlineHiliteIcon() != null)
		{
			Icon existingIcon = node.getIcon();
			if (existingIcon == null)
			{
				node.setIcon(this.getClient().getContactsPanel().getOnlineHiliteIcon());
			}
			else
			{
				BufferedImage newicon = new BufferedImage(existingIcon.getIconWidth(),
						existingIcon.getIconHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = newicon.getGraphics();
				existingIcon.paintIcon(node, g, 0, 0);
				this.getClient().getContactsPanel().getOnlineHiliteIcon().paintIcon(node, g, (existingIcon.getIconWidth()-this.getClient().getContactsPanel().getOnlineHiliteIcon().getIconWidth()), 0);
				g.dispose();
				node.setIcon(new ImageIcon(newicon));
			}

		}
	}

	protected boolean handleMouse(TreePath tp, MouseEvent evt, boolean down)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
		// Returns true for a null node.
		if (node == null) return(true);

		Object userobj = node.getUserObject();

		if (userobj instanceof ContactGroupType)
		{
			// Only type 1 group rows handle clicks. Other ContactGroupType rows fall through to
			// false.
			if (((ContactGroupType) userobj).getType() == 1)
			{
				return(groupRenderer.handleToggleClick(tp, evt, down));
			}
		}
		else if (userobj instanceof PeerNode)
		{
			PeerNode un = (PeerNode) userobj;
			if (un.isGroup()) return(groupRenderer.handleToggleClick(tp, evt, down));
			if ((un instanceof EmailContact))
			{
				return(nodeRenderer.handleClick(node, tp, evt, down));
			}
			else if (un instanceof PeerNodeClient)
			{
				return(nodeRenderer.handleClick(node, tp, evt, down));
			}
			else if (un instanceof ExternalPeerNode)
			{
				return(nodeRenderer.handleClick(node, tp, evt, down));
			}
		}

		return(false);
	}
	
	public Rectangle getNodeDimensions(Object node, int row, int column, boolean selected, Rectangle initRect)
	{
		// Only non-group PeerNodes get a fixed size, taken from nodeRenderer's cached preferred
		// size. Otherwise the result is null, including before any size has been cached.
		if (!(node instanceof DefaultMutableTreeNode)) return null;
		
		Object userobj = ((DefaultMutableTreeNode)node).getUserObject();
		
		if (userobj instanceof PeerNode)
		{
			PeerNode un = (PeerNode)userobj;
			if (un.isGroup()) return null;
			Dimension dim = nodeRenderer.getCachedPreferredSize();
			if (dim==null) return null;
			// A passed rectangle is reused, and its x and y are left untouched.
			if (initRect==null) initRect=new Rectangle(); 
			initRect.width=dim.width;
			initRect.height=dim.height;
			return initRect;
		}
		
		return null;
	}
	
	protected void clearRenderers()
	{
		nodeRenderer.invalidatePrefSize();
	}

	/**
	 * Configure a renderer for a tree node
	 * @param tree source tree
	 * @param value value being rendered
	 * @param selected is the node selected?
	 * @param expanded is the node expanded?
	 * @param leaf is the node a leaf?
	 * @param row row index for tree
	 * @param hasFocus does the tree have focus on this node/row?
	 * @return configured label for rendering
	 */
	public Component getTreeCellComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The tooltip is cleared on every cell request.
		tree.setToolTipText("");
		Component label = null;
		Object nodeObj = null;

		if (!(value instanceof DefaultMutableTreeNode))
		{
			return(null);
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		nodeObj = node.getUserObject();

		// Is this a group node?
		if ((nodeObj instanceof ContactGroupType)&&
				(((ContactGroupType) nodeObj).getType() == 1))
		{
			label = groupRenderer.configureNode(node, selected, expanded, hasFocus);
		}
		else if ((nodeObj instanceof PeerNode)&&
						((PeerNode) nodeObj).isGroup())
		{
			label = groupRenderer.configureNode(node, selected, expanded, hasFocus);
		}
		else if ((nodeObj instanceof EmailContact))
		{
			label = nodeRenderer.configureRenderer(node, selected, expanded, hasFocus);
		}
		else if ((nodeObj instanceof PeerNodeClient))
		{
			label = nodeRenderer.configureRenderer(node, selected, expanded, hasFocus);
		}
        else if ((nodeObj instanceof PeerNodeEntry))
        {
            label = textRenderer.configureRenderer(tree, node, selected, hasFocus);
        }
		else if ((nodeObj instanceof PeerZone))
		{
			label = textRenderer.configureRenderer(tree, node, selected, hasFocus);
		}
		else if ((nodeObj instanceof PeerHistoryEntry))
		{
			label = nodeRenderer.configureRenderer(node, selected, expanded, hasFocus);
		}
		else if (nodeObj instanceof ExternalPeerNode)
		{
			// Subscriber rows are always configured as collapsed.
			label = nodeRenderer.configureRenderer(node, selected, false, hasFocus);
		}

		return label;
	}

	/**
	 * Get the row index of the node relative to its parent
	 * @param node tree node
	 * @return index relative to parent
	 */
	protected int getNodeRowIndex(DefaultMutableTreeNode node)
	{
		// The index is 1-based, so the first child gives 1. The node must have a parent, otherwise
		// this throws.
		return(node.getParent().getIndex(node) + 1);
	}

	/**
	Paints a background in the specified cell when the cell is
	selected or the drag reports that it's over the cell.
	
	@param tree the tree being painted
	@param g System Graphics object
	@param bounds Bounds provided by the tree
	@param insets Insets provided by the tree
	@param cellbounds Bounds provided by the BasicTreeUI for the cell
	@param parent path to the cell being painted
	@param row row index of the cell
	@param isSelected is the cell selected?
	@param expanded is the cell expanded?
	@param leaf is the cell a leaf?
	@return always false
	*/
	public boolean paintBackground(InstanceTree tree, Graphics g, Rectangle bounds, Insets insets, Rectangle cellbounds, TreePath parent, int row, boolean isSelected, boolean expanded, boolean leaf)
	{		
		// Every branch returns false.
		Object parentobj = parent.getLastPathComponent();

		// Can any of the node renderers paint?
		if (!(parentobj instanceof DefaultMutableTreeNode)) return(false);
		Object nodeObj = ((DefaultMutableTreeNode) parentobj).getUserObject();
		
		if (nodeObj instanceof ContactGroupType)
		{
			if (((ContactGroupType) nodeObj).getType() == 1)
			{
				groupRenderer.paintBackground(g, bounds, cellbounds);
				return(false);
			}
		}
		else if (nodeObj instanceof PeerNode)
		{
			if ((((PeerNode) nodeObj).isGroup()))
			{
				groupRenderer.paintBackground(g, bounds, cellbounds);
				return(false);
			}
			else if ((nodeObj instanceof EmailContact))
			{
				nodeRenderer.paintDropFeedback(g, (DefaultMutableTreeNode) parentobj, bounds, cellbounds, row, isSelected);
				return(false);
			}
			else if (nodeObj instanceof PeerNodeClient)
			{
				// Paint selection for online contacts
				nodeRenderer.paintDropFeedback(g, (DefaultMutableTreeNode) parentobj, bounds, cellbounds, row, isSelected);
				return(false);
			}
			else if (nodeObj instanceof ExternalPeerNode)
			{
				// Subscriber and history rows are always painted as not selected, whatever
				// isSelected says.
				nodeRenderer.paintDropFeedback(g, (DefaultMutableTreeNode) parentobj, bounds, cellbounds, row, false);
				return(false);
			}
		}
		else 
		{
            if ((nodeObj instanceof PeerNodeEntry)||(nodeObj instanceof PeerZone))
            {
                textRenderer.paintBackground(g, (DefaultMutableTreeNode) parentobj, bounds, cellbounds, row);
                return false;
            }
			else if (nodeObj instanceof PeerHistoryEntry)
			{
				nodeRenderer.paintDropFeedback(g, (DefaultMutableTreeNode) parentobj, bounds, cellbounds, row, false);
				return(false);
			}
		}

		return(false);
	}

}
