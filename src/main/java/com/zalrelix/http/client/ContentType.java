package com.zalrelix.http.client;

/***
 * Content type constants.
 *
 */
public class ContentType {

    /** Content type: arbitrary binary data. */
    public static final int CONTENT_TYPE_BINARY = 1;

    /** Content type: application/x-www-form-urlencoded. */
    public static final int CONTENT_TYPE_FORM = 2;
}
