/*
 * Turns response header lines into a case-preserving header map and derived fields. The
 * constructor joins the lines into rawHeaders and fills the map, then parseResponse runs regular
 * expressions over rawHeaders for status, content type, charset, length, cookies and Connection;
 * the getters just return the results.
 */
package com.zalrelix.http.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.zalrelix.util.HexDumper;

public class Response {
    /**
     * "HTTP/1.1 404 Not Found" yields code "404" and message "Not Found"; "." does not match "\r",
     * so matches stop at the line end.
     */
    private final static String STATUS_CODE_PATTERN = "(?<=^HTTP/1..\\s)\\w+";
    private final static String STATUS_MESSAGE_PATTERN = "(?<=^HTTP/1..\\s\\d{1,4}\\s).*";
    private final static String CONTENT_TYPE_PATTERN = "(?i)(?<=Content-Type:\\s)[\\w/]+";
    /**
     * Needs exactly "; charset=" with one space: "text/html; charset=UTF-8" gives "UTF-8".
     */
    private final static String CHARSET_PATTERN = "(?i)(?<=;[ ]charset=)[\\w-]+";
    private final static String CONTENT_LENGTH_PATTERN = "(?i)(?<=Content-Length:\\s)\\d+";
    /**
     * Greedy up to the last ";" on the line: "a=1; Path=/; Secure" gives "a=1; Path=/", and a
     * cookie with no ";" is not found.
     */
    private final static String COOKIE_PATTERN = "(?i)(?<=Set-Cookie:\\s).*(?=;)";
    private final static String CONNECTION_PATTERN = "(?i)(?<=Connection:\\s)\\w*";

    HashMap headers;
    int statusCode = 200;
    String statusMessage = "OK";
    int contentLength = 0;
    String contentType = "text/html";
    String rawHeaders = "";

    private String connection = null;
    private String charset = null;
    private ArrayList cookies = null;

    /**
     * Create a Response object from lines. There
     * should only be one line per HTTP header.
     */
    public Response(final ArrayList lines, final boolean verbose) throws IOException {
        this.headers = new HashMap();
        if (verbose) {
            System.out.println("=== HTTP RESPONSE HEADER ===================");
        }
        for (final Iterator i = lines.iterator(); i.hasNext(); ) {
            final String line = (String) i.next();
            // Each line ends with "\r" so the patterns see one header per line.
            rawHeaders = rawHeaders + line;
            rawHeaders = rawHeaders + "\r";
            if (verbose) {
                System.out.println(line);
            }
            // Splits at the first colon; the status line has none and is skipped, and a repeated
            // name keeps its last value.
            final int idx = line.indexOf(":");
            if (idx > 0) {
                final String key = line.substring(0, idx);
                final String value = line.substring(idx + 1).trim();
                this.headers.put(key, value);
            }
        }
        if (verbose) {
            System.out.println("============================================");
        }
        this.parseResponse();
    }

    private void parseResponse() throws IOException {
        // No status code means an IOException. contentType, statusMessage and charset take
        // whatever findFirst returns, replacing their defaults; contentLength stays 0 without
        // Content-Length.
        String s = HexDumper.findFirst(rawHeaders, STATUS_CODE_PATTERN);
        if (s == null) {
            throw new IOException("invalid response code");
        }
        if (s != null) {
            statusCode = Integer.parseInt(s);
        }
        statusMessage = HexDumper.findFirst(rawHeaders, STATUS_MESSAGE_PATTERN);
        contentType = HexDumper.findFirst(rawHeaders, CONTENT_TYPE_PATTERN);
        charset = HexDumper.findFirst(rawHeaders, CHARSET_PATTERN);
        final String conLen = HexDumper.findFirst(rawHeaders, CONTENT_LENGTH_PATTERN);
        if (conLen != null) {
            contentLength = Integer.parseInt(conLen);
        }
        cookies = HexDumper.findAll(rawHeaders, COOKIE_PATTERN);
        connection = HexDumper.findFirst(rawHeaders, CONNECTION_PATTERN);
    }

    public HashMap getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getContentLength() {
        return contentLength;
    }

    /**
     * Case-insensitive linear scan, unlike a direct lookup on the map from getHeaders.
     */
    public String getHeader(final String name) {
        for (final Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            final String key = (String) i.next();
            if (key.equalsIgnoreCase(name)) {
                return (String) headers.get(key);
            }
        }
        return null;
    }

    public String getConnection() {
        return connection;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return charset;
    }

    public ArrayList getCookies() {
        return cookies;
    }
}
