package qnext.client.proxy;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A parser implementation for loading the proxy settings from the
 * proxy configuration file.
 */
public final class ProxyConfigParser extends SAXHandler {
  private static final int TAG_QNEXT = 0;
  private static final int TAG_PROXY = 1;
  private static final int TAG_HOST = 2;
  private static final int TAG_PORT = 3;
  private static final int TAG_AUTHENTICATE = 4;
  private static final int TAG_USERNAME = 5;
  private static final int TAG_PASSWORD = 6;
  private static final int TAG_TYPE = 7;
  private static final int TAG_ACTIVE = 8;
  private static final int TAG_NTLM = 9;
  private static final int TAG_DOMAIN = 10;
  private static final int TAG_CONNECTION = 11;
  private static final int TAG_UPNP = 12;
  private static final int TAG_STATIC = 13;
  private static final int TAG_TCP = 14;
  private static final int TAG_UDP = 15;
  private static final int TAG_HTTP = 16;
  private static final int TAG_MONITOR = 17;
  private static final int TAG_OUTGOING = 18;
  private static final int TAG_MASK = 19;
  private static final int TAG_LOCAL = 20;
  private static final int TAG_EXTERNAL = 21;
  private static final int TAG_CONFIGURE = 22;

  private String[] tagNames = {
    "qnext"       , // 0
    "proxy"       , // 1
    "host"        , // 2
    "port"        , // 3
    "authenticate", // 4
    "username"    , // 5
    "password"    , // 6
    "type"        , // 7
    "active"      , // 8
    "ntlm"        , // 9
    "domain"      , //10
    "connection"  , //11
    "upnp"        , //12
    "static"      , //13
    "tcp"         , //14
    "udp"         , //15
    "http"        , //16
    "monitor"     , //17
    "outgoing"    , //18
    "mask"        , //19
    "local"       , //20
    "external"    , //21
    "configure"   , //22
    };

  public ProxyConfigParser() {
  }

  /**
   * Parse the file at the given location, applying the values found to
   * the proxy authenticator.
   * @return Whether parsing was successful. A false return value
   * indicates that there was an exception at some point during
   * parsing.
   */
  public boolean parse(String filePath) {
    try {
      Parser parser = new Parser(this, tagNames);
      parser.parse(filePath);
    }
    catch (IOException e) {
      // Set to false on error
      return false;
    }
    catch (SAXException e) {
      // Set to false on error
      return false;
    }
    catch (NumberFormatException e) {
      // Set to false on error
      return false;
    }
    return true;
  }

  // --------------------------------------------------------------
  // Sax Implementation
  // --------------------------------------------------------------

  /**
   * Callback when a start tag is encountered.
   * @param tagId Indicates which of the supported tags was encountered.
   */
  @Override
  public void startElement(int tagId) throws SAXException {
  }

  /**
   * Callback when an end tag is encountered.
   * @param tagId The matching end tag ID.
   */
  @Override
  public void endElement(int tagId) throws SAXException {
  }

  /**
   * Callback for character content within an element.
   * @param text The character data in between tags.
   */
  @Override
  public void characters(String text) throws SAXException {
    if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_ACTIVE}))
      ProxyAuthenticator.getInstance().setActive(parseBoolean(text));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_HOST}))
      ProxyAuthenticator.getInstance().setHost(text);

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_TYPE}))
      ProxyAuthenticator.getInstance().setProxyType(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_PORT}))
      ProxyAuthenticator.getInstance().setPort(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_AUTHENTICATE}))
      ProxyAuthenticator.getInstance().setAuthenticate(parseBoolean(text));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_USERNAME}))
      ProxyAuthenticator.getInstance().setUsername(text);

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_PASSWORD}))
      ProxyAuthenticator.getInstance().setEncodedPassword(text);

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_NTLM, TAG_HOST}))
      ProxyAuthenticator.getInstance().setNtlmHost(text);

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_PROXY, TAG_NTLM, TAG_DOMAIN}))
      ProxyAuthenticator.getInstance().setNtlmDomain(text);

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_CONFIGURE}))
      ProxyAuthenticator.getInstance().setConfigure(parseBoolean(text));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_UPNP}))
      ProxyAuthenticator.getInstance().setUpnp(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_STATIC, TAG_PORT, TAG_TCP}))
      ProxyAuthenticator.getInstance().setTcpPort(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_STATIC, TAG_PORT, TAG_UDP}))
      ProxyAuthenticator.getInstance().setUdpPort(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_HTTP, TAG_MONITOR}))
      ProxyAuthenticator.getInstance().setHttpMonitor(parseBoolean(text));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_CONNECTION, TAG_OUTGOING}))
      ProxyAuthenticator.getInstance().setOutgoing(java.lang.Integer.parseInt(text.trim()));

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_MASK, TAG_LOCAL}))
      ProxyAuthenticator.getInstance().setLocalMask(text.trim());

    else if (tokenPath(new int[]{TAG_QNEXT, TAG_MASK, TAG_EXTERNAL}))
      ProxyAuthenticator.getInstance().setExternalMask(text.trim());

  }
}
