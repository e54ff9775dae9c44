package qnext.protocol.response;

import java.util.List;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds the resource map as a List. Equality and hash depend only on that list, which is stored by
 * reference and not copied.
 */
public class RegisterResourceResponse implements Request {
    private List resourceMap;

    /** C-tor */
    public RegisterResourceResponse() {}

    /**
     *
     * @param resourceMap resource map
     */
    public RegisterResourceResponse(List resourceMap) {
        this.resourceMap = resourceMap;
    }

    /**
     * Returns resource map
     *
     * @return resource map
     */
    public List getResourceMap() {
        return resourceMap;
    }

    /**
     * Sets resource map
     *
     * @param resourceMap resource map to set
     */
    public void setResourceMap(List resourceMap) {
        this.resourceMap = resourceMap;
    }

    /**
     * Returns true if the other object is of the same class with an equal resource map
     *
     * @param other other object
     *
     * @return true if the other object is of the same class with an equal resource map
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Matches the exact class rather than using instanceof, so a subclass instance never
        // equals this one and equals stays symmetric.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        RegisterResourceResponse that = (RegisterResourceResponse) other;
        // Two null maps are equal. A null map never equals a non-null one, not even an empty list.
        // List.equals checks order, so [a, b] differs from [b, a].
        return (resourceMap != null) ? resourceMap.equals(that.resourceMap) : (that.resourceMap == null);
    }

    /**
     * Returns hash code of instance
     *
     * @return hash code of instance
     */
    @Override
    public int hashCode() {
        // A null map hashes to 0, which matches the null case in equals.
        return (resourceMap != null) ? resourceMap.hashCode() : 0;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "RegisterResourceResponse{" 
                + "resourceMap=" + LogFormat.formatResourceMap(resourceMap) 
                + '}';
    }
}
