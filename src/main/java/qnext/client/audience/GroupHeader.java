/*
 * Draws a collapsible section heading for a list: the banner image stretched to the cell, an open
 * or closed arrow chosen by the expanded flag, and the title text. The banner, both arrows and the
 * preferred size are static, loaded by the first constructor call and then shared by every header.
 * Colour and font come from a skin template label. PeerNodeList's renderer returns the header
 * itself as the list cell and flips its expanded flag on a left click.
 */
package qnext.client.audience;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import qnext.client.server.QnextServer;

public class GroupHeader extends JPanel {
	private static final int MARGIN = 4;
	
	private String title = null;
	
	private boolean expanded = true;
	
	private JLabel label = new JLabel();
	private InstanceLabel templateLabel = null;
	
	private static ImageIcon closedArrow = null;
	private static ImageIcon openArrow = null;
	/**
	 * Also serves as the loaded marker: the constructor loads all three images only while this is
	 * still null.
	 */
	private static Dimension preferredSize = null;
	private static ImageIcon background = null;
	
	protected GroupHeader(QnextServer context, String text) {
		title = text;
		templateLabel = context.skin.utility.createTemplateLabel("MAIN.friends.template.group");
		
		if (preferredSize == null) {
			background = Skin.findImage("Image.Friends.Group.Banner");
			closedArrow = Skin.findImage("Image.Friends.Node.Arrow.Close");
			openArrow = Skin.findImage("Image.Friends.Node.Arrow.Open");
			
			// Height follows the banner image, so every header is exactly one banner tall.
			preferredSize = new Dimension(1, background.getIconHeight());
		}
		
		setForeground(templateLabel.getForeground());
		setFont(templateLabel.getFont());
		
		setOpaque(false);
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Skin.prepareGraphics(g);
			
		Rectangle bounds = getBounds();
		
		g.drawImage(background.getImage(), 0, 0, bounds.width, bounds.height, null);
		
		ImageIcon arrow = expanded ? openArrow : closedArrow;		
		
		// The arrow is centred within the preferred height, not the current bounds; e.g. a
		// 20-pixel banner and an 8-pixel arrow give y = 6.
		g.drawImage(arrow.getImage(), MARGIN, (preferredSize.height - arrow.getIconHeight()) / 2, arrow.getIconWidth(), arrow.getIconHeight(), null);
		
		int x = MARGIN + arrow.getIconWidth() + MARGIN;
		
		// Text starts after the arrow with MARGIN on each side, e.g. an 8-pixel arrow gives x =
		// 16, and its baseline sits 5 pixels above the bottom edge.
		g.drawString(title, x, bounds.height - 5);
	}
	
	public JComponent asComponent() {
		return this;
	}
}
