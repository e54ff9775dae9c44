package qnext.services;

import java.awt.event.ActionEvent;
import java.net.Socket;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.services.api.HTTPAPI;

/**
 *
 * Common base class for the HTTP Application.  This has been created to simplify creation of
 * custom HTTP Applications.
 */
public class DefaultHTTPApplication implements HTTPApplication, HTTPService, HTTPAuthenticate {
  /** Service API. */
  protected HTTPAPI api = null;

  /**
   * Constructor.
   */
  public DefaultHTTPApplication() {
  }

  /**
   * The short name of the service configuration.
   * @return Name of the Service Configuration.
   */
  public final String toString() {
    // Final, so the displayed name changes only through getName.
    return getName();
  }

  /**
   * The descriptive name of the configuration service.
   * @return Name of the Configuration Service.
   */
  public String getName() {
    return "Default HTPP Application";
  }

  /**
   * The identification of the service configuration (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).
   * Can use the API stringToIdent() method to convert from a text string includes
   * @return String containing the identification.
   */
  public String getIdentification() {
    // Identification string a subclass is expected to replace with its own.
    return "DEFAULTHTTPAPPL";
  }

  /**
   * Version identification for the configuration object.
   * @return String identifying the version.
   */
  public String getVersion() {
    return "1.00.00";
  }

  /**
   * Set the API to the client.
   * @param api API to the client.
   */
  public final void setAPI(HTTPAPI api) {
    this.api = api;
  }

  /**
   * Indicate a get request is to be processed.
   * @param connect HTTPConnect data.
   * @return True if the connection has been processed.
   */
  public boolean processGet(HTTPConnect connect) {
    // False means not handled, so the request falls through to the other handlers.
    return false;
  }

  /**
   * Indicate a resource request is to be processed.  This is immediately after the processGet.
   * @param connect HTTPConnect data.
   * @return True if the connection has been processed.
   */
  public boolean processResourceRequest(HTTPConnect connect) {
    return false;
  }

  /**
   * Indicate a post request is to be processed.
   * @param connect HTTPConnect data.
   * @return True if the connection has been processed.
   */
  public boolean processPost(HTTPConnect connect) {
    return false;
  }

  /**
   * Indicate that a resource (images, flash, cookie, etc) is being returned to the Webbrowser.  At
   * this point any response data is being sent on the connection.
   * @param connect HTTPConnect data.
   * @param postedData Data posted to the server.
   * @return True if the resource can be returned to the Webbrowser.
   */
  public boolean sendingResource(HTTPConnect connect, String postedData) {
    // Always allows the resource to be sent.
    return true;
  }

  /**
   * Indicate that the last posted or URL processing did not result in a valid recognition of an
   * application.  That is, the URL contains ?QNXT=Service where service is the name of
   * one of the services found in the Name, and one of the flags are in the HTTPState
   * for RC is not indicated.  The QNX URL Request returns a list of the applications if any of
   * the other methods have not responded positively.
   * @param connect HTTPConnect data.
   * @return True has been handled otherwise the menu will list which services support HTTP.
   */
  public boolean processValidationFailure(HTTPConnect connect) {
    // Returning false lets the service list be shown.
    return false;
  }

  /**
   * Indicate a non HTTP child thread is being added to the main connection.  A child thread is a
   * peer connection of some sort to a different computer (i.e. a peer to peer/direct chat).
   * @param connect HTTPConnect data.
   * @param SocketHandle Socket handle.
   * @param socket Socket object.
   */
  public void processChildConnection(HTTPConnect connect, int SocketHandle, Socket socket) {
  }

  /**
   * Check if the application is active.  The default implementation does nothing but return false,
   * this can act as a stub by any application that wishes to have it be available.
   * @return True if enabled.
   */
  public boolean isActive() {
    // Inactive by default, so a subclass must override this to be available.
    return false;
  }

  /**
   * Check if the application is public.  Usually an application is only for the owner of the
   * application.  Public means that anybody can have access to the application.
   * @return True if public.
   */
  public boolean isPublic() {
    return false;
  }

  /**
   * Get the authentication for the request.
   * @param username Username being requested.
   * @param password Password being requested.
   * @return Hash value if the authentication passes, 0 if failed.
   */
  public long serverAuthenticationRequest(String username, String password) {
    // Always 0, which the contract treats as failed, so every login fails unless overridden.
    return 0;
  }

  /**
   * Create a menu item that will be added to the mobilework list.
   * @param parent Parent menu.
   */
  public void createMenu(JComponent parent) {
  }

  /**
   * Activate an item.
   * @param ae Action Event.
   */
  public void actionPerformed(ActionEvent ae) {
  }

  /**
   * Initialize the application.
   * @param configurationData Configuration data.
   */
  public void initialize(String configurationData) {
  }

  /**
   * Get the configuration data back.
   * @return Configuration data.
   */
  public String getConfigurationData() {
    return null;
  }

  /**
   * Close the application.
   */
  public void close() {
  }

  /**
   * Get the support level of the HTTP interface.  Level 1 is the standard level, for backward
   * compatability with older Service APIs.  Level 2 indicates the client is supporting full method
   * call behavior.
   * @return Level 1.
   */
  public int getSupportLevel() {
    // Level 1, unlike DefaultServer, which reports 0.
    return 1;
  }
}
