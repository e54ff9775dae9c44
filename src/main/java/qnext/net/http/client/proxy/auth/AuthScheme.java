package qnext.net.http.client.proxy.auth;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

/**
 * A proxy authentication scheme (Basic, Digest or NTLM) built from the proxy's
 * <code>Proxy-Authenticate</code> value and the user's credentials. authenticate gives the
 * value of the <code>Proxy-Authorization</code> header to send next.
 */
public abstract class AuthScheme {

    protected final String challenge;
    protected final PasswordAuthentication credentials;

    protected AuthScheme(String challenge, PasswordAuthentication credentials) {
        this.challenge = challenge;
        this.credentials = credentials;
    }

    /**
     * @param first  the request method (Basic, Digest) or the NTLM host
     * @param second the request URI (Basic, Digest) or the NTLM domain
     * @return the Proxy-Authorization header value
     * @throws IOException when there are no credentials or the challenge cannot be answered
     */
    public abstract String authenticate(String first, String second) throws IOException;

    protected final String getUserName() throws IOException {
        if (null == credentials || null == credentials.getUserName()) {
            throw new IOException("No proxy credentials");
        }
        return credentials.getUserName();
    }

    protected final String getPassword() throws IOException {
        if (null == credentials) {
            throw new IOException("No proxy credentials");
        }
        return (null != credentials.getPassword()) ? new String(credentials.getPassword()) : "";
    }

    /**
     * Reads the parameters after the scheme word, e.g. <code>Digest realm="r", nonce="n", qop=auth</code>
     * gives realm=r, nonce=n, qop=auth. Names are lower-cased; quotes are removed.
     */
    protected static Map parseParameters(String challenge) {
        Map result = new HashMap();
        if (null == challenge) {
            return result;
        }
        String text = challenge.trim();
        int space = text.indexOf(' ');
        int pos = (space < 0) ? text.length() : space + 1;
        while (pos < text.length()) {
            int eq = text.indexOf('=', pos);
            if (eq < 0) {
                break;
            }
            String name = text.substring(pos, eq).trim().toLowerCase();
            String value;
            pos = eq + 1;
            if (pos < text.length() && text.charAt(pos) == '"') {
                int end = text.indexOf('"', pos + 1);
                if (end < 0) {
                    end = text.length();
                }
                value = text.substring(pos + 1, end);
                pos = text.indexOf(',', end);
            } else {
                int end = text.indexOf(',', pos);
                value = text.substring(pos, (end < 0) ? text.length() : end).trim();
                pos = end;
            }
            result.put(name, value);
            if (pos < 0) {
                break;
            }
            pos++;
        }
        return result;
    }
}
