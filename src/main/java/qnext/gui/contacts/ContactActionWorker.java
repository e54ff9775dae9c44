/*
 * Runs one contact-tree action, chosen by an integer code, on a background thread. The constructor
 * stores every input once, and run() switches on the code and calls methods on the owning
 * ContactTree or its server. Nothing is shared beyond these fields, and the caller must start()
 * the thread for run() to execute. Most cases check the inputs they use and return quietly when
 * one is missing. Unknown codes do nothing.
 */
package qnext.gui.contacts;

import java.awt.Window;

import javax.swing.tree.TreePath;

import qnext.client.events.BanEvent;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;

/**
 * Runs a single contact tree action on its own thread.
 */
public final class ContactActionWorker extends Thread {
    /**
     * targetNode is the node the action works on; secondaryNode is the destination for move or
     * copy (codes 15, 16) and the group for adding a friend (code 17).
     */
    private PeerNode targetNode, secondaryNode;
    /**
     * Supplies the uid and name for the request-list codes 6, 7, 8 and 17.
     */
    private PeerHistoryEntry userEntry;
    /**
     * Supplies a tree node (codes 3, 11) or a zone index (codes 31, 32).
     */
    private PeerNodeEntry contactEntry;
    private int actionCode;
    private ContactTree owner;

    /**
     * Stores all arguments as given; any may be null, and each case reads only the fields it
     * needs.
     */
    public ContactActionWorker(ContactTree parentTree, PeerNode pSecondaryNode, PeerNode pTargetNode, PeerHistoryEntry userEntry1, PeerNodeEntry contactEntry1, int action) {
        setName("Contact menu action worker thread");
        owner = parentTree;
        targetNode = pTargetNode;
        secondaryNode = pSecondaryNode;
        userEntry = userEntry1;
        contactEntry = contactEntry1;
        actionCode = action;
    }

    /**
     * Looks up the peer-tree node with the entry's uid and copies the entry's name onto it. Does
     * nothing if there is no entry or no matching node.
     */
    private void updateNodeName() {
        if (userEntry != null) {
            PeerNode h = owner.getServer().getAccountManager().getUserStore().getPeerTree().findByUid(userEntry.getUid());
            if (h != null) {
                h.setName(userEntry.getName());
            }
        }
    }

    public void run() {
        switch (actionCode) {
            // Passes the target to the dialog only when it is a group; any other target, or none,
            // gives a null argument.
            case 0:
                if (targetNode != null && targetNode.isGroup()) {
                    owner.showDialog(targetNode, (Window) null);
                } else {
                    owner.showDialog(null, (Window) null);
                }
                break;

            case 1:
                if (targetNode == null) {
                    break;
                }
                // Groups and known peers each have their own removal. For a known peer the third
                // flag is true when the model is not editable. Any other node goes to
                // moveOrCopyNode with a null destination.
                if (targetNode.isGroup()) {
                    owner.removeGroup(targetNode, true, true);
                } else if (targetNode.isKnownPeer()) {
                    owner.removeContact(targetNode, true, !((ContactTreeModel) owner.getModel()).isEditable(), true);
                } else {
                    owner.moveOrCopyNode(targetNode, null, false, false);
                }
                break;

            // Codes 2, 9 and 18 all edit the tree's current selection, not targetNode; with no
            // selection nothing happens.
            case 2:
            case 9:
            case 18: {
                TreePath path = owner.getSelectionPath();
                if (path != null) {
                    owner.editPath(path, true);
                }
                break;
            }
            case 3:
                // With a contact entry its tree node is reported as moved; otherwise the target's
                // name is stored as a server property keyed by its uid.
                if (contactEntry != null) {
                    owner.onNodeMoved(contactEntry.getTreeNode());
                } else {
                    owner.getServer().setProperty(targetNode.getUID(), targetNode.getName());
                }
                break;

            case 4:
                if (targetNode == null) {
                    break;
                }
                // Threads are reset for every target, but a reconnect starts only for known peers.
                targetNode.threads.reset(true, true);
                if (targetNode.isKnownPeer()) {
                    owner.getServer().startReconnect(targetNode);
                }
                break;
            case 5:
                if (targetNode == null) {
                    break;
                }
                // The cast requires the target to be a PeerNodeClient.
                owner.banContact((PeerNodeClient) targetNode);
                break;
            case 6:
                if (userEntry == null) {
                    break;
                }
                // The uid leaves the request list before the BAN_REMOVED event is posted.
                owner.getServer().getAccountManager().getUserStore().getRequestList().removeUid(userEntry.getUid());
                owner.getServer().peerEvents.postEvent(new BanEvent(userEntry.getUid(), BanEvent.BAN_REMOVED));
                break;
            case 7:
                if (userEntry == null) {
                    break;
                }

                // Takes the uid off the request list, adds it as a friend with no group, copies
                // the name onto the new node, then posts BAN_MOVED_TO_FRIENDS.
                owner.getServer().getAccountManager().getUserStore().getRequestList().removeUid(userEntry.getUid());
                owner.addFriend(null, userEntry.getName(), userEntry.getUid(), true);
                updateNodeName();
                owner.getServer().peerEvents.postEvent(new BanEvent(userEntry.getUid(), BanEvent.BAN_MOVED_TO_FRIENDS));
                break;
            case 8:
                owner.getServer().setProperty(userEntry.getUid(), userEntry.getName());
                break;
            case 10:
                if (targetNode != null) {
                    owner.processNodeEvents(targetNode, 2, false);
                }
                break;

            case 11:
                owner.openZoneNode(contactEntry.getTreeNode());
                break;
            case 15:
            case 16:
                if (targetNode != null && secondaryNode != null) {
                    // Code 16 copies and code 15 moves; the boolean is true only for 16.
                    owner.moveOrCopyNode(targetNode, secondaryNode, actionCode == 16, true);
                }
                break;
            case 17:
                if (userEntry == null) {
                    return;
                }
                // Same steps as code 7, except the friend is added under secondaryNode.
                owner.getServer().getAccountManager().getUserStore().getRequestList().removeUid(userEntry.getUid());
                owner.addFriend(secondaryNode, userEntry.getName(), userEntry.getUid(), true);
                updateNodeName();
                owner.getServer().peerEvents.postEvent(new BanEvent(userEntry.getUid(), BanEvent.BAN_MOVED_TO_FRIENDS));
                break;
            case 31:
                if (contactEntry != null) {
                    // The zone is found by the entry's index; if no zone matches, nothing is
                    // removed.
                    PeerZone peerZone = owner.getServer().getAccountManager().getUserStore().getZoneList().findZone(contactEntry.getIndex());
                    if (peerZone != null) {
                        owner.getServer().getContactList().removeContactAsync(peerZone, true, true, true);
                    }
                }
                break;
            case 32:
                if (contactEntry != null) {
                    // Same zone lookup as code 31; the zone is handed on only if found.
                    PeerZone peerZone = owner.getServer().getAccountManager().getUserStore().getZoneList().findZone(contactEntry.getIndex());
                    if (peerZone != null) {
                        owner.getServer().qnextApp.manageQcasts(peerZone);
                    }
                }
                break;
            case 40: {

                // Looks up a menu by name and dispatches "perform" on it with the target's uid; if
                // no such menu exists, nothing happens.
                PeerNodeMenu menu = owner.getServer().findMenuByName("Instant Message");

                if (menu != null)
                    owner.getServer().dispatchMenuAction(menu, targetNode.getUID(), "perform");

                break;
            }

        }
    }
}
