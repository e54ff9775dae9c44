/*
 * Turns F2, Insert and Delete key presses in a ContactTree into an edit or a background action on
 * the current selection. The target is chosen from the selected peer, ban entry or zone, and a
 * numeric action code is passed to the tree. Handled presses are consumed, while cases that match
 * nothing let the key pass through.
 */
package qnext.gui.contacts;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.tree.TreePath;

import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.ExternalPeerNode;

public class ContactKeyListener implements KeyListener {
    private ContactTree tree;
    
    public ContactKeyListener(ContactTree tree) {
        this.tree = tree;
    }
    
    public void keyPressed(KeyEvent e) {
        // F2 is consumed even when the selected path is not editable.
        if (e.getKeyCode() == KeyEvent.VK_F2) {
            TreePath path = tree.getSelectionPath();
            
            if (tree.isNodeEditable(path)) {
                tree.editPath(path, true);
            }
            
            e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
        	// Insert uses the selected group, or the nearest enclosing group of a peer or email
        	// contact; any other selection, or no selection, starts action 0 with no node.
        	PeerNode node = tree.getSelectedPeer(false);
        	
        	if (node != null) {
                if (node.isGroup()) {
        			tree.startActionThread(node, null, null, 0);
                    e.consume();
                } else if (node.isPeerClient() || node.isEmailClient()) {
                    // find the enclosing group
                    do {
                        // Walks up through the parents; if no group is found, the method returns
                        // without consuming the key.
                        node = node.getParent();
                        if (node == null) {
                            return;
                        }
                    } while (!node.isGroup());
        			tree.startActionThread(node, null, null, 0);
                    e.consume();
                } else {
        			tree.startActionThread((PeerNode)null, (PeerNode)null, (PeerHistoryEntry)null, 0);
                    e.consume();
        		}
        	} else {
        		tree.startActionThread((PeerNode)null, (PeerNode)null, (PeerHistoryEntry)null, 0);
                e.consume();
    		}                                
        }
        
        // This is a separate if rather than an else-if, but the key codes differ, so at most one
        // branch runs per press.
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            PeerNode user = tree.getSelectedPeer(false);
            
            if (user != null) {                
                // Delete does nothing when the selection is the active account itself, and the key
                // is not consumed.
                if (tree.getServer().getActiveAccountId() != user.getUID()) { 
                    if (user.isGroup()) {
        				tree.startActionThread(user, null, null, 1);
                        e.consume();
                    } else if (user.isPeerClient() || user.isEmailClient()) {
                        // Unknown peer or email contacts start no action, and the key passes
                        // through.
                        if (user.isKnownPeer()) {
            				tree.startActionThread((PeerNode)null, user, null, 1);
                            e.consume();
                        }
    				} else if (user.isExternalClient()) {
                        tree.startExternalAction(null, (ExternalPeerNode)user, 42);
                        e.consume();
            		}                                
                }
            } else {
            	// With no peer selected, a selected ban entry takes priority over a selected zone.
            	PeerHistoryEntry ban = tree.getSelectedBan();
            	
            	if (ban != null) {
    				tree.startActionThread((PeerNode)null, null, ban, 6);
                    e.consume();
    			} else {
    				PeerNodeEntry zone = tree.getSelectedZone();
    				
    				// Only a zone owned by the active account starts action 31.
    				if (zone != null && zone.getPeerNode().getUID() == tree.getServer().getActiveAccountId()) {
                        tree.startZoneAction(zone, 31);
                        e.consume();
    				}
        		}                                
        	}                                
        }        
    }

    /**
     * The KeyListener interface requires this empty body and keyTyped below; only key presses are
     * handled.
     */
    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {        
    }
}
