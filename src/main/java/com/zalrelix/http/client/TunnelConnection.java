/*
 * Opens the connection through ProxyConnector, passing the proxy, credentials, user agent and
 * content type, instead of connecting directly. It then applies the read timeout and, for scheme
 * 2, layers TLS as the base class does; request sending is inherited unchanged.
 */
package com.zalrelix.http.client;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

/***
 * This class represents connection via a tunnel (SOCKS/HTTP)
 *
 */
public class TunnelConnection extends HttpConnection {

    /**
     * Constructor
     */
    public TunnelConnection(final URL url, final int connectTimeout, final int readTimeout,
                            final int scheme,
                            final Proxy proxy, final PasswordAuthentication authentication,
                            final String userAgent, final String contentType,
                            final boolean verbose) {
        super(url, connectTimeout, readTimeout, scheme, proxy, authentication, userAgent, contentType, verbose);
    }

    /**
     * Open client socket
     *
     * @throws java.io.IOException
     */
    @Override
    public void open() throws IOException {
        if (verbose) {
            System.out.println("establishing connection");
        }
        if (socket != null) {
            throw new IOException("socket already opened");
        }
        if (host == null) {
            throw new IOException("no host defined by URL");
        }
        if (verbose) {
            System.out.println("opening socket to host " + host + " on port " + port);
        }
        try {
            boolean keepOpen = true;
            final boolean isSsl = 2 == scheme;
            socket = qnext.net.proxy.ProxyConnector.connect(host, port, connectTimeout, proxy, authentication, userAgent, contentType, isSsl, keepOpen);
            socket.setSoTimeout(readTimeout);
            if (isSsl) {
                upgradeToSsl();
            }
        } catch (Exception e) {
            // Any failure, unchecked ones included, closes and clears a partly opened socket so
            // open can be retried. It is rethrown as an IOException carrying only the message,
            // without the original type or cause.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
            if (verbose) {
                System.out.println("exception opening socket");
                e.printStackTrace();
            }
            throw new IOException(e.getMessage());
        }
    }
}
