package qnext.client.audience;

import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.client.server.QnextServer;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;

/** controls how the target list is displayed */
public final class AudienceListView extends DefaultListCellRenderer implements MouseListener, ActionListener, KeyListener, Comparator, PeerDropListener {
  /**
   * Rank values set sort order. They run from 0 to 5 and are mixed in with the unrelated MENU_
   * constants.
   */
  private static final int RANK_EVERYONE = 0;
  private static final int RANK_FRIEND = 1;
  private static final int MENU_SEND = 0;
  private static final int MENU_REMOVE = 1;
  private static final int RANK_GROUP = 2;
  private static final int RANK_PEER_CLIENT = 3;
  private static final int RANK_EMAIL = 4;
  /**
   * Anything ranked RANK_OTHER must be an ExternalPeerNode, because compare casts it to that
   * type.
   */
  private static final int RANK_OTHER = 5; // instant message contacts

  private QnextServer app;
  private InstanceList list;
  private QcastManagerDialog parent;
  private ImageIcon shareUserIcon = null;
  private ImageIcon shareAllIcon = null;
  private ImageIcon shareFriendsIcon = null;
  private ImageIcon shareGroupIcon = null;
  private ImageIcon shareEmailIcon = null;
  private String qnextLabel;
  private String everyoneLabel;
  private String friendLabel;
  private String groupLabel;
  private String emailLabel;
  private String imLabel;
  private AudienceHelpPanel helpPanel;

  /**
   * construct an object which can display targets
   * @param app our application
   * @param parent the iZone manager dialog box
   * @param list the list to display the targets in
   */
  protected AudienceListView(QnextServer app, QcastManagerDialog parent, InstanceList list) {
    this.app = app;
    this.list = list;
    this.parent = parent;
    list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(this); // this to paint contact names
    list.addMouseListener(this);
    list.addKeyListener(this);
    list.setDropTarget(new PeerDropTarget(this));
    this.shareUserIcon = Skin.findImage("Image.Share.User"); // user node
    this.shareAllIcon = Skin.findImage("Image.Share.All"); // Everyone
    this.shareFriendsIcon = Skin.findImage("Image.Share.Friends"); // Friend globe
    this.shareGroupIcon = Skin.findImage("Image.Share.Group"); // group globe
    this.shareEmailIcon = Skin.findImage("Image.Share.Email"); // email contact
    qnextLabel = app.skin.findStringTableEntry("manage.qcast.audience.qnext");
    everyoneLabel = app.skin.findStringTableEntry("manage.qcast.audience.everyone");
    friendLabel = app.skin.findStringTableEntry("manage.qcast.audience.friend");
    groupLabel = app.skin.findStringTableEntry("manage.qcast.audience.group");
    emailLabel = app.skin.findStringTableEntry("manage.qcast.audience.email");
    imLabel = app.skin.findStringTableEntry("manage.qcast.audience.im");
    helpPanel = new AudienceHelpPanel(app, list);
  } // AudienceListView

  /**
   * make the node in the contact list appear selected, and scroll to make it visible
   * @param n what node should be displayed as selected
   */
  protected void selectNodeInList(PeerNode n) {
    Object o;
    PeerNode n2;
    int z = list.getModel().getSize();
    for(int i = 0; i < z; i++) {
      o = list.getModel().getElementAt(i);
      if(o instanceof PeerNode) {
        n2 = (PeerNode)o;
        // Matches by UID and name rather than by identity, so a different instance of the same
        // contact is still found.
        if(n2.getUID() == n.getUID() && n2.getName().equals(n.getName())) {
          list.setSelectedIndex(i);
          list.ensureIndexIsVisible(i);
          break; // STOP
        }
      }
    }
  } // selectNodeInList

  /**
   * The node is added first so selectNodeInList can find it in the rebuilt list.
   */
  public void onPeerDropped(PeerNode n) {
    parent.getContactsPanel().addNode(n);
    selectNodeInList(n);
    list.requestFocusInWindow();
    parent.bringToFront();
  } // onPeerDropped

  // sort rank of a list entry; lower ranks appear first
  private int rankOf(Object o) {
    // Anything that is not a PeerNode ranks with Everyone.
    int rank = RANK_EVERYONE;
    if(o instanceof PeerNode) {
      PeerNode n = (PeerNode)o;
      PeerTree bud = app.getAccountManager().getCurrentAccount().getPeerTree();
      if(n == bud.getAnonymousNode())
        rank = RANK_EVERYONE;
      else if(n == bud.getFriendsNode())
        rank = RANK_FRIEND;
      else if(n.isGroup())
        rank = RANK_GROUP;
      else if(n.isPeerClient())
        rank = RANK_PEER_CLIENT;
      else if(n.isEmailClient())
        rank = RANK_EMAIL;
      else
        rank = RANK_OTHER;
    }
    return(rank);
  } // rankOf

  /**
   * compare two tree nodes and find out which one should appear first
   * @param o1 the first node in the tree
   * @param o2 the second node in the tree
   * @returns an integer indicating which object is bigger (or if they are equal)
   */
  public int compare(Object o1, Object o2) {
    int r1 = rankOf(o1);
    int r2 = rankOf(o2);
    if(r1 < r2) return(-1);
    else if(r1 > r2) return(1);
    // Instant message contacts are grouped by protocol name first, then by name.
    if(r1 == RANK_OTHER && r2 == RANK_OTHER) {
      ExternalPeerNode n1 = (ExternalPeerNode)o1;
      ExternalPeerNode n2 = (ExternalPeerNode)o2;
      int j = n1.getSubscriber().getClient().getProtocolName().compareTo(n2.getSubscriber().getClient().getProtocolName());
      if(j != 0)
        return(j);
    }
    // otherwise both objects are at this point personal contacts, and they should be sorted by name
    // ignoring case to make it look nicer -- no real rules anyway
    return(((PeerNode)o1).getName().compareToIgnoreCase(((PeerNode)o2).getName()));
  } // compare

  /**
   * rebuild the target list, keeping the current selection
   */
  protected synchronized void refreshSelection() {
    Object currentSelection = list.getSelectedValue();
    rebuildList(currentSelection);
  } // refreshSelection

  /**
   * collect all of the items which are currently in the list
   * @return an array of the contents of the list, from first to last
   */
  protected synchronized Object[] getItems() {
    int total = list.getModel().getSize();
    Object[] ret = new Object[total];
    for(int i = 0; i < total; i++)
      ret[i] = list.getModel().getElementAt(i);
    return(ret);
  } // getItems

  /**
   * recompute which users appear on the share list
   * @param currentSelection what should be kept selected
   */
  protected synchronized void rebuildList(Object currentSelection) {
    // Nodes already sharing the zone, minus the active user, plus proxy nodes mapped to the zone,
    // form the audience.
    ArrayList v = app.getAccountManager().getCurrentAccount().getPeerTree().filterNodes(false, true, true, false, true, true, true);
    ArrayList fb = new ArrayList();
    int newLocate = -1;
    int uid = app.getAccountManager().getActiveUid();
    PeerZone z = parent.getSelectedQcast();
    // With no zone selected the list is cleared and the help panel is not shown.
    if(z != null) {
      int zid = z.getUid();
      PeerNode n;
      for(int i = 0; i < v.size(); i++) {
        n = (PeerNode)v.get(i);
        if(n.getUID() != uid && n.zones.hasZone(zid))
          fb.add(n);
      }

      Object[] maud = app.getAccountManager().getCurrentAccount().getMappings().entriesById(zid);
      for(int i = 0; i < maud.length; i++) {
        NodeKey k = (NodeKey)maud[i];
        n = app.getAccountManager().getCurrentAccount().getPeerTree().findProxyNode(k.getClientId(), k.getNodeId());
        // Mapped keys with no matching proxy node are skipped.
        if(n != null)
          fb.add(n);
      }

      // The help text takes the place of an empty audience.
      if(fb.size() == 0)
        fb.add(helpPanel);
    }

    Object[] filteredVector = fb.toArray();
    Arrays.sort(filteredVector, this);
    // The selection is kept only if the same object is still in the list; otherwise nothing is
    // selected.
    if(currentSelection != null)
      for(int i = 0; i < filteredVector.length; i++)
        if(currentSelection == filteredVector[i]) newLocate = i;
    list.setListData(filteredVector);
    if(newLocate >= 0)
      list.setSelectedIndex(newLocate);
  } // rebuildList

  public void actionPerformed(ActionEvent e) {
    InstanceMenuItem um = (InstanceMenuItem)(e.getSource());
    int i = app.skin.skinMenu.getMenuItemID(um);
    PeerNode n = (PeerNode)um.getClientProperty("node");
    switch(i) {
      case MENU_SEND:
        parent.getInvitePolicy().showDialog(parent.getSelectedQcast(), n);
        break;
      case MENU_REMOVE:
        parent.getContactsPanel().removeNode(n);
        break;
      // This ID must match the one given to the properties item in buildPopupMenu.
      case 60:
        app.setProperty(n.getUID(), n.getName());
        break;
      default: // do nothing
    } // switch
  } // actionPerformed

  protected SkinPopupMenu buildPopupMenu(ActionListener al, PeerNode n) {
    SkinPopupMenu pm = new SkinPopupMenu();
    app.skin.skinMenu.initializePopup(pm);
    String des;
    // Resend is offered once an invitation has been recorded for this node in the selected zone.
    if(parent.getSelectedQcast() != null && parent.getSelectedQcast().getSharing().findInvitation(n.getUniqueID()) != null)
      des = "Menu.Audience.Resend";
    else
      des = "Menu.Audience.Send";
    app.skin.skinMenu.constructMenuItem(des, "???", al, pm, MENU_SEND).putClientProperty("node", n);
    app.skin.skinMenu.constructMenuItem("Menu.Audience.Remove", "???", al, pm, MENU_REMOVE).putClientProperty("node", n);
    app.skin.skinMenu.addSeparator(pm);
    app.skin.skinMenu.constructMenuItem("Menu.PeerNode.Properties", "???", al, pm, 60).putClientProperty("node", n);
    return(pm);
  } // buildPopupMenu

  private void handlePopup(MouseEvent e) {
    if(e.isPopupTrigger()) {
      // Right-clicking selects the row under the pointer before the menu opens, so the menu acts
      // on that row.
      int y = list.locationToIndex(e.getPoint());
      if(y >= 0) {
        list.setSelectedIndex(y);
        list.requestFocusInWindow();
        Object o = list.getSelectedValue();
        if(o instanceof PeerNode) {
          PeerNode n = (PeerNode)o;
          // Everyone, Friends and group entries get no menu.
          if(n.isEmailClient() || n.isPeerClient() || ExternalPeerNode.isSubscriberId(n.getUID())) {
            SkinPopupMenu pm = buildPopupMenu(this, n);
            if(pm != null)
              pm.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      }
    }
  } // handlePopup

  public void mouseEntered(MouseEvent e) {
    // not used
  }

  public void mouseExited(MouseEvent e) {
    // not used
  }

  public void mouseClicked(MouseEvent e) {
    // not used
  }

  /**
   * Both press and release are checked because which one is the popup trigger varies by platform.
   */
  public void mouseReleased(MouseEvent e) {
    handlePopup(e);
  }

  public void mousePressed(MouseEvent e) {
    handlePopup(e);
  }

  public void keyPressed(KeyEvent e) {
    if(e.getKeyCode() == KeyEvent.VK_DELETE) {
      Object value = list.getSelectedValue();
      int indexNow = list.getSelectedIndex();
      if(value instanceof PeerNode) {
        parent.getContactsPanel().removeNode((PeerNode)value);
        // If the list shrank, the selection moves to the new last row. An empty list gives -1 and
        // nothing is selected.
        if(indexNow >= list.getModel().getSize())
          indexNow = list.getModel().getSize() - 1;
        if(indexNow >= 0) {
          list.setSelectedIndex(indexNow);
          list.ensureIndexIsVisible(indexNow);
        }
      }
    }
  } // keyPressed

  public void keyReleased(KeyEvent e) {
    // do nothing
  }

  public void keyTyped(KeyEvent e) {
    // do nothing
  }

  /**
   * get the display text for the given node
   * @param n the node for which we need the text
   * @return the text to display, or null if there is none
   */
  protected String getTooltip(PeerNode n) {
    // The same text is used as the row label in getListCellRendererComponent.
    String tip = null;
    if(n instanceof PeerNodeClient) {
      tip = Toolbox.replaceAll(qnextLabel, "%1", n.getName());
      tip = Toolbox.replaceAll(tip, "%2", "" + n.getUID());
    } else if(n instanceof ExternalPeerNode) {
      ExternalPeerNode spn2 = (ExternalPeerNode)n;
      tip = Toolbox.replaceAll(imLabel, "%1", n.getName());
      tip = Toolbox.replaceAll(tip, "%2", spn2.getSubscriber().getClient().getProtocolName());
      tip = Toolbox.replaceAll(tip, "%3", spn2.getSubscriber().getIdentifier());
    } else if(n instanceof EmailContact) {
      tip = Toolbox.replaceAll(emailLabel, "%1", n.getName());
      tip = Toolbox.replaceAll(tip, "%2", ((EmailContact)n).getEmail());
    }
    return(tip);
  } // getTooltip

  /**
   * get an object capable of displaying an item in the target list
   * @param value the object to be displayed
   * @param isSelected true to display the object as selected
   * @param cellHasFocus true if the cell should be rendered with the keyboard focus indicator
   * @return a renderer capable of taking care of the painting
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // The help panel paints itself instead of the shared label.
    if(value instanceof AudienceHelpPanel)
      return(helpPanel.toComponent());
    // The renderer label is reused for every row, so its icon and tooltip are set on every call. A
    // null tip clears the previous one.
    JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    String tip = null;
    String label2 = null;
    if(value instanceof PeerNodeClient) {
      tip = app.qnextApp.getUserTree().getNodeText(value);
      label.setIcon(shareUserIcon);
      label2 = getTooltip((PeerNode)value);
    } else if(value instanceof ExternalPeerNode) {
      tip = app.qnextApp.getUserTree().getNodeText(value);
      label.setIcon(shareUserIcon);
      label2 = getTooltip((PeerNode)value);
    } else if(value instanceof EmailContact) {
      tip = app.qnextApp.getUserTree().getNodeText(value);
      label.setIcon(shareEmailIcon);
      label2 = getTooltip((PeerNode)value);
    } else if(value instanceof PeerNode) {
      PeerNode n = (PeerNode)value;
      if(n.getUID() == -105) {
        tip = app.skin.findStringTableEntry("manage.qcast.audience.everyone.tip");
        label.setIcon(shareAllIcon);
        label2 = everyoneLabel;
      } else if(n.getUID() == -106) {
        tip = app.skin.findStringTableEntry("manage.qcast.audience.friend.tip");
        label.setIcon(shareFriendsIcon);
        label2 = friendLabel;
      } else if(n.isGroup()) {
        tip = Toolbox.replaceAll(app.skin.findStringTableEntry("manage.qcast.audience.group.tip"), "%1", ((PeerNode)value).getName());
        label.setIcon(shareGroupIcon);
        label2 = Toolbox.replaceAll(groupLabel, "%1", ((PeerNode)value).getName());
      }
    }
    // Without custom text, the label keeps the text the superclass renderer set.
    if(label2 != null)
      label.setText(label2);
    label.setToolTipText(tip);
    return(label);
  } // getListCellRendererComponent

} // AudienceListView
