package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds the users found. equals and hashCode are not overridden, so two instances with equal
 * collections still compare unequal.
 */
public class SearchUsersResponse implements Request {
    private Collection users;

    /** C-tor */
    public SearchUsersResponse() {
        // Passes null on, so a default instance holds no users until setUsers is called.
        this(null);
    }

    /**
     * 
     * @param users found users
     */
    public SearchUsersResponse(Collection users) {
        this.users = users;
    }

    /**
     * Returns found users
     *
     * @return found users
     */
    public Collection getUsers() {
        return users;
    }

    /**
     * Sets found users
     *
     * @param users found users to set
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
        return "SearchUsersResponse{" 
                + "users=" + LogFormat.formatUsers(users) 
                + '}';
    }
}
