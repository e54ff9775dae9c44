package qnext.services.api;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.services.proxy.ComponentLookup;

/**
 * The API interface for live extensions.
 */
public final class LiveExtensionAPI extends BaseAPI {
  /**
   * The resource API interface, used for gaining access to resources in the jar
   * file the service is running out of.
   */
  public ResourceAPI resource = new ResourceAPI();

  /**
   * A collection of standard icons for the service to use whenever possible.
   * Using these icons allow the client to change their look depending on the skin
   * the user is currently using.
   */
  public SkinAPI skin = null;

  /**
   * Constructs a new live extension API interface.
   * 
   * @param skin
   *          The interface used for the live extension API to support skinning
   */
  public LiveExtensionAPI(SkinAPI skin) {
    // Only the skin is set here. The server used by every other method comes from the base API and
    // must be set first.
    this.skin = skin;
  }

  /**
   * Retrieves a list of all instances matching the specified name.
   * 
   * @param name
   *          The name of the instances to retrieve
   * @return a list of zone instances matching the specified name
   */
  public LiveZonePanel[] getInstances(String name) {
    return this.server.getZoneManager().getInstances(name);
  }

  /**
   * Instructs the client to create a new live zone instance.
   * 
   * @param window
   *          The actual live zone window; nothing is done if NULL
   * @param params
   *          The parameters to pass in
   * @param archived
   *          TRUE if the instance is archived, FALSE if not
   */
  public void create(LiveZonePanel window, Hashtable params, boolean archived) {
    if (window != null) {
      // A null window is ignored rather than passed to the zone manager.
      this.server.getZoneManager().createInstance(window, params, archived);
    }
  }

  /**
   * Instructs the client to create a new live zone instance.
   * 
   * @param window
   *          The actual live zone window; nothing is done if NULL
   * @param params
   *          The parameters to pass in
   */
  public void create(LiveZonePanel window, Hashtable params) {
    // Defaults archived to true.
    create(window, params, true);
  }

  /**
   * Creates a live zone using the configuration data of the specified name.
   * 
   * @param name
   *          The name of the live zone, corresponding to the name of the
   *          configuration file associated with the live zone
   * @param params
   *          The parameters to pass in
   * @return the live zone created off the specified name's configuration file
   */
  public LiveZonePanel create(String name, Hashtable params) {
    // If createLivePanel yields null, nothing is created and null is returned.
    LiveZonePanel window = this.server.createLivePanel(name);
    create(window, params);
    return window;
  }

  /**
   * Updates the current list of available live zones for the end user to view.
   */
  public void update() {
    this.server.getLiveDialog().requestRefresh(true);
  }

  /**
   * Displays the specified live zone server side.
   * 
   * @param window
   *          The live zone window to display
   */
  public void add(final LiveZonePanel window) {
    // window is final so the anonymous Runnable can read it. Unlike close and activate, a null
    // window is not filtered out here.
    Toolbox.invokeAndWait(new Runnable() {
      public void run() {
        server.getSettingsModel().addTab(ComponentLookup.getTitle(window), ComponentLookup.getComponent(window));
      }
    });
  }

  /**
   * Closes the specified live zone server side.
   * 
   * @param window
   *          The live zone window to close
   */
  public void close(LiveZonePanel window) {
    if (window != null) {
      this.server.getZoneManager().closeInstance(window, false);
    }
  }

  /**
   * Hides the specified live zone server side.
   * 
   * @param window
   *          The live zone window to hide
   */
  public void remove(LiveZonePanel window) {
    // There is no null check; the window goes straight to ComponentLookup.
    this.server.getSettingsModel().remove(ComponentLookup.getComponent(window));
  }

  /**
   * Activates the specified live zone server side.
   * 
   * @param window
   *          The live zone window to activate
   */
  public void activate(LiveZonePanel window) {
    if (window != null) {
      this.server.getSettingsModel().setSelectedComponent(ComponentLookup.getComponent(window));
    }
  }

  /**
   * Retrieves the configuration data associated with a live zone.
   * 
   * @param id
   *          The name of the configuration file that is associated with this
   *          extension
   * @return the configuration data
   */
  public String getConfiguration(String id) {
    // Reads from whichever account is active at call time, so switching accounts changes the
    // result. setConfiguration writes to the same place.
    return this.server.getAccountManager().getActiveAccount().getExtension(id);
  }

  /**
   * Sets the configuration data associated with a live zone.
   * 
   * @param id
   *          The name of the configuration file that is associated with this
   *          extension
   * @param config
   *          The configuration that will now be associated with this data
   */
  public void setConfiguration(String id, String config) {
    this.server.getAccountManager().getActiveAccount().setExtension(id, config);
  }
} // end LiveExtensionAPI
