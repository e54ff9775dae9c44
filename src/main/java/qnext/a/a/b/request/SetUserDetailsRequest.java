/*
 * Wraps a UserTo object with oem, session, private and uid numbers for a user-details update, all
 * nullable, and prints the user through its own toString.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;
import qnext.a.a.b.e.UserTo;

public class SetUserDetailsRequest implements Request {
  private Integer oem;
  private Integer sessionId;
  private Integer privateId;
  private Integer uid;
  private UserTo user;

  public SetUserDetailsRequest() {
    this(null, null, null, null, null);
  }

  /**
   * Parameter order differs from sibling requests: sessionId and privateId come before uid, so
   * copying argument order from another request class shifts values into the wrong fields while
   * still compiling.
   */
  public SetUserDetailsRequest(Integer oem,
                               Integer sessionId,
                               Integer privateId,
                               Integer uid,
                               UserTo user) {
    this.oem = oem;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.uid = uid;
    this.user = user;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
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

  public Integer getUid() {
    return uid;
  }

  public void setUid(Integer uid) {
    this.uid = uid;
  }

  public UserTo getUser() {
    return user;
  }

  public void setUser(UserTo user) {
    this.user = user;
  }

  @Override
  public String toString() {
    // How user appears in logs depends on UserTo's toString, since no LogFormat helper is applied
    // here.
    return "SetUserDetailsRequest{" +
        "oem=" + oem +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", uid=" + uid +
        ", user=" + user +
        '}';
  }
}
