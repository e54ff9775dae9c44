/*
 * Bundles a trigger key, a raw Collection of recipients, a HashMap named subMap and three Boolean
 * override flags with the caller identity numbers, all nullable. The full constructor takes these
 * ten values in a fixed order, and toString prints every one of them, the recipients and map
 * through their own toString, with no LogFormat helper.
 */
package qnext.a.a.b.request;

import java.util.Collection;
import java.util.HashMap;

import qnext.xml.redirect.core.Request;

/**
 * A request to send the stock message for a trigger key to a collection of recipients
 */
public class SendStockMessageRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  private String triggerKey;
  private Collection recipients;
  /**
   * Typed as the concrete HashMap rather than Map, so callers must pass a HashMap or a subclass of
   * it; the reference is stored, not copied.
   */
  private HashMap subMap;
  /**
   * The three override flags are Boolean objects, so each has three states, true, false and null;
   * unboxing a null one into a boolean would throw NullPointerException.
   */
  private Boolean overrideFromName;
  private Boolean overrideFromEmail;
  private Boolean overrideReplyTo;

  public SendStockMessageRequest() {
    // Ten nulls, one for each field, so every field starts unset.
    this(null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * The last three parameters share the Boolean type and the first four share Integer, so passing
   * them in the wrong order compiles and silently swaps values between fields.
   */
  public SendStockMessageRequest(Integer oem,
                                 Integer uid,
                                 Integer sessionId,
                                 Integer privateId,
                                 String triggerKey,
                                 Collection recipients,
                                 HashMap subMap,
                                 Boolean overrideFromName,
                                 Boolean overrideFromEmail,
                                 Boolean overrideReplyTo) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.triggerKey = triggerKey;
    this.recipients = recipients;
    this.subMap = subMap;
    this.overrideFromName = overrideFromName;
    this.overrideFromEmail = overrideFromEmail;
    this.overrideReplyTo = overrideReplyTo;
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

  public String getTriggerKey() {
    return triggerKey;
  }

  public void setTriggerKey(String triggerKey) {
    this.triggerKey = triggerKey;
  }

  public Collection getRecipients() {
    return recipients;
  }

  public void setRecipients(Collection recipients) {
    this.recipients = recipients;
  }

  public HashMap getSubMap() {
    return subMap;
  }

  public void setSubMap(HashMap subMap) {
    this.subMap = subMap;
  }

  public Boolean getOverrideFromName() {
    return overrideFromName;
  }

  public void setOverrideFromName(Boolean overrideFromName) {
    this.overrideFromName = overrideFromName;
  }

  public Boolean getOverrideFromEmail() {
    return overrideFromEmail;
  }

  public void setOverrideFromEmail(Boolean overrideFromEmail) {
    this.overrideFromEmail = overrideFromEmail;
  }

  public Boolean getOverrideReplyTo() {
    return overrideReplyTo;
  }

  public void setOverrideReplyTo(Boolean overrideReplyTo) {
    this.overrideReplyTo = overrideReplyTo;
  }

  @Override
  public String toString() {
    // recipients and subMap are printed through their own toString, so their whole contents appear
    // in the log, unlike sibling requests that route collections through LogFormat.
    return "SendStockMessageRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", triggerKey='" + triggerKey + '\'' +
        ", recipients=" + recipients +
        ", subMap=" + subMap +
        ", overrideFromName=" + overrideFromName +
        ", overrideFromEmail=" + overrideFromEmail +
        ", overrideReplyTo=" + overrideReplyTo +
        '}';
  }
}
