package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

/**
 * A request object used to query for the version list for an OEM and OS
 */
public class VersionListRequest implements Request {
  private Integer oem;
  private String osInfo;

  /**
   * The no-argument constructor leaves both fields null until the setters are called.
   */
  public VersionListRequest() {}

  /**
   * Both values are stored as given; neither is checked for null.
   */
  public VersionListRequest(Integer oem, String osInfo) {
    this.oem = oem;
    this.osInfo = osInfo;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
  }

  @Override
  public String toString() {
    return "VersionListRequest{" +
        "oem=" + oem +
        "osInfo=" + osInfo +
        '}';
  }

  public String getOsInfo() {
    return osInfo;
  }
  public void setOsInfo(String osInfo) {
    this.osInfo = osInfo;
  }
}
