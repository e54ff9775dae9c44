/*
 * Checked exception that ProxyConnector throws when proxy authentication fails, optionally
 * carrying an underlying cause.
 */
package qnext.client.net;

public class AuthenticationException extends Exception
{
        public AuthenticationException(String detail)
        {
                super(detail);
        }

        public AuthenticationException(String detail, Throwable cause)
        {
                super(detail, cause);
        }
}
