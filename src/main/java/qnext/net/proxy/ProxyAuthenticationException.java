/*
 * IOException for failed proxy authentication; the two-argument form attaches the underlying error
 * as the cause through initCause.
 */
package qnext.net.proxy;

import java.io.IOException;

public class ProxyAuthenticationException extends IOException {
    public ProxyAuthenticationException(String message) {
        super(message);
    }
    
    public ProxyAuthenticationException(String message, Throwable rootException) {
        super(message);
        this.initCause(rootException);
    }
}
