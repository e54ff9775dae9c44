package qnext.xml.redirect;

/**
 * Root of the checked exceptions of the redirect protocol: a request to the redirect server
 * failed. Subclasses tell why (server error code, client or transport failure).
 */
public class BaseRedirectException extends Exception {
    /**
     * Constructs a <code>BaseRedirectException</code> with no detail.
     */
    public BaseRedirectException() {
        super();
    }
    /**
     * Constructs a <code>BaseRedirectException</code> with detail message.
     */
    public BaseRedirectException(String message) {
        super(message);
    }
    /**
     * Constructs a <code>BaseRedirectException</code> with a detail message and
     * an underlying cause.
     */
    public BaseRedirectException(String message, Throwable cause) {
        super(message, cause);
    }
}
