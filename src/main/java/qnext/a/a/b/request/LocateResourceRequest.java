/*
 * Describes a lookup of resources by service name, with a resource id and a result count,
 * alongside the caller identity numbers. It defines value equality: equals and hashCode both use
 * all seven fields, so two requests holding the same values act as one key in a hash map or set.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

/**
 * A request to look up resources registered under a service name
 */
public class LocateResourceRequest implements Request {
  private Integer oem;
  private Integer uid;
  private Integer sessionId;
  private Integer privateId;
  private String serviceName;
  private Integer resourceId;
  private Integer maxResults;

  /**
   * Empty body, so Java's defaults leave every field null, the same state other request classes
   * reach by passing nulls to their full constructor.
   */
  public LocateResourceRequest() {}

  public LocateResourceRequest(Integer oem,
                               Integer uid,
                               Integer sessionId,
                               Integer privateId,
                               String serviceName,
                               Integer resourceId,
                               Integer maxResults) {
    this.oem = oem;
    this.uid = uid;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.serviceName = serviceName;
    this.resourceId = resourceId;
    this.maxResults = maxResults;
  }

  /**
   * maxResults is not checked; null, zero or negative values are kept unchanged.
   */
  public Integer getMaxResults() {
    return maxResults;
  }

  public void setMaxResults(Integer maxResults) {
    this.maxResults = maxResults;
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

  public Integer getResourceId() {
    return resourceId;
  }

  public void setResourceId(Integer resourceId) {
    this.resourceId = resourceId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain LocateResourceRequest, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;

    LocateResourceRequest other = (LocateResourceRequest) o;

    // Each line treats two nulls as equal and a single null as unequal; the field order here
    // differs from hashCode but does not change the result.
    if (maxResults != null ? !maxResults.equals(other.maxResults) : other.maxResults != null) return false;
    if (oem != null ? !oem.equals(other.oem) : other.oem != null) return false;
    if (privateId != null ? !privateId.equals(other.privateId) : other.privateId != null) return false;
    if (resourceId != null ? !resourceId.equals(other.resourceId) : other.resourceId != null) return false;
    if (serviceName != null ? !serviceName.equals(other.serviceName) : other.serviceName != null) return false;
    if (sessionId != null ? !sessionId.equals(other.sessionId) : other.sessionId != null) return false;
    if (uid != null ? !uid.equals(other.uid) : other.uid != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each field in with a multiplier of 31, using 0 for null; with oem set to 1 and every
    // other field null the result is 1 times 31 six times, 887503681. Any field used here must
    // also be compared in equals, or equal objects could land in different hash buckets.
    int result = oem != null ? oem.hashCode() : 0;
    result = 31 * result + (uid != null ? uid.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (privateId != null ? privateId.hashCode() : 0);
    result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
    result = 31 * result + (resourceId != null ? resourceId.hashCode() : 0);
    result = 31 * result + (maxResults != null ? maxResults.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // serviceName is printed in quotes while the Integer fields are not.
    return "LocateResourceRequest{" +
        "oem=" + oem +
        ", uid=" + uid +
        ", sessionId=" + sessionId +
        ", privateId=" + privateId +
        ", serviceName='" + serviceName + '\'' +
        ", resourceId=" + resourceId +
        ", maxResults=" + maxResults +
        '}';
  }
}
