/*
 * Answers a Digest proxy challenge with MD5. The constructor keeps the parameters parsed from the
 * challenge text. Each authenticate call hashes the credentials, realm and nonce together with the
 * request method and URI, and returns the complete "Digest ..." header value. When the challenge
 * offers qop, every call on the same instance raises the nonce count by one.
 */
package qnext.net.http.client.proxy.auth;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Digest proxy authentication (RFC 2617, MD5, with or without qop=auth).
 */
public class DigestAuthScheme extends AuthScheme {

    private final Map parameters;
    /**
     * Raised before use, so the first qop answer sends nc=00000001. It is never reset, so counts
     * keep rising for as long as this instance is used.
     */
    private int nonceCount = 0;

    public DigestAuthScheme(String challenge, PasswordAuthentication credentials) {
        super(challenge, credentials);
        parameters = parseParameters(challenge);
    }

    public String authenticate(String method, String uri) throws IOException {
        String realm = (String) parameters.get("realm");
        String nonce = (String) parameters.get("nonce");
        if (null == realm || null == nonce) {
            throw new IOException("Invalid digest challenge: " + challenge);
        }
        String opaque = (String) parameters.get("opaque");
        String qop = (String) parameters.get("qop");
        // Any qop value containing "auth" counts, such as "auth,auth-int", but the answer always
        // names qop=auth.
        boolean useQop = null != qop && qop.toLowerCase().contains("auth");

        String user = getUserName();
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), for example
        // MD5("GET:/index.html").
        String ha1 = md5(user + ":" + realm + ":" + getPassword());
        String ha2 = md5(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(user)
            .append("\", realm=\"").append(realm)
            .append("\", nonce=\"").append(nonce)
            .append("\", uri=\"").append(uri).append('"');
        String response;
        if (useQop) {
            // Eight lowercase hex digits: count 1 gives "00000001", count 26 gives "0000001a".
            String nc = String.format("%08x", ++nonceCount);
            byte[] random = new byte[8];
            // A fresh 8-byte client nonce on every call becomes 16 hex characters.
            new SecureRandom().nextBytes(random);
            String cnonce = toHex(random);
            // With qop, response = MD5(HA1:nonce:nc:cnonce:auth:HA2).
            response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        } else {
            // Without qop, the shorter form MD5(HA1:nonce:HA2) is used, and no nc or cnonce is
            // sent.
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        header.append(", response=\"").append(response).append('"');
        header.append(", algorithm=MD5");
        if (null != opaque) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.toString();
    }

    private static String md5(String text) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Characters outside Latin-1 cannot be encoded and become '?' before hashing.
            return toHex(digest.digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 not available", e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff keeps a negative byte to two digits: -1 gives "ff", not
            // "ffffffff".
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
