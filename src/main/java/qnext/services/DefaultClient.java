package qnext.services;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 *
 * Default implementation of a peer client interface.
 */
public class DefaultClient implements PeerClient {
  /** Client API. */
  protected ClientAPI api = null;
  /** Client UI component. */
  protected JPanel component = null;
  /** Service data. */
  protected PeerServiceDescriptor descriptor = null;
  /** Node in the tree that symbolizes the client. */
  private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
  /** Handle to the broadcast node. */
  protected BroadcastNode broadcastNode = null;

  /**
   * Constructor.
   */
  public DefaultClient() {
  }

  /**
   * Get the node in the tree that represents this client.
   * @return Node.
   */
  public final DefaultMutableTreeNode getNode() {
    // The node is created in a field initializer with this client as its user object, so the tree
    // label comes from toString and therefore getName.
    return node;
  }

  /**
   * The short name of the client.
   * @return Name of the client.
   */
  public String toString() {
    // Subclasses that override getName change the tree label too.
    return getName();
  }

  /**
   * The descriptive name of the configuration service Client.
   * @return Name of the Configuration Service Client.
   */
  public String getName() {
    return "Default Client";
  }

  /**
   * The identification of the service Client (\<6\>\<4\>CLIENT or \<7\>\<4\>SERVER).
   * @return String containing the identification.
   */
  public String getIdentification() {
    // Must stay equal to DefaultServer.getClientIdentification, which pairs this client with its
    // server.
    return "DEFAULTCLIENT";
  }

  /**
   * Version identification for the client.
   * @return String identifying the version.
   */
  public String getVersion() {
    // Matches DefaultServer.getClientVersion.
    return "1.00.00";
  }

  /**
   * Check if the service requires a connection.
   * @return True if a connection is required.
   */
  public boolean requiresConnection() {
    return true;
  }

  /**
   * Check if the service requires a UI Component to operate.  If it does the MinimumSize must be
   * provided by the ClientAPI.
   * @return True to have a component, false to not.
   */
  public boolean requiresComponent() {
    // Returns true while getMinimumSize reports 0 by 0.
    return true;
  }

  /**
   * The minimum dimensions that can be applied to the UI component.
   * @return Minimum size as a Dimension object..
   */
  public Dimension getMinimumSize() {
    return new Dimension(0, 0);
  }

  /**
   * Initialize the client connection thread.
   * @param node Broadcast Node to associate with.
   * @param panel JPanel object to draw interface to (if NullPointerException then no
   * panel was specified).
   * @param service PeerServiceDescriptor describing the service. The user specific data is
   * always at [0] and the other data (i.e. contentData) is given to the
   * service in tab positions [1] and above.
   * @return A false is returned if there is a failure.
   */
  public boolean initializeClient(BroadcastNode node, JPanel panel, PeerServiceDescriptor service) {
    // Stores the references only and always reports success. Nothing is validated, so a null panel
    // is kept as given.
    this.broadcastNode = node;
    this.descriptor = service;
    this.component = panel;
    return true;
  }

  /**
   * Close the client connection thread.
   */
  public void closeClient() {
  }

  /**
   * Set the API to the client.
   * @param api API to the client.
   */
  public final void setAPI(ClientAPI api) {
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
    // The default claims every packet as processed, including the end of stream value.
    // DefaultServer.parseData returns false instead.
    return true;
  }

  /**
   * Indicate an outbound ClientThread is created and ready for packet processing.
   * @param node Broadcast Node.
   * @param destination Destination UID of the data.
   */
  public void threadInitialized(BroadcastNode node, Object destination) {
  }

  /**
   * Indicate an outbound ClientThread is about to be closed and no more packet processing can be
   * done.
   * @param destination Destination UID of the data.
   */
  public void threadClosing(Object destination) {
  }

  /**
   * Indicates the outbound ClientThread could not be created.  Perform whatever options are
   * allowable to notify the recipient.
   * @param destination Destination UID of the data.
   */
  public void threadFailed(Object destination) {
  }

  /**
   * Called when the zone is activated or deactivated, to let the service do any actions required
   * while the state changes.
   * @param activate Activate flag.
   */
  public void zoneActivate(boolean activate) {
  }

  /**
   * Indicate this client service is being held by another client service.
   * @param holdingClient Holding client.
   */
  public void attachingPeerClient(PeerClient holdingClient) {
  }

  /**
   * Indicate this client service is no longer being held by another client service.
   * @param holdingClient Holding client.
   */
  public void detachingPeerClient(PeerClient holdingClient) {
  }

  /**
   * The ability to determine if a service is streamable.  that is, the data is being submitted
   * as int time chunks to another client.  The implementation of this method does nothing but
   * return true, this can act as a stub by any client that wishes to have it be applied in their
   * implementation.
   * @return True if the service is streamable.
   */
  public boolean isStreamable() {
    // Always true. Subclasses that are not streamable must override it.
    return true;
  }

  /**
   * Initialize any registered content search criteria.
   */
  public void initializeSearchCriteria() {
  }
}
