/*
 * Second page of the account wizard: it loads its controls from the dialog's numbered field slots
 * and writes them back before leaving. initialize looks up the skinned controls, puts the two
 * gender buttons in one group, fills every control from the owner's fields and focuses the
 * first-name field. Both Next and Back call saveFields first, so typed values survive moving
 * between pages. Unlike the credentials page, Next here moves on without any validateForm check.
 */
package qnext.client.account;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceRadioButton;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import javax.swing.ButtonGroup;

import qnext.client.server.QnextServer;

/**
 * Second page of the account wizard (CREATE_ACCOUNT_2): names, e-mail address and whether it is
 * shown to others, gender and birth date ("yyyy.MM.dd").
 */
public class AccountDetailsPane extends WizardPane {
	private AccountDialog owner;
	private QnextServer client;
	private InstanceTextField firstField = null;
	private InstanceTextField middleField = null;
	private InstanceTextField lastField = null;
	private InstanceTextField emailField = null;
	private InstanceCheckBox shareCheck = null;
	private InstanceRadioButton maleButton = null;
	private InstanceRadioButton femaleButton = null;
	private InstanceTextField birthField = null;

	public AccountDetailsPane(AccountDialog o, QnextServer c)
		{
		super(o);
		owner = o;
		client = c;
		}

	/**
	 * Looks up a control of this page by its skin name after Wizard.convertComponentForChild maps
	 * the name for the child pane; callers cast the result to the class they pass in.
	 */
	private Object find(String name, Class type)
		{
		return owner.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild(name), type);
		}

	public void initialize()
		{
		Skin.validateThread();
		parentWizard.setWizardPane("CREATE_ACCOUNT_2", this);
		parentWizard.setControlStates(true, true, true, false);
		firstField = (InstanceTextField)find("CREATE.first", InstanceTextField.class);
		middleField = (InstanceTextField)find("CREATE.middle", InstanceTextField.class);
		lastField = (InstanceTextField)find("CREATE.last", InstanceTextField.class);
		emailField = (InstanceTextField)find("CREATE.email", InstanceTextField.class);
		shareCheck = (InstanceCheckBox)find("CREATE.email.share", InstanceCheckBox.class);
		maleButton = (InstanceRadioButton)find("CREATE.male", InstanceRadioButton.class);
		femaleButton = (InstanceRadioButton)find("CREATE.female", InstanceRadioButton.class);
		birthField = (InstanceTextField)find("CREATE.birth", InstanceTextField.class);
		// A new group is made on each initialize so the two radio buttons exclude each other; when
		// field 6 is "" neither button is set, so nothing is selected.
		ButtonGroup gender = new ButtonGroup();
		gender.add(maleButton);
		gender.add(femaleButton);
		// Field indices: 2 first, 3 last, 4 middle, 5 e-mail, 6 gender ("1" male, "2" female,
		// "" not given), 7 birth date, 17 e-mail shown ("1"). saveFields uses the same ones.
		firstField.setText(owner.getField(2));
		lastField.setText(owner.getField(3));
		middleField.setText(owner.getField(4));
		emailField.setText(owner.getField(5));
		// Field 6 holding "2" gives male false and female true; any value other than "1" or "2"
		// leaves both unselected.
		maleButton.setSelected(owner.getField(6).equals("1"));
		femaleButton.setSelected(owner.getField(6).equals("2"));
		birthField.setText(owner.getField(7));
		shareCheck.setSelected(owner.getField(17).equals("1"));
		firstField.getBaseComponent().requestFocusInWindow();
		}

	/**
	 * Values are truncated before storing: the e-mail address to 255 characters, the names to 64.
	 */
	private void saveFields()
		{
		owner.setField(2, owner.truncate(firstField.getText().trim(), 64));
		owner.setField(3, owner.truncate(lastField.getText().trim(), 64));
		owner.setField(4, owner.truncate(middleField.getText().trim(), 64));
		owner.setField(5, owner.truncate(emailField.getText().trim(), 255));
		// The group keeps at most one button on, so the male test first is only an order; with
		// neither picked the slot gets "", which initialize shows again as no selection.
		owner.setField(6, maleButton.isSelected() ? "1" : femaleButton.isSelected() ? "2" : "");
		// The birth date is only trimmed: unlike the names and e-mail address it is not truncated
		// or checked against the date format here.
		owner.setField(7, birthField.getText().trim());
		// initialize only tests for "1", so the stored "0" or any other value shows the box
		// unchecked.
		owner.setField(17, shareCheck.isSelected() ? "1" : "0");
		}

	public void processNext()
		{
		saveFields();
		// The address page gets the same owner and client, so it reads and writes the same field
		// slots.
		new CreateAccountAddressPane(owner, client).initialize();
		}

	public void processBack()
		{
		// Saving on Back as well means that when Next returns to this page, initialize reads the
		// values just typed.
		saveFields();
		new AccountCredentialsPane(owner, client).initialize();
		}
	}
