package qnext.client.proxy;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

/**
 * Internal proxy settings model object. This is to be treated as a simple
 * value object; it contains the password information in plain text form.
 */
public class ProxySettings implements Cloneable {
  private boolean active = false;
  private boolean authenticate = false;
  private String host = "";
  private int port = 0;
  private String username = "";
  private String password = "";
  private String ntlmHost = "";
  private String ntlmDomain = "";
  private int proxyType = 0;
  private int upnp = 0;
  private int tcpPort = 5235;
  private int udpPort = 5237;
  private boolean httpMonitor = true;
  private int outgoing = 0;
  private String localMask = "255.255.255.0";
  private String externalMask = "255.255.255.255";

  public ProxySettings copy() {
    try {
      return (ProxySettings)this.clone();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Set the mask for the local IP address when generating a client key.
   */
  public void setLocalMask(String value) {
    localMask = value;
  }

  /**
   * The mask for the local IP address when generating a client key.
   */
  public String getLocalMask() {
    return localMask;
  }

  /**
   * Set the mask for the <bold>external</bold> IP address.
   */
  public void setExternalMask(String value) {
    externalMask = value;
  }

  /**
   * The mask for the <bold>external</bold> IP address.
   */
  public String getExternalMask() {
    return externalMask;
  }

  /**
   * Set the type  of proxy to use.
   */
  public void setProxyType(int value) {
    proxyType = value;
  }

  /**
   * The type of proxy to use.
   */
  public int getProxyType() {
    return proxyType;
  }

  /**
   * Set the active state of this proxy setting.
   */
  public void setActive(boolean value) {
    active = value;
  }

  /**
   * Get the active state of this proxy setting.
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Set whether the proxy needs authorization or not.
   */
  public void setAuthenticate(boolean value) {
    authenticate = value;
  }

  /**
   * Returns true if the proxy needs authorization.
   */
  public boolean isAuthenticate() {
    return authenticate;
  }

  /**
   * Set the host name or IP address of the proxy.
   */
  public void setHost(String value) {
    host = value;
  }

  /**
   * Get the host name or IP address of the proxy.
   */
  public String getHost() {
    return host;
  }

  /**
   * Set the port of the proxy.
   */
  public void setPort(int value) {
    port = value;
  }

  /**
   * Get the port of the proxy.
   */
  public int getPort() {
    return port;
  }

  /**
   * Set the user name to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public void setUsername(String value) {
    username = value;
  }

  /**
   * Get the user name to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public String getUsername() {
    return username;
  }

  /**
   * Set the user password to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public void setPassword(String value) {
    password = value;
  }

  /**
   * Get the user password to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public String getPassword() {
    return password;
  }

  /**
   * Set the NTLM authentication host.
   */
  public void setNtlmHost(String value) {
    ntlmHost = value;
  }

  /**
   * Get the NTLM authentication host.
   */
  public String getNtlmHost() {
    return ntlmHost;
  }

  /**
   * Set the NTLM authentication domain.
   */
  public void setNtlmDomain(String value) {
    ntlmDomain = value;
  }

  /**
   * Get the NTLM authentication domain.
   */
  public String getNtlmDomain() {
    return ntlmDomain;
  }

  /**
   * Set the outgoing setting.
   */
  public void setOutgoing(int value) {
    outgoing = value;
  }

  /**
   * Get the outgoing setting.
   */
  public int getOutgoing() {
    return outgoing;
  }

  /**
   * Get the indication of whether to use UPnP.
   */
  public int getUpnp() {
    return upnp;
  }

  /**
   * Set whether to use UPnP.
   */
  public void setUpnp(int value) {
    this.upnp = value;
  }
  
  /**
   * Get the port number to use for TCP connections.
   */
  public int getTcpPort() {
    return tcpPort;
  }
  
  /**
   * Set the port number to use for the TCP connection.
   */
  public void setTcpPort(int value) {
    tcpPort = value;
  }

  /**
   * Get the port number to use for UDP connections.
   */
  public int getUdpPort() {
    return udpPort;
  }

  /**
   * Set the port number to use for the UDP connection.
   */
  public void setUdpPort(int value) {
    udpPort = value;
  }

  /**
   * Get the state of the HTTP redirection monitor option.
   */
  public boolean isHttpMonitor() {
    return httpMonitor;
  }

  /**
   * Set the state of the HTTP redirection monitor option.
   */
  public void setHttpMonitor(boolean value) {
    httpMonitor = value;
  }
  
  /**
   * Encrypts the password with the client key and returns it hex-encoded
   * with the encoded prefix. Returns null on failure. This method is for
   * internal use only.
   */
  protected String getEncodedPassword() {
    System.getSecurityManager().checkPermission(new QnextPermission("getEncodedPassword"));
    try {
      byte [] encryptedData = Toolbox.encryptData(getPassword().getBytes(), ProxyAuthenticator.getInstance().getClientKey());
      return ProxyAuthenticator.ENCODED_PREFIX + BitStream.encodeHexString(encryptedData);
    }
    catch (Exception e) {
      return null;
    }
  }
}
