package qnext.net.http.client.proxy.auth;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic proxy authentication: user name and password, Base64-encoded.
 */
public class BasicAuthScheme extends AuthScheme {

    public BasicAuthScheme(String challenge, PasswordAuthentication credentials) {
        super(challenge, credentials);
    }

    /**
     * The method and URI play no part in Basic authentication.
     */
    public String authenticate(String method, String uri) throws IOException {
        String pair = getUserName() + ":" + getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
    }
}
