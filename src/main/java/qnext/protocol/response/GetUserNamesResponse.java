package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds users. equals and hashCode are not overridden, so two instances with equal collections
 * still compare unequal.
 */
public class GetUserNamesResponse implements Request {
    private Collection users;

    /** C-tor */
    public GetUserNamesResponse() {
        // Passes null on, so a default instance has no users until setUsers is called.
        this(null);
    }

    /**
     * 
     * @param users users
     */
    public GetUserNamesResponse(Collection users) {
        this.users = users;
    }

    /**
     * Returns users
     *
     * @return users
     */
    public Collection getUsers() {
        return users;
    }

    /**
     * Sets users
     *
     * @param users users to set
     */
    public void setUsers(Collection users) {
        this.users = users;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "GetUserNamesResponse{" 
                + "users=" + LogFormat.formatUsers(users) 
                + '}';
    }
}
