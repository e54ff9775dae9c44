package qnext.client.account;

import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServer;

/**
 * First page of the account wizard (CREATE_ACCOUNT_1): user name, password and its
 * confirmation. Next goes on only when AccountDialog accepts them.
 */
public class AccountCredentialsPane extends WizardPane {
	private AccountDialog owner;
	private QnextServer client;
	private InstanceTextField usernameField = null;
	private InstancePassword passwordField = null;
	private InstancePassword confirmField = null;

	public AccountCredentialsPane(AccountDialog o, QnextServer c)
		{
		super(o);
		owner = o;
		client = c;
		}

	public void initialize()
		{
		Skin.validateThread();
		parentWizard.setWizardPane("CREATE_ACCOUNT_1", this);
		parentWizard.setControlStates(true, false, true, false);
		usernameField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.username"), InstanceTextField.class);
		passwordField = (InstancePassword)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.password"), InstancePassword.class);
		confirmField = (InstancePassword)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.confirm"), InstancePassword.class);
		// Field indices: 0 username, 1 password; the confirmation has its own slot.
		usernameField.setText(owner.getField(0));
		passwordField.setText(owner.getField(1));
		confirmField.setText(owner.getField(AccountDialog.PASSWORD_FIELD));
		usernameField.getBaseComponent().requestFocusInWindow();
		}

	private void saveFields()
		{
		owner.setField(0, usernameField.getText().trim());
		owner.setField(1, new String(passwordField.getPassword()));
		owner.setField(AccountDialog.PASSWORD_FIELD, new String(confirmField.getPassword()));
		}

	public void processNext()
		{
		saveFields();
		// validateForm shows the first rule broken in the status line.
		if (owner.validateForm())
			new AccountDetailsPane(owner, client).initialize();
		}
	}
