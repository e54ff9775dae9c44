package qnext.services;

import java.net.Socket;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 *
 * Default implementation of a peer service interface.
 */
public class DefaultServer implements PeerService, HTTPService {
  /** Service API. */
  protected ServiceAPI api = null;
  /** Configuration data associated with the service. */
  protected String configurationData = null;
  /** Configuration data associated with the server. */
  protected String serverData = null;
  /** Configuration icon. */
  private ImageIcon configurationIcon = null;
  /** Wizard icon. */
  private ImageIcon wizardIcon = null;
  /** Contact icon. */
  private ImageIcon contactIcon = null;
  /** Node in the tree that symbolizes the client. */
  private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);

  /**
   * Constructor.
   */
  public DefaultServer() {
  }

  /**
   * Method called for sorting.  Services are compared by their names.  This routine is used in
   * sorting the lists that are shown in the interface.
   * @param arg Object that is being used for the sort.
   * @return A value of 0 is returned if the middle positioned object, anything greater than 0 is placed after
   * and anything less than is before.
   */
  public int compareTo(Object arg) {
    // Comparison uses String.compareTo, which is case sensitive. For example, "Zeta" sorts before
    // "alpha" because 'Z' is 90 and 'a' is 97.
    if (arg instanceof PeerService) {
      return getName().compareTo(((PeerService) arg).getName());

    }
    // Anything that is not a PeerService compares as equal to this service.
    return 0;
  }

  /**
   * Get the node in the tree that represents the zone.
   * @return Node.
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
    return getName();
  }

  /**
   * The descriptive name of the configuration service Server.
   * @return Name of the Service Configuration Object.
   */
  public String getName() {
    return "Default Server";
  }

  /**
   * The identification of the service Server (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).
   * Can use the API stringToIdent() method to convert from a text string includes
   * @return String containing the identification.
   */
  public String getIdentification() {
    // Identification string a subclass is expected to replace with its own.
    return "DEFAULTSERVER";
  }

  /**
   * Version identification for the server.
   * @return String identifying the version.
   */
  public String getVersion() {
    return "1.00.00";
  }

  /**
   * The identification of the service client (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).  Can use
   * the API stringToIdent() method to convert from a text string includes
   * @return String containing the identification.
   */
  public String getClientIdentification() {
    // Must equal DefaultClient.getIdentification so the client pairs with this server.
    return "DEFAULTCLIENT";
  }

  /**
   * Version identification for the client.
   * @return String identifying the version.
   */
  public String getClientVersion() {
    // Matches DefaultClient.getVersion.
    return "1.00.00";
  }

  /**
   * The identification of the service configuration (\<6\>\<4\>CLIENT/\<0\>\<6\> or
   * \<7\>\<4\>SERVER/\<0\>\<7\>).  Can use the API stringToIdent() method to convert from a
   * text string includes
   * @return String containing the identification.
   */
  public String getConfigurationIdentification() {
    // Must equal DefaultConfiguration.getIdentification.
    return "DEFAULTCONFIG";
  }

  /**
   * Version identification for the configuration.
   * @return String identifying the version.
   */
  public String getConfigurationVersion() {
    // Matches DefaultConfiguration.getVersion.
    return "1.00.00";
  }

  /**
   * Initialize the client and/or server.  Connects needed threads to the broadcast node, and create
   * the ID's necessary.  Either one of the Client or Server as appropriate to the type will be
   * started up, and the other one disabled if necessary.  There is no GUI interface available at
   * this point.
   * @param configurationData Configuration data that is stored on the computer.
   * @param serverData Server data which describes the server information.  Never less than 1 byte
   * in length.  The first byte is indicator flags for the data: hexadecimal 0x01 indicates
   * a zone password is set, 0x02 indicates a private node password is set.
   * @return False is returned if the initialization failed.  That is, if this service/client cannot
   * occur for one reason or another, and this cannot be changed when the user changes the
   * configuration (i.e. UDP only available).
   */
  public boolean initializeService(String configurationData, String serverData) {
    // Both strings are stored as given, and success is always reported. The flag byte in
    // serverData is not checked here.
    this.configurationData = configurationData;
    this.serverData = serverData;
    return true;
  }

  /**
   * Close the service temporarily.  This is for when the zone is not active.
   */
  public void closeService() {
  }

  /**
   * Delete the service on the disk.  Currently this only occurs on the server side of the
   * connection.
   */
  public void deleteService() {
  }

  /**
   * Set the API to the client.
   * @param api API to the client.
   */
  public final void setAPI(ServiceAPI api) {
    this.api = api;
  }

  /**
   * Indicates that this Peer Client object should parse incoming network traffic and do something
   * with the information.
   * @param node Broadcast Node.
   * @param data Packet of information (NULL = EOS, NI = Nothing Ready).
   * @return True if the data was processed.
   */
  public boolean parseData(BroadcastNode node, Object data) {
    // The server side default leaves every packet unprocessed, unlike DefaultClient, which returns
    // true.
    return false;
  }

  /**
   * Indicate an inbound ClientThread is created and ready for packet processing.   The data is of
   * the class PeerTreeNode, PeerTreePublish or PeerTreeSubscribe.
   * @param node Broadcast Node.
   * @param threadId Thread ID.
   */
  public void threadAdded(BroadcastNode node, int threadId) {
  }

  /**
   * Indicate an inbound ClientThread is about to be closed and no more packet processing can be
   * done.
   * @param node Broadcast Node.
   * @param threadId Thread ID.
   */
  public void threadRemoved(BroadcastNode node, int threadId) {
  }

  /**
   * The icon that represents the service in the WorkGUI.  It is only needed on the client.
   * @return Icon or null.
   */
  public Icon getConfigurationIcon() {
    // The icon fields are private and only ever null in this class, so all three icon getters
    // return null unless overridden.
    return configurationIcon;
  }

  /**
   * The icon that represents the service when initially creating a zone.  It is only needed on
   * the client.
   * @return Icon or null.
   */
  public Icon getWizardIcon() {
    return wizardIcon;
  }

  /**
   * The icon that will be placed next to the name of the node in the contact window.
   * @return Icon object.
   */
  public Icon getContactIcon() {
    return contactIcon;
  }

  /**
   * A search string that can be applied to display that data.  The resulting response is used
   * to display the contact in the contact information.  The response separator is a ',' (or
   * \<7\>\<0\>,) character in the event of a list.  This is provided only when the contact
   * is selected in the list and the Services GUI is requesting the information.  For a list of
   * data, if \<7\> (7) is the first character it starts a list, terminating when \<0\> (0)
   * is encountered.  For a single request, a single item is being requested.  The search data is
   * performed at server level for the content, so it does not affect the message, etc.
   * @return Content search data.
   */
  public String getContentSearchData() {
    return "";
  }

  /**
   * Get the configuration properties for the service.  This is used to show additional options
   * that are available in the configuration of a particular service.
   * @return Hashtable of the properties for the service.  It contains a PeerPanelProperties object
   * per row.  The properties appear in the display order.
   */
  public Hashtable getProperties() {
    // Null rather than an empty table, so callers must handle a missing properties set.
    return null;
  }

  /**
   * Indicate a resource request is to be processed.  This is immediately after the processGet.
   * @param http HTTPConnect object.
   * @return True if the connection has been processed.
   */
  public boolean processResourceRequest(HTTPConnect http) {
    return false;
  }

  /**
   * Indicate a get request is to be processed.
   * @param http HTTPConnect object.
   * @return True if the connection has been processed.
   */
  public boolean processGet(HTTPConnect http) {
    return false;
  }

  /**
   * Indicate a post request is to be processed.
   * @param http HTTPConnect object.
   * @return True if the connection has been processed.
   */
  public boolean processPost(HTTPConnect http) {
    return false;
  }

  /**
   * Indicate that a resource (images, flash, cookie, etc) is being returned to the Webbrowser.  At
   * this point any response data is being sent on the connection.
   * @param http HTTPConnect object.
   * @param data Data posted to the server.
   * @return True if the resource can be returned to the Webbrowser.
   */
  public boolean sendingResource(HTTPConnect http, String data) {
    // Always allows the resource to be sent.
    return true;
  }

  /**
   * Indicate a non HTTP child thread is being added to the main connection.  A child thread is a
   * peer connection of some sort to a different computer (i.e. a peer to peer/direct chat).
   * @param http HTTPConnect object.
   * @param threadId Child thread id.
   * @param socket Socket handle.
   */
  public void processChildConnection(HTTPConnect http, int threadId, Socket socket) {
  }

  /**
   * Get the support level of the HTTP interface.  Level 1 is the standard level, for backward
   * compatability with older Service APIs.  Level 2 indicates the client is supporting full method
   * call behavior.
   * @return Level 0.
   */
  public int getSupportLevel() {
    // Reports level 0, below the standard level 1 that DefaultHTTPApplication returns.
    return 0;
  }
}
