package qnext.services.api;

import qnext.client.server.QnextServer;

/**
 * The API interface for all configuration zones hosted by the primary client.
 */
public final class ConfigurationAPI extends BaseAPI {
  /**
   * The resource API interface, allowing for resources within the configuration
   * to be loaded.
   */
  public ResourceAPI resource = new ResourceAPI();

  /**
   * A collection of standard icons for the service to use whenever possible.
   * Using these icons allow the client to change their look depending on the skin
   * the user is currently using.
   */
  public SkinAPI skin = null;

  /**
   * Constructs a new configuration API interface.
   * 
   * @param server
   *          The client we are working with
   */
  public ConfigurationAPI(QnextServer server) {
    // The server goes to the base API first so inherited methods can reach it. The skin is built
    // from the same server.
    super.setServer(server);
    this.skin = new SkinAPI(server);
  }
} // end ConfigurationAPI
