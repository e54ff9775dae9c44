/*
 * Shows the account's zones as a name-sorted single-selection list with an icon and tooltip per
 * zone. Right-click offers remove and properties items, double-click asks the parent to edit the
 * selection, and Delete removes the selected zone. Removal goes through the contact list
 * asynchronously and then moves the selection to a nearby row.
 */
package qnext.client.audience;

import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.Account;
import qnext.client.user.ServiceNode;

public class ZoneList extends DefaultListCellRenderer implements Comparator, MouseListener, ActionListener, KeyListener {
	private QnextServer context = null;
	private InstanceList list = null;
	private QcastManagerDialog parent = null;
	
	private JLabel renderLabel = new JLabel();
	
	protected ZoneList(QnextServer ctx, QcastManagerDialog parent, InstanceList list) {
		context = ctx;
		
		this.list = list;
		this.parent = parent;
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(this);
		list.addMouseListener(this);
		list.addKeyListener(this);
		
		renderLabel.setForeground(list.getForeground());
		renderLabel.setFont(list.getFont());
		renderLabel.setOpaque(false);
		
		add(renderLabel, BorderLayout.CENTER);
	}

	/**
	 * Only two zones are compared, by name ignoring case; any other pair is treated as equal.
	 */
	public int compare(Object o1, Object o2) {
		if (o1 instanceof PeerZone && o2 instanceof PeerZone) {
			return ((PeerZone)o1).getName().compareToIgnoreCase(((PeerZone)o2).getName());
		}
		
		return 0;
	}
	
	/**
	 * Sorts the account's zones and reselects retain by identity; if it is absent or null the list
	 * keeps no selection.
	 */
	protected void refreshZones(PeerZone retain) {
		PeerZone zones[] = context.getSession().getAccount().getZones().getZones();
		
		Arrays.sort(zones, this);
		
		list.setListData(zones);
		
		if (retain != null) {
			for (int i = 0; i < zones.length; i++) {
				if (zones[i] == retain) {
					list.setSelectedIndex(i);
					return;
				}
			}
		}
	}
	
	
	protected InstanceMenuItem createMenuItem(JComponent component, ActionListener listener, String resid, int cmdid) {
		return context.skin.skinMenu.constructMenuItem(resid, "???", listener, component, cmdid);
	}
	
	/**
	 * Ids 31 and 3 are the ones actionPerformed dispatches on, and each item carries the zone as a
	 * client property.
	 */
	protected SkinPopupMenu buildPopupMenu(ActionListener listener, PeerZone zone) {
		SkinPopupMenu imenu = new SkinPopupMenu();
		
		context.skin.skinMenu.initializePopup(imenu);
		InstanceMenuItem item = createMenuItem(imenu, listener, "Menu.Zone.Remove", 31);
		item.putClientProperty("node", zone);
		context.skin.skinMenu.addSeparator(imenu);
		InstanceMenuItem proItem =	createMenuItem(imenu, listener, "Menu.Zone.Properties", 3);
		proItem.putClientProperty("node", zone);
		
		return imenu;		
	}
	
	/**
	 * Finds the account's own client node by the account uid, then that node's entry for the zone
	 * uid; the properties window opens only when both are found.
	 */
	private void openProperties(PeerZone zone) {
		Account engine = context.getSession().getAccount();						
			
			PeerNodeClient client = (PeerNodeClient)engine.getPeerTree().findNode(engine.getUid()); 
					
			if (client != null) {
				PeerNodeEntry entry = client.getExternalNode(zone.getUid());
			
				if (entry != null)
					context.showPeerProperties(client, entry, parent.getDialog().getWindow());
			}
	}
	
	public void actionPerformed(ActionEvent evt) {
		InstanceMenuItem imenu = (InstanceMenuItem)evt.getSource();
		int id = context.skin.skinMenu.getMenuItemID(imenu);
				
		PeerZone zone = (PeerZone)imenu.getClientProperty("node");
		
		switch (id) {				
			case 3:
				
				openProperties(zone);
			
			break;
			
			case 31:
				
				// The index comes from the selection that handlePopup set before showing the menu.
				removeZone(zone, list.getSelectedIndex());
								
			break;
		}
		
	}
	
	/**
	 * Selects and focuses the row under the pointer before showing its menu; called on press and
	 * release since either can be the popup trigger.
	 */
	private void handlePopup(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			int pos = list.locationToIndex(evt.getPoint());
			
			if (pos >= 0) {
				list.setSelectedIndex(pos);
				list.requestFocusInWindow();
				
				PeerZone value = (PeerZone)list.getSelectedValue();
				
				if (value != null) {
					SkinPopupMenu menu = buildPopupMenu(this, value);
					
					if (menu != null) {
						menu.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
	
	public void mouseReleased(MouseEvent e) {
		handlePopup(e);
	}

	public void mousePressed(MouseEvent e) {
		handlePopup(e);
	}
	
	public void mouseClicked(MouseEvent evt) {
		if (evt.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(evt)) {
			parent.editSelected();
		}
	}
	
	/**
	 * After requesting removal, the old position is clamped to the last row and reselected.
	 * Example: pos 4 with 3 rows gives 2; with 0 rows pos becomes -1 and nothing is selected.
	 */
	private void removeZone(Object value, int pos) {
		if (value instanceof PeerZone) {					
			context.getContactList().removeContactAsync((PeerZone)value, true, true, true);
			
			parent.bringToFront();
			
			if (pos >= list.getModel().getSize())
				pos = (list.getModel().getSize()) - 1;
			
			if (pos >= 0) {
				list.setSelectedIndex(pos);
				list.ensureIndexIsVisible(pos); // scroll selected item into view
				list.requestFocusInWindow(); // give the jlist focus
			}
		}
	}
	
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			removeZone(list.getSelectedValue(), list.getSelectedIndex());
		}
	}

	public void keyReleased(KeyEvent e) {
	}
	
	public void keyTyped(KeyEvent e) {
	}
	
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {		
		// The superclass call resets the icon for values that are not icons, so a zone with no
		// active service shows none.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		setText(value.toString());
		
		if (value instanceof PeerZone) {
			ServiceNode node = ((PeerZone)value).findActiveService(context, true);			
			
			if (node != null)
				setIcon(node.getPeerService().getContactIcon());
			
			setToolTipText(context.qnextApp.getUserTree().getNodeText(value));
		}
		
		return this;
	}
}
