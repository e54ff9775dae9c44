/*
 * Wizard pane for address and phone details. initialize registers the pane with the wizard, finds
 * its nine text fields and fills them from the owning AccountDialog's numbered field slots.
 * Leaving by Finish or Back first writes the truncated texts back to those slots. Finish then
 * submits the owner, and Back builds and initializes a new AccountDetailsPane; because initialize
 * reloads from the owner, the values typed here survive a return to this pane.
 */
package qnext.client.account;

import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.server.QnextServer;

public class CreateAccountAddressPane extends WizardPane {
	private AccountDialog owner;
	private QnextServer client;
	private InstanceTextField addressField = null;
	private InstanceTextField cityField = null;
	private InstanceTextField stateField = null;
	private InstanceTextField countryField = null;
	private InstanceTextField zipField = null;
	private InstanceTextField homeField = null;
	private InstanceTextField cellField = null;
	private InstanceTextField businessField = null;
	private InstanceTextField faxField = null;
	
	public CreateAccountAddressPane(AccountDialog o, QnextServer c)
		{
		super(o);
		owner = o;
		client = c;
		}
	
	public void initialize()
		{
		Skin.validateThread();
		// Registers this pane under CREATE_ACCOUNT_3 before any control is looked up.
		parentWizard.setWizardPane("CREATE_ACCOUNT_3", this);
		parentWizard.setControlStates(true, true, false, true);
		// Component names go through Wizard.convertComponentForChild before the lookup in the
		// owner's frame.
		addressField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.address"), InstanceTextField.class);
		cityField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.city"), InstanceTextField.class);
		stateField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.state"), InstanceTextField.class);
		countryField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.country"), InstanceTextField.class);
		zipField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.zip"), InstanceTextField.class);
		homeField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.home"), InstanceTextField.class);
		cellField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.cell"), InstanceTextField.class);
		businessField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.business"), InstanceTextField.class);
		faxField = (InstanceTextField)owner.getSkinFrame().getSkinContentPane().
			findComponent(Wizard.convertComponentForChild("CREATE.fax"), InstanceTextField.class);
		// Slots used here are 8 country, 9 city, 10 state, 11 address, 12 zip, 13 home, 14
		// business, 15 fax and 16 cell; saveFields writes back to the same slots.
		String s = owner.getField(11);
		addressField.setText(s);
		s = owner.getField(9);
		cityField.setText(s);
		s = owner.getField(10);
		stateField.setText(s);
		s = owner.getField(8);
		countryField.setText(s);
		s = owner.getField(12);
		zipField.setText(s);
		s = owner.getField(13);
		homeField.setText(s);
		s = owner.getField(16);
		cellField.setText(s);
		s = owner.getField(14);
		businessField.setText(s);
		s = owner.getField(15);
		faxField.setText(s);
		addressField.getBaseComponent().requestFocusInWindow();
		}
	
	/**
	 * Each value is cut by owner.truncate before it is stored: 255 for the address, 32 for the zip
	 * and 64 for every other field.
	 */
	private void saveFields()
		{
		String s = addressField.getText();
		s = owner.truncate(s, 255);
		owner.setField(11, s);
		s = cityField.getText();
		s = owner.truncate(s, 64);
		owner.setField(9, s);
		s = stateField.getText();
		s = owner.truncate(s, 64);
		owner.setField(10, s);
		s = countryField.getText();
		s = owner.truncate(s, 64);
		owner.setField(8, s);
		s = zipField.getText();
		s = owner.truncate(s, 32);
		owner.setField(12, s);
		s = homeField.getText();
		s = owner.truncate(s, 64);
		owner.setField(13, s);
		s = cellField.getText();
		s = owner.truncate(s, 64);
		owner.setField(16, s);
		s = businessField.getText();
		s = owner.truncate(s, 64);
		owner.setField(14, s);
		s = faxField.getText();
		s = owner.truncate(s, 64);
		owner.setField(15, s);
		}
	
	public void processFinish()
		{
		// Saves first so that submit sees the current texts.
		saveFields();
		owner.submit();
		}
	
	public void processBack()
		{
		// Saving before the switch keeps the entries in the owner; every Back creates and
		// initializes a fresh AccountDetailsPane.
		saveFields();
		WizardPane wp = new AccountDetailsPane(owner, client);
		wp.initialize();
		}
	}
