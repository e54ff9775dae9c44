package com.zalrelix.http.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents an HTTP GET request.
 */

public class GetRequest implements Request {

    /**
     * The request line always uses this constant, so setProtocol changes only the field and not
     * what is sent.
     */
    private final static String HTTP_VERSION = "HTTP/1.0";

    private final static String DEFAULT_USER_AGENT = "Mozilla/4.0";

    private final static int STATUS_OK = 200;

    /**
     * GET requests are mode 1 and POST requests are mode 2.
     */
    private int mode;
    private String protocol = HTTP_VERSION;
    private String path;
    private String host;
    private String userAgent = DEFAULT_USER_AGENT;
    private boolean verbose;

    private HashMap headers;
    String requestLine;

    /**
     * Create an HTTP GET request
     *
     * @param url the URL target
     */
    GetRequest(final URL url, final boolean verbose) {
        this.mode = 1;
        this.path = url.getFile();
        this.host = url.getHost();
        this.verbose = verbose;

        headers = new HashMap();
        requestLine = getMethod();
        if (path.length() > 0) {
            requestLine += path;
        } else {
            requestLine += "/";
        }
        requestLine += " " + HTTP_VERSION;
        headers.put("Host", host);
        headers.put("User-Agent", userAgent);
    }


    /**
     * Return the HTTP method as string.
     *
     * @return The HTTP GET method.
     */
    public String getMethod() {
        return "GET ";
    }

    /**
     * Return ArrayList containing header lines.
     */
    public ArrayList getHeaderLines() {
        // The request line is always element 0, which HttpConnection replaces when it talks to a
        // proxy. The header lines that follow come in HashMap iteration order, not insertion
        // order.
        final ArrayList lines = new ArrayList(headers.size());
        if (verbose) {
            System.out.println("=== HTTP REQUEST HEADER ===================");
        }
        lines.add(requestLine);
        if (verbose) {
            System.out.println(requestLine);
        }
        for (final Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            final String key = (String) i.next();
            final String value = (String) headers.get(key);
            final String line = key + ": " + value;
            lines.add(line);
            if (verbose) {
                System.out.println(line);
            }
        }
        if (verbose) {
            System.out.println("===========================================");
        }
        return lines;
    }

    /**
     * Return the requested header or null if it does not exist.
     */
    public String getHeader(final String name) {
        return (String) headers.get(name);
    }

    /**
     * Set hader to a specific value.
     */
    public void setHeader(final String name, final String value) {
        headers.put(name, value);
    }

    /**
     * Return request mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set request mode to mode.
     */
    public void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * Return request protocol as string.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Set request protocol to protocol.
     */
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * Return request path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Set request path to path.
     */
    public void setPath(final String path) {
        this.path = path;
        requestLine = getMethod() + (path.length() > 0 ? path : "/") + " " + HTTP_VERSION;
    }

    /**
     * Return the host name.
     */
    public String getHost() {
        return host;
    }

    /**
     * Set the host name to host.
     */
    public void setHost(final String host) {
        this.host = host;
        headers.put("Host", host);
    }

    /**
     * Return the user agent.
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Set the user agent tot user agent.
     */
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
        headers.put("User-Agent", userAgent);
    }
}
