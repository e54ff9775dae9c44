/*
 * Builds the check-box list for choosing which peers, groups, email contacts and subscriber nodes
 * belong to the Qcast zone selected in the parent dialog. Four target sources feed rows that are
 * concatenated in a fixed order, and this class renders them, handles clicks, the space key and
 * popups, and sorts by case-insensitive text. Toggling a row changes the zone assignment in the
 * account data, enforces that the everyone/friends entries and individual peers or groups exclude
 * each other, then reconnects zones and asks the parent to refresh. The renderer reuses one shared
 * row panel for every cell.
 */
package qnext.client.audience;

import com.zalrelix.skin.ComponentCheckBox;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerZone;
import qnext.client.user.EmailContact;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.ZoneManager;

public final class PeerNodeList extends DefaultListCellRenderer implements MouseListener, ActionListener, KeyListener, Comparator {	
	/**
	 * Width of the blank strip at the left of each row; it is also used to find the check-box hit
	 * area in mousePressed.
	 */
	private static final int PLACEHOLDER_WIDTH = 12;
	
	private QnextServer context = null;
	private InstanceList list = null;
	private QcastManagerDialog parent = null;
	/**
	 * Row sources in display order: their results are concatenated in index order by rebuildList.
	 */
	private TargetSource sections[] = null;
	
	private JPanel rowPanel = null;
	private JPanel contentPanel = null;
	/**
	 * Created lazily on the first render and reused for every row; mousePressed reads its icon
	 * width.
	 */
	private InstanceCheckBox checkBox = null;
	
	/**
	 * When true, each source is asked for a filtered target list; see updateFilter for when it is
	 * set.
	 */
	private boolean filterActive = false;
	
	protected PeerNodeList(QnextServer ctx, QcastManagerDialog parent, InstanceList list) {
		context = ctx;
		
		this.list = list;
		this.parent = parent;
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(this);
		list.addMouseListener(this);
		list.addKeyListener(this);
		
		sections = new TargetSource[4];
		
		sections[0] = new GroupTargets(ctx);
		sections[1] = new QNextAudienceSource(ctx);
		sections[2] = new EmailTargets(ctx);
		sections[3] = new PeerNodeGrouper(ctx); 
	}
	
	/**
	 * Rebuilds the rows while keeping the current selection if the same object is still listed.
	 */
	protected synchronized void refresh() {
		rebuildList(list.getSelectedValue());
	}
	
	/**
	 * The filter is active only when a zone is selected and it lacks an HTTP service or is not a
	 * web share; with no zone selected it is inactive. The list is rebuilt only when this flag
	 * actually changes.
	 */
	protected synchronized void updateFilter() {
		boolean active = false;
		
		PeerZone zone = parent.getSelectedQcast();
		
		if (zone != null) {			
			active = (!zone.hasHttpService() || !zone.isWebShare());	
		}

		if (active == filterActive)
			return;
		
		filterActive = active;
		
		refresh();
	}
	
	/**
	 * Orders any two rows by their toString text ignoring case; it is handed to each source in
	 * rebuildList.
	 */
	public int compare(Object o1, Object o2) {
		return o1.toString().compareToIgnoreCase(o2.toString());
	}
	
	/**
	 * Collects every source's targets, then copies them into one flat array in section order.
	 * retainValue is matched by identity, so an equal but distinct object is not reselected; if
	 * the same object appears in several sections, the last occurrence wins. Example: sections
	 * returning 2, 0, 3 and 1 items give 6 rows, and a match at the first item of section 2
	 * reselects index 2.
	 */
	protected synchronized void rebuildList(Object retainValue) {
		Object items[][] = new Object[sections.length][];
		int count = 0, loadPos = -1;
		
		for (int i = 0; i < items.length; i++) {
			items[i] = sections[i].listTargets(filterActive, this);
			
			count += items[i].length;
		}
		
		Object listValues[] = new Object[count];
		int pos = 0;
		
		for (int i = 0; i < items.length; i++) {
			for (int z = 0; z < items[i].length; z++) {				
				if (retainValue == items[i][z]) {
					loadPos = pos;					
				}
				
				listValues[pos++] = items[i][z];
			}
		}
		
		list.setListData(listValues);
		
		if (loadPos >= 0)
			list.setSelectedIndex(loadPos);
	}
	
	public void actionPerformed(ActionEvent evt) {
		InstanceMenuItem imenu = (InstanceMenuItem)evt.getSource();
		// Id 60 is the one buildPopupMenu registers for the properties item, and the node comes
		// from the client property set there.
		int id = context.skin.skinMenu.getMenuItemID(imenu);
				
		PeerNode node = (PeerNode)imenu.getClientProperty("node");
		
		switch (id) {
			case 60:
				
				context.setProperty(node.getUID(), node.getName());
				
			break;
		}
		
	}
	
	protected SkinPopupMenu buildPopupMenu(ActionListener listener, PeerNode node) {
		SkinPopupMenu imenu = new SkinPopupMenu();		
		
		context.skin.skinMenu.initializePopup(imenu);
		// Registered with id 60 so actionPerformed can dispatch on it.
		InstanceMenuItem item = context.skin.skinMenu.constructMenuItem("Menu.PeerNode.Properties", "???", listener, imenu, 60);
		item.putClientProperty("node", node);
		
		return imenu;
	}
	
	/**
	 * Right-clicking a row first selects and focuses it, then shows the menu only for email
	 * clients, peer clients or subscriber ids. It is called from both press and release because
	 * the popup trigger can fire on either.
	 */
	private void handlePopup(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			int pos = list.locationToIndex(evt.getPoint());
			
			if (pos >= 0) {
				list.setSelectedIndex(pos);
				list.requestFocusInWindow();
				
				Object value = list.getSelectedValue();
				
				if (value instanceof PeerNode) {
					PeerNode node = (PeerNode)value;
					
					if (node.isEmailClient() || node.isPeerClient() || ExternalPeerNode.isSubscriberId(node.getUID())) {					
						SkinPopupMenu menu = buildPopupMenu(this, node);
						
						if (menu != null) {
							menu.show(evt.getComponent(), evt.getX(), evt.getY());
						}
					}
				}
			}
		}
	}

	/**
	 * removeNode and addNode turn the toggle into one-way operations by checking the current
	 * assignment first.
	 */
	protected void removeNode(PeerNode node) {
		if (isAssigned(node)) {
			applyToggle(node);
		}
	}
	
	protected void addNode(PeerNode node) {
		if (!isAssigned(node))
			applyToggle(node);
	}
	
	/**
	 * Does nothing unless a node and a zone are both present. Subscriber nodes are toggled through
	 * an invite registry entry keyed by client id, subscriber id and zone uid, and return early;
	 * the finally block still repaints and notifies the parent in that case. For other nodes the
	 * current assignment decides whether to remove or add the zone.
	 */
	private void applyToggle(PeerNode node) {
		if (node != null && parent.getSelectedQcast() != null) {
			try {
				if (node instanceof ExternalPeerNode) {
					ExternalPeerNode subNode = (ExternalPeerNode)node;
					InviteRegistry nf = context.getSession().getAccount().getMappings();
					NodeKey key = nf.findEntry(subNode.getSubscriber().getClient().getIdentifier(), subNode.getSubscriber().getIdentifier(), parent.getSelectedQcast().getUid()); 
					
					if (key != null) {
						nf.removeEntry(key.getClientId(), key.getNodeId(), key.getSlot());
					}
					else {
						nf.addEntry(subNode.getSubscriber().getClient().getIdentifier(), subNode.getSubscriber().getIdentifier(), parent.getSelectedQcast().getUid());
					}
					
					return;
				}
				
				int userNode = context.getSession().getCurrentKey();
				boolean checked = !isAssigned(node);
				
				if (!checked) {
					// The account's own node is never removed from the zone.
					if (node.getUID() != userNode)
						node.zones.removeZone(parent.getSelectedQcast().getUid(), false);
				}
				else {
					// Candidate nodes whose assignments may clash with the node being added.
					ArrayList sharingNodes = context.getSession().getAccount().getPeerTree().listNodes(false, true, true, false, true, true, true);
				
					// "everyone" (-105) and "friends" (-106) exclude single peers and groups, and the other way round
					if (node.getUID() == -105 || node.getUID() == -106) {
						for (int i = 0; i < sharingNodes.size(); i++) {
							Object nodeObj = sharingNodes.get(i);
							
							if (nodeObj instanceof PeerNode) {
								PeerNode checkNode = (PeerNode)nodeObj;
								
								// Adding everyone or friends clears peers, groups and the other of
								// the two, skipping the user's own node.
								if (checkNode.getUID() != userNode && (checkNode.isPeerClient() || checkNode.isGroup() || checkNode.getUID() == -105 || checkNode.getUID() == -106)) {
									if (isAssigned(checkNode))
										checkNode.zones.removeZone(parent.getSelectedQcast().getUid(), false);
								}
							
							}
						}
					}
					else if (node instanceof PeerNodeClient || node.isGroup()) {
						for (int i = 0, s = sharingNodes.size(); i < s; i++) {
							Object nodeObj = sharingNodes.get(i);
							
							
							if (nodeObj instanceof PeerNode) {
								PeerNode checkNode = (PeerNode)nodeObj;
								
								// Adding a single peer or group clears either broad entry that is
								// assigned.
								if ((checkNode.getUID() == -105 || checkNode.getUID() == -106) && isAssigned(checkNode)) {
									checkNode.zones.removeZone(parent.getSelectedQcast().getUid(), false);
								}
							}
							
						}
					}
					
					node.zones.addZone(parent.getSelectedQcast().getUid(), false);
				}
				
				// Pushes the new assignments for all nodes of the tree to the selected zone's
				// connections.
				context.updateZoneConnections(context.getSession().getAccount().getPeerTree().getAllNodes(), parent.getSelectedQcast(), true, false, true);
			}
			finally {			
				list.repaint();
				parent.getAudiencePanel().refreshSelection();
				parent.markChanged();
				parent.updateUpdateText();
			}
		}
	}
	
	/**
	 * Toggles the row at pos and, only when that leaves the node assigned, selects it in the
	 * audience panel; header rows and negative positions are ignored.
	 */
	private void activateRow(int pos) {
		if (pos >= 0) {
			Object value = list.getModel().getElementAt(pos);
			
			if (value instanceof PeerNode) {
				applyToggle((PeerNode)value);
				
				// The audience panel's selectNodeInList is called only for a node that ends up
				// assigned.
				if (isAssigned(value)) {
					parent.getAudiencePanel().selectNodeInList((PeerNode)value);
				}
			}
		}		
	}
	
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		handlePopup(e);
	}

	/**
	 * A left press on a header expands or collapses it and rebuilds the rows. Otherwise the row
	 * toggles when the press lands in the check-box area or on a double click. Example: a 13-pixel
	 * icon gives a hit area from x 6 to 27 (13 + 12 + 2).
	 */
	public void mousePressed(MouseEvent e) {
		handlePopup(e);
		
		int pos = list.locationToIndex(e.getPoint());
		
		if (pos < 0) return;
		
		Object value = list.getModel().getElementAt(pos);
		
		if (SwingUtilities.isLeftMouseButton(e)) {
			if (value instanceof GroupHeader) {
				GroupHeader header = (GroupHeader)value;
				
				header.setExpanded(!header.isExpanded());
				
				refresh();
				
				return;
			}
		
			int size = ((ComponentCheckBox)checkBox.getComponentTemplate()).getBaseImage().getIconWidth();
			
			if (e.getX() >= 6 && e.getX() <= (size + PLACEHOLDER_WIDTH + 2)) 
				activateRow(pos);
			else if (e.getClickCount() == 2)
				activateRow(pos);
		}
	}

	public void keyPressed(KeyEvent e) {	
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Space toggles the anchor row; the bounds check guards an anchor left past the end after the
	 * list shrank.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == ' ') {
			int pos = list.getAnchorSelectionIndex();
			if (pos < 0 || pos >= list.getModel().getSize()) return;
			Object value = list.getModel().getElementAt(pos);
			
			if (value != null) {
				list.setSelectedValue(value, true);
				activateRow(pos);
			}
		}
	}
	
		
	/**
	 * False for non-nodes and when no zone is selected. Subscriber nodes count as assigned when a
	 * registry entry exists; other nodes when one of their zone ids resolves to the very same zone
	 * object as the selection.
	 */
	private boolean isAssigned(Object value) {
		if (!(value instanceof PeerNode)) 
			return false;
		
		if (parent.getSelectedQcast() == null)
			return false;
		
		if (value instanceof ExternalPeerNode) {
			ExternalPeerNode subNode = (ExternalPeerNode)value;
			InviteRegistry registry = context.getSession().getAccount().getMappings();
			
			NodeKey key = registry.findEntry(subNode.getSubscriber().getClient().getIdentifier(), subNode.getSubscriber().getIdentifier(), parent.getSelectedQcast().getUid());
		
			return key != null;
		}

		PeerNode node = (PeerNode)value;		
		ZoneManager zones = context.getSession().getAccount().getZones();
		
		for (int i = 0; i < node.zones.getZoneCount(); i++) {
			if (parent.getSelectedQcast() == zones.findZoneById(node.zones.getZoneAt(i))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Headers render themselves. Other rows reuse one panel, with a fixed left spacer, the check
	 * box, then the label; the label's selection background and border are moved to the panel so
	 * the highlight spans the check box. The everyone and friends nodes get string table text in
	 * place of their own names.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {				
		if (value instanceof GroupHeader)
			return (GroupHeader)value;
		
		JLabel lbl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);				
		
		setToolTipText(null);
		
		String helpText = null;
		
		if (value instanceof PeerNodeClient) {
			helpText = context.qnextApp.getUserTree().getNodeText(value); 
		}
		else if (value instanceof EmailContact) {
			helpText = context.qnextApp.getUserTree().getNodeText(value);
		}
		else if (value instanceof ExternalPeerNode) {
			helpText = context.qnextApp.getUserTree().getNodeText(value);
		}
		else if (value instanceof PeerNode) {	
			PeerNode node = (PeerNode)value;
			
			if (node.getUID() == -105) {
				lbl.setText(context.skin.findStringTableEntry("manage.qcast.everyone"));
				helpText = context.skin.findStringTableEntry("manage.qcast.node.everyone");
			}
			else if (node.getUID() == -106) {
				lbl.setText(context.skin.findStringTableEntry("manage.qcast.friends"));
				helpText = context.skin.findStringTableEntry("manage.qcast.node.friends");
			}
			else if (node.isGroup()) {
				helpText = Toolbox.replaceAll(context.skin.findStringTableEntry("manage.qcast.node.groups"), "%1", lbl.getText());				
			}
		}
		
		if (rowPanel == null) {
			rowPanel = new JPanel(new BorderLayout());
			contentPanel = new JPanel(new BorderLayout());
			
			rowPanel.add(Toolbox.createPlaceHolder(PLACEHOLDER_WIDTH, 1), BorderLayout.WEST);
			rowPanel.add(contentPanel, BorderLayout.CENTER);
			
			checkBox = context.skin.utility.createTemplateCheckBox();
								
			contentPanel.setOpaque(false);
			checkBox.setOpaque(false);					
			rowPanel.setOpaque(true);
		
			contentPanel.add(checkBox, BorderLayout.WEST);
		}
		
		// Adding to the centre replaces the label from the previous render in the BorderLayout.
		contentPanel.add(lbl, BorderLayout.CENTER);
		
		// The check box mirrors the live assignment, so repainting the list is enough after a
		// toggle.
		checkBox.setSelected(isAssigned(value));
		
		rowPanel.setBackground(lbl.getBackground());
		rowPanel.setBorder(lbl.getBorder());
		
		lbl.setBorder(null);
		
		rowPanel.setToolTipText(helpText);
		
		return rowPanel;
	}
}
