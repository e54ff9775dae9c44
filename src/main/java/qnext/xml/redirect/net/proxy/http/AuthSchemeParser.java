package qnext.xml.redirect.net.proxy.http;

/**
 * Reads the authentication scheme from a <code>Proxy-Authenticate</code> header value.
 */
public class AuthSchemeParser {

   private AuthSchemeParser() {
      // Empty
   }

   /**
    * Returns the scheme word, e.g. "Basic" for <code>Basic realm="proxy"</code> or "NTLM" for
    * <code>NTLM</code>; the empty string for a null or empty value.
    */
   public static String extractScheme(final String headerValue) {
      if (headerValue == null) {
         return "";
      }
      final String value = headerValue.trim();
      final int end = value.indexOf(' ');
      return (end < 0) ? value : value.substring(0, end);
   }
}
