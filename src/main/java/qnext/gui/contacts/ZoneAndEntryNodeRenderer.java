/*
 * Draws a zone or external-entry row of the contact tree as a skinned panel: a fixed-width spacer
 * on the west, an icon and a single-line text label in the centre, and a blank strip on the east.
 * The constructor takes the fonts, images and drag colour from the skin and fixes one row height
 * for all rows. loadStrings fills in message templates with %n placeholders, and configureRenderer
 * fills these in for each node it is given, along with the icon, tooltip and background.
 * renderWithComponent uses the same layout but puts an editor component in place of the text
 * label. Text can only be built once loadStrings has run.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;

public class ZoneAndEntryNodeRenderer
	extends SkinnedPanel
{
	/**
	 * Supplies the client and its skin, the tree, the row borders and the width used for each row.
	 */
	private ContactTreePainter parent;
	private JLabel iconLabel = new JLabel();
	private InstanceLabel textLabel;
	private String externalDescription = null;
	private String externalDescriptionNone = null;
	private String zoneDescription = null;
	private String zoneDescriptionNone = null;
	private ImageIcon emptyIcon;
	private InstanceLabel templateLabel;
	private ImageIcon background;
	private int rowHeight = 20;
	private ImageIcon externalIcon;
	private JTree tree = null;
	private JPanel iconPanel = new JPanel();
	private Dimension iconPanelSize;
	private Dimension contactIconPanelSize;
	private Color dragColor;

	/**
	 * Label templates chosen by client count: indexes 0 to 3 for that many clients, index 4 for
	 * four or more.
	 */
	private String zoneMessages[] = new String[5];
	private String noClientsText;
	/**
	 * Reused on every call; only its height is set here, and the width comes from the parent.
	 */
	private Dimension preferredSizeCache = new Dimension();

	public ZoneAndEntryNodeRenderer(ContactTreePainter parent)
	{
		super();
		this.parent = parent;
		setSkin(parent.getClient().skin);
		this.tree = parent.getTree();
		this.templateLabel = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.external.node");
		setBorder(parent.getBorder(false));

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);

		/*
		 * Section: Icon label.
		 ******************************************************************/
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));

		/*
		 * Section: Text label.
		 ******************************************************************/
		textLabel = parent.getClient().skin.utility.createTemplateLabel();
		((FrameLabel)textLabel.getFrameComponent()).setWrap(false);
		textLabel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		textLabel.setForeground(this.templateLabel.getForeground());
		textLabel.setFont(this.templateLabel.getFont());
		textLabel.setOpaque(false);

		contentPanel.add(iconLabel, BorderLayout.WEST);
		contentPanel.add(textLabel, BorderLayout.CENTER);

		this.externalIcon = Skin.findImage("Image.Friends.Node.External");
		this.background = Skin.findImage("Image.Friends.External.Banner");

		this.dragColor = parent.getClient().skin.resolveColor(
			"MLD.CONTACT.DRAG.NODE.COLOR", new Color(237,253,243));

		/*
		 * Compute the row height.
		 ******************************************************************/
		FontMetrics metrics = templateLabel.getFontMetrics(
			templateLabel.getFont());
		// Example: with ascent 12 and descent 3 the height is 19; a banner 24 pixels tall raises
		// it to 24; border insets of 1 at the top and 1 at the bottom make it 26.
		rowHeight = metrics.getAscent() + metrics.getDescent() + 4;
		if (background != null)
		{
			rowHeight = Math.max(rowHeight, background.getIconHeight());
		}
		rowHeight += this.getBorder().getBorderInsets(this).top
		+ this.getBorder().getBorderInsets(this).bottom;

		/*
		 * Section: This panel.
		 ******************************************************************/
		this.setLayout(new BorderLayout());
		this.setOpaque(false);

		this.emptyIcon = Skin.findImage("Protocol.State.Empty");

		this.contactIconPanelSize = new Dimension(14, 1);
		// With a 16-pixel empty-state icon this gives 9 + 16 + 4 + 10 = 39 pixels; the height of 1
		// does not matter because BorderLayout stretches the west component to the row height.
		iconPanelSize = new Dimension(9 + emptyIcon.getIconWidth() + 4 + 10, 1);
		iconPanel.setOpaque(false);
		iconPanel.setPreferredSize(iconPanelSize);

		JPanel blankPanel = new JPanel();
		blankPanel.setOpaque(false);
		blankPanel.setPreferredSize(new Dimension(8, 1));

		add(iconPanel, BorderLayout.WEST);
		this.add(contentPanel, BorderLayout.CENTER);
		add(blankPanel, BorderLayout.EAST);

		// When the parent is not yet initialized the templates stay null, so loadStrings must be
		// called before any text or tooltip is built.
		if (parent.isInitialized())
		{
			loadStrings();
		}
	}

	protected int getRowHeight()
	{
		return rowHeight;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Every row gets the same height; the tree's border insets are then taken off the width,
		// so the row fits inside that border.
		preferredSizeCache.height = rowHeight;
		Dimension size = parent.widenToVisible(tree, preferredSizeCache);
		if (tree.getBorder() != null)
		{
			Insets insets = tree.getBorder().getBorderInsets(tree);
			size.width -= insets.left + insets.right;
		}
		return size;
	}

	protected void loadStrings()
	{
		Skin skin = parent.getClient().skin;
		externalDescription = skin.findStringTableEntry("external.node.description");
		externalDescriptionNone = skin.findStringTableEntry("external.node.description.none");
		zoneDescription = skin.findStringTableEntry("zone.node.description");
		zoneDescriptionNone = skin.findStringTableEntry("zone.node.description.none");

		zoneMessages[0] = skin.findStringTableEntry("zone.msg.0");
		zoneMessages[1] = skin.findStringTableEntry("zone.msg.1");
		zoneMessages[2] = skin.findStringTableEntry("zone.msg.2");
		zoneMessages[3] = skin.findStringTableEntry("zone.msg.3");
		// The key ending in "x" is the shared template for every zone with four or more clients.
		zoneMessages[4] = skin.findStringTableEntry("zone.msg.x");

		noClientsText = skin.findStringTableEntry("zone.node.none");
	}

	protected String zoneTooltipText(PeerZone zone)
	{
		// A non-empty description selects the template that also fills %3; otherwise a template
		// using only %1 and %2 is used.
		if (zone.getInfo().getDescription().length() > 0)
		{
			String x = zoneDescription;
			x = Toolbox.replaceAll(x, "%1", zone.getName());
			x = Toolbox.replaceAll(x, "%2", clientNames(zone));
			x = Toolbox.replaceAll(x, "%3", zone.getInfo().getDescription());
			return x;
		}
		else
		{
			String x = zoneDescriptionNone;
			x = Toolbox.replaceAll(x, "%1", zone.getName());
			x = Toolbox.replaceAll(x, "%2", clientNames(zone));
			return x;
		}
	}

	protected String externalTooltipText(PeerNodeEntry entry)
	{

		// Likewise, the address is substituted only when it is non-empty.
		if (entry.getAddress().length() > 0)
		{
			String x = externalDescription;
			x = Toolbox.replaceAll(x, "%1", entry.getDisplayName());
			x = Toolbox.replaceAll(x, "%2", entry.getAddress());
			return x;
		}
		else
		{
			String x = externalDescriptionNone;
			x = Toolbox.replaceAll(x, "%1", entry.getDisplayName());
			return x;
		}
	}

	private void updateExternalTooltip(PeerNodeEntry node)
	{
		String x = externalTooltipText(node);
		setToolTipText(x);
	}

	private void updateContactTooltip(PeerZone node)
	{
		String x = zoneTooltipText(node);
		setToolTipText(x);
	}

	private String clientNames(PeerZone zone)
	{
		PeerNodeClient clients[] = zone.getClients();
		// No clients gives the "none" text; otherwise the names are joined in array order, for
		// example "A, B, C".
		if (clients.length == 0)
		{
			return noClientsText;
		}
		else
		{
			String text = "";
			for (int index=0 ; index<clients.length ; index++)
			{
				if (index > 0)
				{
					text += ", ";
				}
				text += clients[index].getName();
			}
			return text;
		}
	}

	private String contactLabelText(PeerZone zone)
	{
		PeerNodeClient clients[] = zone.getClients();
		// Example: six clients pick index 4, so %2 to %4 become the first three names and %5
		// becomes "6"; one client picks index 1, where only %2 and %5 ("1") are filled.
		int index = clients.length < 4 ? clients.length : 4;

		String text = zoneMessages[index];
		text = Toolbox.replaceAll(text, "%1", zone.getName());
		if (clients.length > 0)
		{
			text = Toolbox.replaceAll(text, "%2", clients[0].getName());
			if (clients.length > 1)
			{
				text = Toolbox.replaceAll(text, "%3", clients[1].getName());
				if (clients.length > 2)
				{
					text = Toolbox.replaceAll(text, "%4", clients[2].getName());
				}
			}
		}
		text = Toolbox.replaceAll(text, "%5", Integer.toString(clients.length));
		return text;
	}

	protected Component renderWithComponent(
		JTree tree, Object value, boolean sel, Component component)
	{
		/*
		 * Section: Install the stop editing listener on the tree.
		 ******************************************************************/
		installStopEditingListener(this.parent.getTree(), true);

		// The row is configured as unselected and unfocused, so the edited row shows no selection
		// background or focus border.
		configureRenderer(
			tree, (DefaultMutableTreeNode)value, false, false);

		// The text label is taken out of its content panel and the editor is put in its place; the
		// editor takes the label's font and colour so that the edited text looks like the rendered
		// text.
		Container parent = this.textLabel.getParent();
		parent.remove(textLabel);
		parent.add(component, BorderLayout.CENTER);
		component.setFont(textLabel.getFont());
		component.setForeground(textLabel.getForeground());

		return this;
	}

	protected Component configureRenderer(
		JTree tree, DefaultMutableTreeNode node, boolean selected, boolean focus)
	{
		this.tree = tree;

		// The panel is opaque only when selected, so the selection background shows; otherwise the
		// painted banner shows through.
		setOpaque(selected);
		setBackground(parent.getTree().getSelectionBackground());
		setBorder(parent.getBorder(focus));

		/*
		 * Section: This is an external node entry.
		 ******************************************************************/
		Object object = node.getUserObject();
		if (object instanceof PeerNodeEntry)
		{
			PeerNodeEntry entry = (PeerNodeEntry)object;
			updateExternalTooltip(entry);

			iconLabel.setIcon(entry.getIcon());
			// Example: priority 3 gives "Name [3]"; a priority of zero or less adds nothing.
			String priority = entry.getPriority() > 0 ? (" [" + entry.getPriority() + "]") : "";
			textLabel.setText(entry.getDisplayName() + priority);

			iconPanel.setPreferredSize(iconPanelSize);
			/*
			 * Section: Draw the drag colour if this item is under the drop node.
			 ******************************************************************/
			if (TreeDropTarget.getDropNode() == node.getParent().getParent())
			{
				if (selected == false)
				{
					setOpaque(true);
					setBackground(dragColor);
				}
			}
		}

		/*
		 * Section: This is a zone node.
		 ******************************************************************/
		else if (object instanceof PeerZone)
		{
			PeerZone zone = (PeerZone)object;
			updateContactTooltip(zone);

			ImageIcon icon = null;
			// Any exception while finding the active service or its icon, or a null icon, falls
			// back to the external-node icon.
			try
			{
				icon = (ImageIcon)zone.findActiveService(this.parent.getClient(), true)
					.getIconProvider().getContactIcon();
			}
			catch (Exception e)
			{
			}
			if (icon == null)
			{
				icon = externalIcon;
			}
			this.iconLabel.setIcon(icon);
			this.textLabel.setText(contactLabelText(zone));

			// Zone rows use the narrower 14-pixel spacer; entry rows use the wider one, so entries
			// are indented under their zone.
			iconPanel.setPreferredSize(contactIconPanelSize);
		}
		return this;
	}

	protected void paintBackground(
		Graphics g, DefaultMutableTreeNode node, Rectangle bounds, Rectangle itemRect, int CONTACT_PANEL_LEFT_INSET)
	{
		// When there is a banner, it is stretched over the full width of the bounds at the item's
		// y position and height; when there is none, nothing is drawn.
		if (background != null)
		{
			g.drawImage(background.getImage(),
				bounds.x, itemRect.y, bounds.width, itemRect.height, null);
		}
	}
}
