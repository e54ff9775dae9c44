package com.zalrelix.http.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents an HTTP POST request.
 */

public class PostRequest implements Request {

    /**
     * The request line always uses this constant, so setProtocol changes only the field.
     */
    private final static String HTTP_VERSION = "HTTP/1.0";

    private final static String DEFAULT_USER_AGENT = "Mozilla/4.0";

    private final static int STATUS_OK = 200;

    /**
     * POST requests are mode 2 and GET requests are mode 1.
     */
    private final static int MAX_RETRIES = 3;

    private int mode;
    private String protocol = HTTP_VERSION;
    private String path;
    private String host;
    private String userAgent = DEFAULT_USER_AGENT;
    private int contentLength;
    private int contentType;
    private boolean verbose;

    private HashMap headers;
    private String requestLine;

    /**
     * Create an HTTP POST request
     *
     * @param url the URL target
     */
    PostRequest(final URL url, final int contentType, final int contentLength, final boolean verbose) {
        this.mode = 2;
        this.path = url.getFile();
        this.host = url.getHost();
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.verbose = verbose;

        headers = new HashMap();
        requestLine = getMethod();
        // An empty file part is sent as "/".
        if (path.length() > 0) {
            requestLine += path;
        } else {
            requestLine += "/";
        }
        requestLine += " " + HTTP_VERSION;
        headers.put("Host", host);
        headers.put("User-Agent", userAgent);
        headers.put("Content-Length", String.valueOf(contentLength));
        // A contentType other than the two ContentType constants leaves an empty value, which is
        // sent as "Content-Type: ".
        String type = "";
        switch (contentType) {
            case ContentType.CONTENT_TYPE_BINARY:
                type = "application/octet-stream";
                break;
            case ContentType.CONTENT_TYPE_FORM:
                type = "application/x-www-form-urlencoded";
                break;
        }
        headers.put("Content-Type", type);
    }


    /**
     * Return the HTTP method as string.
     *
     * @return The HTTP POST method.
     */
    public String getMethod() {
        // The returned method ends with a space because the request target is appended directly to
        // it.
        return "POST ";
    }

    /**
     * Return ArrayList containing header lines.
     */
    public ArrayList getHeaderLines() {
        // The request line is always element 0. The headers follow in HashMap iteration order.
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

    /**
     * Return the content length.
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * Set the content length to contentLength.
     */
    public void setContentLength(final int contentLength) {
        this.contentLength = contentLength;
        headers.put("Content-Length", String.valueOf(contentLength));
    }

    /**
     * Return the content type.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Set the content type to content type.
     */
    public void setContentType(final int contentType) {
        this.contentType = contentType;
        String type = "";
        switch (contentType) {
            case ContentType.CONTENT_TYPE_BINARY:
                type = "application/octet-stream";
                break;
            case ContentType.CONTENT_TYPE_FORM:
                type = "application/x-www-form-urlencoded";
                break;
        }
        headers.put("Content-Type", type);
    }
}
