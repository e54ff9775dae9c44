/*
 * Implements an HTTP/1.0 client over a raw socket. open connects a plain Socket to the URL's host
 * and port and, for scheme 2, layers TLS on top. sendRequest then writes a Request's header lines,
 * streams an optional body, parses the response header into a Response and reads the body. The
 * socket and the last Response are shared state, so open must succeed before sendRequest, and each
 * request replaces response. Progress goes to optional caller listeners and, when verbose, to this
 * class's own listener methods, which only print.
 */
package com.zalrelix.http.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import qnext.xml.redirect.net.proxy.http.HttpSocketReader;

/**
 * This class represents an HTTP connection.
 */
public abstract class HttpConnection implements Connection, TransferListener, ReceiveListener {

    private static final boolean DEBUG = true;

    protected static final String HTTP_VERSION = "HTTP/1.0";

    /**
     * The body is written in 1024-byte slices through a 4 KB buffered stream, and the response
     * body is read in slices of at most 8 KB.
     */
    protected static final int BUFFER_SIZE = 4 * 1024;
    protected static final int CHUNK_SIZE = 1024;
    protected static final int RECEIVE_BUFFER_SIZE = 8 * 1024;
    protected static final String CRLF = "\r\n";

    /**
     * Null until open succeeds, and sendRequest treats null as not connected; close does not reset
     * it.
     */
    protected Socket socket = null;
    /**
     * Header of the most recent response parsed by sendRequest; null before the first request.
     */
    protected Response response = null;

    protected final URL url;
    protected final int scheme;
    protected final int connectTimeout;
    protected final int readTimeout;
    protected final int port;
    protected final String host;
    protected final PasswordAuthentication authentication;
    protected final Proxy proxy;
    protected final String userAgent;
    protected final String contentType;
    protected final boolean verbose;

    /**
     * Constructor.
     */
    protected HttpConnection(final URL url, final int connectTimeout, final int readTimeout,
                             final int scheme,
                             final Proxy proxy, final PasswordAuthentication authentication,
                             final String userAgent, final String contentType,
                             final boolean verbose) {

        // The stored URL goes through fixUrl so an empty path becomes "/", while port and host
        // below come from the argument; both URLs share host and port, so the values agree.
        this.url = fixUrl(url, verbose);
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.scheme = scheme;

        // URL.getPort returns -1 when no port is given, so the default depends on the scheme: 2
        // gives 443, any other value gives 80.
        if (url.getPort() > 0) {
            port = url.getPort();
        } else {
            port = 2 == scheme ? 443 : 80;
        }
        host = url.getHost();
        this.proxy = proxy;
        this.authentication = authentication;
        this.contentType = contentType;
        this.userAgent = userAgent;
        this.verbose = verbose;
    }

    /**
     * Open connection with server.
     *
     * @throws java.io.IOException throws if an IO error occurs while opening the connection
     */
    public void open() throws IOException {
        // A second open on the same instance is rejected, and this still applies after close
        // because close keeps the field set.
        if (socket != null) {
            throw new IOException("socket already opened");
        }
        if (host == null) {
            throw new IOException("no host defined by URL");
        }
        if (verbose) {
            System.out.println("opening socket to host " + host + " on port " + port);
        }
        // An unconnected Socket is created first so connectSocket can pass a connect timeout.
        socket = new Socket();

        connectSocket(new InetSocketAddress(host, port));

        // TLS is layered over the already connected plain socket, so the TCP connect and the
        // handshake are timed separately.
        if (2 == scheme) {
            upgradeToSsl();
        }
    }

    /**
     * Requires socket to be unconnected. Connects within connectTimeout, then sets readTimeout as
     * SO_TIMEOUT so later reads fail after that many milliseconds; 0 means no limit for either.
     * The stack trace prints even when verbose is off, and the same exception is rethrown.
     */
    protected final void connectSocket(SocketAddress socketAddress) throws IOException {
        try {
            if (verbose) {
                System.out.println("Attempt to connect to " + socketAddress);
            }
            socket.connect(socketAddress, connectTimeout);

            socket.setSoTimeout(readTimeout);

            if (verbose) {
                System.out.println("Successfully establish connection to " + socketAddress);
            }
        } catch (IOException e) {
            if (verbose) {
                System.err.println("Failed to establish connection to " + socketAddress);
            }
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Wraps the connected socket in an SSLSocket from the shared factory unless it already is one;
     * autoClose true means closing the SSL socket also closes the plain one beneath. The handshake
     * is awaited for at most connectTimeout, and a false result becomes an IOException.
     */
    protected void upgradeToSsl() throws IOException {
        if (false == socket instanceof SSLSocket) {
            final SSLSocketFactory sslSocketFactory = qnext.net.proxy.SslSocketFactories.getSocketFactory(true);
            socket = sslSocketFactory.createSocket(socket, host, port, /*autoClose*/ true);
        }

        if (verbose) {
            System.out.println("Waiting for SSL handshake...");
        }
        final boolean isHandshakeOk = HandshakeWaiter.performHandshake((SSLSocket) socket, connectTimeout);

        if (verbose) {
            System.out.println("End for SSL handshake: " + (isHandshakeOk ? "success" : "failed"));
        }
        if (!isHandshakeOk) {
            throw new IOException("SSL handshake failed");
        }
        // Set again because the layered SSLSocket is a different object from the socket it wraps.
        socket.setSoTimeout(readTimeout);
    }

    /**
     * Close an open connection.
     *
     * @throws java.io.IOException throws if an IO error occurs while closing the connection
     */
    public void close() throws IOException {
        // Closing an unopened connection does nothing.
        if (socket == null) {
            return;
        }
        if (verbose) {
            System.out.println("closing socket connection");
        }
        try {
            socket.close();
        } catch (IOException e) {
            if (verbose) {
                System.err.println("exception closing socket");
                e.printStackTrace();
            }
            throw e;
        }
    }

    public Response getResponse() {
        return response;
    }

    /**
     * Runs request header, optional body, response header, then body, in that order on one socket.
     * path only labels listener and log output. The parsed Content-Length, 0 when absent, bounds
     * the body read. Returns the body bytes when returnData is true, otherwise null.
     */
    public byte[] sendRequest(final String path, final Request request, final byte[] body, final TransferListener transferListener,
                              final ReceiveListener receiveListener, final boolean returnData) throws IOException {
        if (socket == null) {
            if (verbose) {
                System.err.println("socket must be opened before sending a request");
            }
            throw new IOException("socket not open");
        }

        writeRequestHeader(request, socket.getOutputStream(), false, null);

        if (null != body && body.length > 0) {
            writeBody(path, body, socket.getOutputStream(), transferListener);
        }

        response = readResponseHeader(socket.getInputStream());

        return readBody(path, socket.getInputStream(), receiveListener, response.getContentLength(), returnData);
    }

    /**
     * Writes each line plus CRLF, then a bare CRLF that ends the header. With useProxy, index 0,
     * which the shown Request classes fill with the request line, becomes method, full URL and
     * version, and proxy headers follow. The writer uses the platform default charset.
     */
    protected final void writeRequestHeader(final Request request, final OutputStream outStream, final boolean useProxy, final String proxyAuth) throws IOException {
        try {
            if (verbose) {
                System.out.println("start sending request header");
            }
            final OutputStreamWriter writer = new OutputStreamWriter(outStream);
            final ArrayList headerLines = request.getHeaderLines();
            if (useProxy) {
                headerLines.set(0, request.getMethod() + url.toString() + ' ' + HTTP_VERSION);
            }
            for (final Iterator i = headerLines.iterator(); i.hasNext(); ) {
                final String headerLine = (String) i.next();
                writer.write(headerLine + CRLF);
            }

            if (useProxy) {
                writer.write("Proxy-Connection: Keep-Alive" + CRLF);
                if (null != proxyAuth && proxyAuth.length() > 0) {
                    writer.write("Proxy-Authorization: " + proxyAuth + CRLF);
                }
            }

            writer.write(CRLF);
            // Flushed but not closed, since closing the writer would close the socket's output
            // stream.
            writer.flush();
            if (verbose) {
                System.out.println("end sending request header");
            }
        } catch (IOException e) {
            if (verbose) {
                System.err.println("exception sending request header");
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * Slicing lets progress be reported per slice: 2500 bytes go out as 1024, 1024 and 452, with
     * progress totals 1024, 2048 and 2500. On success, end is reported after both flushes; on
     * IOException it is reported as failed with the bytes counted so far, then rethrown.
     */
    protected final void writeBody(final String path, final byte[] body, final OutputStream outStream, final TransferListener transferListener) throws IOException {
        int total = 0;
        BufferedOutputStream bufStream = null;
        try {
            if (verbose) {
                onSendStart(path, body.length);
            }
            if (null != transferListener) {
                transferListener.onSendStart(path, body.length);
            }

            bufStream = new BufferedOutputStream(outStream, BUFFER_SIZE);
            while (total < body.length) {
                int numBytes = Math.min(CHUNK_SIZE, body.length - total);
                bufStream.write(body, total, numBytes);
                total += numBytes;
                if (verbose) {
                    onSendProgress(path, total, body.length);
                }
                if (null != transferListener) {
                    transferListener.onSendProgress(path, total, body.length);
                }
            }
            // The last slice may still sit in the buffer until this flush; the wrapper is not
            // closed because that would close the socket stream.
            bufStream.flush();
            outStream.flush();
            if (verbose) {
                onSendEnd(path, total, /*success*/true);
            }
            if (null != transferListener) {
                transferListener.onSendEnd(path, total, /*success*/true);
            }
        } catch (IOException e) {
            if (verbose) {
                System.out.println("exception sending bytes");
                e.printStackTrace();
            }
            if (verbose) {
                onSendEnd(path, total, /*success*/false);
            }
            if (null != transferListener) {
                transferListener.onSendEnd(path, total, /*success*/false);
            }
            throw e;
        }
    }

    /**
     * Read the input stream, create and return a response object.
     */
    protected final Response readResponseHeader(final InputStream inStream) throws IOException {
        // Collects US-ASCII lines until a null or empty one, the blank line that ends the header,
        // which is not stored. An IOException from Response for a missing status code is rethrown
        // like a read error.
        String line;
        boolean done = false;
        final ArrayList lines = new ArrayList(10);

        try {
            if (verbose) {
                System.out.println("start receiving response header");
            }
            do {
                line = HttpSocketReader.readLineAs(inStream, "US-ASCII");
                if (null != line && line.length() > 0) {
                    lines.add(line);
                    if (line.length() < 1) {
                        done = true;
                    }
                } else {
                    done = true;
                }
            } while (!done);
            final Response response = new Response(lines, verbose);
            if (verbose) {
                System.out.println("end receiving response header");
            }
            return response;
        } catch (IOException e) {
            if (verbose) {
                System.out.println("exception getting response header");
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * responseData is reused for every slice, so listeners must copy data they keep. With a
     * positive awaitedLength each read asks only for what remains, e.g. 10000 awaited gives
     * requests of 8192 then 1808. Reading stops at end of stream, when a listener returns false,
     * or on the pass where total equals awaitedLength.
     */
    protected final byte[] readBody(String path, final InputStream inStream, final ReceiveListener receiveListener, final int awaitedLength, final boolean returnData) throws IOException {
        byte responseData[] = new byte[RECEIVE_BUFFER_SIZE];
        int readLen = 0;
        int total = 0;
        boolean finished = false;
        ByteArrayOutputStream outbuf = null;
        if (returnData) {
            outbuf = new ByteArrayOutputStream();
        }
        try {
            if (verbose) {
                onReceiveStart(path);
            }
            if (null != receiveListener) {
                receiveListener.onReceiveStart(path);
            }

            do {
                int numBytes = RECEIVE_BUFFER_SIZE;
                if (awaitedLength > 0) {
                    numBytes = Math.min(RECEIVE_BUFFER_SIZE, awaitedLength - total);
                }

                if (total == awaitedLength) {
                    finished = true;
                }

                readLen = inStream.read(responseData, 0, numBytes);

                if (readLen < 0) {
                    finished = true;
                }
                if (readLen > 0) {
                    if (null != outbuf) {
                        outbuf.write(responseData, 0, readLen);
                    }
                    total += readLen;
                    if (verbose) {
                        onReceiveProgress(path, total, responseData, /*numBytes*/readLen);
                    }
                    // A listener returning false stops reading early, and the read is still
                    // reported as a success.
                    if ((null != receiveListener) && (false == receiveListener.onReceiveProgress(path, total, responseData, /*numBytes*/readLen))) {
                        finished = true;
                    }
                }
            } while (!finished);

            if (verbose) {
                onReceiveEnd(path, total, /*success*/true);
            }
            if (null != receiveListener) {
                receiveListener.onReceiveEnd(path, total, /*success*/true);
            }

            // Without returnData the caller gets null and sees the bytes only through the
            // listener.
            return (null != outbuf) ? outbuf.toByteArray() : null;
        } catch (IOException e) {
            if (verbose) {
                System.err.println("exception receiving bytes");
                e.printStackTrace();
            }
            if (verbose) {
                onReceiveEnd(path, total, /*success*/false);
            }
            if (null != receiveListener) {
                receiveListener.onReceiveEnd(path, total, /*success*/false);
            }
            throw e;
        }
    }

    /**
     * These listener methods act as the built-in verbose logging, called alongside any
     * caller-supplied listener; each prints only when verbose is set.
     */
    public void onSendStart(final String path, final int total) {
        if (verbose) {
            System.out.println(path + " : starting transmission of " + total + " bytes");
        }
    }

    public void onSendProgress(final String path, final int sent, final int total) {
        if (verbose) {
            System.out.println(path + " : sent " + sent + " bytes of " + total);
        }
    }

    public void onSendEnd(final String path, final int total, final boolean success) {
        if (verbose) {
            if (success) {
                System.out.println(path + " : successfully sent " + total + " bytse");
            } else {
                System.out.println(path + " : error after sending " + total + " bytes");
            }
        }
    }

    public void onReceiveStart(final String path) {
        if (verbose) {
            System.out.println(path + " : starting data reception");
        }
    }

    /**
     * Always returns true, so the logging listener never stops a read.
     */
    public boolean onReceiveProgress(final String path, final int received, final byte[] data, int dataLen) {
        if (verbose) {
            System.out.println(path + " : received " + received + " bytes");
        }
        return true;
    }

    public void onReceiveEnd(final String path, final int total, final boolean success) {
        if (verbose) {
            if (success) {
                System.out.println(path + " : successfully received " + total + " bytes");
            } else {
                System.out.println(path + " : error after receiving " + total + " bytes");
            }
        }
    }

    /**
     * Both proxy tests return false for a null proxy.
     */
    protected static boolean isSocksProxy(final Proxy proxy) {
        return proxy != null && proxy.type() == Proxy.Type.SOCKS;
    }

    protected static boolean isHttpProxy(final Proxy proxy) {
        return proxy != null && proxy.type() == Proxy.Type.HTTP;
    }

    /**
     * A URL with an empty file part gets path "/", or "/#ref" when it has a fragment, e.g.
     * fragment "top" gives "/#top". Other URLs are returned unchanged, and if building the new URL
     * fails, the original is kept after logging.
     */
    private static final URL fixUrl(final URL url, final boolean verbose) {
        final String path = url.getFile();
        if (null == path || path.length() <= 0) {
            final String ref = url.getRef();
            final String correctPath = null != ref ? ("/#" + ref) : "/";
            try {
                final URL correctedUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), correctPath);
                if (verbose) {
                    System.out.println("Fix URL '" + url + "' to '" + correctedUrl + '\'');
                }
                return correctedUrl;
            } catch (MalformedURLException e) {
                if (verbose) {
                    e.printStackTrace();
                } else {
                    System.err.println("Cannot fix path into url: " + url + " because of " + e.toString());
                }
            }
        }
        return url;
    }
}
