/*
 * Checked exception for proxy failures, such as unexpected status codes or unsupported
 * authentication schemes.
 */
package qnext.net.proxy;

public class ProxyException extends Exception {
    public ProxyException(String message) {
        super(message);
    }
}
