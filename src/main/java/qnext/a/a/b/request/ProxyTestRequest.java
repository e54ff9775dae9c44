/*
 * Holds what a proxy connection test needs: oem, uid, a detected IP string, a port and a message,
 * all nullable. Unlike most sibling requests it carries no session or private id.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

/**
 * A request object used when testing a proxy connection.
 */
public class ProxyTestRequest implements Request {
  private Integer oem;
  private Integer uid;
  private String detectedIp;
  /**
   * The port is a nullable Integer with no range check, so values outside 0 to 65535 are stored
   * unchanged.
   */
  private Integer port;
  private String message;

  public ProxyTestRequest() {
    this(null, null, null, null, null);
  }

  public ProxyTestRequest(Integer oem,
                          Integer uid,
                          String detectedIp,
                          Integer port,
                          String message) {
    this.oem = oem;
    this.uid = uid;
    this.detectedIp = detectedIp;
    this.port = port;
    this.message = message;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
  }

  public Integer getUid() {
    return uid;
  }

  public void setUid(Integer uid) {
    this.uid = uid;
  }

  public String getDetectedIp() {
    return detectedIp;
  }

  public void setDetectedIp(String detectedIp) {
    this.detectedIp = detectedIp;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    // Every field, message included, is printed as it stands, since this class uses no LogFormat
    // helper.
    return "ProxyTestRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", detectedIp='" + detectedIp + '\'' +
        ", port=" + port +
        ", message='" + message + '\'' +
        '}';
  }
}
