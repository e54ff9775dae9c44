package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * Has no fields, so every instance prints the identical fixed string.
 */
public class SendStockMessageResponse implements Request {
    /** C-tor */
    public SendStockMessageResponse() {}

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "SendStockMessageResponse{}";
    }
}
