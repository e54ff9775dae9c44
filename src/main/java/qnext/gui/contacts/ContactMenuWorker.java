package qnext.gui.contacts;

import com.zalrelix.utility.Toolbox;

import javax.swing.tree.TreePath;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.PeerNode;
import qnext.client.user.ExternalPeerNode;
import qnext.services.peernode.ClientSubscriber;

/**
 * Runs one action on an external contact (a contact of another network, shown through its
 * plug-in's ClientSubscriber) on its own thread.
 */
public final class ContactMenuWorker extends Thread
{
	private ContactTree owner;
	private PeerNode group;
	private ExternalPeerNode contact;
	private int action;

	/**
	 * group is the target group of a move and may be null for the other actions.
	 */
	public ContactMenuWorker(ContactTree owner, PeerNode group, ExternalPeerNode contact, int action)
	{
		setName("Contact external action worker thread");
		this.owner = owner;
		this.group = group;
		this.contact = contact;
		this.action = action;
	}

	public void run()
	{
		// Adding asks the plug-in; every other action needs the contact.
		if (action == ContactTree.ACTION_EXTERNAL_NEW)
		{
			if (contact != null)
				contact.getSubscriber().getClient().showAddFriend();
			return;
		}
		if (contact == null)
			return;
		ClientSubscriber client = contact.getSubscriber().getClient();
		switch (action)
		{
			case ContactTree.ACTION_MOVE_TO_GROUP:
				if (group != null && group.isGroup())
					owner.moveExternalToGroup(contact, group);
				break;
			case ContactTree.ACTION_EXTERNAL_MESSAGE:
			{
				PeerNodeMenu menu = owner.getServer().findMenuByName("Instant Message");
				if (menu != null)
					owner.getServer().dispatchMenuAction(menu, contact.getUID(), "perform");
				break;
			}
			case ContactTree.ACTION_EXTERNAL_REMOVE:
			{
				String message = Toolbox.replaceAll(owner.getServer().skin.findStringTableEntry("node.removing"), "%1", contact.getName());
				if (owner.showAlert(owner.getServer(), message, owner.getServer().skin.findStringTableEntry("alert.remove.contact")) == 0)
					client.removeFriend(contact.getUID(), true);
				break;
			}
			case ContactTree.ACTION_EXTERNAL_RENAME:
			{
				TreePath path = owner.getSelectionPath();
				if (path != null)
					owner.editPath(path, true);
				break;
			}
			case ContactTree.ACTION_EXTERNAL_PROPERTIES:
				owner.getServer().setProperty(contact.getUID(), contact.getName());
				break;
			case ContactTree.ACTION_EXTERNAL_RECEIVE:
				owner.processNodeEvents(contact, 2, false);
				break;
			case ContactTree.ACTION_EXTERNAL_MOVE_TO_FRIENDS:
				client.moveToFriends(contact.getUID());
				break;
		}
	}
}
