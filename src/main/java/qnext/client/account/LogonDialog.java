package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.ServiceCollection;

/**
 * The logon window (ACCOUNT_LOGON): the user picks one of the accounts known on this machine,
 * types its password and logs on. New accounts are created (AccountDialog) or added by number
 * (AddAccountDialog) from here. logon also serves the automatic logon at start-up.
 */
public final class LogonDialog implements ApplicationCallback
{
	/** The settings the server keeps for the account, merged into the contact list at logon. */
	private static final String[] SERVER_LISTS = { "Account.Friends", "Account.Bans" };

	private QnextServer context;
	private SkinDialog dialog = null;
	private InstanceComboBox accountBox = null;
	private InstancePassword passwordField = null;
	private InstanceCheckBox saveCheck = null;
	private InstanceButton logonButton = null;
	private StatusControl statusControl = null;
	private boolean loggedOn = false;
	private volatile boolean busy = false;
	/** The server's message for the last logon that failed. */
	private String lastError = null;

	public LogonDialog(QnextServer context)
	{
		Skin.validateThread();
		this.context = context;
	}

	/**
	 * Logs the account on with the password. On success the account becomes the active one, its
	 * session is kept and the lists the server keeps for it are merged in. Returns 1 when logged
	 * on, otherwise the server's error code (-2039 while the server cannot take the logon yet).
	 */
	public int logon(Account account, String password)
	{
		ArrayList keys = new ArrayList();
		for (int i = 0; i < SERVER_LISTS.length; i++)
			keys.add(SERVER_LISTS[i]);
		QNextServerLayer.ServerResponse response = context.serverLayer.accountLogin(account.getUid(), password,
			context.getProxyFlags(), keys, context.getConnectionSettings().getSettings());
		if (response.getErrorCode() != 1)
		{
			lastError = response.getErrorString();
			return response.getErrorCode();
		}
		QNextServerLayer.LoginResponse data = (QNextServerLayer.LoginResponse)response.getServerData();
		// As for the account wizard's check, a logon needs both ids.
		if (data == null || data.sessionID <= 0 || data.privateID <= 0)
		{
			lastError = null;
			return -1;
		}

		account.setViewMode(data.sessionID);
		account.setLevel(data.privateID);
		account.setPassword(password);
		account.setValidated(true);
		ServiceCollection accounts = context.getAccountManager();
		accounts.setLastKey(account.getUid());
		accounts.selectItem(accounts.indexOf(account));
		context.getPeerListener().handleServerLists(data.values);
		context.saveConfig();
		loggedOn = true;
		return 1;
	}

	public boolean isLoggedOn()
	{
		return loggedOn;
	}

	/**
	 * Shows the logon window and returns once it is dismissed: after a logon, or when the user
	 * closes it.
	 */
	public void dismiss()
	{
		Skin.validateThread();
		if (loggedOn)
			return;
		try {
			if (dialog == null)
				buildDialog();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		refreshAccounts(context.getAccountManager().findAccount(context.getAccountManager().getLastAccountId()));
		dialog.setVisible(true);
		// Modal: reached once the window is hidden.
		dialog.dispose();
		dialog = null;
	}

	private void buildDialog() throws Exception
	{
		dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "ACCOUNT_LOGON", true, null);
		accountBox = (InstanceComboBox)dialog.getSkinContentPane().findComponent("LOGON.account", InstanceComboBox.class);
		passwordField = (InstancePassword)dialog.getSkinContentPane().findComponent("LOGON.password", InstancePassword.class);
		saveCheck = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("LOGON.save", InstanceCheckBox.class);
		logonButton = (InstanceButton)dialog.getSkinContentPane().findComponent("LOGON.logon", InstanceButton.class);
		InstanceLabel label = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		if (label != null)
		{
			statusControl = new StatusControl(label);
			statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0)));
		}
		// Picking an account fills in its saved password.
		accountBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					showAccount(getSelectedAccount());
			}
		});
		// Enter in the password field logs on.
		passwordField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startLogon();
			}
		});
	}

	/**
	 * Lists the accounts known on this machine and selects the given one (the first when it is
	 * null or not listed).
	 */
	public void refreshAccounts(Account select)
	{
		Skin.validateThread();
		if (accountBox == null)
			return;
		ServiceCollection accounts = context.getAccountManager();
		accountBox.removeAllItems();
		FrameItem selected = null;
		// Index 0 is the placeholder account of the collection, not a real one.
		for (int i = 1; i < accounts.getItemCount(); i++)
		{
			Account account = accounts.getItem(i);
			String label = Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry("logon.account.item"),
				"%1", account.getName()), "%2", Integer.toString(account.getUid()));
			FrameItem item = new FrameItem(account.getUid(), label);
			accountBox.addItem(item);
			if (account == select)
				selected = item;
		}
		if (selected != null)
			accountBox.setSelectedItem(selected);
		showAccount(getSelectedAccount());
	}

	private Account getSelectedAccount()
	{
		Object item = accountBox.getSelectedItem();
		if (!(item instanceof FrameItem))
			return null;
		return context.getAccountManager().findAccount(((FrameItem)item).getValue());
	}

	private void showAccount(Account account)
	{
		boolean saved = account != null && account.isSavePassword() && account.getPassword() != null;
		passwordField.setText(saved ? account.getPassword() : "");
		if (saveCheck != null)
			saveCheck.setSelected(account != null && account.isSavePassword());
		logonButton.setEnabled(account != null);
	}

	/**
	 * Shows a message in the window's status line; error messages flash and play the error sound.
	 */
	public void showStatus(String message, boolean error)
	{
		if (statusControl == null)
			return;
		if (error)
		{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
		}
		else
			statusControl.setStatus(message);
	}

	private void startLogon()
	{
		Skin.validateThread();
		final Account account = getSelectedAccount();
		if (busy || account == null)
			return;
		final String password = new String(passwordField.getPassword());
		if (password.length() == 0)
		{
			showStatus(context.skin.findStringTableEntry("logon.password.required"), true);
			return;
		}
		if (saveCheck != null)
			account.setSavePassword(saveCheck.isSelected());
		busy = true;
		logonButton.setEnabled(false);
		showStatus(context.skin.findStringTableEntry("logon.connecting"), false);
		new Thread("Logon worker thread") {
			public void run() {
				int result = 0;
				try {
					result = logon(account, password);
				} finally {
					busy = false;
					new SWOP(2, logonButton, Boolean.TRUE, true).go();
				}
				if (result == 1)
					new SWOP(0, dialog, Boolean.FALSE, true).go();
				else
					showStatus((lastError != null) ? lastError : context.skin.findStringTableEntry("logon.failed"), true);
			}
		}.start();
	}

	public void parseAction(InstanceQuery query, String[] tokens, int count)
	{
		Skin.validateThread();
		if (count <= 2 || dialog == null)
			return;
		String command = tokens[2];
		if (command.equalsIgnoreCase("logon"))
			startLogon();
		else if (command.equalsIgnoreCase("create"))
			new AccountDialog(context, context.getMainFrame(), this).show();
		else if (command.equalsIgnoreCase("add"))
		{
			AddAccountDialog adder = new AddAccountDialog(context, dialog);
			adder.show();
			if (adder.getAccount() != null)
				refreshAccounts(adder.getAccount());
		}
		else if (command.equalsIgnoreCase("cancel"))
			dialog.setVisible(false);
	}
}
