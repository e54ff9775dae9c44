package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * Has no fields, so toString always returns the same fixed text.
 */
public class ProxySetResponse implements Request {
    /** C-tor */
    public ProxySetResponse() {}

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "ProxySetResponse{}";
    }
}
