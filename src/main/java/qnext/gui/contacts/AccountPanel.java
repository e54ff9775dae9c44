/*
 * Builds and drives the account area of the main window. The constructor looks up skinned
 * components by key in the given SkinWindow, attaches the account state menu to the name label and
 * status icon, and creates the contact, group, share, status-combo and avatar controllers. Later
 * refresh calls read the logged-in Account from the client's account manager and rebuild the name
 * label text, the status tooltip and icon, the share list and the avatar. The label, share and
 * avatar refreshes are handed to Toolbox.invokeLater, while the menu refreshes run inline and only
 * when the account manager reports a login. As a PeerEventListener it refreshes the shares when a
 * LocalZoneEvent arrives.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ImageIcon;

import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;

  /**
 	Implements user interface for primary client
 	access controls.  A variety of integrated
 	components are provided, along with the
 	subject state menus.
 	<p>
 	Various methods are provided to facilitate
 	various levels of integrated elements.
 */
public final class AccountPanel implements PeerEventListener {    
     private InstanceLabel nameLabel;
     private InstanceToolIcon statusIcon;
     /**
      * Indexed by Account.getStatus() in updateStatusTooltip, so status values must stay within 0
      * to 5; slot 0 stays null because status 0 shows a connection icon instead.
      */
     private ImageIcon[] stateIcons = new ImageIcon[6];
     /**
      * Indexed by the peer access connection state when the status is 0, so that state must be 0
      * to 3.
      */
     private ImageIcon[] protocolIcons = new ImageIcon[4];
     /**
      * Stays null when the window has no status combo box; every use checks for that.
      */
     private StatusComboController statusBox = null;
     /**
      * Stays null when the window has no avatar container, and refreshAvatar then does nothing.
      */
     private AvatarPanel avatarPanel = null;
     private ShareListController shareController = null;
     private AccountStateMenuListener accountMenu = null;
     private AddContactController contactPanel;
     private QnextServer client;
 
 	/**
 		Default constructor.  Will initialize elements
 		for provided window.
 		@param client Client to own panel and integrated
 		elements.
 		@param window Window containing panel.
 	*/
     public AccountPanel(QnextServer client, SkinWindow window) {
         this.client = client;
         
         accountMenu = new AccountStateMenuListener(client);
         nameLabel = (InstanceLabel)window.findComponent("MAIN.account.name", InstanceLabel.class);
         // The name label is used here without a null check, so the window must provide this
         // component.
         nameLabel.setUnderlineNormalHyperlink(false);
         // Three hyperlink colours, in the order normal, rollover and pushed, each falling back to
         // black when the skin has no entry.
         Color[] colors = new Color[3];
         colors[0] = client.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.NORMAL", Color.BLACK);
         colors[1] = client.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.ROLLOVER", Color.BLACK);
         colors[2] = client.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.PUSHED", Color.BLACK);
         nameLabel.setHyperlinkColors(colors);
         statusIcon = (InstanceToolIcon)window.findComponent("MAIN.account.status", InstanceToolIcon.class);
 
         // The name label and the status icon both open the same account state menu.
         accountMenu.attachTo(nameLabel);
         accountMenu.attachTo(statusIcon);
         
         protocolIcons[0] = Skin.findImage("Protocol.Account.Online");
         protocolIcons[1] = Skin.findImage("Protocol.Account.Open");
         protocolIcons[2] = Skin.findImage("Protocol.Account.Proxy");
         protocolIcons[3] = Skin.findImage("Protocol.Account.Closed");
         
         stateIcons[0] = null;
         stateIcons[1] = Skin.findImage("Protocol.Account.Away");
         stateIcons[2] = Skin.findImage("Protocol.Account.NA");
         stateIcons[3] = Skin.findImage("Protocol.Account.DND");
         stateIcons[4] = Skin.findImage("Protocol.Account.Busy");
         stateIcons[5] = Skin.findImage("Protocol.Account.BRB");
         
         // No reference to these two controllers is kept here.
         new ContactFinder(client, window);
         new GroupMenuListener(client, window);
         contactPanel = new AddContactController(client, window);
         
         InstanceComboBox comboBox = (InstanceComboBox)window.findComponent("MAIN.account.status.text", InstanceComboBox.class);
         
         if (comboBox != null) {
             statusBox = new StatusComboController(client, window, comboBox);
         }
         
         InstanceLabel count = (InstanceLabel)window.findComponent("MAIN.account.share.count", InstanceLabel.class);
         InstanceTree tree = (InstanceTree)window.findComponent("MAIN.account.shares", InstanceTree.class);
         InstanceImage toggle = (InstanceImage)window.findComponent("MAIN.account.share.toggle", InstanceImage.class);
         InstanceQuery container = window.findComponent("MAIN.account.shares.container");
         InstanceLabel label = (InstanceLabel)window.findComponent("MAIN.account.shares.label", InstanceLabel.class);
         // Created even when some share components were not found, so shareController is never
         // null after construction and setSharesVisible relies on that.
         shareController = new ShareListController(client, container, tree, toggle, count, label);
         InstancePanel panel = (InstancePanel)window.findComponent("MAIN.account.avatar", InstancePanel.class);
         
         if (panel != null) {
             InstanceLabel message = client.skin.utility.createTemplateLabel("MAIN.friends.template.avatar.message");
             // The border width comes from the skin, defaulting to AvatarPanel.BORDER_WIDTH; the
             // avatar image itself is set later by refreshAvatar.
             avatarPanel = new AvatarPanel(null, client.skin, client.skin.findConstantInteger("MLD.MAIN.AVATAR.BORDER.WIDTH", AvatarPanel.BORDER_WIDTH));
             avatarPanel.setPlaceholderVisible(true);
             avatarPanel.applyLabelStyle(message);
             avatarPanel.setToolTipText(client.skin.findStringTableEntry("contact.avatar.help"));            
             avatarPanel.addListenerToAll(new AvatarMenuController(client));
             panel.setLayout(new BorderLayout());
             panel.add(avatarPanel, BorderLayout.CENTER);
             // Files dropped on the avatar area are handled by ContactFileDropTarget.
             panel.setDropTarget(new ContactFileDropTarget(client));
         }
     }
 
 	/**
 		Retrieve controller for contacts.
 		@return Controller.
 	*/
     public AddContactController getContactPanel() {
         return contactPanel;    
     }
     
     /**
      * Refreshes the account menu only while logged in; otherwise the call does nothing.
      */
     public void refreshMenu() {
     	if (client.getAccountManager().isLoggedIn()) {
 	        if (accountMenu != null) {
 	            accountMenu.refreshAccountPanel();
 	        }
     	}
	}
 
 	/**
 		Refresh user account menu state.
 		@param protocol Indicates protocol (access) level.
 	*/
     public void updateMenuState(int protocol) {
     	// Ignored when not logged in, so a state change made before login is not applied to the
     	// menu.
     	if (client.getAccountManager().isLoggedIn()) {	    
             accountMenu.setAccountState(protocol);
     	}
 	}

 	/**
 		Process event upon occurrence of event
 		of interest.
 		<p>
 		@param event Event occurring.
 	*/
     public void updateEvent(PeerEvent event) {
         // Any other event type is ignored; a local zone event makes the share list refresh as
         // visible.
         if (event instanceof LocalZoneEvent) {
             setSharesVisible(true);
 	    }
 	}
     
 	/**
 		Called once the server has started for the logged-on account:
 		the account's name, state and shares are shown.
 		@param started Whether the server started.
 	*/
     public void setServerStarted(boolean started) {
         // Runs the label, menu and share refreshes in that order; a false value changes nothing.
         if (started) {
             refreshAccountLabels();
             refreshMenu();
             setSharesVisible(true);
         }
     }

 	/**
 		Cancel any pending state edit action.
 	*/
     public void cancelStatusEdit() {
         if (statusBox != null) {
             statusBox.cancelEdit();
         }
     }
     
     /**
      * Maps status 1 to 5 to short labels. Status 0 or any other value yields null unless defaults
      * is true, in which case the available label is returned. getAccountLabel passes false so an
      * available account gets no suffix, while the tooltip passes true so it always has text.
      */
     private String getShortStatusLabel(boolean defaults) {
     	Account account = client.getAccountManager().getAccount();
         String stateText = null;
         
         switch (account.getStatus()) {
             case 1:
                 stateText = client.skin.findStringTableEntry("account.labels.short.away");
             break;
             case 2:
                 stateText = client.skin.findStringTableEntry("account.labels.short.na");
             break;
             case 3:
                 stateText = client.skin.findStringTableEntry("account.labels.short.dnd");
             break;
             case 4:
                 stateText = client.skin.findStringTableEntry("account.labels.short.busy");
             break;
             case 5:
                 stateText = client.skin.findStringTableEntry("account.labels.short.brb");
             break;
             default:
             	if (defaults) {
             		stateText = client.skin.findStringTableEntry("account.labels.short.available");
             	}
             break;
         }
         
         return stateText;
     }
 
 	/**
 		Construct account label information.
 		@return Returns full label composition.
 	*/
     public String getAccountLabel() {
     	Account account = client.getAccountManager().getAccount();
         // Example: if the name entry were "%1 #%2", account name "sam" and uid 42 would give "sam
         // #42".
         String name = Toolbox.replaceAll(client.skin.findStringTableEntry("main.account.name"), "%1", account.getName());
         name = Toolbox.replaceAll(name, "%2", Integer.toString(client.getAccountManager().getUID()));
         String stateText = getShortStatusLabel(false);
         
         // Only a status other than available adds a suffix; for example, status 1 puts the away
         // text into the short template and appends the result.
         if (stateText != null) {
             String state = Toolbox.replaceAll(client.skin.findStringTableEntry("account.labels.short.template"), "%1", stateText);  
             name += state;
         }
 
         // The combined text is finally placed into the hyperlink template as %1.
         return Toolbox.replaceAll(client.skin.findStringTableEntry("main.account.name.hyper"), "%1", name);
     }
 
 	private void updateStatusTooltip() {
     	Account account = client.getAccountManager().getAccount();
         String message = account.getStatusMessage();
         
         // An empty status message is replaced by the no-status text so the %2 slot of the tooltip
         // is not left blank.
         if (message.length() == 0) {
             message = client.skin.findStringTableEntry("main.account.state.tooltip.nostatus");
         }
         
         if (statusIcon != null) {
             String toolTip = client.skin.findStringTableEntry("main.account.state.tooltip");
             toolTip = Toolbox.replaceAll(toolTip, "%1", getShortStatusLabel(true));
             toolTip = Toolbox.replaceAll(toolTip, "%2", message);
             statusIcon.getBaseComponent().setToolTipText(toolTip);
             
             // Status 0 shows the icon for the current connection state; any other status shows
             // its own state icon, e.g. status 3 shows the DND image.
             if (account.getStatus() == 0) {
                 statusIcon.setIcon(protocolIcons[client.getPeerAccess().getConnectionState()]);
             } else {
                 statusIcon.setIcon(stateIcons[account.getStatus()]);
             }
 	    }            
 	}
     
 	/**
 		Update display elements with refreshed state.
 	*/
     public void refreshAccountLabels() {
         Toolbox.invokeLater(new Runnable() {
                 public void run() {
 		    // The tooltip and icon are updated first, then the name label text, then the combo
 		    // items, all in one queued task.
 		    updateStatusTooltip();
                     
                     if (nameLabel != null) {
                         nameLabel.setText(getAccountLabel());
 		    }
                     if (statusBox != null) {
                         statusBox.refreshItems();
 		    }
 		}
 	    });
     }
 
 	/**
 		Refresh shared file set.
 		@param visible Indicates if list should
 		be made visible.
 	*/
     public void setSharesVisible(final boolean visible) {
         // visible is final so the anonymous Runnable can capture it; the refresh is queued
         // through Toolbox.invokeLater rather than run inline.
         Toolbox.invokeLater(new Runnable() {
                 public void run() {
 		    shareController.refreshShares(visible);
 		}
 	    });
     }
 
 	/**
 		Refresh user avatar, preferring the animated
 		avatar when one is available.
 	*/
     public void refreshAvatar() {
         Toolbox.invokeLater(new Runnable() {
                 public void run() {
 		    // Nothing to update when the window had no avatar container.
 		    if (avatarPanel == null) {
 		        return;
 		    }
 		    PeerDescription description = PeerDescriptionCache.getDescription(client.getAccountManager().getUID());
                     
 		    // An animated avatar takes precedence over the still one; the cached description for
 		    // the logged-in uid is used without a null check.
 		    if (description.avatar_animation != null) {
                         avatarPanel.setAvatar(description.avatar_animation);
                     } else {
                         avatarPanel.setAvatar(description.avatar);
                     }
                     avatarPanel.repaint();
 		}
 	    });
     }
 }
