package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * One entry of the server URL list: id, code, destination, description and OEM id.
 */
public class UrlTo implements ProtocolElement {
    private Integer urlId;
    private String urlCode;
    private String urlDestination;
    private String urlDescription;
    private Integer oemId;

    public UrlTo() {
    }

    public Integer getUrlId() {
        return urlId;
    }

    public void setUrlId(Integer urlId) {
        this.urlId = urlId;
    }

    public String getUrlCode() {
        return urlCode;
    }

    public void setUrlCode(String urlCode) {
        this.urlCode = urlCode;
    }

    public String getUrlDestination() {
        return urlDestination;
    }

    public void setUrlDestination(String urlDestination) {
        this.urlDestination = urlDestination;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public void setUrlDescription(String urlDescription) {
        this.urlDescription = urlDescription;
    }

    public Integer getOemId() {
        return oemId;
    }

    public void setOemId(Integer oemId) {
        this.oemId = oemId;
    }

    @Override
    public String toString() {
        return "UrlTo{" +
            "urlId=" + urlId +
            ", urlCode=" + urlCode +
            ", urlDestination=" + urlDestination +
            ", urlDescription=" + urlDescription +
            ", oemId=" + oemId +
            '}';
    }
}
