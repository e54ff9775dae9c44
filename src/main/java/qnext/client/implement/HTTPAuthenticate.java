package qnext.client.implement;

/**
 * An HTTP service that checks a user name and password for the web portal.
 */
public interface HTTPAuthenticate {
    // Hash value if the authentication passes, 0 if it fails
    public long serverAuthenticationRequest ( String username, String password );
}
