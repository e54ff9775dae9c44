package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * A proxy a user offers: its uid and the detected and reported addresses with the port.
 */
public class ProxyTo implements ProtocolElement {
    private Integer uid;
    private String detectedIp;
    private String reportedIp;
    private Integer port;

    public ProxyTo() {
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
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

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "ProxyTo{" +
            "uid=" + uid +
            ", detectedIp=" + detectedIp +
            ", reportedIp=" + reportedIp +
            ", port=" + port +
            '}';
    }
}
