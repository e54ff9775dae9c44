/*
 * Parses lines from a peer connection that carry HTTP traffic or child-connect requests. Lines
 * starting with the protocol ID go to handleChildConnect, which either relays the request for
 * another client or hands the socket to a registered process; other lines feed a lazily created
 * HTTPProcess, and once it responds the parser detaches from the peer thread. setTarget must run
 * before the first plain line, since port and host are read only when that process is created.
 */
package qnext.client.server.parser;

import java.net.Socket;
import java.util.StringTokenizer;

import qnext.client.http.HTTPProcess;
import qnext.client.internal.PeerDataParser;
import qnext.client.server.BaseDataParser;

public class HTTPData extends BaseDataParser {
   public static final byte KEY_BYTES[] = {0, 0, 0, 0, 0, 0, 0, 0};
   private static final String PROTOCOL_ID = "QNHTTPAPPL";

   private HTTPProcess httpParser = null;

   private int port = 0;
   private String host = null;

   public void setTarget(int port, String host) {
      this.port = port;
      this.host = host;
   }

   public String getName() {return "PeerLink HTTP Parser";}

   /**
    * Sends nothing; it only clears the monitor's ping-sent flag.
    */
   public void sendPing() {
      peerThread.getConnectionMonitor().setPingSent(false);
   }

   public void close() {
      if (httpParser != null) httpParser.stopKeepAlive();
   }

   public boolean allowPrefixedData() {return false;}

   public boolean isParseable(Object data) {
      if (super.isParseable(data)) return true;

      if (data instanceof String) {
         String string = (String) data;

         // Matches the version text anywhere, e.g. in a request line "GET / HTTP/1.1".
         if (string.indexOf("HTTP/1.") >= 0) return true;

         if (string.startsWith(PROTOCOL_ID)) return true;
      }

      return false;
   }

   private boolean handleChildConnect(String inputLine) {
      String tokenType;
      String tokenClientID;
      String prockey;
      String tokenPort;
      Socket ownerSocket;
      HTTPProcess client;

      StringTokenizer tokenize = new StringTokenizer(inputLine, ":");

      // Expects exactly four colon-separated fields: protocol ID, client ID, process key and port,
      // e.g. "QNHTTPAPPL:0:key:8080".
      if (tokenize.countTokens() != 4) {
         System.out.println("HTTP child connect: Invalid format");
         return false;
      }

      try {
         tokenType = tokenize.nextToken().trim();
         tokenClientID = tokenize.nextToken().trim();
         prockey = tokenize.nextToken().trim();
         tokenPort = tokenize.nextToken().trim();

         if (peerThread.getApp().isDebugEnabled("http")) System.out.println("HTTP child connect tokens: " + tokenType + " " + tokenClientID + " " + prockey + " " + tokenPort);

         // Case-insensitive here, while parseData routes only lines with the exact-case prefix.
         if (!tokenType.equalsIgnoreCase(PROTOCOL_ID)) {
            if (peerThread.getApp().isDebugEnabled("http")) System.out.println("HTTP child connect: Invalid type ID");
            return false;
         }

         int connectPort = Integer.parseInt(tokenPort);
         int clientID = Integer.parseInt(tokenClientID);

         // A nonzero ID other than this account's means the request belongs to another client, so
         // it is relayed; 0 and the account's own ID are served locally.
         if (peerThread.getApp().getAccountManager().getClientId() != clientID && clientID != 0) {
            if (peerThread.getApp().isDebugEnabled("http")) System.out.println("Spawning proxy for private http connect: " + clientID);
            return new HTTPProcess(peerThread, port, host).proxyRequest(clientID, inputLine);
         }

         client = peerThread.getApp().tracker.resolveChildConnect(prockey, connectPort);
         if (client == null) {
            if (peerThread.getApp().isDebugEnabled("http")) System.out.println("HTTP child connect: No registered connect found");
            return false;
         }

         if (peerThread.getApp().isDebugEnabled("http")) System.out.println("HTTP child connect: Process found");

         // pass the connection off to the process parser
         ownerSocket = peerThread.getConnection().getSocket();

         // Before the handoff the socket gets a 5000 ms timeout, the connection monitor is
         // disabled and the peer thread is flagged as handed off.
         peerThread.getConnection().setSoTimeout(5000);
         peerThread.getConnectionMonitor().setEnabled(false);
         peerThread.setHandedOff(true);

         client.getService().processChildConnection(client.getConnection(), connectPort, ownerSocket);
      } catch (Exception e) {
         // A malformed client ID or port, or a failed handoff, ends here with false.
         if (peerThread.getApp().isDebugEnabled("http")) System.out.println("HTTP child connect: " + e.getMessage());
         return false;
      }

      return false;
   }

   public boolean parseData(Object inputLine) {
      if (super.parseData(inputLine)) return true;

      String inString = (String) inputLine;

      boolean visible = true;

      if (inString.startsWith(PROTOCOL_ID)) return handleChildConnect(inString);

      try {
         // Created on the first plain line and reused for the rest of the connection.
         if (httpParser == null) httpParser = new HTTPProcess(peerThread, port, host);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      visible = httpParser.processInput(inString);

      if (visible && httpParser.hasResponded()) peerThread.setParser((PeerDataParser) null);

      return visible;
   }
}
