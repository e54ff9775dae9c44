/*
 * Runs a TLS handshake on a socket and blocks until it completes or fails, reporting the result as
 * a boolean instead of an exception.
 */
package com.zalrelix.http.client;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

public final class HandshakeWaiter implements HandshakeCompletedListener {

    private boolean handshakeDone = false;

    public synchronized void handshakeCompleted(final HandshakeCompletedEvent event) {
        handshakeDone = true;
        notifyAll();
    }

    private synchronized boolean waitForHandshake(final SSLSocket sock, final int connectTimeout) {
        boolean waitSuccess = true;

        try {
            sock.setSoTimeout(connectTimeout);

            sock.addHandshakeCompletedListener(this);
            sock.startHandshake();

            // wait releases the monitor so handshakeCompleted can run; interrupts are ignored and
            // the loop waits again until the flag is set.
            while (!handshakeDone) {
                try {
                    wait();
                } catch (final InterruptedException e) {
                }
            }
        } catch (final Throwable failure) {
            waitSuccess = false;
        }

        try {
            sock.removeHandshakeCompletedListener(this);
        } catch (final Throwable dontCare) {
        }

        return waitSuccess;
    }

    /**
     * A new waiter per call keeps the completion flag from being shared between sockets.
     */
    public static boolean performHandshake(final SSLSocket sock, final int connectTimeout) {
        final HandshakeWaiter hw = new HandshakeWaiter();
        return hw.waitForHandshake(sock, connectTimeout);
    }
}
