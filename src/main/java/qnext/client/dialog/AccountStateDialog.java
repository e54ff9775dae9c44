/*
 * Edits the current account's link, sort, highlight and idle settings in a skinned non-modal
 * dialog, and shows the peer connection state in two labels. The constructor builds the dialog and
 * binds its controls by skin name. show reloads the account values into those controls and
 * refreshes the connection labels. An "ok" action writes the controls back to the account, saves
 * the client configuration and hides the dialog. Every public entry point except disposeDialog
 * first calls Skin.validateThread.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;

public final class AccountStateDialog implements ApplicationCallback {
	private QnextServer client = null;
	private SkinDialog dialog = null;

	// ------------------------------------------------------------------
	// Dialog Controls.
	// ------------------------------------------------------------------
	private InstanceCheckBox linkCheckBox = null;
	private InstanceCheckBox sortCheckBox = null;
	private InstanceCheckBox hilightCheckBox = null;
	private InstanceTextField idleField = null;
	private InstanceLabel helpLabel = null;
	private InstanceLabel statusLabel = null;
	private InstanceQuery okButton = null;

	public AccountStateDialog(QnextServer client) {
		super();
		Skin.validateThread();

		this.client = client;

		// An exception here is only printed. If the SkinDialog itself fails to build, dialog stays
		// null and show and hide do nothing.
		try {
			/*
			 * Build skin dialog.
			 */
			buildDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		Skin.validateThread();

		if (this.dialog != null) {
			// Values are reloaded only while the dialog is hidden, so calling show on an open
			// dialog keeps the user's unsaved edits while still refreshing the port status below.
			if (!this.dialog.isVisible())
				loadSettings();
			try {
				updatePortStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.dialog.setVisible(true);
		}
	}

	public void hide() {
		Skin.validateThread();

		if (this.dialog != null)
			this.dialog.setVisible(false);
	}

	public void disposeDialog() {
		if (this.dialog != null)
			this.dialog.dispose();
	}

	private void loadSettings() {
		Account accountModel = this.client.getAccountManager().getCurrentAccount();

		// Read in values.
		this.linkCheckBox.setSelected(accountModel.isLinked());
		this.sortCheckBox.setSelected(accountModel.isSorted());
		this.hilightCheckBox.setSelected(accountModel.isHighlighted());
		this.idleField.setText(Integer.toString(accountModel.getIdle()));

		// Request focus on the okay button.
		this.okButton.getBaseComponent().requestFocusInWindow();
	}

	private void saveSettings() {
		Account accountModel = this.client.getAccountManager().getCurrentAccount();

		// Write out updated values.
		accountModel.setLinked(this.linkCheckBox.isSelected());
		accountModel.setSorted(this.sortCheckBox.isSelected());
		accountModel.setHighlighted(this.hilightCheckBox.isSelected());

		// Read the idle time.
		String adminIdle = this.idleField.getText();
		// If the idle text is not an integer (for example "5m"), the exception is swallowed and
		// the account keeps its previous idle value, while the three checkbox settings are still
		// written and saved.
		try {
			accountModel.setIdle(Integer.parseInt(adminIdle));
		} catch (Throwable e) {}

		// Save now.
		this.client.saveConfig();
	}

	private void buildDialog() throws Exception {
		// Create the account state dialog.
		this.dialog = new SkinDialog(this.client.skin, this, this.client.getMainFrame(), "ACCOUNT_STATE", false, null);

		// Construct controls.
		this.linkCheckBox = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("ACCOUNT_STATE.link", InstanceCheckBox.class);
		this.sortCheckBox = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("ACCOUNT_STATE.sort", InstanceCheckBox.class);
		this.hilightCheckBox = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("ACCOUNT_STATE.hilight", InstanceCheckBox.class);
		this.idleField = (InstanceTextField) this.dialog.getSkinContentPane().findComponent("ACCOUNT_STATE.idle", InstanceTextField.class);
		// The ok button is looked up untyped by its plain name; loadSettings later gives it focus.
		this.okButton = this.dialog.getSkinContentPane().findComponent("ok");

		this.helpLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("PORT_STATUS.help", InstanceLabel.class);
		this.statusLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("PORT_STATUS.status", InstanceLabel.class);

		// Update port status label
		updatePortStatus();
	}

	private void updatePortStatus() throws Exception {
		// Only states 0 to 3 are mapped. State 1, for example, shows the connection.body.open help
		// with the connection.incoming.open.proxy status, and any other value leaves both labels
		// with their previous text.
		switch (this.client.getPeerAccess().getConnectionState()) {
			case 0:
				this.helpLabel.setText(this.client.skin.findStringTableEntry("connection.body.open"));
				this.statusLabel.setText(this.client.skin.findStringTableEntry("connection.incoming.open"));
				break;
			case 1:
				this.helpLabel.setText(this.client.skin.findStringTableEntry("connection.body.open"));
				this.statusLabel.setText(this.client.skin.findStringTableEntry("connection.incoming.open.proxy"));
				break;
			case 2:
				this.helpLabel.setText(this.client.skin.findStringTableEntry("connection.body.proxy"));
				this.statusLabel.setText(this.client.skin.findStringTableEntry("connection.incoming.proxy"));
				break;
			case 3:
				this.helpLabel.setText(this.client.skin.findStringTableEntry("connection.body.close"));
				this.statusLabel.setText(this.client.skin.findStringTableEntry("connection.incoming.close"));
				break;
		}
	}

	public void parseAction(InstanceQuery src, String[] tokens, int index) {
		Skin.validateThread();

		// The command is tokens[2], so it is read only when index is above 2. "ok" saves before
		// hiding, so the account and configuration are written before the dialog goes away.
		if (index > 2) {
			if (tokens[2].equalsIgnoreCase("wizard")) {
				this.client.qnextApp.getMainMenu().handleCommand(304, null);
			} else if (tokens[2].equalsIgnoreCase("ok")) {
				saveSettings();
				hide();
			}
		}
	}
}
