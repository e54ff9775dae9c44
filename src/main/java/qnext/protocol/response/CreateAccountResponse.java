package qnext.protocol.response;

import qnext.xml.redirect.core.Request;

public class CreateAccountResponse implements Request {
    /**
     * This is an Integer, so the null left by the no-arg constructor is distinct from a uid of 0.
     * toString prints it as "null".
     */
    private Integer uid;

    /** C-tor */
    public CreateAccountResponse() {
        this(null);
    }

    /**
     * 
     * @param uid account uid
     */
    public CreateAccountResponse(Integer uid) {
        this.uid = uid;
    }

    /**
     * Returns account uid
     *
     * @return account uid
     */
    public Integer getUid() {
        return uid;
    }

    /**
     * Sets account uid
     *
     * @param uid uid to set
     */
    public void setUid(Integer uid) {
        this.uid = uid;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "CreateAccountResponse{" 
                + "uid=" + uid 
                + '}';
    }
}
