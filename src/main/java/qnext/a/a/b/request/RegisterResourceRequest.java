/*
 * Carries a List of local resources to register under a service name for the identified caller. It
 * defines equals and hashCode over every field, including the list, whose own equals decides
 * equality, so both element order and element equality count.
 */
package qnext.a.a.b.request;

import java.util.List;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A request to register a user's local resources under a service name
 */
public class RegisterResourceRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  private String serviceName;
  /**
   * Declared as List rather than Collection, which gives equals and hashCode the
   * position-by-position contract of List. The caller's list is kept by reference, so changing it
   * after a request is put in a hash set changes the hash and can make the request unfindable.
   */
  private List localResourceList;

  /**
   * Empty body, so every field starts null by Java defaults.
   */
  public RegisterResourceRequest() {}

  /**
   * Stores the list reference directly; a null list is accepted and equals only another request
   * whose list is also null.
   */
  public RegisterResourceRequest(Integer oem,
                              Integer uid,
                              Integer sessionId,
                              Integer privateId,
                              String serviceName,
                              List localResourceList) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.serviceName = serviceName;
    this.localResourceList = localResourceList;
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

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public List getLocalResourceList() {
    return localResourceList;
  }

  public void setLocalResourceList(List localResourceList) {
    this.localResourceList = localResourceList;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RegisterResourceRequest other = (RegisterResourceRequest) o;

    // A list holding equal elements in a different order is not equal, since List.equals compares
    // position by position.
    if (localResourceList != null ? !localResourceList.equals(other.localResourceList) : other.localResourceList != null)
      return false;
    if (oem != null ? !oem.equals(other.oem) : other.oem != null) return false;
    if (privateId != null ? !privateId.equals(other.privateId) : other.privateId != null) return false;
    if (serviceName != null ? !serviceName.equals(other.serviceName) : other.serviceName != null) return false;
    if (sessionId != null ? !sessionId.equals(other.sessionId) : other.sessionId != null) return false;
    if (uid != null ? !uid.equals(other.uid) : other.uid != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses 31 as the multiplier and 0 for null; the list contributes its List.hashCode, which
    // changes whenever the list's contents change.
    int result = oem != null ? oem.hashCode() : 0;
    result = 31 * result + (uid != null ? uid.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (privateId != null ? privateId.hashCode() : 0);
    result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
    result = 31 * result + (localResourceList != null ? localResourceList.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Unlike LocateResourceRequest, serviceName prints without quotes here, and the list goes
    // through LogFormat.formatResources.
    return "RegisterResourceRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", serviceName=" + serviceName +
        ", localResourceList=" + LogFormat.formatResources(localResourceList) +
        '}';
  }
}
