package qnext.redirect.core.client;

import qnext.xml.redirect.BaseRedirectException;

/**
 * The request did not reach the redirect server or its answer could not be read: a client or
 * transport failure rather than an error the server reported.
 */
public class ClientException extends BaseRedirectException {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
