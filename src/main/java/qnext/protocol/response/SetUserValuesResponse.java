package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * Has no fields, so toString always returns the same fixed text.
 */
public class SetUserValuesResponse implements Request {
    /** C-tor */
    public SetUserValuesResponse() {}

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "SetUserValuesResponse{}";
    }
}
