package com.zalrelix.http.client;

/**
 *  Callbacks for the reception of response data.
 */

public interface ReceiveListener {

    public void onReceiveStart(final String path);

    /**
     * Return false to stop receiving. Only the first dataLen bytes of data are valid, and only
     * during the call.
     */
    public boolean onReceiveProgress(final String path, final int received, final byte[] data, final int dataLen);

    public void onReceiveEnd(final String path, final int total, boolean success);
}
