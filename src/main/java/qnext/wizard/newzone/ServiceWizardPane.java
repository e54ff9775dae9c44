/*
 * Builds the wizard page where a user picks one main service and any number of supporting services
 * for a zone. `initialize` reads the host's services and sorts each into the main list, the
 * supporting list or both, by its configuration's flags. Both lists are sorted by name and given
 * custom renderers, and earlier choices held by the wizard are restored. Supporting services are
 * ticked or unticked by a click on the check box area or by the space bar, and each toggle adds or
 * removes the service in the wizard at once. `processNext` then stores the main choice and hands
 * off to a configuration-specific page or to `ZoneDetailsPane`. `initialize` must run before the
 * other commands, because it fills the list and label fields they use.
 */
package qnext.wizard.newzone;

import com.zalrelix.skin.ComponentCheckBox;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;
import com.zalrelix.skin.WizardPane;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;

public class ServiceWizardPane extends WizardPane implements Comparator, ListSelectionListener {
  /**
   * Passed to `setSelectionMode`, where 0 is the standard Swing single-selection mode, so each
   * list keeps at most one highlighted row.
   */
  private static final int SINGLE_SELECTION_MODE   = 0;

  /**
   * Same object as the inherited `parentWizard`, kept under the narrower type; the constructor's
   * cast fails if the wizard is not a `NewZoneWizard`.
   */
  private NewZoneWizard     wizard                 = null;
  private InstanceList      mainServicesList       = null;
  private InstanceList      supportServicesList    = null;
  private InstanceLabel     mainDescriptionLabel   = null;
  private InstanceLabel     supportDescriptionLabel = null;
  /**
   * Stays null until the supporting-service renderer paints its first cell. The mouse handler
   * reads its icon width to find the clickable area and ignores clicks while it is null.
   */
  private InstanceCheckBox  supportCheckBox        = null;

  /*========================================================================
   * Construction methods
   *========================================================================*/

  /** Create a new pane for use within the wizard container */
  public ServiceWizardPane(Wizard wizard) {
    super(wizard);

    // Cast once here so later calls reach `NewZoneWizard` methods such as `getSelectedService` and
    // `addService`.
    this.wizard = (NewZoneWizard)wizard;
    }

  /*========================================================================
   * Container methods
   *========================================================================*/

  /** Initialize the pane */
  public void initialize() {
    String             header;
    Object[]           mains;
    Object[]           supports;
    Object[]           services;
    ArrayList          mainList;
    ArrayList          supportList;
    PeerService        service;
    PeerConfiguration  configuration;

    Skin.validateThread();

    // Set the container for use with this pane
    parentWizard.setWizardPane("CREATE_WIZARD_1", this);
    parentWizard.setControlStates(true, false, true, false);

    // Set the header
    if (wizard.hasZone())
      header = Toolbox.replaceAll(wizard.getSkinFrame().getSkin().findStringTableEntry("qcast.wizard.p1.header.edit"), "%1", wizard.getZoneName());
    else
      header = wizard.getSkinFrame().getSkin().findStringTableEntry("qcast.wizard.p1.header.create");
    wizard.setHeader(header);
    wizard.setHeaderIcon(Skin.findImage("Image.Dialog.Qcast.Wizard.1"));

    // Find a handle to the service lists, as well as the description panels
    mainServicesList        = (InstanceList)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("main.services"), InstanceList.class);
    supportServicesList     = (InstanceList)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("support.services"), InstanceList.class);
    mainDescriptionLabel    = (InstanceLabel)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("main.description"), InstanceLabel.class);
    supportDescriptionLabel = (InstanceLabel)wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("support.description"), InstanceLabel.class);

    // Define the main service list's selection mode and event handlers
    mainServicesList.setSelectionMode(SINGLE_SELECTION_MODE);
    mainServicesList.setCellRenderer(new MainServiceRenderer());
    // The listener is added before the list data is set, so the selection made below already fills
    // the main description label.
    mainServicesList.addListSelectionListener(this);

    // Process the list of services
    services = wizard.getClientContext().getHostServices().toArray();
    mainList = new ArrayList();
    supportList = new ArrayList();
    for (int i = 0; i < services.length; i++) {
      service = (PeerService)services[i];
      // A service whose configuration identification has no match is skipped. A configuration
      // flagged as both main and supporting puts the service in both lists, as a different item
      // object in each.
      configuration = (PeerConfiguration)wizard.getClientContext().getHostConfigurations().findByIdentification(service.getConfigurationIdentification());
      if (configuration != null) {
        if (configuration.isMainService())
          mainList.add(new ServiceItem(service, configuration));
        if (configuration.isSupportingService())
          supportList.add(new SupportServiceItem(service, configuration));
        }
      }

    // Set the main service list's content
    mains = mainList.toArray();
    // Sorting uses `compare` below, so names order case-insensitively; for example "alpha" sorts
    // before "Beta".
    Arrays.sort(mains, this);
    mainServicesList.setListData(mains);
    if (mainServicesList.getModel().getSize() > 0) {
      service = wizard.getSelectedService();
      if (service != null) {
        // The previous choice is matched by object identity, not by identification. If that exact
        // object is no longer listed, no row is selected.
        for (int i = 0; i < mains.length; i++)
          if (((ServiceItem)mains[i]).service == service) {
            mainServicesList.setSelectedValue(mains[i], true);
            break;
            }
        }
      else mainServicesList.setSelectedIndex(0);
      }

    // Initialize the support service list
    supports = supportList.toArray();
    Arrays.sort(supports, this);
    supportServicesList.setCellRenderer(new SupportServiceRenderer());
    supportServicesList.setSelectionMode(SINGLE_SELECTION_MODE);
    supportServicesList.setListData(supports);
    // Registered after `setListData` but before `setSelectedIndex(0)`, so the preselection fires
    // `valueChanged` and fills the supporting description.
    supportServicesList.addListSelectionListener(this);
    supportServicesList.addMouseListener(new CheckBoxMouseHandler());
    supportServicesList.addKeyListener(new SpaceKeyHandler());
    if (supportServicesList.getModel().getSize() > 0)
      supportServicesList.setSelectedIndex(0);

    // Set the initial focus
    mainServicesList.requestFocusInWindow();
    }

  /*------------------------------------------------------------------------
   * Private
   *------------------------------------------------------------------------*/

  /** Toggle the specified support service selection */
  private void toggleSupportSelection(int index) {
    SupportServiceItem  item;

    // A negative index, such as the -1 that `locationToIndex` returns for an empty list, is
    // ignored.
    if (index >= 0) {
      item = (SupportServiceItem)supportServicesList.getModel().getElementAt(index);
      if (item != null) {
        // The wizard is updated from the old flag before the flag is flipped, so the wizard's set
        // and the check marks stay in step.
        if (item.selected)
          wizard.removeService(item.service);
        else wizard.addService(item.service);
        item.selected = !item.selected;
        // Repaint is needed because the renderer reads `selected` only while painting.
        supportServicesList.repaint();
        wizard.clearExtraData();
        }
      }
    }

  /*========================================================================
   * Events
   *========================================================================*/

  // Process a list selection event
  public void valueChanged(ListSelectionEvent event) {
    // Both lists hold `ServiceItem` instances (`SupportServiceItem` extends it), so one handler
    // serves both and tells them apart by the event source.
    ServiceItem selectedItem = null;
    String      text         = "";
    JList       list;

    list = (JList)event.getSource();
    if (list.getSelectedIndex() >= 0)
      selectedItem = (ServiceItem)list.getSelectedValue();
    if (selectedItem != null)
      text = selectedItem.configuration.getLongDescription();
    // A configuration with no long description clears the label instead of passing null to
    // `setText`.
    if (text == null)
      text = "";
    if (list == mainServicesList)
      mainDescriptionLabel.setText(text);
    else supportDescriptionLabel.setText(text);
    }

  /*========================================================================
   * Container commands
   *========================================================================*/

  /** Take the main selection and use it for the selected service.  If the selection has been
      changed, clear the previously gathered data first. */
  private boolean applyMainSelection() {
    Object selected;

    if (mainServicesList != null) {
      selected = mainServicesList.getSelectedValue();
      if (selected != null) {
        // Old data is dropped only when a different service, compared by identification, was
        // chosen before. The first choice, when the wizard holds none, clears nothing.
        if ((wizard.getSelectedService() != null) && (!wizard.getSelectedService().getIdentification().equals(((ServiceItem)selected).service.getIdentification())))
          wizard.clearFirstData();
        wizard.setSelectedService(((ServiceItem)selected).service);
        // Returns false when the list was never set up or nothing is selected. `processNext`
        // treats that as a missing choice.
        return(true);
        }
      }
    return(false);
    }

  /** Go to the next page of the wizard */
  public void processNext() {
    PeerConfiguration configuration;

    Skin.validateThread();
    if (applyMainSelection()) {
      // The configuration is looked up again from the service just stored by `applyMainSelection`.
      configuration = (PeerConfiguration)wizard.getClientContext().getHostConfigurations().findByIdentification(wizard.getSelectedService().getConfigurationIdentification());
      wizard.setCurrentPage(0);
      wizard.showServicePage(0, 1);
      wizard.setCurrentPage(0);
      // If the configuration does not show its own wizard pages (the call returns false), the flow
      // continues straight to the zone details pane.
      if (!configuration.showWizardConfiguration(parentWizard, wizard))
        (new ZoneDetailsPane(parentWizard)).initialize();
      }
    else {
      // Reached when no main service is selected: an error message is shown and focus returns to
      // the list.
      parentWizard.setError(parentWizard.skin.findStringTableEntry("qcast.wizard.mainreqd"));
      mainServicesList.requestFocusInWindow();
      }
    }

  /** Deactivate the pane */
  public void deactivate() {
    Skin.validateThread();
    // Only the main list is emptied; the supporting list and its items' flags stay as they are.
    mainServicesList.setListData(new Object[0]);
    }

  /*========================================================================
   * Interface Comparator methods
   *========================================================================*/

  /** Compare two ServiceItem objects and return their sort order */
  public int compare(Object first, Object second) {
    // Any pair that is not two `ServiceItem`s counts as equal, so its order is left as it is.
    if ((first instanceof ServiceItem) && (second instanceof ServiceItem))
      return(((ServiceItem)first).service.getName().compareToIgnoreCase(((ServiceItem)second).service.getName()));
    return(0);
    }

  /*************************************************************************
   * Class for holding information about a service
   *************************************************************************/

  private class ServiceItem {
    /**
     * The service represented by this object
     */
    protected PeerService service;
    /**
     * The configuration associated with this service
     */
    protected PeerConfiguration configuration;

    /**
     * Create a new service item for the specified service
     */
    public ServiceItem(PeerService service,
                       PeerConfiguration configuration) {
      this.service = service;
      this.configuration = configuration;
    }

    /**
     * Return the string representation of this service
     */
    public String toString() {
      // The main list's renderer gets its row text from this through the default renderer's
      // `toString` call.
      return (service.getName());
    }
  }

  /*************************************************************************
   * Class for holding information about a support service
   *************************************************************************/

  private class SupportServiceItem extends ServiceItem {
    /**
     * A boolean flag indicating whether this service is selected.
     */
    private boolean selected;

    /**
     * Create a new support service item for the specified service
     */
    public SupportServiceItem(PeerService service,
                              PeerConfiguration configuration) {
      super(service, configuration);
      // The check mark starts from the wizard's current set, so returning to this page shows
      // earlier toggles.
      selected = wizard.containsService(service);
    }
  }

  /*************************************************************************
   * List item renderer for the support service list
   *************************************************************************/

  private class SupportServiceRenderer extends DefaultListCellRenderer {
    /**
     * Built once and reused for every row; Swing paints each cell by configuring this one
     * component and stamping it.
     */
    private JPanel checkBoxPanel = null;

    /**
     * Render the specifed object within the list
     */
    public Component getListCellRendererComponent(JList list, Object object, int index, boolean selected, boolean focus) {
      SupportServiceItem item;
      JLabel label;

      item = (SupportServiceItem) object;
      // The service, not the item, is passed on, so the text comes from `PeerService.toString`.
      // The default renderer returns itself, so `label` is the same object on each call, which is
      // why it is added to the panel only once.
      label = (JLabel) super.getListCellRendererComponent(list, item.service, index, selected, focus);
      label.setIcon(item.service.getConfigurationIcon());

      if (checkBoxPanel == null) {
        checkBoxPanel = new JPanel(new BorderLayout());
        JPanel gapPanel = new JPanel(new BorderLayout());
        checkBoxPanel.add(gapPanel, BorderLayout.CENTER);
        // This check box is stored in the outer field so the mouse handler can measure it.
        supportCheckBox = wizard.getSkinFrame().getSkin().utility.createTemplateCheckBox();
        gapPanel.setOpaque(false);
        supportCheckBox.setOpaque(false);
        checkBoxPanel.setOpaque(true);
        gapPanel.add(supportCheckBox, BorderLayout.WEST);
        gapPanel.add(label, BorderLayout.CENTER);
      }
      supportCheckBox.setSelected(item.selected);
      checkBoxPanel.setBackground(label.getBackground());
      // The selection or focus border moves from the label to the panel so it wraps the check box
      // too. The label's border is then cleared so it is not drawn twice.
      checkBoxPanel.setBorder(label.getBorder());
      label.setBorder(null);
      return (checkBoxPanel);
    }
  }

  /*************************************************************************
   * List item renderer for the main service list
   *************************************************************************/

  private class MainServiceRenderer extends DefaultListCellRenderer {
    private JPanel rootPanel = null;
    private JLabel iconLabel = new JLabel();
    private JLabel nameLabel = new JLabel();
    private JLabel statusLabel = new JLabel();
    /**
     * Fonts and colours are taken from these skin templates once, when the first cell is built.
     */
    private InstanceLabel onlineTemplate = wizard.getSkinFrame().getSkin().utility.createTemplateLabel("MAIN.friends.template.online");
    private InstanceLabel statusTemplate = wizard.getSkinFrame().getSkin().utility.createTemplateLabel("MAIN.friends.template.status");

    /**
     * Render the specifed object within the list
     */
    public Component getListCellRendererComponent(JList list, Object object, int index, boolean selected, boolean focus) {
      JLabel label;

      // Only the text, background and border of this label are used; the composite `rootPanel` is
      // what gets painted.
      label = (JLabel) super.getListCellRendererComponent(list, object, index, selected, focus);
      if (rootPanel == null) {
        rootPanel = new JPanel(new BorderLayout());
        JPanel gapPanel = new JPanel(new BorderLayout());
        rootPanel.add(gapPanel, BorderLayout.CENTER);
        gapPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        JPanel panel = new JPanel(new BorderLayout());
        gapPanel.add(iconLabel, BorderLayout.WEST);
        gapPanel.add(panel, BorderLayout.CENTER);
        panel.add(nameLabel, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        nameLabel.setForeground(onlineTemplate.getForeground());
        nameLabel.setFont(onlineTemplate.getFont());
        statusLabel.setForeground(statusTemplate.getForeground());
        statusLabel.setFont(statusTemplate.getFont());
        gapPanel.setOpaque(false);
        rootPanel.setOpaque(true);
        panel.setOpaque(false);
      }
      iconLabel.setIcon(((ServiceItem) object).service.getConfigurationIcon());
      nameLabel.setText(label.getText());
      statusLabel.setText(((ServiceItem) object).configuration.getShortDescription());
      // Copying the label's background and border makes the composite row show the list's normal
      // selection and focus look.
      rootPanel.setBackground(label.getBackground());
      rootPanel.setBorder(label.getBorder());
      return (rootPanel);
    }
  }

  /*************************************************************************
   * Support service mouse event handler, currently only looking for clicks on
   * the check boxes
   *************************************************************************/

  private class CheckBoxMouseHandler extends MouseAdapter {
    /**
     * Process mouse down events
     */
    public void mousePressed(MouseEvent event) {
      // `locationToIndex` gives the row nearest the point, or -1 for an empty list, which the
      // toggle then ignores.
      int index = supportServicesList.locationToIndex(event.getPoint());

      // Check for a click within the check box
      int checkBoxOffset = 0;
      if (supportCheckBox == null)
        return;
      int checkBoxWidth = ((ComponentCheckBox) supportCheckBox.getComponentTemplate()).getBaseImage().getIconWidth();

      // The event is not consumed, so the list's own mouse handling still moves the selection to
      // the pressed row.
      if ((event.getX() >= checkBoxOffset - 6) && (event.getX() <= (checkBoxOffset + checkBoxWidth + 2))) {
        toggleSupportSelection(index);
      }
    }
  }

  /*************************************************************************
   * Process the space bar for toggling the focused check box
   *************************************************************************/

  private class SpaceKeyHandler extends KeyAdapter {
    /**
     * Handle typed keys, toggling on the space bar
     */
    public void keyTyped(KeyEvent event) {
      if (event.getKeyChar() == ' ') {
        // The anchor is the row the last selection change started from, which in this
        // single-selection list is the highlighted row.
        int index = supportServicesList.getAnchorSelectionIndex();
        Object object = (index >= 0) ? supportServicesList.getModel().getElementAt(index) : null;
        if (object != null) {
          // Reselecting and scrolling to the row keeps the highlight and description on the row
          // being toggled.
          supportServicesList.setSelectedValue(object, true);
          toggleSupportSelection(index);
        }
      }
    }
  }
    }
