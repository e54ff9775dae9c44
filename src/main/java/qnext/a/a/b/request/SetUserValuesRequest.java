/*
 * Holds a raw Collection of user values to store for the identified caller, along with oem, uid,
 * session and private id, and logs the values through LogFormat.formatValues.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class SetUserValuesRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * A raw Collection stored by reference; its element type is not checked here, and a null or
   * empty collection is accepted as is.
   */
  private Collection userValues;

  /**
   * Starts with all five fields null.
   */
  public SetUserValuesRequest() {
    this(null, null, null, null, null);
  }

  public SetUserValuesRequest(Integer oem,
                              Integer uid,
                              Integer sessionId,
                              Integer privateId,
                              Collection userValues) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.userValues = userValues;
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

  public Collection getUserValues() {
    return userValues;
  }

  public void setUserValues(Collection userValues) {
    this.userValues = userValues;
  }

  @Override
  public String toString() {
    // Only userValues is passed through a LogFormat helper; the numeric fields print directly,
    // with null shown as the text null.
    return "SetUserValuesRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", userValues=" + LogFormat.formatValues(userValues) +
        '}';
  }

}
