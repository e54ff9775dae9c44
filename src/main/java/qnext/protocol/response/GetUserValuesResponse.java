package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds user values. equals and hashCode are not overridden, so instances compare by identity even
 * when their collections are equal.
 */
public class GetUserValuesResponse implements Request {
    private Collection userValues;

    /** C-tor */
    public GetUserValuesResponse() {
        // Passes null on, so a default instance holds no collection until setUserValues is called.
        this(null);
    }

    /**
     * 
     * @param userValues user values
     */
    public GetUserValuesResponse(Collection userValues) {
        this.userValues = userValues;
    }

    /**
     * Returns user values
     *
     * @return user values
     */
    public Collection getUserValues() {
        return userValues;
    }

    /**
     * Sets user values
     *
     * @param userValues user values to set
     */
    public void setUserValues(Collection userValues) {
        this.userValues = userValues;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "GetUserValuesResponse{" 
                + "userValues=" + LogFormat.formatUserValues(userValues) 
                + '}';
    }
}
