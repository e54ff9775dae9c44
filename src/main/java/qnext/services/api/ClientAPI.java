package qnext.services.api;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.user.ServiceNode;
import qnext.client.zone.PeerLinkParser;
import qnext.client.zone.ZoneExtension;

public final class ClientAPI extends CommonAPI {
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
   * A reference to the server extension this API interface is communicating
   * with.
   */
  private ZoneExtension zone = null;

  /**
   * Takes the skin from the zone owner's server, so zone must not be null.
   */
  public ClientAPI(ZoneExtension zone) {
    this.zone = zone;
    this.skin = new SkinAPI(zone.getZoneOwner().getContext());
  }

  /**
   * With this constructor zone stays null, so methods that read the zone (active state, instance
   * data, parameters, primary service) cannot be used.
   */
  public ClientAPI(QnextServer server) {
    this.skin = new SkinAPI(server);
  }

  // ----------------------------------------------------------------
  // Thread for direct contact with the service
  // ----------------------------------------------------------------

  public Object getUserObject(BroadcastNode node) {
    return node.getUserObject();
  }

  /**
   * The node's parser must be a PeerLinkParser or the cast throws. The result is whatever
   * dispatchObject reports.
   */
  public boolean createThread(BroadcastNode node, Object obj) {
    return ((PeerLinkParser) node.peerThread.getParser()).dispatchObject(obj);
  }

  public int getActiveThreadID(BroadcastNode node) {
    return node.getActiveThreadID();
  }

  public String getActiveThreadName(BroadcastNode node) {
    return node.getActiveThreadName();
  }

  // ----------------------------------------------------------------
  // Activation state of the zone
  // ----------------------------------------------------------------

  public boolean getActiveState() {
    return zone.isActivated();
  }

  // ----------------------------------------------------------------
  // UDP functionality
  // ----------------------------------------------------------------

  /**
   * Retrieves the UDP manager, allowing this service to communicate using UDP
   * traffic.
   *
   * @return the manager used to send UDP packets
   */
  public UDPAPI getUDPManager() {
    return server.udpListener.api;
  }

  // ----------------------------------------------------------------
  // Instance storage and retrieval methods
  // ----------------------------------------------------------------

  private String buildInstanceKey(PeerServiceDescriptor peerService) {
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(zone.getZoneId());
    buffer.append(":");
    buffer.append(zone.getZoneData().getName());
    buffer.append(":");
    buffer.append(zone.getZoneData().getUid());
    buffer.append(":");
    buffer.append(peerService.getClientName());
    buffer.append(":");
    buffer.append(peerService.getLocalID());
    return buffer.toString();
  }

  public Object getInstanceData(PeerServiceDescriptor peerService) {
    return zone.getClient().getPersistentStore().getCookie(buildInstanceKey(peerService));
  }

  /**
   * Writes under the same key that getInstanceData reads, so both must run against the same zone
   * and descriptor.
   */
  public boolean setInstanceData(PeerServiceDescriptor peerService, Object data) {
    return zone.getClient().getPersistentStore().setCookie(buildInstanceKey(peerService), data, true);
  }

  public String getParam(String name) {
    return zone.getSearchValue(name);
  }

  // ----------------------------------------------------------------
  // Determines whether or not the zone is the primary service
  // ----------------------------------------------------------------

  public boolean isPrimaryService(PeerServiceDescriptor peerService) {
    // False when the zone reports no active service; otherwise only the local ids are compared.
    ServiceNode sn = zone.getZoneData().findActiveService(zone.getZoneOwner().getContext(), true);
    if (sn != null) {
      return peerService.getLocalID() == sn.getLocalId();
    }
    return false;
  }
} // end ClientAPI
