package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * The flag is a Boolean, so it has three states: true, false, or null when unset, which the no-arg
 * constructor produces.
 */
public class ProxyTestResponse implements Request {
    private Boolean isProxyRequired;

    /** C-tor */
    public ProxyTestResponse() {
        this(null);
    }

    /**
     * 
     * @param isProxyRequired whether a proxy is required
     */
    public ProxyTestResponse(Boolean isProxyRequired) {
        this.isProxyRequired = isProxyRequired;
    }

    /**
     * Returns whether a proxy is required
     *
     * @return whether a proxy is required
     */
    public Boolean getProxyRequired() {
        // Testing this value directly in a condition throws NullPointerException when it was never
        // set.
        return isProxyRequired;
    }

    /**
     * Sets whether a proxy is required
     *
     * @param isProxyRequired whether a proxy is required
     */
    public void setProxyRequired(Boolean isProxyRequired) {
        this.isProxyRequired = isProxyRequired;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "ProxyTestResponse{" 
                + "isProxyRequired=" + isProxyRequired 
                + '}';
    }
}
