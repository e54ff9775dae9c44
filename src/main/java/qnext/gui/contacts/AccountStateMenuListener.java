/*
 * Shows a popup of account states when the platform's popup trigger fires on the attached
 * component, and applies the chosen state on a background task. Applying a state stores it on the
 * active account and refreshes the account panel. When the account is linked, it also pushes a
 * global state to the subscriber list. It then sends the state to every listed peer node that has
 * a thread. Menu items 6 and 7 open the settings and properties editors instead of changing state.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.BackgroundTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;

/**
 * Handles the click on account state label to setup current online status
 *
 */
public final class AccountStateMenuListener
					extends MouseAdapter
					implements ActionListener
{
	/**
	 * Shared owner reference, used for the skin menu factory, the account manager and the
	 * application windows.
	 */
	private QnextServer client;

	public AccountStateMenuListener(QnextServer client)
	{
		this.client = client;
	}

	/**
	 * No events reach this listener until it has been attached to a skin component through this
	 * method.
	 */
	protected void attachTo(InstanceQuery q)
	{
		q.getBaseComponent().addMouseListener(this);
	}

	public void mousePressed(MouseEvent e)
	{
		handleMouse(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		handleMouse(e);
	}

	/**
	 * Both press and release are checked because Swing platforms differ in which of the two events
	 * reports the popup trigger.
	 */
	private void handleMouse(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}
	}

	/**
	 * IDs 0 to 5 are passed straight to setAccountState by actionPerformed, so their order must
	 * match the account state values; 6 and 7 are handled separately.
	 */
	private SkinPopupMenu buildMenu()
	{
		SkinPopupMenu m = new SkinPopupMenu();
		client.skin.skinMenu.initializePopup(m);

		client.skin.skinMenu.constructMenuItem("Menu.State.Online", "???", this, m, 0);
		client.skin.skinMenu.addSeparator(m);
		client.skin.skinMenu.constructMenuItem("Menu.State.Away", "???", this, m, 1);
		client.skin.skinMenu.constructMenuItem("Menu.State.NA", "???", this, m, 2);
		client.skin.skinMenu.constructMenuItem("Menu.State.DND", "???", this, m, 3);
		client.skin.skinMenu.constructMenuItem("Menu.State.Busy", "???", this, m, 4);
		client.skin.skinMenu.constructMenuItem("Menu.State.BRB", "???", this, m, 5);
		client.skin.skinMenu.addSeparator(m);
		client.skin.skinMenu.constructMenuItem("Menu.State.Settings", "???", this, m, 6);
		client.skin.skinMenu.constructMenuItem("Menu.State.Properties", "???", this, m, 7);

		return(m);
	}

	/**
	 * Any exception while building or showing the menu is printed and swallowed, so it does not
	 * propagate out of the mouse handler.
	 */
	private void showPopup(MouseEvent e)
	{
		try
		{
			SkinPopupMenu m = buildMenu();
			// The menu opens at the click point relative to the clicked component, and only while
			// that component is visible.
			if ((m != null)&&(e.getComponent().isVisible()))
			{
				m.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		catch (Exception ise)
		{
			ise.printStackTrace();
		}
	}

	protected void refreshAccountPanel()
	{
		client.qnextApp.getAccountPanel().refreshAccountLabels();
	}

	protected void setAccountState(int state)
	{
		// The same clamped value is used for the account, the subscriber list and every peer, so
		// all of them receive one consistent state.
		final int clampedState=Account.clampStatus(state);
		BackgroundTask task = new BackgroundTask("Set Account State", true)
		{
			public void performTask()
			{
				Account local = client.getAccountManager().getActiveAccount();

				// Set the global account state
				local.setStatus(clampedState);
				String statusMessage = local.getStatusMessage();
				// Only the global state falls back to the default online text
				String globalMessage = statusMessage;
				// For example, with an empty status message the subscriber list gets the skin's
				// "account.status.online" text, while peers still receive the empty message.
				if (globalMessage.length()==0)
				{
					globalMessage = client.skin.findStringTableEntry("account.status.online");
				}

                // Called after setStatus so the refreshed labels read the new state.
                refreshAccountPanel();
				if (local.isLinked())
				{
					client.getSubscriberList().setGlobalState(clampedState, globalMessage);
				}
				// Update all protocols
				ArrayList pulllist = client.getAccountManager().getActiveAccount().getPeerTree().listNodes(true, true, false, false, false, false, false);
				for (int c=0;c<pulllist.size();c++)
				{
					PeerNode checknode = (PeerNode) pulllist.get(c);
					PeerThread ptclient = checknode.threads.getThread();
					// Nodes without a current thread are skipped and get no status update.
					if (ptclient!=null) ptclient.sendStatusMessage(clampedState, statusMessage);
				}

			}
		};
		task.start();
	}

	/**
	 * Any ID other than 6 or 7, including 0 to 5, is treated as an account state.
	 */
	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem m = (InstanceMenuItem) e.getSource();
		int itemID = client.skin.skinMenu.getMenuItemID(m);
		switch (itemID)
		{
			case 6:
				client.qnextApp.editContactSettings();
				break;
			case 7:
				client.qnextApp.editAccountProperties();
				break;
			default:
				setAccountState(itemID);
				break;
		}
	}

}
