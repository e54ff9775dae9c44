package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds validated users. equals and hashCode are not overridden, so two instances with equal
 * collections still compare unequal.
 */
public class UserValidateResponse implements Request {
    private Collection validatedUsers;

    /** C-tor */
    public UserValidateResponse() {
        // Passes null on, so a default instance has no users until setValidatedUsers is called.
        this(null);
    }

    /**
     * 
     * @param validatedUsers validated users
     */
    public UserValidateResponse(Collection validatedUsers) {
        this.validatedUsers = validatedUsers;
    }

    /**
     * Returns validated users
     *
     * @return validated users
     */
    public Collection getValidatedUsers() {
        return validatedUsers;
    }

    /**
     * Sets validated users
     *
     * @param validatedUsers validated users to set
     */
    public void setValidatedUsers(Collection validatedUsers) {
        this.validatedUsers = validatedUsers;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "UserValidateResponse{" 
                + "validatedUsers=" + LogFormat.formatUsers(validatedUsers) 
                + '}';
    }
}
