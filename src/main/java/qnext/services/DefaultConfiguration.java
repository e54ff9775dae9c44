package qnext.services;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Wizard;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerConfiguration;
import qnext.services.api.ConfigurationAPI;
import qnext.wizard.newzone.CreateWizard;

/**
 *
* Default implementation of a peer configuration interface.
 */
public class DefaultConfiguration implements PeerConfiguration {
  /** Support of ConfigurationData interface for content sharing. */
  private static final String[] contentShareData = new String[] {"", ""};
  /** API for the service. */
  protected ConfigurationAPI api = null;
  /** The layout component of the service. */
  protected JPanel layoutComponent = null;
  /** Configuration data associated with the service. */
  protected String data = null;
  /** Configuration data associated with the server. */
  protected String serverData = null;
  /** Node in the tree that symbolizes this service. */
  private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);

  /**
   * Constructor.
   */
  public DefaultConfiguration() {
  }

  /**
   * Get the tree node associated with this service.
   * @return Node associated with the service.
   */
  public final DefaultMutableTreeNode getNode() {
    // The node wraps this object, so its label follows getName through the final toString.
    return node;
  }

  /**
   * The short name of the service Configuration Object.
   * @return Name of the Service.
   */
  public final String toString() {
    // Final, so subclasses change the tree label only through getName.
    return getName();
  }

  /**
   * The descriptive name of the configuration service.
   * @return Name of the Service Configuration Object.
   */
  public String getName() {
    return "Default Configuration";
  }

  /**
   * The identification of the service configuration (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).
   * Can use the API stringToIdent() method to convert from a text string includes
   * @return String containing the identification.
   */
  public String getIdentification() {
    // Must stay equal to DefaultServer.getConfigurationIdentification, which pairs the two.
    return "DEFAULTCONFIG";
  }

  /**
   * Version identification for the configuration object.
   * @return String identifying the version.
   */
  public String getVersion() {
    // Matches DefaultServer.getConfigurationVersion.
    return "1.00.00";
  }

  /**
   * Set the API object for interfacing with the service.
   * @param api Service API.
   */
  public final void setAPI(ConfigurationAPI api) {
    this.api = api;
  }

  /**
   * Get the API object for interfacing with the service.
   * @return Service API.
   */
  public final ConfigurationAPI getAPI() {
    return api;
  }

  /**
   * Get the fixed dimensions of the service as a Point.  It indicates the horizontal and
   * vertical dimensions in the x and y values.  A negative value for x indicates a minimum horizontal
   * size of the value specified (i.e. -300 = min 300), and negative Y values have the same effect.
   * Minimum sizes of 150 are enforced if horizontal or vertical size dimension is specified.
   * @return Fixed size of the service.
   */
  public Point getFixedSize() {
    // Zero in both x and y, so neither the negative minimum rule nor the 150 minimum applies.
    return new Point(0, 0);
  }

  /**
   * Get the default location of the serrvice as Insets, where left, top, right, bottom (in that
   * order) is the location relative to the left side, top and right side and bottom position of
   * the screen.  If the values cause a conflicting location it is just not used.  To not apply a
   * finite position the value -1 must be set, otherwise a 0, or positive value (where 0 means to
   * not have a frame and only a panel) is the number of pixels to have it applied to.
   * @return Insets indicating the default location of the service.
   */
  public Insets getDefaultLocation() {
    // All four insets are 0, which by the rule above means a panel without a frame.
    return new Insets(0, 0, 0, 0);
  }

  /**
   * Check if the service requires a UI Component to operate.  If it does the getFixedSize and
   * getDefaultLocation must be provided by the ConfigurationAPI.
   * @return True to have a component, false to not.
   */
  public boolean requiresComponent() {
    return true;
  }

  /**
   * Check if the service exclusive.  That is, when ever this service is instantiated, all other
   * services are deactivated.  If this is the case, then the service should have a wait state
   * until all the services are either disabled, or a process that must be undertaken is completed.
   * The manner in which the other services are handled is done through the DEFAULTZONE or
   * BACKGROUNDFILL global settings.
   * @return True if the service will be disabling all other services.
   */
  public boolean isExclusive() {
    return false;
  }

  /**
   * The service desires to be the first to initialize prior to other services or clients.  This is
   * typically for application services, so that they can be used by longer running services, such
   * as the MobileWork service.
   * @return True if the service wishes to be the first service to load.
   */
  public boolean isMainService() {
    return false;
  }

  /**
   * Indicate that this service should be loaded as supporting service.  That is, it supports an
   * application.
   * @return True if the service is a supporting service.
   */
  public boolean isSupportingService() {
    return false;
  }

  /**
   * Indicate that this service can be instanced.
   * @return True if the service can be instanced.
   */
  public boolean isInstancedService() {
    // False, so getInstancedCategory and the content share methods are not used by the instancing
    // rules described here.
    return false;
  }

  /**
   * The service should be associated to a category.  Implementing this will group it with other
   * services under the categotry.  Note this does nothing for services that are not impelmenting the
   * isInstancedService() method with a true flag.
   * @return Category type of the service.
   */
  public String getInstancedCategory() {
    // Null is returned, and per the rule above the category only matters when isInstancedService
    // returns true.
    return null;
  }

  /**
   * The service shows the content information, this is to distinguish from non-instance content
   * services.  That is, services that show content but are not instanced are considered to be
   * services that change the content and not give any search criteria.  This is not related to
   * the isInstancedService, which indicates it can be created/destroyed.
   * @return True if the service is a content service.
   */
  public boolean isInstancedContentService() {
    return false;
  }

  /**
   * Initialize content specific information.
   * @param panel JPanel where any data can be placed in.
   */
  public void initializeContentShare(InstancePanel panel) {
  }

  /**
   * Close the content information.
   * @param shutdown True if the items should be saved, False to not save.
   */
  public void closeContentShare(boolean shutdown) {
  }

  /**
   * Get the tooltip text to be used when creating a zone.
   * @return Tooltip string.
   */
  public String getContentTooltip() {
    return null;
  }

  /**
   * Get the separator character(s) that will be used.
   * @return Separator character(s) used.
   */
  public String[] getContentShareData() {
    // The same static two element array is handed to every caller and instance. A change made
    // through one reference is seen by all of them.
    return contentShareData;
  }

  /**
   * Get a short description of the service.
   * @return Short description of the service.
   */
  public String getShortDescription() {
    return "Short description";
  }

  /**
   * Get a long description of the service.
   * @return Long description of the service.
   */
  public String getLongDescription() {
    return "Long description";
  }

  /**
   * Set data that will persist.  Only settings received from the request will be populated.
   * @param page Page requesting to be created.
   * @param setPage Page to populate.
   * @return True if the configuration data for the wizard has been loaded and can continue.  If
   * the configuration is not supported, then automatically skip to the next page.
   */
  public boolean showWizardConfiguration(Wizard page, CreateWizard setPage) {
    // Returning false leaves setPage untouched and lets the wizard skip this page.
    return false;
  }

  /**
   * Close the configuration.
   */
  public void closeConfiguration() {
  }
}
