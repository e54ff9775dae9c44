package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds proxy users. equals and hashCode are not overridden, so instances compare by identity even
 * when their collections are equal.
 */
public class GetProxiesResponse implements Request {
    private Collection proxyUsers;

    /** C-tor */
    public GetProxiesResponse() {
        // Passes null on, so a default instance holds no collection until setProxyUsers is called.
        this(null);
    }

    /**
     * 
     * @param proxyUsers proxy users
     */
    public GetProxiesResponse(Collection proxyUsers) {
        this.proxyUsers = proxyUsers;
    }

    /**
     * Returns proxy users
     *
     * @return proxy users
     */
    public Collection getProxyUsers() {
        return proxyUsers;
    }

    /**
     * Sets proxy users
     *
     * @param proxyUsers proxy users to set
     */
    public void setProxyUsers(Collection proxyUsers) {
        this.proxyUsers = proxyUsers;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "GetProxiesResponse{" 
                + "proxyUsers=" + LogFormat.formatUsers(proxyUsers) 
                + '}';
    }
}
