package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 *
 * Flags, pulse interval and contact list of a user redirect
 */
public class UserRedirectResponse implements Request {
    /**
     * The flags are Boolean rather than boolean, so each one may be null. A caller that unboxes
     * one, for example inside an if, gets a NullPointerException when it is null.
     */
    private Boolean restart;
    private Boolean shutdown;
    private Boolean updatesAvailable;
    private Boolean updatesRequired;
    private Boolean ipChanged;
    /**
     * Also nullable. No range check is applied, so a zero or negative interval is stored as given.
     */
    private Integer pulseInterval;
    private Collection contactList;

    /** C-tor */
    public UserRedirectResponse() {
        // Every field starts null, including contactList. An unset default therefore looks the
        // same as a value that was never supplied.
        this(null, null, null, null, null, null, null);
    }

    /**
     * 
     * @param restart restart flag
     * @param shutdown shutdown flag
     * @param updatesAvailable updates available flag
     * @param updatesRequired updates required flag
     * @param ipChanged ip changed flag
     * @param pulseInterval pulse interval
     * @param contactList contact list
     */
    public UserRedirectResponse(Boolean restart, 
            Boolean shutdown, 
            Boolean updatesAvailable, 
            Boolean updatesRequired, 
            Boolean ipChanged, 
            Integer pulseInterval, 
            Collection contactList) {
        // Arguments are stored in parameter order: the five flags, then the pulse interval, then
        // the contact list. Swapping two Boolean arguments still compiles, so keep call sites in
        // this order.
        this.restart = restart;
        this.shutdown = shutdown;
        this.updatesAvailable = updatesAvailable;
        this.updatesRequired = updatesRequired;
        this.ipChanged = ipChanged;
        this.pulseInterval = pulseInterval;
        this.contactList = contactList;
    }

    /**
     * Returns restart flag
     *
     * @return restart flag
     */
    public Boolean getRestart() {
        return restart;
    }

    /**
     * Sets restart flag
     *
     * @param restart restart flag to set
     */
    public void setRestart(Boolean restart) {
        this.restart = restart;
    }

    /**
     * Returns shutdown flag
     *
     * @return shutdown flag
     */
    public Boolean getShutdown() {
        return shutdown;
    }

    /**
     * Sets shutdown flag
     *
     * @param shutdown shutdown flag to set
     */
    public void setShutdown(Boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * Returns updates available flag
     *
     * @return updates available flag
     */
    public Boolean getUpdatesAvailable() {
        return updatesAvailable;
    }

    /**
     * Sets updates available flag
     *
     * @param updatesAvailable updates available flag to set
     */
    public void setUpdatesAvailable(Boolean updatesAvailable) {
        this.updatesAvailable = updatesAvailable;
    }

    /**
     * Returns updates required flag
     *
     * @return updates required flag
     */
    public Boolean getUpdatesRequired() {
        return updatesRequired;
    }

    /**
     * Sets updates required flag
     *
     * @param updatesRequired updates required flag to set
     */
    public void setUpdatesRequired(Boolean updatesRequired) {
        this.updatesRequired = updatesRequired;
    }

    /**
     * Returns ip changed flag
     *
     * @return ip changed flag
     */
    public Boolean getIpChanged() {
        return ipChanged;
    }

    /**
     * Sets ip changed flag
     *
     * @param ipChanged ip changed flag to set
     */
    public void setIpChanged(Boolean ipChanged) {
        this.ipChanged = ipChanged;
    }

    /**
     * Returns contact list
     *
     * @return contact list
     */
    public Collection getContactList() {
        return contactList;
    }

    /**
     * Sets contact list
     *
     * @param contactList contact list to set
     */
    public void setContactList(Collection contactList) {
        // The collection is stored by reference, not copied. Later changes the caller makes to it
        // show up in this response.
        this.contactList = contactList;
    }

    /**
     * Returns pulse interval
     *
     * @return pulse interval
     */
    public Integer getPulseInterval() {
        return pulseInterval;
    }

    /**
     * Sets pulse interval
     *
     * @param pulseInterval pulse interval to set
     */
    public void setPulseInterval(Integer pulseInterval) {
        this.pulseInterval = pulseInterval;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Flags and the interval are concatenated directly, so a null one prints as "null". Only
        // contactList goes through LogFormat.formatUsers.
        return "UserRedirectResponse{" 
                + "restart=" + restart 
                + ", shutdown=" + shutdown 
                + ", updatesAvailable=" + updatesAvailable 
                + ", updatesRequired=" + updatesRequired 
                + ", ipChanged=" + ipChanged 
                + ", pulseInterval=" + pulseInterval 
                + ", contactList=" + LogFormat.formatUsers(contactList) 
                + '}';
    }
}
