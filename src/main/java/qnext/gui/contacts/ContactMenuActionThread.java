package qnext.gui.contacts;

import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.ExternalPeerNode;

/**
 * Worker thread that hands one contact menu action to the owning ContactTree. The action runs on
 * this thread once it is started, not on the thread that builds it.
 */
public final class ContactMenuActionThread extends Thread {
	 /**
	  	Target contact node.
	 */
	 private PeerNode node;
	 /**
	  	User contact to copy.
	 */	 
	 private PeerHistoryEntry contact;
	 /**
	  	Target group node.
	 */
	 private PeerNodeEntry group;
	 /**
	  	Collection action.
	 */	 
	 private int action = 0;
     private ContactTree owner;
	 /**
	  	Parent node to update.
	 */	 
	private PeerNode target;

	/**
         Default constructor.
		 @param owner Contact tree owner.
		 @param node Target contact node.
		 @param contact User contact to copy.
		 @param target Parent node to update.
		 @param group Target group node.
		 @param action Collection action.
	 */
     public ContactMenuActionThread(ContactTree owner, PeerNode node, PeerHistoryEntry contact, PeerNode target, PeerNodeEntry group, int action) {
        this.setName("Contact background menu action worker thread");
        this.node = node;
        this.contact = contact;
        this.group = group;
        this.action = action;
        this.owner = owner;
        this.target = target;
     }
     
	/**
         Initiate collection action.
	 */
     public synchronized void run() {
        // This test must come before the PeerNode branch. Any non-null node passes that branch's
        // instanceof, so a subscriber node would never reach startExternalAction.
        if (node instanceof ExternalPeerNode) {
        	owner.startExternalAction(target, (ExternalPeerNode)node, action);
        } else if ((node instanceof PeerNode) || (contact instanceof PeerHistoryEntry)) {
        	owner.startActionThread(target, node, contact, action);
        } else if (group != null) {
			owner.startZoneAction(group, action);
        } else {
			// Nothing is selected, so only the target and the action are passed on.
			owner.startActionThread(target, null, null, action);
		}
     }    
}
