package qnext.protocol.response;

import java.util.List;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds located users as a List. Equality and hash depend only on that list.
 */
public class LocateResourceResponse implements Request {
    private List users;

    /** C-tor */
    public LocateResourceResponse() {}

    /**
     *
     * @param users located users
     */
    public LocateResourceResponse(List users) {
        this.users = users;
    }

    /**
     * Returns located users
     *
     * @return located users
     */
    public List getUsers() {
        return users;
    }

    /**
     * Sets located users
     *
     * @param users located users to set
     */
    public void setUsers(List users) {
        this.users = users;
    }

    /**
     * Returns true if the other object is of the same class with equal users
     *
     * @param other other object
     *
     * @return true if the other object is of the same class with equal users
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Matches the exact class, so a subclass instance never equals this type and equals stays
        // symmetric.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        LocateResourceResponse that = (LocateResourceResponse) other;
        // List.equals checks order, so the same users in a different order make two responses
        // unequal. Two null lists are equal.
        return (users != null) ? users.equals(that.users) : (that.users == null);
    }

    /**
     * Returns hash code of instance
     *
     * @return hash code of instance
     */
    @Override
    public int hashCode() {
        // A null list hashes to 0, which is consistent with two null lists being equal.
        return (users != null) ? users.hashCode() : 0;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "LocateResourceResponse{" 
                + "users=" + LogFormat.formatUsers(users) 
                + '}';
    }
}
