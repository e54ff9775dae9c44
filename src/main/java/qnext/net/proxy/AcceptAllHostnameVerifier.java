package qnext.net.proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verifier to accept all host names
 *
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {
    /**
     * This method provides a default implementation that accepts all host names.
     * @param hostname the host name for this session is being established for
     * @param session the SSLSession for this connection.
     * @return true always.
     */
    public boolean verify(String hostname, SSLSession session){
        return true;
    }
}
