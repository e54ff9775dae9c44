package qnext.client.implement;

import java.net.Socket;

import qnext.client.http.HTTPConnect;

/**
 * A service the embedded HTTP server hands requests to, found by its hash key or its identification.
 */
public interface HTTPService {
    public String getIdentification ( );

    // Bit 1 set means the service answers HTTP requests
    public int getSupportLevel ( );

    // True if the request has been answered
    public boolean processGet ( HTTPConnect connect );
    public boolean processResourceRequest ( HTTPConnect connect );
    public boolean processPost ( HTTPConnect connect );

    // False stops the resource from being sent
    public boolean sendingResource ( HTTPConnect connect, String resource );

    // A raw socket handed over by a QNHTTPAPPL child connect
    public void processChildConnection ( HTTPConnect connect, int port, Socket socket );
}
