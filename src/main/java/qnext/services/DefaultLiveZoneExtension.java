package qnext.services;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.implement.LiveZonePanel;
import qnext.client.zone.PanelPool;
import qnext.services.api.LiveExtensionAPI;

/**
 *
 * Service for handlling live chat within a zone, and specific to that zone.
 */
public class DefaultLiveZoneExtension implements LiveZonePanel {
  /** API for calling the service methods. */
  protected LiveExtensionAPI api = null;
  /** Basic panel to place the information in. */
  protected JPanel panel = PanelPool.getInstance().takePanel();

  /**
   * Constructor.
   */
  public DefaultLiveZoneExtension() {
  }

  /**
   * Intialize the service.  This is done in the thread that creates the zone panel.  This is also
   * responsible for adding the information to the zone.
   * @param createType Zone type:Flag True = startup mode processing (possibly old session), False = New
   * session (new session will not be received).
   * @param sessionData Session data if startup mode is enabled, or null data for a new session.
   */
  public void initialize(boolean createType, Hashtable sessionData) {
    // Requires setAPI to have been called first. Otherwise the failure is only printed, and the
    // extension is never added to the zone.
    try {
      api.add(this);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Close the live extension.
   */
  public void close() {
    try {
      // Failures are printed rather than thrown, so close always returns normally.
      api.remove(this);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Allow voice chat operation.  It displays the control panel.
   * @return True to enable voice chat.
   */
  public boolean getVoiceChat() {
    return false;
  }

  /**
   * Check if search is enabled.
   * @return True to enable search.
   */
  public boolean getSearchEnabled() {
    return false;
  }

  /**
   * Name of the service.
   * @return Short name string.
   */
  public final String toString() {
    // Final, so the name shown follows getName.
    return getName();
  }

  /**
   * The descriptive name of the configuration service.
   * @return Name of the Configuration Service.
   */
  public String getName() {
    return "Default Live Extension";
  }

  /**
   * The descriptive name of the configuration service represented in another language.
   * @return Name of the Configuration Service Name represented in another language.
   */
  public String getTitle() {
    return "Live Extension";
  }

  /**
   * The identification of the service configuration (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).
   * Can use the API stringToIdent() method to convert from a text string includes
   * @return String containing the identification.
   */
  public String getIdentification() {
    return "DEFAULTLIVEEXTENSION";
  }

  /**
   * Version identification for the configuration object.
   * @return String identifying the version.
   */
  public String getVersion() {
    return "1.00.00";
  }

  /**
   * Set the API to the service.
   * @param api LiveExtensionAPI to the service.
   */
  public final void setAPI(LiveExtensionAPI api) {
    // Must be called before initialize or close, since both use the API.
    this.api = api;
  }

  /**
   * If the service is provided over the internet (a http address/etc), then it is provided by the
   * URL that is returned.
   * @return URL string.
   */
  public String getURL() {
    return "";
  }

  /**
   * Initialize new search data.
   * @param searchCriteria Search criteria that can be used.
   */
  public void setNewSearchCriteria(Hashtable searchCriteria) {
  }

  /**
   * Execute the online/offline data.
   * @param context Context, false = offline, true = online..
   */
  public void sendActivateMessage(boolean context) {
  }

  /**
   * Return the zone panel.
   * @return Zone Panel JComponent.
   */
  public JComponent getZonePanel() {
    // The panel is taken from the shared PanelPool when the instance is built, before the
    // constructor body runs.
    return panel;
  }

  /**
   * Create a menu showing options.  This is intended to be used instead of getPopup() menu, it
   * automatically has the static menu information.
   * @param parent Parent menu.
   */
  public void createMenu(JComponent parent) {
  }

  /**
   * Indicate the server has been initialized.
   */
  public void serverInitialized() {
  }
}
