package qnext.xml.redirect;

/**
 * A {@link BaseRedirectException} without additional state.
 * @see BaseRedirectException
 *
 */
public class RedirectException extends BaseRedirectException  {
    /**
     * Constructs a <code>RedirectException</code> with no detail.
     */
    public RedirectException() {
        super();
    }
    /**
     * Constructs a <code>RedirectException</code> with detail message.
     */
    public RedirectException(String message) {
        super(message);
    }
    /**
     * Constructs a <code>RedirectException</code> with a detail message and
     * an underlying cause.
     */
    public RedirectException(String message, Throwable cause) {
        // Use this form when wrapping another failure, so the cause is handed to
        // BaseRedirectException rather than lost.
        super(message, cause);
    }
}
