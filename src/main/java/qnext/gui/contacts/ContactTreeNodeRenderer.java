/*
 * Renders and edits rows of a contact tree with one composite Swing panel that is built once and
 * refilled for every node. The constructor builds a fixed layout of icon, name, status and email
 * labels, an avatar view, a count/expand area and an event-icon panel (rowHandler).
 * configureRenderer then sets text, icons, fonts and colors from the node's user object: a
 * PeerNode, or otherwise a banned PeerHistoryEntry. Because one instance serves all rows, each
 * configure call must reset every part it touches, and the last configured node is stored as a
 * client property for tooltip lookup. Hover and click events are turned into row-relative
 * coordinates and passed to rowHandler or the expand area first.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.QnextServer;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ExternalPeerNode;

public class ContactTreeNodeRenderer extends SkinnedPanel {
    /**
     * Pixels of space above and below the content, used both for the name label's empty border and
     * for the heights of the top and bottom spacers.
     */
    private static final int           VERTICAL_INSET = 2;
    /**
     * Clicks whose x, relative to the row, is below this many pixels are consumed by handleClick
     * without any action.
     */
    private static final int           HIT_MARGIN = 5;
    /**
     * Avatar icon shown for email contacts in place of a looked-up avatar.
     */
    private ImageIcon                  emailAvatar = null;
    private ContactTreePainter         parent;
    private JLabel                     iconLabel = new IconLabel();
    private InstanceLabel              nameLabel;
    private JLabel                     statusLabel = new JLabel();
    private JLabel                     emailLabel = new JLabel();
    private TreeNodeCountPanel         expandArea = new TreeNodeCountPanel();
    private EventIconPanel             rowHandler = null;
    private JPanel                     contentPanel = new JPanel();
    private JPanel                     rightPanel = new JPanel();
    /**
     * Tooltip and status templates read from the skin string table by loadStrings; they stay null
     * until it runs.
     */
    private String                     friendTooltip = null;
    private String                     emailTooltip = null;
    private String                     bannedTooltip = null;
    private String                     visitorStatus = null;
    private String                     friendStatus = null;
    private String                     bannedStatus = null;
    private String                     banTimeNotSet = null;           
    private String                     banTimeSet = null;
    /**
     * Client-property key under which configureRenderer stores the node it last rendered, read
     * back by getToolTipText.
     */
    private static final String        LIST_OBJECT_KEY = "LIST_OBJECT";
    /**
     * These template labels are never added to the layout; they only supply the fonts and
     * foreground colors copied onto the visible labels.
     */
    private InstanceLabel              onlineTemplate;
    private InstanceLabel              offlineTemplate;
    private InstanceLabel              statusTemplate;
    private InstanceLabel              offlineStatusTemplate;
    private InstanceLabel              zoneControlTemplate;
    private InstanceLabel              banTemplate;
    private AvatarPanel                avatarView= null;
    private JLabel                     topSpacer = new JLabel();
    private JLabel                     bottomSpacer = new JLabel();
    /**
     * Fallback description used when the cache has none for a peer, so desc.email and the avatar
     * fields can still be read.
     */
    private PeerDescription            emptyDescription = new PeerDescription();
    private Color                      dragNodeColor;
    private Color                      dragHiliteColor;
    private Color                      dndBorderColor;
    /**
     * Cached preferred size; null means it must be measured again.
     */
    private Dimension                  prefSize = null;
    /**
     * Skin text shown as the status when a peer's own state message is empty.
     */
    private String                     onlineText;
    
    public ContactTreeNodeRenderer(ContactTreePainter parent) {
        this.parent = parent;
        setSkin(parent.getClient().skin);
        onlineText = parent.getClient().skin.findStringTableEntry("account.status.online");
        nameLabel = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.online");
        emailAvatar = Skin.findImage("Image.Friends.Contact.Email.Avatar");
        onlineTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.online");
        offlineTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.offline");
        statusTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.status");
        offlineStatusTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.offline.status");
        zoneControlTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.zone.control");
        banTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.ban");
        // The count/expand area takes its font and color from the zone-control template.
        expandArea.setForeground(zoneControlTemplate.getForeground());
        expandArea.setFont(zoneControlTemplate.getFont());
        // rowHandler is built around nameLabel, and both tooltips and clicks ask it first.
        rowHandler = new EventIconPanel(parent,nameLabel);
        nameLabel.setBorder(BorderFactory.createEmptyBorder(VERTICAL_INSET, 1, VERTICAL_INSET, 1));
        // Each drag-and-drop color has a built-in fallback in case the skin does not define it.
        dndBorderColor = parent.getClient().skin.resolveColor("MLD.MAIN.CONTACT.PEER.DND.BORDER.COLOR",Color.BLACK);
        dragNodeColor = parent.getClient().skin.resolveColor("MLD.CONTACT.DRAG.NODE.COLOR", new Color(237,253,243));
        dragHiliteColor = parent.getClient().skin.resolveColor("MLD.CONTACT.DRAG.HILITE.COLOR",new Color(255,250,200));
        
        setLayout(new BorderLayout());
        setOpaque(false);
        // The non-editor border; configureRenderer sets it again for each row.
        setBorder(parent.getBorder(false));

        JPanel leftPanel = new JPanel();
        // A fixed 9-pixel-wide strip that indents the row content from the left edge.
        leftPanel.setPreferredSize(new Dimension(9,1));
        leftPanel.setOpaque(false);
        
        topSpacer.setPreferredSize(new Dimension(1,VERTICAL_INSET));
        topSpacer.setOpaque(false);
        bottomSpacer.setPreferredSize(new Dimension(1,VERTICAL_INSET));
        bottomSpacer.setOpaque(false);
        
        iconLabel.setOpaque(false);
        nameLabel.setOpaque(false);
        statusLabel.setOpaque(false);
        emailLabel.setOpaque(false);
        
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BorderLayout());
        add(leftPanel,BorderLayout.WEST);
        add(topSpacer,BorderLayout.NORTH);
        add(bottomSpacer,BorderLayout.SOUTH);
        add(contentPanel,BorderLayout.CENTER);
        
        JPanel center = new JPanel();
        center.setOpaque(false);  
        
        avatarView = new AvatarPanel(parent.getTree(), parent.getClient().skin, 1);
        rightPanel.setOpaque(false);
        rightPanel.setLayout(new BorderLayout());
        rightPanel.add(center,BorderLayout.CENTER);
        rightPanel.add(expandArea,BorderLayout.SOUTH); //Vertically bias controls at bottom, spacer above
        
        contentPanel.add(rightPanel, BorderLayout.EAST);
        
        JPanel namePanel = new JPanel();
        namePanel.setOpaque(false);
        namePanel.setLayout(new BorderLayout());
        JPanel wrapperPanel = new JPanel();
        wrapperPanel.setOpaque(false);
        wrapperPanel.setLayout(new BorderLayout());
        wrapperPanel.add(iconLabel,BorderLayout.WEST);
        wrapperPanel.add(namePanel,BorderLayout.CENTER);
        wrapperPanel.add(avatarView,BorderLayout.EAST);
        
        JPanel namePanelWrap = new JPanel(new BorderLayout());
        namePanelWrap.setOpaque(false);
        // The stack of event icons/name, status and email is placed in a NamePanelLayout wrapper
        // before it joins the name panel.
        JPanel namePanelWrap2 = new JPanel(new NamePanelLayout());
        namePanelWrap2.setOpaque(false);
        namePanelWrap2.add(namePanelWrap);
        
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(4,1));
        spacer.setOpaque(false);
        namePanel.add(spacer, BorderLayout.WEST);
        namePanel.add(namePanelWrap2,BorderLayout.CENTER);
        // Top to bottom: event icons and name, status text, email text.
        namePanelWrap.add(rowHandler,BorderLayout.NORTH);
        namePanelWrap.add(statusLabel,BorderLayout.CENTER);
        namePanelWrap.add(emailLabel, BorderLayout.SOUTH);
        
        contentPanel.add(wrapperPanel, BorderLayout.CENTER);
        // If the painter is not yet initialized, the strings stay null and loadStrings must be
        // called later, before any tooltip or ban text is built.
        if(parent.isInitialized())
            loadStrings();
    }
    private QnextServer getServer() {
        return parent.getClient();
    }
    /**
     * Clears the cache so the next getPreferredSize call measures the layout again.
     */
    protected void invalidatePrefSize() {
        prefSize = null;
    }
    /**
     * May return null if nothing was measured since the last invalidation.
     */
    public Dimension getCachedPreferredSize() {
        return prefSize;
    }
    /**
     * The layout is measured once and then cached. Because this panel is shared by all rows, the
     * cached size stays the same until invalidatePrefSize is called. Each call still passes it
     * through widenToVisible.
     */
    @Override
    public Dimension getPreferredSize() {
        if(prefSize==null)
            prefSize = super.getPreferredSize();
        return parent.widenToVisible(prefSize);
    }
    /**
     * Reads every tooltip and status template from the skin string table into the fields used when
     * formatting.
     */
    protected void loadStrings() {
        friendTooltip = getServer().skin.findStringTableEntry("friend.node.tooltip");
        emailTooltip = getServer().skin.findStringTableEntry("email.node.tooltip");
        bannedTooltip = getServer().skin.findStringTableEntry("banned.node.tooltip");
        visitorStatus = getServer().skin.findStringTableEntry("node.status.visitor");
        friendStatus = getServer().skin.findStringTableEntry("node.status.friend");
        bannedStatus = getServer().skin.findStringTableEntry("node.status.banned");
        banTimeNotSet =  getServer().skin.findStringTableEntry("ban.time.not.set");
        banTimeSet = getServer().skin.findStringTableEntry("ban.time.set");
    }
    private String getStateText(ExternalPeerNode peer) {
        return peer.getSubscriber().getStateString();
    }
    /**
     * The ban list is checked first, so a banned known peer shows the banned status and not the
     * friend status. Otherwise a known peer is a friend and anyone else is a visitor.
     */
    private String getStatusText(PeerNodeClient client) {
        Object o = null;
        if(getServer().getAccountManager().getContactSettings().getBanList().findByUid(client.getUID())!=null)
            return bannedStatus;
        if(client.isKnownPeer())
            return friendStatus;
        return visitorStatus;
    }
    /**
     * The offline check comes before the state code, so an offline client with state 3 shows
     * Offline, not DND. Codes 1 to 5 select their own keys, and any other value, 0 included, gives
     * Online.
     */
    private String getProtocolStateText(PeerNodeClient client, int state) {
        if(!client.isOnline())
            return getServer().skin.findStringTableEntry("protocol.state.Offline");
        switch(state) {
            case 1: return getServer().skin.findStringTableEntry("protocol.state.Away");
            case 2: return getServer().skin.findStringTableEntry("protocol.state.NA");
            case 3: return getServer().skin.findStringTableEntry("protocol.state.DND");
            case 4: return getServer().skin.findStringTableEntry("protocol.state.Busy");
            case 5: return getServer().skin.findStringTableEntry("protocol.state.BRB");
            default: return getServer().skin.findStringTableEntry("protocol.state.Online");
        }
    }
    /**
     * Priority: the rowHandler's tooltip for the item under the mouse, then the tooltip for the
     * node stored by the last configureRenderer call, then the default.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)getClientProperty(LIST_OBJECT_KEY);
        String str = rowHandler.getToolTipText();
        if(str!=null)
            return str;
        if(node!=null)
            return getTooltipFor(node.getUserObject());
        return super.getToolTipText(event);
    }
    /**
     * Fills the friend template: %1 name, %2 UID, %3 state message, with onlineText when it is
     * empty, %4 banned/friend/visitor status, %5 protocol state. For example, a known online
     * client with state 1 and an empty message gets the online text for %3 and the Away text for
     * %5. Newlines are then trimmed by the painter.
     */
    private String formatFriendTooltip(PeerNodeClient client) {
        String str = Toolbox.replaceAll(friendTooltip, "%1", client.getName());
        str = Toolbox.replaceAll(str, "%2", Integer.toString(client.getUID()));
        String stateMessage = client.getStateMessage();
        if(stateMessage.length()==0)
            stateMessage = onlineText;
        str = Toolbox.replaceAll(str, "%3",stateMessage);
        str = Toolbox.replaceAll(str, "%4", getStatusText(client));
        str = Toolbox.replaceAll(str, "%5",getProtocolStateText(client, client.getState()));
        return parent.trimNewlines(str);
    }
    /**
     * %1 is the contact name and %2 the email address.
     */
    private String formatEmailTooltip(EmailContact email) {
        String str = Toolbox.replaceAll(emailTooltip, "%1", email.getName());
        str = Toolbox.replaceAll(str, "%2", email.getEmail());
        return parent.trimNewlines(str);
    }
    private String getStateToolTip(ExternalPeerNode peer) {
        return peer.getSubscriber().getToolTip();
    }
    /**
     * Unlike the friend and email tooltips, this result is not passed through trimNewlines.
     */
    private String formatBannedTooltip(PeerHistoryEntry banned) {
        String str = Toolbox.replaceAll(bannedTooltip, "%1", banned.getName());
        str = Toolbox.replaceAll(str, "%2", Integer.toString(banned.getUid()));
        return str;
    }
    /**
     * The checks run in a fixed order, so an object matching more than one type gets the first
     * matching format. Unknown types get an empty tooltip.
     */
    protected String getTooltipFor(Object object) {
        if(object instanceof EmailContact)
            return formatEmailTooltip((EmailContact)object);
        if(object instanceof PeerNodeClient) 
            return formatFriendTooltip((PeerNodeClient)object);
        if(object instanceof ExternalPeerNode)
            return getStateToolTip((ExternalPeerNode)object);
        if(object instanceof PeerHistoryEntry)
            return formatBannedTooltip((PeerHistoryEntry)object);
        return "";
    }
    /**
     * Converts the mouse position to row-relative coordinates, then shifts it so rowHandler can
     * hit-test its own icons. The email line counts toward content height only when details are
     * shown and the cached description has a non-empty email. Example: a 40-pixel row with a
     * 16-pixel name, a 14-pixel status and no email has 10 spare pixels, so y is moved up by 5.
     */
    protected void showHoverPopup(DefaultMutableTreeNode node, TreePath path, MouseEvent event, boolean mouseOnly) {
        int row = parent.getTree().getRowForPath(path);
        Rectangle rowRect = parent.getTree().getRowBounds(row);
        int relX = event.getX()-rowRect.x;
        int relY = event.getY()-rowRect.y;
        boolean hasEmail = false;
        boolean hasAvatar = parent.getClient().getAccountManager().getContactSettings().displayOptions.isShowDetails();
        if(hasAvatar) {
            PeerNode client = (PeerNode)node.getUserObject();
            PeerDescription desc = PeerDescriptionCache.getDescription(client.getUID());
            if(desc!=null) {
                hasEmail = (desc.email.length()>0);
            }
        }
        int contentHeight = nameLabel.getHeight()+statusLabel.getHeight();
        contentHeight += hasEmail ? emailLabel.getHeight() : 0;
        int remainderHeight = rowRect.height-contentHeight;
        int verticalOffsetAdjust = remainderHeight/2;
        // x offset of the row handler relative to this renderer
        int adjustX = 0;
        // Adds up the x of rowHandler and of each ancestor below this renderer, giving
        // rowHandler's left edge in renderer coordinates. The walk also stops at null if
        // rowHandler is not under this panel.
        Container container = rowHandler;
        while(container!=this && container!=null) {
            adjustX += container.getX();
            container = container.getParent();
        }
        rowHandler.updateHover(node, rowRect, adjustX, relX-adjustX, relY-verticalOffsetAdjust);
    }
    protected void clearHover() {
        rowHandler.onExit();
    }
    /**
     * Hover is cleared only when the refresh is mouse-driven.
     */
    protected void refreshHover(boolean mouseOnly) {
        if(mouseOnly)
            rowHandler.clearHover();
    }
    /**
     * Returns true when the click is consumed. rowHandler gets the click first, then clicks in the
     * left margin are swallowed. On a PeerNodeClient row, a right click over the expand area's
     * icon toggles the node, and a left click there is consumed without action. All other clicks
     * return false so the tree handles them.
     */
    protected boolean handleClick(DefaultMutableTreeNode node, TreePath path, MouseEvent event, boolean isRightClick) {
        if(rowHandler.handleClick(node, event))
            return true;
        int row = parent.getTree().getRowForPath(path);
        Rectangle rowRect = parent.getTree().getRowBounds(row);
        int relX = event.getX()-rowRect.x;
        int relY = event.getY()-rowRect.y;
        if(relX<HIT_MARGIN)
            return true;
        if(node.getUserObject() instanceof PeerNodeClient) {
            
            if(expandArea.isOverIcon(rowRect, relX, relY)) {
                if(isRightClick) {
                    if(parent.getTree().isCollapsed(path))
                        parent.getTree().expandPath(path);
                    else
                        parent.getTree().collapsePath(path);
                }
                return true;
            } 
            else if(node.getChildCount()==0) {
                return false;
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Lays the row out as unselected and hovered, with the non-editor border, then swaps the
     * editor in. On the user's own row (same UID as the account) the status label is replaced and
     * the field is prefilled with the current status text. On any other row the name label is
     * replaced.
     */
    protected Component configureEditor(DefaultMutableTreeNode item, boolean isSelected, boolean isHover, Component editor) {
        installStopEditingListener(parent.getTree(),true); 
        configureRenderer(item, false, isHover, false);
        boolean self = false;
        JComponent editLabel = nameLabel;
        
        if(item.getUserObject() instanceof PeerNodeClient || item.getUserObject() instanceof EmailContact) {
            self = ((PeerNode)item.getUserObject()).getUID()==getServer().getAccountManager().getOwnUid();
            editLabel = self ? statusLabel : nameLabel; 
        }
        // This local shadows the parent field. The editor takes the label's slot in CENTER: on the
        // user's own row the status text is edited, otherwise the name is edited.
        Container parent = editLabel.getParent();
        parent.remove(editLabel);
        parent.add(editor,BorderLayout.CENTER);
        
        // The editor takes the replaced label's font and color so editing does not change how the
        // text looks.
        editor.setFont(editLabel.getFont());
        editor.setForeground(editLabel.getForeground());
        if(self && (editor instanceof JTextField))
            ((JTextField)editor).setText(statusLabel.getText());
        return this;
    }
    /**
     * Every label, icon and color is set again on each call, because values left from the
     * previously rendered row would otherwise show through.
     */
    protected Component configureRenderer(DefaultMutableTreeNode item, boolean isSelected, boolean isHover, boolean inEditor) {
        // The selection background is set on every call but only shows when the panel is opaque,
        // which here means selected or a drag highlight below.
        setOpaque(isSelected);
        setBackground(parent.getTree().getSelectionBackground());
        setBorder(parent.getBorder(inEditor));
        setToolTipText(getTooltipFor(item.getUserObject()));

        nameLabel.setText(item.toString());
        expandArea.configure(parent,item,isHover);
        PeerNode peer = null;
        PeerHistoryEntry banned = null;
        // Any user object that is not a PeerNode is cast to PeerHistoryEntry and treated as a
        // banned entry.
        if(item.getUserObject() instanceof PeerNode) { 
            peer = (PeerNode)item.getUserObject();
        } else {
            banned = (PeerHistoryEntry)item.getUserObject();
        }
        // Banned rows never show an avatar, whatever the details setting is.
        boolean hasAvatar = (banned==null) && parent.getClient().getAccountManager().getContactSettings().displayOptions.isShowDetails();
        if(peer!=null) {
            iconLabel.setIcon(getServer().getContactsPanel().getNodeIcon(peer,true));
        } else if(banned!=null){
            iconLabel.setIcon(getServer().getContactsPanel().getBanIcon());
        }
        avatarView.setVisible(hasAvatar);
        avatarView.setPaintSuppressed(false);
        // A peer with no cached description uses the empty one, and its avatar is hidden unless it
        // is an email contact. Peers that are not known never paint an avatar. For known peers,
        // email contacts get emailAvatar, and others get the animated avatar if present, else the
        // still one, hidden when that is null.
        if(hasAvatar) {
            PeerDescription desc = (peer!=null) ? PeerDescriptionCache.getDescription(peer.getUID()) : null; 
            if(desc==null) {
                desc = emptyDescription;
                if(banned!=null) {
                    avatarView.setPaintSuppressed(true);
                } else if(!peer.isEmailClient()) {
                    avatarView.setPaintSuppressed(true);
                }
            } 
            if(peer!=null) {
                if(!peer.isKnownPeer()) {
                    avatarView.setPaintSuppressed(true);
                } else {
                    Icon icon = peer.isEmailClient() ? emailAvatar : (desc.avatar_animation!=null) ? desc.avatar_animation : desc.avatar;
                    avatarView.setAvatar(icon); 
                    avatarView.setPaintSuppressed(icon==null);
                }
                
                // The placeholder is shown only on the user's own row.
                avatarView.setPlaceholderVisible(peer.getUID()==getServer().getAccountManager().getOwnUid());
                emailLabel.setText(peer.isEmailClient() ? "" : desc.email);
            } else {
                emailLabel.setText("");
            }
        }
        // The email line is shown only when details are on and the text is non-empty; otherwise it
        // keeps no space in the row.
        emailLabel.setVisible(hasAvatar && emailLabel.getText().length()>0);
        // The status line depends on the type: an email contact shows its address, a client shows
        // its state message or the online text, an external peer shows its subscriber's state, and
        // a ban shows the reason or, without one, the remaining-time template.
        String state = "";
        if(peer instanceof EmailContact) {
            state = ((EmailContact)peer).getEmail();
        } else if(peer instanceof PeerNodeClient) {
            state = ((PeerNodeClient)peer).getStateMessage();
            if(state.length()==0)
                state = onlineText;
        } else if(peer instanceof ExternalPeerNode) {
            state = getStateText((ExternalPeerNode)peer);
        } else if(banned instanceof PeerHistoryEntry) { 
            if(banned.getReason()!=null)
                state = banned.getReason();
            else {
                String remainingTime = banned.getFormattedTime();
                if(remainingTime==null) {
                    state = banTimeNotSet;
                } else {
                    state = banTimeSet;
                    state = Toolbox.replaceAll(state,"%1", remainingTime);
                }   
            }
        } 
        // A single space keeps the status line's height when there is no text, so rows keep a
        // steady layout.
        statusLabel.setText(state.length()>0 ? state : " ");
        // Email contacts always get the online styling. Only non-email peers that are offline use
        // the offline templates.
        if(peer!=null) {     
            if(!peer.isOnline() && !peer.isEmailClient()) {
                nameLabel.setForeground(offlineTemplate.getForeground());
                nameLabel.setFont(offlineTemplate.getFont());
                statusLabel.setForeground(offlineStatusTemplate.getForeground());
                statusLabel.setFont(offlineStatusTemplate.getFont());
                emailLabel.setForeground(offlineStatusTemplate.getForeground());
                emailLabel.setFont(offlineStatusTemplate.getFont());
            } else { 
                nameLabel.setForeground(onlineTemplate.getForeground());
                nameLabel.setFont(onlineTemplate.getFont());
                statusLabel.setForeground(statusTemplate.getForeground());
                statusLabel.setFont(statusTemplate.getFont());
                emailLabel.setForeground(statusTemplate.getForeground());
                emailLabel.setFont(statusTemplate.getFont());
            }
            // Event icons are rebuilt for this peer and the painter may overlay a highlight on the
            // node icon.
            rowHandler.rebuildIcons(item, peer);
            parent.overlayHiliteIcon(peer, iconLabel);
        } else if(banned!=null){
            // A banned row has no events, so the icons of the row configured before it are dropped.
            rowHandler.iconsLabel.removeAll();
            nameLabel.setForeground(banTemplate.getForeground());
            nameLabel.setFont(banTemplate.getFont());
            statusLabel.setForeground(statusTemplate.getForeground());
            statusLabel.setFont(statusTemplate.getFont());
        }

        // The node under a non-peer drag gets a matte top and bottom border and the highlight
        // color, overriding the selection look.
        if(TreeDropTarget.getHoverNode()==item && !TreeDropTarget.isPeerTransfer()) {
            setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, dndBorderColor));
            setOpaque(true);
            setBackground(dragHiliteColor);
        }
        // Children of the current drop node are tinted unless selected; this runs after the hover
        // check, so its color wins when both apply.
        if(TreeDropTarget.getDropNode() == item.getParent() && !isSelected) {
            setOpaque(true);
            setBackground(dragNodeColor);
        }
        // Stores the node so a later getToolTipText can find which row this panel last showed.
        putClientProperty(LIST_OBJECT_KEY,item);
        return this;
    }
    protected void paintDropFeedback(Graphics graphics, DefaultMutableTreeNode item, Rectangle bounds, Rectangle clipBounds, int leadRow, boolean isPeer) {
    }
}
