package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;

import qnext.client.account.AccountSearchDialog;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Account;

/**
 * The AddPeerDialog class implements a graphical service that allows the
 * user to add other peers (and their parent group) to the peer tree. The
 * class is hooked up to receive peer events.
 */
public class AddPeerDialog implements ApplicationCallback, PeerEventListener  {

	/**
	 * Our server context
	 */
	private QnextServer serverContext = null;
	
	/**
	 * Our skin-based dialog
	 */
	private SkinDialog dialog = null;
	
	/**
	 * The combo box list containing the groups
	 */
	private InstanceComboBox groupCombo = null;

	/**
	 * The account number field
	 */
	private InstanceTextField accountField = null;

	/**
	 * Our status label
	 */
	private InstanceLabel statusLabel = null;

	/**
	 * Our status control
	 */
	private StatusControl statusControl = null;

	/**
	 * Used to preserve the last selection
	 */
	private String lastGroupName = "";

	/**
	 * Flag indicating if we are currently adding an entry or not, used to prevent
	 * adding the same entry twice.
	 */
	private boolean adding = false;
	
	/**
	 * The owner window
	 */
	private Window ownerWindow;

	/**
	 * Creates the add peer dialog
	 * 
	 * @param serverContext Server context
	 */
	public AddPeerDialog(QnextServer serverContext) {
		super();
		Skin.validateThread();
		this.serverContext = serverContext;
		this.ownerWindow = this.ownerWindow;
		try {
			createDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When this dialog is hidden, the owner window passed to showDialog is brought back to the
		// front, but only if that window is still visible.
		this.dialog.addSkinFrameListener(new SkinFrameAdapter() {
			public void windowHidden() {
				// Bring the owner window back to the front once this dialog is hidden
				if (ownerWindow != null && ownerWindow.isVisible() != false) {
					ownerWindow.toFront();
				}
			}
		});
	}
	
	/**
	 * Shows the add peer dialog
	 * 
	 * @param ownerWindow Owner window
	 */
	public synchronized void showDialog(Window ownerWindow) {
		Skin.validateThread();
		if (dialog != null) {
		
			// The form is reset and the owner replaced only when the dialog opens from hidden
			// while no add is running. Showing it again while open or busy keeps the typed account
			// and the chosen group.
			if (dialog.isVisible() == false && !adding) {
				this.ownerWindow = ownerWindow;
				resetForm();
			}
			
			dialog.setVisible(true);
		}
	}
	
	/**
	 * Hides the add peer dialog. The dialog frame is maintained and not deleted.
	 */
	public void hideDialog() {
		Skin.validateThread();
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}
	
	
	
	/**
	 * Closes the dialog, freeing up all resources
	 */
	public void closeDialog() {
		Skin.validateThread();
		if (dialog != null) {
			serverContext.peerEvents.removeListener(this);
			dialog.dispose();
		}
	}
	
	/**
     * Resets the form to default (empty) state
     */
    private void resetForm() {
        this.refreshGroups();
        accountField.setText("");
        accountField.requestFocusInWindow();
    }
    
	/**
	 * Receives a peer event. 
	 * 
	 * @param event The event
	 */
	public void updateEvent(PeerEvent event) {
		if (groupCombo == null) {
			return;
		}

		if (event instanceof FriendEvent) {
			FriendEvent friendEvent = (FriendEvent)event;
			// Only friend events with reason 4, 5 or 6 rebuild the group list. The current
			// selection is saved first so that refreshGroups can restore it by name.
			if (friendEvent.getReason() == FriendEvent.GROUP_REMOVED
					|| friendEvent.getReason()	== FriendEvent.GROUP_RENAMED
					|| friendEvent.getReason() == FriendEvent.GROUP_ADDED) {
				// Saving the name and rebuilding the list share the dialog lock that showDialog
				// and parseAction also hold.
				synchronized (this) {
					lastGroupName = (String)groupCombo.getSelectedItem();
					refreshGroups();
				}
			}
        }
    }
	
	/**
	 * Refreshes the groups in the groups panel
	 */
	private void refreshGroups() {
		Skin.validateThread();
		
		// Grab active account
		Account account = serverContext.getAccountManager().getActiveAccount();
	
		// Clear the group listing
		if (groupCombo != null) {
			
			// -103 selects the friend groups
			ArrayList groups = account.getPeerTree().getNodesByUid(-103);
			// The index is read before the list is cleared so it can be reused when no group name
			// matches.
			int selectedIndex = groupCombo.getSelectedIndex();

			boolean selected = false;
			groupCombo.removeAllItems();
			for (int i = 0; i < groups.size(); i++) {
				PeerNode group = (PeerNode)groups.get(i);
				String name = group.getName();
				groupCombo.addItem(name);
				// Names are compared ignoring case. If several groups match, the last one stays
				// selected.
				if (name.equalsIgnoreCase(lastGroupName)) {
					groupCombo.setSelectedItem(name);
					selected = true;
				}
			}

			// The clamp works like this: index 4 with three groups left becomes 2, and index -1
			// (no selection) becomes 0. With no groups, max is -1, so the index ends at -1.
			if (!selected) {
				// Keep the previous index, clamped to the new list
				int max = groupCombo.getItemCount();
				max--;
				selectedIndex = Math.max(selectedIndex, 0);
				selectedIndex = Math.min(selectedIndex, max);
				groupCombo.setSelectedIndex(selectedIndex);
			}
		}
	}

	/**
	 * Sets whether we are in adding state or not. This method basically
	 * makes it possible to ensure that only one 'add' operation can be running
	 * at the given time. Passing false enters the adding state.
	 */
	private synchronized void setAdding(boolean idle) {
		Skin.validateThread();
		adding = !idle;
	}

	/**
	 * Creates the dialog
	 */
	private void createDialog() throws Exception {
		dialog 						=	new SkinDialog(
											serverContext.skin, 
											this, 
											serverContext.getMainFrame(), 
											"ADD_PEER", 
											false,
											null
											);
	
		// Grab the form fields
		accountField				=	(InstanceTextField)dialog.getSkinContentPane().
											findComponent(
													"ADD_PEER.account", 
													InstanceTextField.class
													);
		groupCombo					=	(InstanceComboBox)dialog.getSkinContentPane().
											findComponent(
													"ADD_PEER.groups", 
													InstanceComboBox.class
													);

		// Basic things
		statusLabel					=	(InstanceLabel)dialog.getSkinContentPane().
											findComponent(
													"Status", 
													InstanceLabel.class
													);
		
		statusControl				=	new StatusControl(statusLabel);
		Color errorColor			=	this.serverContext.
											skin.
											resolveColor(
													"Status.Error.Color", 
													new Color(0x80, 0x00, 0x00));
		statusControl.
			registerIdentity(
					2, 
					"error", 
					errorColor);
		
		// Finally, we listen to peer events so that we can refresh
		// lists accordingly
		serverContext.peerEvents.addListener(this);

	}

	/**
	 * Sets the status message
	 * 
	 * @param message The message
	 */
	protected void setStatus(String message) {
		statusControl.setStatus(message);
	} 

	/**
	 * Displays an information message
	 * 
	 * @param message The message
	 */
	protected void showTimedMessage(String message) {
		statusControl.setStatus("");
		statusControl.setTimedStatus(0, message);
	}

	/**
	 * Shows an error message
	 * 
	 * @param message The message
	 */
	protected void showTimedError(String message) {
		statusControl.setStatus("");
		statusControl.setTimedStatus(2, message);
	}
	
	/**
	 * Parses the action
	 */
	public synchronized void parseAction(InstanceQuery query, String[] actionParts, int actionIndex) {
		Skin.validateThread();

		if (actionIndex>2) {
			if (actionParts[2].equalsIgnoreCase("add")) {
				// Only one add runs at a time. The flag is set here on the event thread and
				// cleared by the worker's finally block through invokeAndWait.
				if (!adding) {
					setAdding(false);
					(new AddContactThread()).start();
				}
			} else if (actionParts[2].equalsIgnoreCase("search")) {
                String title 			    =           serverContext.skin.findStringTableEntry("search.header.add.friend");
                String help                   =           serverContext.skin.findStringTableEntry("search.help.contact");
                AccountSearchDialog accountSearchDialog     =                               
                                                            new AccountSearchDialog(
                                                                    serverContext,
                                                                    dialog.getFrame(),
                                                                    title,
                                                                    help
                                                            );
                // The selection is read as soon as show returns. A null contact means nothing was
                // chosen, and no add starts.
                accountSearchDialog.show();
				qnext.contact.EmailContact contact		=			accountSearchDialog.getSelected();
				if (contact != null && !adding) {
					this.accountField.setText(contact.getUid());
					setAdding(false);
					(new AddContactThread()).start();
				}				
			} else if (actionParts[2].equalsIgnoreCase("im")) {
				if (actionIndex>3) {
					PeerNodeAPI api =  PeerNodeAPI.accessPeerNodeAPI(serverContext, "Instant Message");
					api.perform(new Object[]{"addAccount", dialog.getFrame(), actionParts[3]});
					dialog.toFront();
				}
			} else if (actionParts[2].equalsIgnoreCase("email")) {
				if (actionIndex>3) {
					EmailAccountDialog emailAccountDialog = 
						new EmailAccountDialog(serverContext, dialog.getFrame(), actionParts[3]);
					emailAccountDialog.close();
					if (emailAccountDialog.hasAccounts()) {
						// The contacts go into the group picked in the combo. EmailContactsDialog
						// looks that group up by name and adds nothing if no friend group has that
						// name.
						String selected = (String)groupCombo.getSelectedItem();
						EmailContactsDialog emailContactsDialog = 
							new EmailContactsDialog(
									serverContext, 
									dialog.getFrame(),
									actionParts[3], 
									emailAccountDialog.getAccounts(),
									selected);
						emailContactsDialog.showDialog();
					}
					dialog.toFront();
				}
			} else if (actionParts[2].equalsIgnoreCase("standard")) {
				String selected = (String)groupCombo.getSelectedItem();
				(new NewEmailDialog(serverContext, dialog.getFrame(), selected)).show();
				dialog.toFront();
			}
		}
	}

	/**
	 * The AddContactThread will gather the name of the contact from the server.
	 */
	private class AddContactThread extends Thread {
		
		/**
		 * The currently selected group
		 */
		private PeerNode group;
		
		/**
		 * The account number entered for the contact
		 */
		private int accountNumber = 0;
		/**
		 * Constructor - this will grab the information from the fields
		 */
		public AddContactThread() {
			super();
			setName("Add contact worker thread");

			// Get combo selected group
			String selectedGroup 		=	(String)groupCombo.getSelectedItem();

			// Grab the parent group
			group = serverContext.getAccountManager().getActiveAccount().getPeerTree().getFriendsNode().findGroup(selectedGroup);
			// An unknown or empty selection falls back to the top friends node.
			if (group == null) {
				group = serverContext.getAccountManager().getActiveAccount().getPeerTree().getFriendsNode();
			}
			
			// Parse the user id from the field
			try {
				// Any parse failure, such as "12a" or an empty field, leaves accountNumber at 0,
				// and run() reports that as an invalid format. A typed 0 is rejected the same way.
				accountNumber 			=	Integer.valueOf(accountField.getText().trim()).intValue();
			} catch (Throwable t) {
				// Nothing
			}
		}
		
		/**
		 * run method - adds the contact
		 */
		public void run() {
			try {

				if (accountNumber == 0) {
					throw new NumberFormatException("Invalid format");
				} else if (accountNumber == serverContext.getActiveAccountId()) {
					// Cannot add ourselves
					String message = serverContext.skin.findStringTableEntry("addpeer.Self.Error");
					showTimedError(message);
					new SWOP(6, accountField, "", true).go();
					return;
				}

				// Duplicates are checked only among the chosen group's direct children.
				if (group.findChild(accountNumber) == null) {
					
					// Get actual name
					setStatus(serverContext.skin.findStringTableEntry("addpeer.Querying_server_for"));
					QNextServerLayer.ServerResponse resp 	= serverContext.serverLayer.userName(accountNumber);
					// Any code other than 1 is treated as a failed lookup. The account number
					// replaces %1 in the message.
					if (resp.getErrorCode()  != 1) {
						String message = serverContext.skin.findStringTableEntry("addpeer.Unable_to_access_an");
						message = Toolbox.replaceAll(message, "%1", Integer.toString(accountNumber));
						showTimedError(message);
						return;
					}

					// Add
					String username 	=	(String)resp.getServerData();
					PeerTree tree		=	serverContext.getAccountManager().getActiveAccount().getPeerTree();
					PeerNode node		=	new PeerNodeClient(
													tree, username, accountNumber, 22);

					serverContext.getAccountManager().
						getActiveAccount().
							getBanList().removeById(accountNumber);
					
					boolean online		= false;
					// If a node with this UID is already in the tree, online and a known peer, it
					// is moved into the group instead of getting a second entry.
					PeerNode added		= tree.findNodeByUid(node.getUID());
					if (added != null && added.isOnline() && added.isKnownPeer()) {
						online			= true;
					}
					
					if (online) {
						// The user is already on our user tree
						serverContext.client.getUserTree().moveOrCopyNode(added, group, true, true);
						setStatus("");
					} else {
						addPeer(group, node);
					}
					new SWOP(6, accountField, "", true).go();
					return;
				} else {
					showTimedError(serverContext.skin.findStringTableEntry("addpeer.The_account_already"));
					new SWOP(6, accountField, "", true).go();
					return;					
				}
			} catch (NumberFormatException e) {
				String message = serverContext.skin.findStringTableEntry("addpeer.Invalid_format_for_an");
				showTimedError(message);
				return;
			} finally {
				// The finally block runs on every exit, including the early returns. The config is
				// therefore saved and the adding flag released even after an error. setAdding is
				// run on the event thread because it calls validateThread.
				serverContext.saveConfig();
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						setAdding(true);					
					}
				});

			}
		}
		
	}
	
	/**
	 * Adds the peer on our peer list under the corresponding group. If this
	 * operation fails, the GUI is properly updated.
	 * 
	 * @param group Group to add to
	 * @param peerSearch Peer to add to the group
	 */
	public void addPeer(PeerNode group, PeerNode peerSearch) {

		if (peerSearch.getUID() == serverContext.getActiveAccountId()) {
			// Oops
			showTimedError(serverContext.skin.findStringTableEntry("addpeer.Self.Error"));
		}

		// Call upon the userTree to do the job
		if (serverContext.client.getUserTree().addFriend(group, peerSearch.getName(), peerSearch.getUID(), true)) {
			// %1 takes the peer's name and %2 its UID. For example, "Bob" with UID 1234 fills the
			// string with Bob and 1234.
			String msg		= serverContext.skin.findStringTableEntry("addpeer.Friend");
			msg 			= Toolbox.replaceAll(msg, "%1", peerSearch.getName());
			msg 			= Toolbox.replaceAll(msg, "%2", Integer.toString(peerSearch.getUID()));
			this.showTimedMessage(msg);
		} else {
			String msg			=	serverContext.skin.findStringTableEntry("addpeer.Friend.Error");
			msg 				=	Toolbox.replaceAll(msg, "%1", peerSearch.getName());
			msg 				=	Toolbox.replaceAll(msg, "%2", Integer.toString(peerSearch.getUID()));
			this.showTimedError(msg);
		}
	}
	
}
