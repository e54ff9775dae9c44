/*
 * Adds an account by numeric uid, which the user types or picks through AccountSearchDialog; the
 * "add" action starts RetrieveAccountThread. The worker rejects non-numeric input and uids already
 * in the account manager, then asks the server for the username. On success it creates and
 * registers an Account, saves the configuration, and passes the account to setAccount, which
 * stores it for getAccount and passes the dialog with Boolean.FALSE to a SWOP. The adding flag
 * blocks a second add while a worker runs, and getAccount stays null unless an add succeeded.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JDialog;

import qnext.contact.EmailContact;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;

public final class AddAccountDialog implements ApplicationCallback
	{
	private SkinDialog dialog = null;
	private QnextServer client;
	private InstanceTextField accountField = null;
	private InstanceButton addButton = null;
	/**
	 * Set on the UI thread by parseAction and cleared in the worker's finally block, so both
	 * threads use it.
	 */
	private volatile boolean adding = false;
	private Account account = null;
	private StatusControl statusControl = null;
	
	public AddAccountDialog(QnextServer c, JDialog owner)
		{
		Skin.validateThread();
		client = c;
		try
			{
			buildDialog(owner);
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}
	
	public void show()
		{
		Skin.validateThread();
		dialog.setVisible(true);
		dialog.dispose();
		}
	
	protected Account getAccount()
		{
		return account;
		}
	
	private void setAccount(Account new_account)
		{
		account = new_account;
		SWOP swop = new SWOP(0, dialog, Boolean.FALSE, true);
		swop.go();
		}
	
	public void parseAction(InstanceQuery iq, String[] p, int n)
		{
		Skin.validateThread();
		if (n > 2)
			{
			if (p[2].equalsIgnoreCase("add"))
				{
				if (!adding)
					{
					adding = true;
					addButton.setEnabled(false);
					Thread t = new RetrieveAccountThread();
					t.start();
					}
				}
			else if (p[2].equalsIgnoreCase("search"))
				{
				String header = client.skin
						.findStringTableEntry("search.header.retrieve");
				String help = client.skin.findStringTableEntry("search.help.account");
				// This dialog is the owner, so AccountSearchDialog takes its JDialog branch. A
				// chosen contact only fills the uid field, and the user still has to press add;
				// closing without a choice leaves the field unchanged.
				AccountSearchDialog searcher = new AccountSearchDialog(client,
						dialog, header, help);
				searcher.show();
				EmailContact ec = searcher.getSelected();
				if (ec != null)
					{
					accountField.setText(ec.getUid());
					addButton.requestFocusInWindow();
					}
				}
			}
		}
	
	private void buildDialog(JDialog owner) throws Exception
		{
		dialog = new SkinDialog(client.skin, this, owner, "ADD_ACCOUNT", null, true,
				null);
		accountField = (InstanceTextField) dialog.getSkinContentPane()
				.findComponent("ADD_ACCOUNT.account", InstanceTextField.class);
		addButton = (InstanceButton) dialog.getSkinContentPane()
				.findComponent("ADD_ACCOUNT.add", InstanceButton.class);
		InstanceLabel label = (InstanceLabel) dialog.getSkinContentPane()
				.findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(label);
		Color c = client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
		statusControl.registerIdentity(2, "error", c);
		}
	
	private void setStatus(String message, boolean timed)
		{
		if (timed)
			{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
			}
		else
			statusControl.setStatus(message);
		}
	
	private class RetrieveAccountThread extends Thread
		{
		private RetrieveAccountThread()
			{
			setName("Retrieve account worker thread");
			}
		
		public void run()
			{
			try
				{
				int uid;
				try
					{
					// Surrounding spaces are trimmed, so " 1234 " parses to 1234; an empty or
					// non-numeric entry reports an invalid format.
					uid = Integer.valueOf(accountField.getText().trim()).intValue();
					}
				catch (NumberFormatException nfex)
					{
					setStatus(client.skin
							.findStringTableEntry("addacct.Invalid_format_for_an"), true);
					return;
					}
				// A uid already held by the account manager is rejected before any server request.
				Account acct = client.getAccountManager().findAccount(uid);
				if (acct != null)
					{
					setStatus(client.skin
							.findStringTableEntry("addacct.The_account_already"), true);
					return;
					}
				setStatus(client.skin
						.findStringTableEntry("addacct.Querying_server_for"), false);
				QNextServerLayer.ServerResponse server_response = client.serverLayer.userName(uid);
				// Any code other than 1 counts as failure; the message's %1 is replaced by the
				// uid.
				if (server_response.getErrorCode() != 1)
					{
					String r = client.skin
							.findStringTableEntry("addacct.Unable_to_access_an");
					r = Toolbox.replaceAll(r, "%1", Integer.toString(uid));
					setStatus(r, true);
					return;
					}
				String username = (String) server_response.getServerData();
				// The account is registered with the manager before its username and uid are set,
				// and the configuration is saved before setAccount stores it.
				acct = new Account(client.getAccountManager());
				client.getAccountManager().addAccount(acct);
				acct.setUsername(username);
				acct.setUid(uid);
				client.saveConfig();
				setAccount(acct);
				return;
				}
			finally
				{
				// Runs on every exit path, including success, so each attempt ends with the add
				// button passed to a SWOP with Boolean.TRUE.
				adding = false;
				SWOP swop = new SWOP(2, addButton, Boolean.TRUE, true);
				swop.go();
				}
			}
		}
	}
