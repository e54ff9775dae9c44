package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * Holds no data, and every instance prints the same constant string.
 */
public class SendFeedbackResponse implements Request {
    /** C-tor */
    public SendFeedbackResponse() {}

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "SendFeedbackResponse{}";
    }
}
