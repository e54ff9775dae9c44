package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 *
 * Return validation status
 */
public class WebSessionValidateResponse implements Request {
    /**
     * This is a Boolean, so the null left by the no-arg constructor stays distinct from false.
     * Null means neither valid nor invalid.
     */
    private Boolean valid;

    /** C-tor */
    public WebSessionValidateResponse() {
        this(null);
    }

    /**
     * 
     * @param valid true if session information valid
     */
    public WebSessionValidateResponse(Boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns true if session information valid
     *
     * @return true if session information valid
     */
    public Boolean getValid() {
        // Unboxing this value in a condition throws NullPointerException when it is unset.
        return valid;
    }

    /**
     * Sets true if session information valid
     *
     * @param valid true if session information valid to set
     */
    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "WebSessionValidateResponse{" 
                + "valid=" + valid 
                + '}';
    }
}
