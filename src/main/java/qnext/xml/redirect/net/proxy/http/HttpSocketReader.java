package qnext.xml.redirect.net.proxy.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;

import qnext.net.proxy.LineLimitedReader;
import qnext.net.proxy.ProxyConnector;

/**
 * Single points for reading data from an HTTP
 * socket.  Some of the methods are convenience
 * interfaces while others are low-level socket
 * reading, designed to implement the HTTP protocol.
 */
public class HttpSocketReader {

   public final static String PROXY_AUTHENTICATE = "Proxy-Authenticate";
   /**
    * The maximum number of lines we'll read in search
    * of a status line.
    */
   private final static int MAX_ATTEMPTS = 10;

   /**
    * Private constructor
    */
   private HttpSocketReader() {
      // Empty
   }

   /**
    * Reads in a line terminated by a newline
    * delimiter character (which is included in the
    * result).
    *
    * @param is                the input stream
    *
    * @return                  the line, or null if the stream ended
    *                          before any byte was read
    * @exception IOException   problems reading on the stream
    */
   public static byte[] readLine(final InputStream is) throws IOException {

      int ch;
      final ByteArrayOutputStream result = new ByteArrayOutputStream();

      // Bytes are read one at a time so nothing past the newline is consumed; the next read of the
      // stream starts exactly at the following line.
      while ((ch = is.read()) >= 0) {
         result.write(ch);

         // Check for newline
         if (ch == '\n') {
            break;
         }
      }

      // A last line without a newline is still returned; null means the stream ended before any
      // byte.
      if (result.size() == 0) {
         return null;
      }

      return result.toByteArray();
   }


   /**
    * Reads in a line terminated by a newline
    * delimiter character, stripping the trailing
    * newline (and a carriage return before it)
    * before returning the read in line.
    *
    * @param is                the input stream
    * @param charset           the charset to use
    *
    * @return                  the line, or null if the stream ended
    *                          before any byte was read
    * @exception IOException   problems reading on the stream
    */
   public static String readLineAs(final InputStream is, final String charset) throws IOException {

      byte[] buf;

      if ((buf = readLine(is)) == null) {
         return null;
      } else {

         int bufLen = buf.length;
         int strLen = 0;

         // Strips "\n" or "\r\n" but not a lone trailing "\r": the 4 bytes "OK\r\n" give strLen 2
         // and the string "OK".
         if (bufLen > 0 && buf[bufLen - 1] == (byte) '\n') {
            strLen++;
            if (bufLen > 1 && buf[bufLen - 2] == (byte) '\r') {
               strLen++;
            }
         }

         return new String(buf, 0, bufLen - strLen, charset);
      }
   }


   /**
    * Reads in a set of headers, terminated by an
    * empty line.  Any trailing newline is consumed,
    * so the next read will return any text following
    * the headers.
    *
    * @param is                the input stream
    *
    * @return                  The resulting headers
    * @exception IOException   problems reading on the stream
    */
   public static Header[] readHeaders(final InputStream is) throws IOException {

      String name = null;
      String line;
      StringBuffer lastValue = null;

      // Store the results
      final ArrayList result = new ArrayList();

      // A null line or a whitespace-only line ends the headers, which also guarantees charAt(0)
      // below has a character. No headers yields an empty array.
      while (((line = readLineAs(is, "US-ASCII")) != null) &&
            line.trim().length() > 0) {

         ProxyConnector.log(line);

         // A line starting with space or tab continues the previous value, joined by one space;
         // one arriving before any header is dropped.
         if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
            if (lastValue != null) {
               lastValue.append(' ');
               lastValue.append(line.trim());
            }
         } else {

            // Store last value
            if (name != null) {
               // A header is stored only when the next header line or the end is seen, since
               // continuation lines may still extend it. Repeated names stay separate entries in
               // arrival order.
               result.add(new Header(name, lastValue.toString()));
            }

            // Everything up to first : is name
            final int firstColon = line.indexOf(":");

            if (firstColon < 0) {
               throw new ProtocolException("Unable to parse header: " +
                     line);
            }

            name = line.substring(0, firstColon).trim();
            lastValue = new StringBuffer(line.substring(firstColon + 1)
                  .trim());
         }
      }

      // Do last append
      if (name != null) {
         result.add(new Header(name, lastValue.toString()));
      }

      return (Header[]) result.toArray(new Header[result.size()]);
   }


   /**
    * An absurd method for reading in the chunked
    * input from a channel.  Lines are concatenated
    * until the end of the stream or a line reading "0".
    *
    * @param sock                the socket to read from
    *
    * @return                    the concatenated text
    * @exception IOException     problems reading on the socket
    */
   public static String readText(final Socket sock) throws IOException {

      // Chunking logic
      final InputStream is = sock.getInputStream();
      // The BufferedReader may read ahead past the "0" line, so those bytes are gone from the
      // socket stream afterwards. Line terminators are dropped and the platform default charset is
      // used.
      final BufferedReader reader =
            new BufferedReader(new InputStreamReader(is));
      String line;
      final StringBuffer sb = new StringBuffer();

      while (((line = reader.readLine()) != null) && !line.equals("0")) {
         sb.append(line);
      }

      return sb.toString();
   }


   /**
    * Returns one or more Proxy-Authenticate header
    * lines from the HTTP headers read from the stream.
    *
    * @param is                  the input stream
    *
    * @return                    the Proxy-Authenticate values
    * @exception IOException     problems reading on the stream
    */
   public static String[] getProxyAuthenticate(final InputStream is)
         throws IOException {

      final Header[] headers = readHeaders(is);
      final ArrayList result = new ArrayList();

      for (int i = 0; i < headers.length; i++) {
         final Header h = headers[i];
         // Names match case-insensitively. All headers are consumed first, leaving the stream just
         // after the blank line.
         if (h.getName().equalsIgnoreCase(PROXY_AUTHENTICATE)) {
            result.add(h.getValue());
         }
      }
      return (String[]) result.toArray(new String[result.size()]);
   }


   /**
    * Reads and discards
    *
    * @param is                the input stream to drain
    * @exception IOException   problems reading on the stream
    */
   public static void drain(final InputStream is) throws IOException {

      // Reads until the reader reports end of input with a negative count; the data is never
      // inspected.
      final LineLimitedReader llReader = new LineLimitedReader(is);
      final byte[] buf = new byte[1024];

      // Discard
      while (llReader.read(buf) >= 0) {
         ;
      }
   }



   /**
    * Reads in the first "status" line, which should be an HTTP
    * status line of the form:
    * <p>
    * <code>HTTP/1.1 200 OK</code>
    * <p>
    * while raising an exception if the socket is closed
    * before a status line is found or if no status line
    * is found within the allowed number of lines.
    *
    * @param    sock                The socket being read
    * @return                       the parsed status line
    * @exception    IOException     problems reading on the socket
    */
   public static StatusLine readStatusLine(final Socket sock) throws IOException {

      int attempts = 0;

      // Non-status lines are skipped, and at most MAX_ATTEMPTS + 1 lines are read: with the limit
      // of 10, an eleventh unparsable line throws. A non-numeric code token makes parse throw,
      // ending the search instead of skipping.
      for (StatusLine result = null; ; ) {

         // Read in line
         final String line = readLineAs(sock.getInputStream(), "US-ASCII");

         // Verify
         if (line == null && attempts == 0) {
            // End of stream before any line means no response; end of stream after skipped lines
            // is reported below as a protocol error.
            throw new IOException("The server " + sock.getInetAddress() +
                  " failed to respond");
         }

         // Parse the line
         if (line != null && ((result = StatusLine.parse(line)) != null)) {

            // Status line looks good.
            ProxyConnector.log(line);

            return result;

         } else if (line == null || attempts >= MAX_ATTEMPTS) {

            // No line or too many lines
            throw new ProtocolException("The server " +
                  sock.getInetAddress() +
                  " failed to respond with a valid HTTP response");
         }
         attempts += 1;
      }
   }


   /**
    * Model of the first response line from a server, which
    * is usually something like:
    *
    * <p><code>HTTP/1.1 200 OK</code>
    */
   public final static class StatusLine {

       /**
        * The line must start with "HTTP/1", two more characters and whitespace; the code is the
        * next word, so "HTTP/1.1 200 OK" gives "200".
        */
       private final static String STATUS_CODE_REGEX = "(?<=^HTTP/1..\\s)\\w+";
       /**
        * The reason is the rest of the line after a one-to-four digit code and one whitespace, so
        * "HTTP/1.1 200 OK" gives "OK" and a five-digit code gives no reason.
        */
       private final static String REASON_PHRASE_REGEX = "(?<=^HTTP/1..\\s\\d{1,4}\\s).*";

      /**
       * Integer status-code attribute
       */
      private final int statusCode;

      /**
       * The server-supplied reason phrase, if
       * present.
       */
      private final String reasonPhrase;


      /**
       * Makes a new status line with the specified
       * status code and reason phrase.
       *
       * @param statusCode  THE HTTP status code
       * @param reasonPhrase  The (optional) reason phrase
       */
      private StatusLine(final int statusCode, final String reasonPhrase) {
         super();
         this.statusCode = statusCode;
         this.reasonPhrase = reasonPhrase;
      }


      /**
       * Returns the integer status code supplied by the
       * client/server
       */
      public int getStatusCode() {
         return statusCode;
      }


      /**
       * Returns the short-text description of the
       * response, which may be null if no reason
       * was supplied.
       */
      public String getReasonPhrase() {
         return reasonPhrase;
      }


      /**
       * Attempts to parse the passed string as an HTTP response
       * status line, which is of the form:
       * <p>HTTP/#.# (4 digit max) message
       *
       * @return status obj or null if passed data is not a valid status line.
       */
      public static StatusLine parse(final String line) throws ProtocolException {

         String statusCodeString = com.zalrelix.util.HexDumper.findFirst(line, STATUS_CODE_REGEX);
         // No code token means this is not a status line; null lets readStatusLine skip it.
         if (null != statusCodeString) {
            try {
               // A word token such as "abc", or digits beyond int range, fails here and becomes a
               // ProtocolException.
               final int sc = Integer.parseInt(statusCodeString);
               statusCodeString = com.zalrelix.util.HexDumper.findFirst(line, REASON_PHRASE_REGEX);
               return new StatusLine(sc, statusCodeString);
            } catch (final NumberFormatException e) {
               throw new ProtocolException("Unable to parse status code from status line: '" + line + '\'');
            }
         }

         return null;
      }
   }

}
/*  End Class HttpSocketReader */
