/*
 * Holds the inputs for an account-creation call as nullable fields, set through either constructor
 * or the setters, and renders them for logs in toString, where the password goes through
 * LogFormat.mask instead of being printed as is.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request to create an account for a user.
 */
public class CreateAccountRequest implements Request {
  /**
   * Integer rather than int, so every field here can be null, and the no-argument constructor
   * leaves all five null.
   */
  private Integer oem;
  private String userName;
  private String password;
  private String reportedIp;
  private String detectedIp;

  /**
   * Delegates to the full constructor with all nulls, so every field starts unset and is filled
   * later through the setters.
   */
  public CreateAccountRequest() {
    this(null, null, null, null, null);
  }

  public CreateAccountRequest(Integer oem,
                              String userName,
                              String password,
                              String reportedIp,
                              String detectedIp) {
    this.oem = oem;
    this.userName = userName;
    this.password = password;
    this.reportedIp = reportedIp;
    this.detectedIp = detectedIp;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getReportedIp() {
    return reportedIp;
  }

  public void setReportedIp(String reportedIp) {
    this.reportedIp = reportedIp;
  }

  public String getDetectedIp() {
    return detectedIp;
  }

  public void setDetectedIp(String detectedIp) {
    this.detectedIp = detectedIp;
  }

  @Override
  public String toString() {
    // The password is the only field passed through LogFormat.mask; the other values, including
    // both IP strings, are concatenated as they stand, and a null one prints as the text null.
    return "CreateAccountRequest{" +
        "oem=" + oem +
        ", userName='" + userName + '\'' +
        ", password='" + LogFormat.mask(password) + '\'' +
        ", reportedIp='" + reportedIp + '\'' +
        ", detectedIp='" + detectedIp + '\'' +
        '}';
  }
}
