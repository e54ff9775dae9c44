package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentCheckBox;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import qnext.client.events.FriendEvent;
import qnext.client.server.QnextServer;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;

/**
 * The EmailContactsDialog provides a way for a user to add a bunch
 * of email addresses to her address book.
 */
public class EmailContactsDialog implements ApplicationCallback {
	
	/**
	 * Our server context
	 */
	private QnextServer serverContext = null;

	/**
	 * Our skin dialog
	 */
	private SkinDialog dialog = null;
    
	/**
	 * Title label
	 */
	private InstanceLabel titleLabel		=	null;

	/**
	 * Help label
	 */
	private InstanceLabel helpLabel			=	null;

	/**
	 * List of contacts
	 */
	private InstanceList contactList 		=	null;
	
	/**
	 * OK - add everything to the address book
	 */
	private InstanceButton okButton			=	null;
	
	/**
	 * Protocol
	 */
	private String protocol					=	null;
	
	/**
	 * Group name - the name of the group to add the contacts to
	 */
	private	String groupName				=	null;
	
	/**
	 * Our array of contacts
	 */
	private qnext.contact.EmailContact[]	contacts		=	null;

	/**
	 * Map of object to checkbox values
	 */
	private Hashtable selections            =       new Hashtable();

	/**
	 * Constructor
	 * 
	 * @param serverContext Server context
	 * @param frame Parent frame
	 */
	public EmailContactsDialog(
			QnextServer serverContext, 
			JFrame frame,
			String protocol,
			qnext.contact.EmailContact[] contacts,
			String groupName
			) {
		super();
		Skin.validateThread();
		this.serverContext = serverContext;
		this.protocol = protocol;
		this.contacts = contacts;
		this.groupName = groupName;

		try {
			createDialog(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Displays the modal dialog and disposes it once it is closed.
	 */
	public synchronized void showDialog() {
		Skin.validateThread();
		if (this.dialog != null) {
			// The dialog is modal, so setVisible blocks until applySelection hides it or the user
			// closes it. It is disposed afterwards.
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	/**
     * Associates the list model & renderer; adds mouse listeners.
     */
	private void setupContactList() {
		contactList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contactList.setCellRenderer(new ContactCellRenderer());
		contactList.addMouseListener(new ContactMouseAdapter());
		contactList.addKeyListener(new ContactKeyAdapter());
		// The list shows the contacts array itself. Check state is kept in selections, keyed by
		// contact, not in the list model.
		contactList.setListData(contacts);
		// With an empty array this selects nothing.
		contactList.setSelectedIndex(0);
		for(int i = 0; i < contacts.length; i++) {
			// Every contact starts unchecked, so updateOkButton leaves OK disabled at first. Keys
			// use the contacts' equals and hashCode, so contacts that are equal share one check
			// state.
			selections.put(contacts[i], new Boolean(false));
		}
	}
	
	/**
	 * Creates the dialog
	 * 
	 * @exception Exception Skin parsing errors
	 */
	private void createDialog(JFrame frame) throws Exception {

		// A null parent falls back to the main frame.
		if (frame == null) {
			frame = serverContext.getMainFrame();
		}
		dialog 					=	new SkinDialog(
												serverContext.skin, 
												this, 
												frame, 
												"EMAIL_CONTACTS",
												true,
												null
												);

		// Grab the components
		titleLabel				=	(InstanceLabel)dialog.getSkinContentPane().
											findComponent(
													"EMAIL_CONTACTS.title", 
													InstanceLabel.class
													);
		helpLabel				=	(InstanceLabel)dialog.getSkinContentPane().
											findComponent(
													"EMAIL_CONTACTS.help", 
													InstanceLabel.class
													);
		contactList				=	(InstanceList)dialog.getSkinContentPane().
											findComponent(
													"EMAIL_CONTACTS.list", 
													InstanceList.class
													);
		okButton				=	(InstanceButton)dialog.getSkinContentPane().
											findComponent(
													"ok",
													InstanceButton.class
													);		

		String help 			=	serverContext.skin.findStringTableEntry("email.contacts.Help");
		// %1 is replaced by the entry found under "email.protocol." followed by the protocol name.
		this.helpLabel.setText(Toolbox.replaceAll(help, "%1", serverContext.skin.findStringTableEntry("email.protocol." + protocol)));
		
		String title			=	serverContext.skin.findStringTableEntry("email.contacts.Header");
		this.titleLabel.setText(Toolbox.replaceAll(title, "%1", serverContext.skin.findStringTableEntry("email.protocol." + protocol)));
		
		// Setup the list
		setupContactList();
		
		// Inactivate ok button if necessary
		updateOkButton();
	}
	
	/**
	 * Asks if it is ok to modify an existing entry
	 * 
	 * @param serverContext Server context
	 * @param frame Parent
	 * @param oldName The old name
	 * @param newName The new name
	 */
	private static boolean confirmUpdate(QnextServer serverContext, JFrame frame, String oldName, String newName) {
		String btnUpdate				=	serverContext.skin.findStringTableEntry("update");
		String btnCancel				=	serverContext.skin.findStringTableEntry("cancel");
		
		String[] buttonArray 			=	{
												btnUpdate,
												btnCancel
											};
		
		String message					=	serverContext.skin.findStringTableEntry("email.new.body");
		message = Toolbox.replaceAll(message, "%1", oldName);
		message = Toolbox.replaceAll(message, "%2", newName);
		
		// Only answer 0, the Update button, confirms. Cancel and any other result decline.
		int result						=	AlertDialog.doAlert(
												serverContext,
												Skin.findImage("Common.Question"),
												"notify",
												frame,
												message,
												serverContext.skin.findStringTableEntry("email.new.alert.title"),
												buttonArray,
												1
											);
		return result == 0;
	}

	/**
	 * Adds the email contact to the given group. If an existing identity matches
	 * the given identity we simply update the contact. Callers save the
	 * configuration with saveConfig() afterwards.
	 * 
	 * @param group Group
	 * @param name Name
	 * @param address The email address 
	 */
	protected static void addOrUpdateContact(
			QnextServer serverContext, 
			JFrame frame, 
			PeerNode group, 
			String name, 
			String address) {
		Skin.validateThread();
		PeerTree tree					=			serverContext.
														getAccountManager().getActiveAccount().
														getPeerTree();
		
		// First, we try to find an existing email contact
		PeerNode node					=			group.findEmailContact(address);
		// The address is matched within this group only. The name is changed only when it differs
		// and the user agrees.
		if (node != null) {
			// Update, if necessary
			if (!node.getName().equals(name)) {
				if (confirmUpdate(serverContext, frame, node.getName(), name)) {
					serverContext.client.getUserTree().renameNode(node, name);
				}
			}
		} else {
			
			// Next, we check if there are any person that has registered with this
			// identity, if so we add him as a known peer
			int uid						=			tree.findEmailClientUid(address);
			// A uid of 0 means no registered user has this address. The uid found, or 0, is passed
			// to the new contact.
			if (uid != 0) {
				PeerNode registered		=	tree.findNodeByUid(uid);
				if (registered != null) {
					if (!registered.getName().equals(name)) {
						// Declining here aborts the add for this address. Accepting does not
						// rename the registered node; the new contact simply carries the given
						// name.
						if (!confirmUpdate(serverContext, frame, registered.getName(), name)) {
							return;
						}						
					}
				}
			}
				
			// New email contact
			EmailContact contact =			new EmailContact(
												tree,
												name,
												uid,
												4
											);
			contact.setEmail(address);
			contact.setKnownPeer(true);
			tree.addChild(group, contact);
			// A reason of 0 is none of 4, 5 or 6, so AddPeerDialog does not rebuild its group list
			// on this event.
			FriendEvent friendEvent		=			new FriendEvent(contact.getUID(), FriendEvent.FRIEND_ADDED);
			serverContext.peerEvents.postEvent(friendEvent);
		}
	}
	
	/**
     * Adds the selected contacts to the group and closes the dialog.
     */
    private void applySelection() {
    	PeerTree tree								= 		serverContext.
    															getAccountManager().
    															getActiveAccount().
    																	getPeerTree();
    	PeerNode group 								= 		tree.getFriendsNode().findGroup(groupName);
    	if (group != null) {
    		try {
    			// beginUpdate and endUpdate bracket the whole batch, and finally makes sure
    			// endUpdate runs. Any Throwable ends the loop, which skips the remaining contacts,
    			// but the dialog still saves and closes.
    			serverContext.getPeerListener().beginUpdate(); 
    			for(int i = 0; i < contacts.length; i++) {
    				if(isSelected(contacts[i])) {
    					addOrUpdateContact(
    							serverContext, 
    							dialog.getFrame(), 
    							group, 
    							contacts[i].getUsername(),
    							contacts[i].getEmail());
    				}
    			}
    		} catch (Throwable t) {
    			
    		} finally {
    			serverContext.getPeerListener().endUpdate();
    		}
    	}
    	// This also runs when no group is named groupName, in which case nothing was added.
    	serverContext.saveConfig();
        this.dialog.setVisible(false);
    }
    
	/**
	 * Parses the actions
	 */
	public synchronized void parseAction(InstanceQuery query, String[] actionParts, int actionIndex) {
		Skin.validateThread();
	    if(actionIndex > 2) {
    		if(actionParts[2].equalsIgnoreCase("ok")) {
    			applySelection();
            } else if(actionParts[2].equalsIgnoreCase("none")) {
                setAllSelected(false);
            } else if(actionParts[2].equalsIgnoreCase("all")) {
                setAllSelected(true);
            }
    	}
    }

	/**
     * Turns on or off checkbox selections.
     */
    private synchronized void setAllSelected(boolean value) {
    	// Every row in the list model is set, and the list is then repainted so the checkboxes
    	// show the new state.
    	for (int i = 0; i < contactList.getModel().getSize(); i++) {  
    		qnext.contact.EmailContact contact = (qnext.contact.EmailContact)contactList.getModel().getElementAt(i);
    		selections.put(contact, new Boolean(value)); 
    	}
        contactList.repaint();
        updateOkButton();
    }

    /**
     * Updates the okay button
     */
    private void updateOkButton() {
    	boolean enabled = false;
    	// OK is enabled while at least one contact is checked.
    	for(int i = 0; i < contacts.length; i++) {
    		if(isSelected(contacts[i])) {
    			enabled = true;
    		}
    	}
    	okButton.setEnabled(enabled);
    }
    
    /**
     * Returns true if the object is selected, otherwise false.
     */
    protected boolean isSelected(Object value) {
        Object selected = selections.get(value);
        // A value never put in the table reads as unchecked.
        return selected instanceof Boolean ? ((Boolean) selected).booleanValue() : false;
    }
    
    /**
     * Toggles the given contacts selection state and updates the list.
     */
    protected void toggleContact(qnext.contact.EmailContact contact) {
        boolean selected = !isSelected(contact);
        selections.put(contact, new Boolean(selected));
        contactList.repaint();
        updateOkButton();
    }
    
    /**
     * Listens for key events so that selections can be toggled with the space bar.
     */
    public class ContactKeyAdapter extends KeyAdapter {
        
    	public void keyPressed(KeyEvent evt) {
            // The space bar toggles the row that currently has the list selection. A press with
            // nothing selected does nothing.
            if(evt.getKeyChar() == ' ') {
                int index = contactList.getSelectedIndex();
                if(index >= 0) {
                    Object value = contactList.getModel().getElementAt(index);
                    if(value instanceof qnext.contact.EmailContact) {
                        toggleContact((qnext.contact.EmailContact)value);
                    }
                }
            }
        }
    }
    
    /**
     * Listens for mouse events so that items can be selected by clicking
     * the mouse in the list.
     */
    public class ContactMouseAdapter extends MouseAdapter {

    	private qnext.contact.EmailContact pressedContact = null;
    	
        public void mousePressed(MouseEvent evt) {
            int index = contactList.locationToIndex(evt.getPoint());
            Object value = index >= 0 ? contactList.getModel().getElementAt(index) : null;
            pressedContact = value instanceof qnext.contact.EmailContact ? (qnext.contact.EmailContact)value : null;
        }

        public void mouseReleased(MouseEvent evt) {
            if(SwingUtilities.isLeftMouseButton(evt)) {
                int index = contactList.locationToIndex(evt.getPoint());
                if(index >= 0) {
                    Object value = contactList.getModel().getElementAt(index);
                    // A click toggles only when press and release land on the same contact, so
                    // dragging from one row to another toggles nothing. Only a left-button release
                    // counts.
                    if((value instanceof qnext.contact.EmailContact) && value == pressedContact) {
                        toggleContact(pressedContact);
                    }
                }
            }
            pressedContact = null;
        }
    }

    /**
     * Implements the values renderer for the list.
     */
    private class ContactCellRenderer extends DefaultListCellRenderer {
        private JPanel panel = null;
        private JPanel wrapperPanel = null;
        private InstanceCheckBox checkBox = null;
        private Color alternateColor;

        public ContactCellRenderer() {
        	alternateColor = serverContext.
        				skin.
        					resolveColor("Service.Color.List.Alternate", new Color(0xFF, 0xFF, 0xFF));        	
        }

        /**
         * Overriden to properly render the contact.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
        
        	JLabel label 					= 	(JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

        	ComponentCheckBox componentCheckBox = null;
        	
        	// One panel and checkbox are built on first use and reused for every row. The label
        	// returned by super is the renderer itself, so it is the same instance each time and
        	// is added only once.
        	if(panel == null) {
                panel = new JPanel(new BorderLayout());

                wrapperPanel = new JPanel(new BorderLayout());
                panel.add(wrapperPanel, BorderLayout.CENTER);
        	
                checkBox = serverContext.skin.utility.createTemplateCheckBox();
                
                wrapperPanel.setOpaque(false);
                checkBox.setOpaque(false);

                Dimension d						= 	checkBox.getPreferredSize();
                // The checkbox width is fixed to its template image's icon width so that every row
                // lines up.
                d.width							=	((ComponentCheckBox)checkBox
						    							.getComponentTemplate()).getBaseImage().getIconWidth();
                checkBox.setPreferredSize(d);

                panel.setOpaque(true);
                wrapperPanel.add(checkBox, BorderLayout.WEST);
                wrapperPanel.add(label, BorderLayout.CENTER);
                wrapperPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }
            
            if (value instanceof qnext.contact.EmailContact) {
            	qnext.contact.EmailContact contact	=	(qnext.contact.EmailContact)value;
            	label.setText(" " + contact.getUsername() + ", " + contact.getEmail());
            } 
            
            checkBox.setSelected(EmailContactsDialog.this.isSelected(value));

            // Unselected odd rows get the alternate color. For example, row 3 unselected uses
            // alternateColor, while row 2 keeps the label's background.
            panel.setBackground(index % 2 == 0 || isSelected ? label.getBackground() : alternateColor);
            label.setBackground(panel.getBackground());
            // The border set by super moves from the label to the panel, so it frames the whole
            // row, checkbox included.
            panel.setBorder(label.getBorder());
            label.setBorder(null);
            return panel;
        }
    }

	
}
