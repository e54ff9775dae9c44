package qnext.client.proxy;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import qnext.client.server.QnextServer;

/**
 * Class to provide test listening of a TCP PORT that, combined with a call to the server
 * will test whether the client requires a proxy.
 */
public class ProxyTestListener extends java.lang.Thread {
  public int port;
  
  private volatile ServerSocket serverSocket = null;
  
  private int expected;
  
  private QnextServer context;
  
  private volatile boolean listening = false;
  
  public ProxyTestListener(QnextServer context, int port, int expected) {
    this.setName("Proxy test port listener: " + port);
    this.context = context;
    this.port = port;
    this.expected = expected;
  }
  
  /**
   * This will close the listener if it is open. It will not return
   * until the thread has closed.
   */
  public void awaitStop() {
    if (isAlive()) {
      while (!listening) {
        try {
          Thread.currentThread();
          Thread.sleep(50);
        }
        catch (java.lang.InterruptedException e) {
          // Ignore here
        }
      }
      try {
        // Listener is waiting. To unblock its accept, let's open and close
        // a connection to it.
        if (serverSocket!=null) {
          Socket socket = new Socket(
            "127.0.0.1", port);
          socket.close();
         }
      }
      catch (Exception e) {
        // Ignore here
      }
      while (serverSocket!=null) {
        try {
          Thread.currentThread();
          Thread.sleep(50);
        }
        catch (java.lang.InterruptedException e) {
          // Ignore here
        }
      }
    }
  }

  /**
   * Override start such that we don't return until we are listening.
   */
  @Override
  public void start() {
    super.start();
    while (!listening) {
      try {
        Thread.currentThread();
        Thread.sleep(30);
      }
      catch (java.lang.InterruptedException e) {
        // Ignore here
      }
    }
  }
  
  @Override
  public void run() {
    try {
      try {
        if (port<=1024)
          context.nativeLink.increasePrivs();
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
      }
      finally {
        if (port<=1024)
          context.nativeLink.restorePrivs();
      }
      boolean foundExpected;
      do {
        foundExpected = true;
        listening = true;
        Socket clientSocket = serverSocket.accept();
        try {
          InputStream inputStream = clientSocket.getInputStream();
          byte [] buffer = new byte[1024];
          int length = inputStream.read(buffer);
          String expectedValue = length>0 ? new String(buffer,0,length,"utf-8").trim() : null;
          if (expectedValue!=null) {
            foundExpected = expectedValue.equals(Integer.toString(expected));
            String replyValue = Boolean.toString(foundExpected) + "\n";
            clientSocket.getOutputStream().write(replyValue.getBytes("utf-8"));
            clientSocket.getOutputStream().flush();
          }
        }
        finally {
          clientSocket.close();
        }
      } while (!foundExpected);
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }
    finally {
      // Clean up.
      listening = true;
      if (serverSocket!=null) {
        try {
          serverSocket.close();
        }
        catch (Exception e) {
          // Ignore
        }
        serverSocket = null;
      }
    }
  }
}
