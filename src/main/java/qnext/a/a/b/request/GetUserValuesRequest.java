/*
 * Bundles the caller identity numbers with a raw Collection of value keys for a lookup, and logs
 * them through toString with the keys formatted by LogFormat.formatKeys.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request to get the values stored for a user under the given keys
 */
public class GetUserValuesRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * A raw Collection with no element type, so nothing here checks what the keys are; the reference
   * passed in is stored as is, so later changes the caller makes to that collection show through
   * the getter.
   */
  private Collection valueKeys;
  
  /**
   * All five fields begin null when this constructor is used.
   */
  public GetUserValuesRequest() {
    this(null, null, null, null, null);
  }

  public GetUserValuesRequest(Integer oem,
                              Integer uid,
                              Integer sessionId,
                              Integer privateId,
                              Collection valueKeys) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.valueKeys = valueKeys;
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

  public Collection getValueKeys() {
    return valueKeys;
  }

  public void setValueKeys(Collection valueKeys) {
    this.valueKeys = valueKeys;
  }

  @Override
  public String toString() {
    // Only the keys go through LogFormat.formatKeys; the four Integer fields print directly.
    return "GetUserValuesRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", valueKeys=" + LogFormat.formatKeys(valueKeys) +
        '}';
  }
}
