package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds webmail contacts. equals and hashCode are not overridden, so two instances with equal
 * collections still compare unequal.
 */
public class GetWebmailContactsResponse implements Request {
    private Collection contacts;

    /** C-tor */
    public GetWebmailContactsResponse() {
        // Passes null on, so a default instance has no contacts until setContacts is called.
        this(null);
    }

    /**
     * 
     * @param contacts webmail contacts
     */
    public GetWebmailContactsResponse(Collection contacts) {
        this.contacts = contacts;
    }

    /**
     * Returns webmail contacts
     *
     * @return webmail contacts
     */
    public Collection getContacts() {
        return contacts;
    }

    /**
     * Sets webmail contacts
     *
     * @param contacts webmail contacts to set
     */
    public void setContacts(Collection contacts) {
        this.contacts = contacts;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "GetWebmailContactsResponse{" 
                + "contacts=" + LogFormat.formatUsers(contacts) 
                + '}';
    }
}
