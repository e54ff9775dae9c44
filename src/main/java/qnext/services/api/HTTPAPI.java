package qnext.services.api;

import qnext.client.http.HTTPProcess;

public class HTTPAPI extends BaseAPI {
  /**
   * The HTTP process that is using this API interface.
   */
  private HTTPProcess client = null;

  /**
   * The skin is shared with the caller, not built per process.
   */
  public SkinAPI skin = null;

  /**
   * Constructs a new HTTP API interface.
   */
  public HTTPAPI(HTTPProcess client, SkinAPI skin) {
    this.client = client;
    this.skin = skin;
  }
} // end HTTPAPI
