package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

/**
 * Holds a count of unregistered items. Equality and hash depend only on that count.
 */
public class UnregisterResourceResponse implements Request {
    /**
     * This is an Integer, not an int, so null (left by the no-arg constructor) stays distinct from
     * a count of zero.
     */
    private Integer totalUnregistered;

    /** C-tor */
    public UnregisterResourceResponse() {}

    /**
     *
     * @param totalUnregistered total number unregistered
     */
    public UnregisterResourceResponse(Integer totalUnregistered) {
        this.totalUnregistered = totalUnregistered;
    }

    /**
     * Returns total number unregistered
     *
     * @return total number unregistered
     */
    public Integer getTotalUnregistered() {
        return totalUnregistered;
    }

    /**
     * Sets total number unregistered
     *
     * @param totalUnregistered total number unregistered to set
     */
    public void setTotalUnregistered(Integer totalUnregistered) {
        this.totalUnregistered = totalUnregistered;
    }

    /**
     * Returns true if the other object is of the same class with an equal total
     *
     * @param other other object
     *
     * @return true if the other object is of the same class with an equal total
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Matches the exact class, so a subclass instance never compares equal to this type.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        UnregisterResourceResponse that = (UnregisterResourceResponse) other;
        // Integer.equals compares values. Two separately boxed counts of 500 are equal here even
        // though == could be false.
        return (totalUnregistered != null) ? totalUnregistered.equals(that.totalUnregistered) : (that.totalUnregistered == null);
    }

    /**
     * Returns hash code of instance
     *
     * @return hash code of instance
     */
    @Override
    public int hashCode() {
        // An Integer hashes to its value, so 7 hashes to 7. Null hashes to 0, the same as a count
        // of 0. That is allowed, because equal hashes need not mean equal objects.
        return (totalUnregistered != null) ? totalUnregistered.hashCode() : 0;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "UnregisterResourceResponse{totalUnregistered=" + totalUnregistered + '}';
    }
}
