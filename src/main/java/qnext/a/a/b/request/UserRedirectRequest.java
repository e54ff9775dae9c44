/*
 * Collects the caller identity numbers, a raw Collection of uids and two IP strings, one detected
 * and one reported, into one request object. toString prints the uid list through
 * LogFormat.formatUids and the IPs as quoted text.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class UserRedirectRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * A raw Collection of uids stored by reference; duplicates, a null or an empty collection are
   * not rejected here.
   */
  private Collection uidList;
  /**
   * detectedIp and reportedIp are plain Strings with no format check, and nothing here compares
   * one with the other.
   */
  private String detectedIp;
  private String reportedIp;

  public UserRedirectRequest() {
    this(null, null, null, null, null, null, null);
  }

  /**
   * The two IP strings come last with detectedIp before reportedIp, the reverse of
   * CreateAccountRequest; since both are String, swapping them still compiles.
   */
  public UserRedirectRequest(Integer oem,
                             Integer uid,
                             Integer sessionId,
                             Integer privateId,
                             Collection uidList,
                             String detectedIp,
                             String reportedIp) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.uidList = uidList;
    this.detectedIp = detectedIp;
    this.reportedIp = reportedIp;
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

  public Collection getUidList() {
    return uidList;
  }

  public void setUidList(Collection uidList) {
    this.uidList = uidList;
  }

  public String getDetectedIp() {
    return detectedIp;
  }

  public void setDetectedIp(String detectedIp) {
    this.detectedIp = detectedIp;
  }

  public String getReportedIp() {
    return reportedIp;
  }

  public void setReportedIp(String reportedIp) {
    this.reportedIp = reportedIp;
  }

  @Override
  public String toString() {
    // A null IP prints as null inside quotes, which looks the same as a string holding that text.
    return "UserRedirectRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", uidList=" + LogFormat.formatUids(uidList) +
        ", detectedIp='" + detectedIp + '\'' +
        ", reportedIp='" + reportedIp + '\'' +
        '}';
  }
}
