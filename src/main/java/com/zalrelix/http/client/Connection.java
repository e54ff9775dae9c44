/*
 * One server connection: open it, then sendRequest writes a request and returns its body,
 * getResponse gives the parsed headers, and close ends it.
 */
package com.zalrelix.http.client;

import java.io.IOException;

public interface Connection {

    public void open() throws IOException;

    public byte[] sendRequest(final String path, final Request request, final byte[] body, final TransferListener transferListener,
                              final ReceiveListener receiveListener, final boolean returnData) throws IOException;

    public Response getResponse();

    public void close() throws IOException;
}
