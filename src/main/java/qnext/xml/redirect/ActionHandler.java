package qnext.xml.redirect;

/**
 * The redirect server refused a request: carries the server's error code (see
 * {@link RedirectCodes}). RedirectClient creates it by reflection through the (int, String)
 * constructor.
 */
public class ActionHandler extends BaseRedirectException {
    private final int errorCode;

    /**
     * Constructs an <code>ActionHandler</code> for an error code.
     */
    public ActionHandler(int errorCode) {
        this(errorCode, "server error " + errorCode);
    }
    /**
     * Constructs an <code>ActionHandler</code> for an error code with detail message.
     */
    public ActionHandler(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
