package qnext.protocol.response;

import java.util.List;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds search results as a List. Equality and hash depend only on that list, which is stored by
 * reference.
 */
public class SearchResourceResponse implements Request {
    private List resources;

    /** C-tor */
    public SearchResourceResponse() {}

    /**
     *
     * @param resources list of resources
     */
    public SearchResourceResponse(List resources) {
        this.resources = resources;
    }

    /**
     * Returns list of resources
     *
     * @return list of resources
     */
    public List getResources() {
        return resources;
    }

    /**
     * Sets list of resources
     *
     * @param resources list of resources to set
     */
    public void setResources(List resources) {
        this.resources = resources;
    }

    /**
     * Returns true if the other object is of the same class with equal resources
     *
     * @param other other object
     *
     * @return true if the other object is of the same class with equal resources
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

        SearchResourceResponse that = (SearchResourceResponse) other;
        // List.equals compares element by element in order, so [a, b] and [b, a] are unequal,
        // while two null lists are equal.
        return (resources != null) ? resources.equals(that.resources) : (that.resources == null);
    }

    /**
     * Returns hash code of instance
     *
     * @return hash code of instance
     */
    @Override
    public int hashCode() {
        // A null list hashes to 0. Otherwise the hash comes from List.hashCode, which changes if
        // the list is modified after the response is used as a map key.
        return (resources != null) ? resources.hashCode() : 0;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "SearchResourceResponse{" 
                + "resources=" + LogFormat.formatResources(resources) 
                + '}';
    }
}
