/*
 * Shows the page that edits the zone's name, description, tags and two search flags, and fills its
 * fields from the wizard's stored values when initialized. Back stores the fields without checking
 * them and returns to the selected service's configuration page or to service selection. Finish
 * validates the name, stores the fields and asks the wizard to create the zone.
 */
package qnext.wizard.newzone;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;

import qnext.client.implement.PeerConfiguration;
import qnext.gui.contacts.ContactActions;

/**
 * A page that edits details about the zone, including its name and
 * description.
 *
 */
public class ZoneDetailsPane extends WizardPane {
  
  private NewZoneWizard wizard;
  private InstanceTextField nameField = null;
  private InstanceCheckBox searchActiveBox = null;
  private InstanceCheckBox searchContentBox = null;
  private InstanceTextPane descriptionPane = null;
  private InstanceTextPane tagsPane = null;
  
  /**
   * Creates a pane for the specified wizard.
   * @param w the wizard hosting this pane
   */
  public ZoneDetailsPane(Wizard w) {
      super(w);
      // The cast requires the hosting wizard to be a NewZoneWizard.
      wizard = (NewZoneWizard)w;
  }

  @Override
  public void initialize() {
    Skin.validateThread();

    parentWizard.setWizardPane("CREATE_WIZARD_2", this);
    parentWizard.setControlStates(true, true, false, true);
    wizard.setHeader(wizard.getSkinFrame().getSkin().findStringTableEntry("qcast.wizard.p2.header"));
    wizard.setHeaderIcon(Skin.findImage("Image.Dialog.Qcast.Wizard.2"));
            
    // Controls are looked up after setWizardPane, by names passed through
    // convertComponentForChild.
    nameField = (InstanceTextField)wizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("name"), InstanceTextField.class);
    searchActiveBox = (InstanceCheckBox)wizard.getSkinFrame().getSkinContentPane().findComponent(
        Wizard.convertComponentForChild("search.active"), InstanceCheckBox.class);
    searchContentBox = (InstanceCheckBox)wizard.getSkinFrame().getSkinContentPane().findComponent(
            Wizard.convertComponentForChild("search.content"), InstanceCheckBox.class);
    descriptionPane = (InstanceTextPane)wizard.getSkinFrame().getSkinContentPane()
                .findComponent(Wizard.convertComponentForChild("description"),
                        InstanceTextPane.class);
    tagsPane = (InstanceTextPane)wizard.getSkinFrame().getSkinContentPane()
                .findComponent(Wizard.convertComponentForChild("tags"),
                        InstanceTextPane.class);
    
    nameField.setText(wizard.getZoneName()); 
    descriptionPane.setText(wizard.getDescription());
    searchActiveBox.setSelected(wizard.isSearchActive());
    searchContentBox.setSelected(wizard.isSearchContent());
    tagsPane.setText(wizard.getTags());
    
    nameField.requestFocusInWindow();
  }

    /**
     * Validates the name on this page.
     */
    private boolean validateName() {
        if (nameField != null) {
            // Setting name.
            String name = ContactActions.sanitizeFileName(nameField
                    .getText());
            if (name.length() == 0) {
                parentWizard.setError(parentWizard.skin
                        .findStringTableEntry("qcast.wizard.namereqd"));
                nameField.requestFocusInWindow();
                return false;
            } else if (!wizard.getClientContext().getAccountManager()
                    .getActiveAccount().getZoneManager().isNameAvailable(null, name)) {
                // Verify this name is unique (allowing the current name if
                // replacing).
                boolean isSelfName = false;
                if (wizard.hasZone() 
                 && name.equalsIgnoreCase(wizard.getZone().getName())) {
                    isSelfName = true;
                }

                if (!isSelfName) {
                    parentWizard.setError(parentWizard.skin
                            .findStringTableEntry("qcast.wizard.unique"));
                    nameField.requestFocusInWindow();
                    return false;
                }
            }
            wizard.setZoneName(name);
            return true;
        }
        // Returns false if initialize never ran.
        return false;
    }
    
    private void saveFields() {
        wizard.setDescription(descriptionPane.getText());
        wizard.setSearchActive(searchActiveBox.isSelected());
        wizard.setSearchContent(searchContentBox.isSelected());
        wizard.setTags(tagsPane.getText());
    }

  @Override
  public void processBack() {
    Skin.validateThread();

    // Back keeps the raw, unvalidated name so it reappears when the page is shown again.
    wizard.setZoneName(nameField.getText());
    saveFields();
    PeerConfiguration pc = (PeerConfiguration)wizard.getClientContext().getHostConfigurations()
        .lookup(wizard.getSelectedService().getConfigurationIdentification());
    
    // Page 0 points the data slot at the selected service. That service must have a configuration,
    // since pc is used without a null check.
    wizard.setCurrentPage(0);
    
    if (!pc.showWizardConfiguration(parentWizard, wizard)) {
      new ServiceWizardPane(parentWizard).initialize();
    }
  }

  @Override
  public void processFinish() {
    Skin.validateThread();

    // Nothing is saved or created while the name is invalid; validateName has already shown the
    // error.
    if (!validateName()) {
        return;
    }
    saveFields();
    wizard.createZone();
  }
}
