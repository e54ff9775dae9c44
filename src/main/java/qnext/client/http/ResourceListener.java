/*
 * Declares the hook that lets a handler serve a request path directly.
 */
package qnext.client.http;

import qnext.client.server.QnextServer;

public interface ResourceListener {
  public boolean handleResource(QnextServer peer, HTTPConnect connect,
                                String path);
}
