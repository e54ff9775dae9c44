package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds a collection of jars, which is null by default. equals and hashCode are not overridden, so
 * comparison is by identity.
 */
public class VersionListResponse implements Request {
    private Collection jars;

    /** C-tor */
    public VersionListResponse() {
        this(null);
    }

    /**
     * 
     * @param jars jars
     */
    public VersionListResponse(Collection jars) {
        this.jars = jars;
    }

    /**
     * Returns jars
     *
     * @return jars
     */
    public Collection getJars() {
        return jars;
    }

    /**
     * Sets jars
     *
     * @param jars jars to set
     */
    public void setJars(Collection jars) {
        this.jars = jars;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // The jars are printed through LogFormat.formatJars rather than the collection's own
        // toString.
        return "VersionListResponse{" 
                + "jars=" + LogFormat.formatJars(jars) 
                + '}';
    }
}
