package com.zalrelix.http.client;

import java.util.ArrayList;

/***
 * Interface to HTTP request object, including POST and GET requests.
 *
 */
public interface Request {

    /**
     * The returned method ends with a space because callers append the request target directly to
     * it.
     */
    public String getMethod();

    /**
     * Return all the header lines.
     */
    public ArrayList getHeaderLines();

    /**
     * Return the requested header or null if it does not exist.
     */
    public String getHeader(final String name);

    /**
     * Set hader to a specific value.
     */
    public void setHeader(final String name, final String value);

}
