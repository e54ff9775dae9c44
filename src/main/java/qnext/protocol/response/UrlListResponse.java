package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 *
 * A list of urls and a list of update servers
 */
public class UrlListResponse implements Request {
    /**
     * Both collections are nullable, and the no-arg constructor leaves both null.
     */
    private Collection urlList;
    private Collection updateServers;

    /** C-tor */
    public UrlListResponse() {
        this(null, null);
    }

    /**
     * 
     * @param urlList list of urls
     * @param updateServers list of update servers
     */
    public UrlListResponse(Collection urlList, Collection updateServers) {
        // The urls come first, then the update servers. Both are Collection, so swapping the two
        // arguments compiles without any warning.
        this.urlList = urlList;
        this.updateServers = updateServers;
    }

    /**
     * Returns list of urls
     *
     * @return list of urls
     */
    public Collection getUrlList() {
        return urlList;
    }

    /**
     * Sets list of urls
     *
     * @param urlList list of urls to set
     */
    public void setUrlList(Collection urlList) {
        this.urlList = urlList;
    }

    /**
     * Returns list of update servers
     *
     * @return list of update servers
     */
    public Collection getUpdateServers() {
        return updateServers;
    }

    /**
     * Sets list of update servers
     *
     * @param updateServers list of update servers to set
     */
    public void setUpdateServers(Collection updateServers) {
        this.updateServers = updateServers;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Each list is printed by its own LogFormat helper. equals is not overridden, so instances
        // compare by identity.
        return "UrlListResponse{" 
                + "urlList=" + LogFormat.formatUrlList(urlList) 
                + ", updateServers=" + LogFormat.formatUpdateServers(updateServers) 
                + '}';
    }
}
