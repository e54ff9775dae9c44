package qnext.redirect.core.client;

/**
 * ConnectorFactory was asked for a connector type it does not know.
 */
public class UnknownConnectorException extends ClientException {
    public UnknownConnectorException(String message) {
        super(message);
    }
}
