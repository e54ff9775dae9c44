package qnext.client.proxy;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;

/**
 * Class to test whether a proxy is required by testing access of an arbitrary TCP port.
 */
public class ProxyTestThread extends java.lang.Thread {
  private QnextServer context;
  
  private boolean proxyRequired = true;
  
  private boolean finished = false;
  
  private boolean skipPrimary;
  
  private int port;
  
  public ProxyTestThread(QnextServer context, int port, boolean skipPrimary) {
    this.setName("Proxy test worker thread: " + port + ", " + skipPrimary);
    this.context = context;
    this.skipPrimary = skipPrimary;
    this.port = port;
  }
  
  /**
   * Call this to wait for the proxy settings to establish.
   */
  public boolean awaitProxyRequired() {
    while (!finished) {
      synchronized(this) {
        try {
          this.wait(100);
        }
        catch (java.lang.InterruptedException e) {
          // Break
        }
      }
    }
    // Ready - return.
    return proxyRequired;
  }
  
  synchronized private void markFinished() {
    finished = true;
    notifyAll();
  }

  @Override
  public void run() {
    if (!skipPrimary) {
      context.getConnectionSettings().awaitStage(UpnpManager.STAGE_FAILED);
      port = context.getConnectionSettings().getTcpPort();
      if (context.hasDebugToken("connect")) {
        System.out.println("Testing proxy requirement via server on port: " + port);
      }
    }
    int expected = (int)java.lang.System.currentTimeMillis();
    // Start the listener
    ProxyTestListener listener = new ProxyTestListener(context, port, expected);
    listener.start();
    // Now call the server
    QNextServerLayer.ServerResponse response =
        context.serverLayer.proxyRequired(port, Integer.toString(expected));
    // Finish up.
    listener.awaitStop();
    if (response.getErrorCode()==1)
      proxyRequired = ((Boolean)response.getServerData()).booleanValue();
    // If in 'default' state, and we used 443, try again on port 80.
    if (!skipPrimary && !proxyRequired && port==443) {
      if (context.hasDebugToken("connect")) {
        System.out.println("Testing proxy requirement via server on port: " + 80);
      }
      // Start the listener on port 80.
      ProxyTestListener listener80 = new ProxyTestListener(context, 80, expected);
      listener80.start();
      // Now call the server
      response =
          context.serverLayer.proxyRequired(80, Integer.toString(expected));
      // Finish up.
      listener80.awaitStop();
      if (response.getErrorCode()==1)
        proxyRequired = ((Boolean)response.getServerData()).booleanValue();
      else
        proxyRequired = true;
    }
    // Good to go now.
    markFinished();
  }
}
