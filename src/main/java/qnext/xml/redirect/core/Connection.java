package qnext.xml.redirect.core;

import qnext.xml.redirect.ActionHandler;

/**
 *
 * Describes the behavior required of a connection.
 *
 */
public interface Connection {
    /**
     * Returns whether this <code>Connection</code> is reusable.
     * @return true if the connection can be used again.
     */
    public boolean isReusable();
    /**
     * Close the connection.
     */
    public void close()
	throws ActionHandler;
    /**
     * @return The dns name or IP address of the host supplying the
     * document.
     */
    public abstract String
	getHost();	
    /**
     * @return A <code>Request</code> instance.
     */
    public abstract Request
    	getPayload();
    /**
     * @return true if <code>this</code> is connected to the network.
     */
    public abstract boolean
	isConnected();
    /**
     * @return boolean true if this is an SSL connection.
     */
    public abstract boolean
	isSecure();

}
