package qnext.client.user;

import com.zalrelix.utility.Toolbox;

import qnext.client.Qnext;

/**
 * This class stores client-specific information about a specific peer.
 */
public class PeerClientData extends Endpoint {
  // IP Address(es) of this peer.
  private String ipAddress = "0.0.0.0-0:0.0.0.0-0";
  // session id
  private int sessionID = 0;
  // capability flags
  private int flags = 0;
  // support level
  private int supportLevel = 0;
  // status message
  private String statusMessage;
  // flagged for storage
  private boolean flagged = false;

  /**
   * Creates a new endpoint node with the given string representation.
   * 
   * @param endpoint
   *          the address of the endpoint
   * @param port
   *          the endpoint port
   */
  protected PeerClientData(String endpoint, int port) {
    // The status message starts as the localized default until setLevelAndMessage replaces it.
    super(endpoint, port);

    // Set status message.
    statusMessage = Qnext.getString("node.status.message");
  }

  /**
   * Copies information into the given node.
   * 
   * @param endpointX
   *          the endpoint to copy information into
   */
  @Override
  protected void copyTo(Endpoint endpointX) {
    // The target is cast to PeerClientData, so any other Endpoint type throws ClassCastException.
    // The base fields are copied first.
    super.copyTo(endpointX);
    ((PeerClientData) endpointX).ipAddress = ipAddress;
    ((PeerClientData) endpointX).sessionID = sessionID;
    ((PeerClientData) endpointX).flags = flags;
    ((PeerClientData) endpointX).supportLevel = supportLevel;
    ((PeerClientData) endpointX).statusMessage = statusMessage;
    ((PeerClientData) endpointX).flagged = flagged;
  }

  /**
   * Returns a copy of the node.
   * 
   * @return a copy of ourself
   */
  @Override
  protected Endpoint copy() {
    // Create new copy.
    PeerClientData data = new PeerClientData(getName(), getPort());

    // Copy information over.
    copyTo(data);

    // Return the output.
    return data;
  }

  /**
   * Returns the basic IP Address of this client.
   * 
   * @return ip address set
   */
  public String getIpAddress() {
    // Returns the field's initial value until setIpAddress is called.
    return ipAddress;
  }

  /**
   * Sets the basic IP Address of this client.
   * 
   * @param ip
   *          the value to set
   */
  public void setIpAddress(String ip) {
    // An invalid address is only reported, with the port and value. It is still stored, so this
    // setter never rejects input.
    if (!PeerAddress.isValidAddress(ip))
      Toolbox.reportException("Setting Node IP to invalid value: " + getPort() + " - " + ip);

    ipAddress = ip;
  }

  /**
   * Returns if this client has already been flagged for storage.
   * 
   * @return if flagged
   */
  public boolean isFlagged() {
    return flagged;
  }

  /**
   * Sets the flagged status of this client.
   * 
   * @param flag
   *          the status to set
   */
  public void setFlagged(boolean flag) {
    // The flag is carried over by copyTo, so copies keep the storage mark.
    flagged = flag;
  }

  /**
   * Returns the client's session id.
   * 
   * @return session id
   */
  public int getSessionID() {
    return sessionID;
  }

  /**
   * Sets the client's session id.
   * 
   * @param id
   *          the new session id
   */
  public void setSessionID(int id) {
    sessionID = id;
  }

  /**
   * Sets the status info.
   * 
   * @param level
   *          the client's support level
   * @param message
   *          the client's status message
   */
  public void setLevelAndMessage(int level, String message) {
    // Level and message are only ever replaced together.
    supportLevel = level;
    statusMessage = message;
  }

  /**
   * Gets the client's support level.
   * 
   * @return the support level
   * @see #setLevelAndMessage
   */
  public int getSupportLevel() {
    return supportLevel;
  }

  /**
   * Gets the client's status message.
   * 
   * @return the status message of client
   * @see #setLevelAndMessage
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Gets the client application flags.
   * 
   * @return the flags
   */
  public int getFlags() {
    return flags;
  }

  /**
   * Sets the client application flags.
   * 
   * @param flags
   *          the flags to use
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }
}
