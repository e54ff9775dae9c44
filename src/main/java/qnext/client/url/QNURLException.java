/*
 * Checked exception that keeps one message string, set at construction and returned by getMessage.
 */
package qnext.client.url;

public class QNURLException extends java.lang.Exception {

    private String message = "";

    public QNURLException(String theMessage) {
        message = theMessage;
    }

    /**
     * Returns the stored text, because the superclass detail message is never set.
     */
    @Override
    public String getMessage() {
        return (message);
    }
}
