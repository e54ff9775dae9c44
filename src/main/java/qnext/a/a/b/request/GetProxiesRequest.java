/*
 * Carries the numeric inputs of a proxy query as five nullable Integer values, set through the
 * full constructor or setters, and prints them all unmasked in toString.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

/**
 * A request object used to query for proxies
 */
public class GetProxiesRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * No range is checked here, so a zero, negative or null count passes through unchanged to
   * whatever reads the request.
   */
  private Integer numProxies;

  /**
   * Chains to the five-argument constructor with nulls, so a caller that uses only setters starts
   * with every field null.
   */
  public GetProxiesRequest() {
    this(null, null, null, null, null);
  }

  public GetProxiesRequest(Integer oem,
                           Integer uid,
                           Integer sessionId,
                           Integer privateId,
                           Integer numProxies) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.numProxies = numProxies;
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

  public Integer getNumProxies() {
    return numProxies;
  }

  public void setNumProxies(Integer numProxies) {
    this.numProxies = numProxies;
  }

  @Override
  public String toString() {
    // String concatenation turns each null Integer into the text null, so this does not throw when
    // fields are unset.
    return "GetProxiesRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", numProxies=" + numProxies +
        '}';
  }
}
