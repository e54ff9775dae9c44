/*
 * Carries a raw Collection of proxies to set for a user, together with the caller identity
 * numbers, and prints the list in toString through LogFormat.formatProxies.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request object used when setting the proxies of a user
 */
public class ProxySetRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * A raw Collection, so element types go unchecked; the caller's collection is kept by reference,
   * not copied.
   */
  private Collection proxyList;

  /**
   * Leaves all five fields null until the setters fill them.
   */
  public ProxySetRequest() {
    this(null, null, null, null, null);
  }

  public ProxySetRequest(Integer oem,
                         Integer uid,
                         Integer sessionId,
                         Integer privateId,
                         Collection proxyList) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.proxyList = proxyList;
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

  public Integer getSessionId() {
    return sessionId;
  }

  public void setSessionId(Integer sessionId) {
    this.sessionId = sessionId;
  }

  public Integer getPrivateId() {
    return privateId;
  }

  public void setPrivateId(Integer privateId) {
    this.privateId = privateId;
  }

  public Collection getProxyList() {
    return proxyList;
  }

  public void setProxyList(Collection proxyList) {
    this.proxyList = proxyList;
  }

  @Override
  public String toString() {
    // Only proxyList goes through a LogFormat helper; the four numbers print as plain text, with
    // null shown as null.
    return "ProxySetRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", proxyList=" + LogFormat.formatProxies(proxyList) +
        '}';
  }
}
