/*
 * Pairs an oem value with a raw Collection of users to validate and logs the users through
 * LogFormat.formatUsers.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request to validate a collection of users.
 */
public class UserValidateRequest implements Request {
  private Integer oem;
  /**
   * Stored by reference with no element type check, so null and empty collections pass unchanged.
   */
  private Collection users;

  /**
   * Both fields start null.
   */
  public UserValidateRequest() {
    this(null, null);
  }

  public UserValidateRequest(Integer oem, Collection users) {
    this.oem = oem;
    this.users = users;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
  }

  public Collection getUsers() {
    return users;
  }

  public void setUsers(Collection users) {
    this.users = users;
  }

  @Override
  public String toString() {
    return "UserValidateRequest{" +
        "oem=" + oem +
        ", users=" + LogFormat.formatUsers(users) +
        '}';
  }
}
