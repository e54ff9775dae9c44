/*
 * Relays an HTTP connection to a contact. The constructor records the client socket, request path,
 * port and protocol, asks the server layer to connect to the contact with this object as callback,
 * and stops the local peer thread's handling of the connection. On a successful callback with a
 * thread, the request details are sent over the new peer thread, that thread is flushed and
 * closed, and two SocketRelay threads copy bytes in each direction. Any failure closes the client
 * socket.
 */
package qnext.client.http;

import java.net.Socket;

import qnext.client.proxy2.SocketRelay;
import qnext.client.server.PeerWrapper;
import qnext.client.server.PeerRequest;
import qnext.client.server.QnextServer;
import qnext.client.server.parser.HTTPData;
import qnext.client.server.parser.PeerData;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

public class ProxyPipe implements PeerRequest.RequestCallback {
  private Socket clientSocket = null;
  private String requestPath = null;
  private QnextServer peerLayer = null;
  private int port;
  private String protocol;
  public ProxyPipe(HTTPProcess httpProcess, PeerNode client, String request) {
    // Captured before the peer thread is shut down below, because the relays reuse this socket.
    clientSocket = httpProcess.getPeer().getConnection().getSocket();
    peerLayer = httpProcess.getPeer().getApp();
    requestPath = request;
    PeerRequest peerRequest = peerLayer.getStatusManager().createRequest(3);
    peerRequest.setCallback(this);
    peerLayer.connectPeer( (PeerNodeClient) client, 4, peerRequest.getId(), true);
    port = httpProcess.getConnection().request.getPort();
    protocol = httpProcess.getConnection().request.getURLProtocol();
    httpProcess.getPeer().getConnectionMonitor().setActive(false);
    httpProcess.getPeer().flushAndClose(false);
  }
  public void connectCallback(PeerRequest peerRequest, boolean success) {
    try {
      if (success) {
        if (peerRequest.getThread() != null) {
          if (peerRequest.getThread().getApp().isDebugEnabled("http")) {
            System.out.println("HTTP duplicate connection spawned for UID: " +
                               peerRequest.getThread().getNodeId());
          }
          peerRequest.getThread().getConnectionMonitor().setActive(false);
          // Port, protocol and original request line are packed with PeerData.encodeFields so the
          // contact can replay the request.
          String data = PeerData.encodeFields(new Object[] {
                                             new Integer(port), protocol, requestPath});
          peerRequest.getThread().sendObject(new PeerWrapper(20,
                                                              data, peerRequest.getThread().
                                                              sendQueue));
          Socket proxySocket = peerRequest.getThread().getConnection().getSocket();
          peerRequest.getThread().flushAndClose(true);
          try {
            // A five-second read timeout on both sockets keeps a relay read from blocking
            // indefinitely.
            clientSocket.setSoTimeout(5000);
            proxySocket.setSoTimeout(5000);
          }
          catch (Exception e) {}
          boolean debug = peerRequest.getThread().getApp().isDebugEnabled("http");
          // Only the relay from the contact back to the client receives HTTPData.KEY_BYTES; the
          // opposite direction is given null.
          new SocketRelay(proxySocket, clientSocket, debug,
                          HTTPData.KEY_BYTES).start();
          new SocketRelay(clientSocket, proxySocket, debug, null).start();
        }
        else {
          clientSocket.close();
        }
      }
      else {
        clientSocket.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      try {
        clientSocket.close();
      }
      catch (Exception ex) {}
    }
  }
}
