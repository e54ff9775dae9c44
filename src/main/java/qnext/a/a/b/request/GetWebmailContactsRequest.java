/*
 * Pairs the caller's identity numbers with a login name, password and service string for a webmail
 * account, all as nullable fields set by constructor or setters. Its toString masks the password
 * through LogFormat.mask while printing the login name and service as plain quoted text.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request to access the webmail contacts for a given user based on the credentials
 * for their webmail account
 */
public class GetWebmailContactsRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  /**
   * loginName, password and webmailService are held separately from the uid, sessionId and
   * privateId numbers; nothing here links or checks them against each other.
   */
  private String loginName;
  private String password;
  private String webmailService;

  /**
   * Passes seven nulls in the order the full constructor declares its parameters, so every field
   * starts unset.
   */
  public GetWebmailContactsRequest() {
    this(null, null, null, null, null, null, null);
  }

  /**
   * Parameter order matters: the three String arguments come last, loginName then password then
   * webmailService, and swapping two of them still compiles.
   */
  public GetWebmailContactsRequest(Integer oem,
                                   Integer uid,
                                   Integer sessionId,
                                   Integer privateId,
                                   String loginName,
                                   String password,
                                   String webmailService) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.loginName = loginName;
    this.password = password;
    this.webmailService = webmailService;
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

  public String getLoginName() {
    return loginName;
  }

  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getWebmailService() {
    return webmailService;
  }

  public void setWebmailService(String webmailService) {
    this.webmailService = webmailService;
  }

  @Override
  public String toString() {
    // A null password is still handed to LogFormat.mask, so how null is shown depends on that
    // method.
    return "GetWebmailContactsRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", loginName='" + loginName + '\'' +
        ", password='" + LogFormat.mask(password) + '\'' +
        ", webmailService='" + webmailService + '\'' +
        '}';
  }
}
