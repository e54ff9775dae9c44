package qnext.protocol.response;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * Holds a session id, a private id, user values and a uid list, all of them nullable. equals and
 * hashCode are not overridden, so comparison is by identity.
 */
public class LoginAccountResponse implements Request {
    private Integer sessionId;
    private Integer privateId;
    private Collection userValues;
    private Collection uidList;

    /** C-tor */
    public LoginAccountResponse() {
        // All four fields start null. A default instance has no session id until setSessionId is
        // called.
        this(null, null, null, null);
    }

    /**
     * 
     * @param sessionId session id
     * @param privateId private id
     * @param userValues user values
     * @param uidList uid list
     */
    public LoginAccountResponse(Integer sessionId, Integer privateId, Collection userValues, Collection uidList) {
        // Both ids are Integer, so null stays distinct from 0. They share a type, so passing
        // privateId before sessionId still compiles; keep the parameter order at call sites.
        this.sessionId = sessionId;
        this.privateId = privateId;
        this.userValues = userValues;
        this.uidList = uidList;
    }

    /**
     * Returns session id
     *
     * @return session id
     */
    public Integer getSessionId() {
        return sessionId;
    }

    /**
     * Sets session id
     *
     * @param sessionId session id to set
     */
    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns private id
     *
     * @return private id
     */
    public Integer getPrivateId() {
        return privateId;
    }

    /**
     * Sets private id
     *
     * @param privateId private id to set
     */
    public void setPrivateId(Integer privateId) {
        this.privateId = privateId;
    }

    /**
     * Returns user values
     *
     * @return user values
     */
    public Collection getUserValues() {
        return userValues;
    }

    /**
     * Sets user values
     *
     * @param userValues user values to set
     */
    public void setUserValues(Collection userValues) {
        this.userValues = userValues;
    }

    /**
     * Returns uid list
     *
     * @return uid list
     */
    public Collection getUidList() {
        return uidList;
    }

    /**
     * Sets uid list
     *
     * @param uidList uid list to set
     */
    public void setUidList(Collection uidList) {
        this.uidList = uidList;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // The ids print directly, so a null one shows as "null". The two collections go through
        // their own LogFormat helpers.
        return "LoginAccountResponse{" 
                + "sessionId=" + sessionId 
                + ", privateId=" + privateId 
                + ", userValues count=" + LogFormat.formatUserValues(userValues) 
                + ", uidList=" + LogFormat.formatUidList(uidList) 
                + '}';
    }
}
