package qnext.net.proxy;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;

import qnext.net.http.client.proxy.auth.AuthScheme;
import qnext.net.http.client.proxy.auth.BasicAuthScheme;
import qnext.net.http.client.proxy.auth.DigestAuthScheme;
import qnext.net.http.client.proxy.auth.NtlmAuthScheme;
import qnext.xml.redirect.net.proxy.http.AuthSchemeParser;
import qnext.xml.redirect.net.proxy.http.HttpSocketReader;

public class ProxyConnector {
    public static final String TAG = "AcmeP2PConnect";

    private static final String CRLF = "\r\n";

    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;
    private static final boolean TRACE = false;

    private static boolean isSocksProxy(Proxy proxy) {
        return proxy != null && proxy.type() == Proxy.Type.SOCKS;
    }

    private static boolean isHttpProxy(Proxy proxy) {
        return proxy != null && proxy.type() == Proxy.Type.HTTP;
    }

    private static void sendConnectRequest(Socket socket, String host, int port, String authString) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

        String sendString = "CONNECT " + host + ":" + port + " HTTP/1.1" + CRLF + "User-Agent: Acme" + CRLF + "Host: " + host + CRLF + "Content-Length: 0" + CRLF + "Proxy-Connection: Keep-Alive" + CRLF;
        if (null != authString && authString.length() > 0)
            sendString += "Proxy-Authorization: " + authString + CRLF;
        sendString += CRLF;
        log("sendHTTPConnect:\n" + sendString);
        out.print(sendString);
        out.flush();
    }

    public static Socket connect(String address, int port, int timeout, Proxy proxy, PasswordAuthentication credentials, String clientName, String userAgent, boolean secure) throws ProxyException, IOException, ProxyAuthenticationException, Exception {
        return connect(address, port, timeout, proxy, credentials, clientName, userAgent, secure, true);
    }

    public static Socket connect(String address, int port, int timeout, Proxy proxy, PasswordAuthentication credentials, String clientName, String userAgent, boolean secure, boolean trustAllCertificates) throws ProxyException, IOException, ProxyAuthenticationException, Exception {
        logVerbose("Attempt to connect to " + address + ":" + port + "\n" + "Proxy: " + proxy);
        Socket socket = null;
        try {
            if (isHttpProxy(proxy))
                socket = connectViaHttpProxy(address, port, proxy.address(), timeout, credentials, clientName, userAgent, null);
            else {
                socket = ((isSocksProxy(proxy)) ? new Socket(proxy) : new Socket());
                socket.connect(new InetSocketAddress(address, port), timeout);
            }

            if (secure) {
                socket = SslSocketFactories.getSocketFactory(trustAllCertificates).createSocket(socket, address, port, true);
                String[] suchiphers = { "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
                ((SSLSocket) socket).setEnabledCipherSuites(suchiphers);

                String[] prot = { "TLSv1.3", "TLSv1.2" };
                ((SSLSocket) socket).setEnabledProtocols(prot);
            }

            logVerbose("Successfully establish connection to " + address + ":" + port + "\n" + "Proxy: " + proxy);
            return socket;
        } catch (Exception e) {
            logVerbose(e.getMessage() + "\n" + "Failed to establish connection to " + address + ":" + port + "\n" + "Proxy: " + proxy);
            if (null != socket)
                socket.close();
            throw e;
        }
    }

    private static Socket connectViaHttpProxy(String host, int port, SocketAddress paddr, int timeout, PasswordAuthentication credentials, String clientName, String userAgent, String ntlmToken) throws IOException, ProxyAuthenticationException, ProxyException, Exception {
        Socket sock = null;
        try {
            sock = new Socket();
            sock.connect(paddr, timeout);
            sendConnectRequest(sock, host, port, ntlmToken);

            log("Recieved:\n");
            int status = HttpSocketReader.readStatusLine(sock).getStatusCode();
            if (407 == status) {
                if (null != ntlmToken) {
                    throw new ProxyAuthenticationException("Unable to authenticate");
                }

                String[] headerLines = HttpSocketReader.getProxyAuthenticate(sock.getInputStream());

                AuthScheme authScheme = null;
                String scheme = AuthSchemeParser.extractScheme(headerLines[0]);
                if (scheme.equalsIgnoreCase("basic"))
                    authScheme = new BasicAuthScheme(headerLines[0], credentials);
                else if (scheme.equalsIgnoreCase("digest"))
                    authScheme = new DigestAuthScheme(headerLines[0], credentials);
                else if (scheme.equalsIgnoreCase("ntlm")) {
                    logDebug("Status 407. Closing connection.");
                    sock.close();
                    return connectViaNtlmProxy(host, port, paddr, timeout, headerLines[0], credentials, clientName, userAgent);
                } else
                    throw new ProxyException("Unsuported http authentication method");

                logDebug("Status 407. Closing connection.");
                sock.close();

                return connectViaHttpProxy(host, port, paddr, timeout, credentials, clientName, userAgent, authScheme.authenticate("CONNECT", host + ":" + port));

            } else if (200 != status) {
                throw new ProxyException("Invalid status code");
            }

            HttpSocketReader.readHeaders(sock.getInputStream());

            return sock;
        } catch (Exception e) {
            if (null != sock) {
                sock.close();
            }
            throw e;
        }
    }

    private static Socket connectViaNtlmProxy(String host, int port, SocketAddress paddr, int timeout, String ntlmChallenge, PasswordAuthentication credentials, String clientName, String userAgent) throws IOException, ProxyAuthenticationException {
        NtlmAuthScheme ntlmAuth = new NtlmAuthScheme((ntlmChallenge), credentials);

        Socket sock = new Socket();

        try {
            sock.connect(paddr, timeout);

            sendConnectRequest(sock, host, port, ntlmAuth.authenticate(clientName, userAgent));

            log("Recieved:\n");
            int status = HttpSocketReader.readStatusLine(sock).getStatusCode();
            if (407 != status) {
                throw new ProxyAuthenticationException("Invalid response from server");
            }

            String challenge = HttpSocketReader.getProxyAuthenticate(sock.getInputStream())[0];
            HttpSocketReader.drain(sock.getInputStream());

            ntlmAuth.processChallenge(challenge);
            sendConnectRequest(sock, host, port, ntlmAuth.authenticate(clientName, userAgent));

            log("Recieved:\n");
            status = HttpSocketReader.readStatusLine(sock).getStatusCode();

            if (200 != status) {
                throw new ProxyAuthenticationException("Unable to authenticate");
            }

            HttpSocketReader.readHeaders(sock.getInputStream());

            return sock;
        } catch (IOException e) {
            sock.close();
            throw e;
        }

    }

    /** Logging is disabled; messages are discarded. */
    public static void log(String msg) {
    }

    /** Logging is disabled; messages are discarded. */
    private static void logVerbose(String msg) {
    }

    /** Logging is disabled; messages are discarded. */
    private static void logDebug(String msg) {
    }

}
