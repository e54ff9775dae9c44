package com.zalrelix.http.client;

/**
 *  Callbacks for the sending of request data.
 */

public interface TransferListener {

    public void onSendStart(final String path, final int total);

    public void onSendProgress(final String path, final int sent, final int total);

    public void onSendEnd(final String path, final int total, final boolean success);
}
