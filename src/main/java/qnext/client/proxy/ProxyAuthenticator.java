package qnext.client.proxy;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import qnext.client.server.QnextServer;

/**
 * Class to provide general proxy settings and authentication.
 */
public final class ProxyAuthenticator extends Authenticator {
  /**
   * HTTP or HTTPS proxy type.
   */
  final static public int TYPE_HTTP = 0;
  /**
   * SOCKS proxy type.
   */
  final static public int TYPE_SOCKS = 1;

  /**
   * No authentication type.
   */
  final static public int AUTH_NONE = 0;
  /**
   * Basic authentication type.
   */
  final static public int AUTH_BASIC = 1;
  /**
   * NTLM authentication type.
   */
  final static public int AUTH_NTLM = 2;
  /**
   * Digest authentication type.
   */
  final static public int AUTH_DIGEST = 3;
  
  protected final static String ENCODED_PREFIX = "Encode:";
  
  private ProxySettings settings = new ProxySettings();
  
  private Proxy proxy = null;
  
  private boolean configure = true;
  
  private boolean configLoaded = false;
  
  /**
   * Only a single instance is ever created; it is a singleton.
   */
  private static ProxyAuthenticator instance = new ProxyAuthenticator();

  private ProxyAuthenticator() {
    super();

    // Set up Authenticator.
    setDefault(this);
  }

  public static ProxyAuthenticator getInstance() {
    System.getSecurityManager().checkPermission(new QnextPermission("getInstance"));
    return instance;
  }

  /**
   * Get a copy of the proxy settings for presentation/editing in a UI. The
   * returned object contains the plain text password.
   */
  public ProxySettings getSettingsCopy() {
    return settings.copy();
  }
  
  /**
   * Override Authenticator.
   */
  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    System.getSecurityManager().checkPermission(new QnextPermission("getPasswordAuthentication"));
    return new PasswordAuthentication(getUsername(), getPassword().toCharArray());
  }

  /**
   * Override Authenticator: the proxy's user name and password go to the proxy only, never to a
   * web server that asks.
   */
  @Override
  public PasswordAuthentication requestPasswordAuthenticationInstance(String host, InetAddress addr, int port,
      String protocol, String prompt, String scheme, URL url, RequestorType reqType) {
    return reqType == RequestorType.PROXY
        ? super.requestPasswordAuthenticationInstance(host, addr, port, protocol, prompt, scheme, url, reqType) : null;
  }

  public boolean isConfigLoaded() {
    return configLoaded;
  }
  
  /**
   * Get the configure indicator.
   */
  public boolean isConfigure() {
    return configure;
  }
  
  /**
   * Set the configure indicator.
   */
  public void setConfigure(boolean value) {
    configure = value;
  }
  
  /**
   * Set the mask for the local IP address when generating a client key.
   */
  public void setLocalMask(String value) {
    settings.setLocalMask(value);
  }

  /**
   * The mask for the local IP address when generating a client key.
   */
  public String getLocalMask() {
    return settings.getLocalMask();
  }

  /**
   * Set the mask for the <bold>external</bold> IP address.
   */
  public void setExternalMask(String value) {
    settings.setExternalMask(value);
  }

  /**
   * The mask for the <bold>external</bold> IP address.
   */
  public String getExternalMask() {
    return settings.getExternalMask();
  }

  /**
   * Set the type  of proxy to use.
   */
  public void setProxyType(int value) {
    settings.setProxyType(value);
  }

  /**
   * The type of proxy to use.
   */
  public int getProxyType() {
    return settings.getProxyType();
  }

  /**
   * Set the active state of this proxy setting.
   */
  public void setActive(boolean value) {
    settings.setActive(value);
  }

  /**
   * Get the active state of this proxy setting.
   */
  public boolean isActive() {
    return settings.isActive();
  }

  /**
   * Set whether the proxy needs authorization or not.
   */
  public void setAuthenticate(boolean value) {
    settings.setAuthenticate(value);
  }

  /**
   * Returns true if the proxy needs authorization.
   */
  public boolean isAuthenticate() {
    return settings.isAuthenticate();
  }

  /**
   * Set the host name or IP address of the proxy.
   */
  public void setHost(String value) {
    settings.setHost(value);
  }

  /**
   * Get the host name or IP address of the proxy.
   */
  public String getHost() {
    return settings.getHost();
  }

  /**
   * Set the port of the proxy.
   */
  public void setPort(int value) {
    settings.setPort(value);
  }

  /**
   * Get the port of the proxy.
   */
  public int getPort() {
    return settings.getPort();
  }

  /**
   * Set the user name to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public void setUsername(String value) {
    settings.setUsername(value);
  }

  /**
   * Get the user name to access the proxy. It is the responsibility of
   * the caller to enforce security.
   */
  public String getUsername() {
    return settings.getUsername();
  }

  /**
   * Set the user password to access the proxy.
   */
  public void setPassword(String value) {
    System.getSecurityManager().checkPermission(new QnextPermission("setPassword"));
    settings.setPassword(value);
  }

  /**
   * Get the user password to access the proxy.
   */
  public String getPassword() {
    System.getSecurityManager().checkPermission(new QnextPermission("getPassword"));
    return settings.getPassword();
  }

  /**
   * Set the encoded password. Values with the encoded prefix are decrypted
   * with the client key; others are taken as plain text.
   */
  public void setEncodedPassword(String value) {
    System.getSecurityManager().checkPermission(new QnextPermission("setEncodedPassword"));
    try {
      if ( value.startsWith(ENCODED_PREFIX)) {
        byte[] textBytes = BitStream.decodeHexString(value.substring(ENCODED_PREFIX.length()));
        byte [] decodedText = Toolbox.decryptData(textBytes, getClientKey());
        setPassword(new String(decodedText));
      }
      else {
        setPassword(value);
      }
    }
    catch (Exception e) {
      // Ignore
    }
  }
  

  /**
   * Set the NTLM authentication host.
   */
  public void setNtlmHost(String value) {
    settings.setNtlmHost(value);
  }

  /**
   * Get the NTLM authentication host.
   */
  public String getNtlmHost() {
    return settings.getNtlmHost();
  }

  /**
   * Set the NTLM authentication domain.
   */
  public void setNtlmDomain(String value) {
    settings.setNtlmDomain(value);
  }

  /**
   * Get the NTLM authentication domain.
   */
  public String getNtlmDomain() {
    return settings.getNtlmDomain();
  }

  /**
   * Translate from one of the proxy type constants to a java.net.Proxy.Type.
   */
  public static Proxy.Type toProxyType(int type) {
    switch (type) {
      case TYPE_SOCKS: return Proxy.Type.SOCKS;
      case TYPE_HTTP:
      default: return Proxy.Type.HTTP;
    }
  }

  /**
   * Returns the proxy to use as established. Returns null when no
   * proxy was established.
   */
  public Proxy getProxy() {
    try {
      // If not already created, but is active, create it.
      if (proxy==null && isActive()) {
        InetSocketAddress addr = new InetSocketAddress(getHost(), getPort());
        proxy = new Proxy(toProxyType(settings.getProxyType()), addr);
      }
      return proxy;
    }
    catch (Throwable e) {
      return null;
    }
  }
  
  /**
   * Get the outgoing setting.
   */
  public int getOutgoing() {
    return settings.getOutgoing();
  }

  /**
   * Set the outgoing setting.
   */
  public void setOutgoing(int value) {
    settings.setOutgoing(value);
  }
  
  /**
   * Get indicator of whether the UPnP service is enabled.
   */
  public int getUpnp() {
    return settings.getUpnp();
  }
  
  /**
   * Set indicator of whether the UPnP service is enabled.
   */
  public void setUpnp(int value)  {
    settings.setUpnp(value);
  }
  
  /**
   * Get the port number to use for TCP connections.
   */
  public int getTcpPort() {
    return settings.getTcpPort();
  }
  
  /**
   * Set the port number to use for the TCP connection.
   */
  public void setTcpPort(int value) {
    settings.setTcpPort(value);
  }

  /**
   * Get the port number to use for UDP connections.
   */
  public int getUdpPort() {
    return settings.getUdpPort();
  }

  /**
   * Set the port number to use for the UDP connection.
   */
  public void setUdpPort(int value) {
    settings.setUdpPort(value);
  }
  
  /**
   * Get the state of the HTTP redirection monitor option.
   */
  public boolean isHttpMonitor() {
    return settings.isHttpMonitor();
  }

  /**
   * Set the state of the HTTP redirection monitor option.
   */
  public void setHttpMonitor(boolean value) {
    settings.setHttpMonitor(value);
  }
  
  /**
   * Load up configuration data from the XML file.
   */
  protected void loadConfig(QnextServer server) {
    try {
      ProxyConfigParser parser =  new ProxyConfigParser();
      configLoaded = parser.parse(QnextServer.getDataDirectory() + "proxy.xml");
    } catch (Throwable e) {
      // Can safely ignore
    }
  }
  
  /**
   * This writes the settings to the config file in an XML format. A null settings
   * parameter means to use the current settings.
   */
  public void saveConfig(QnextServer server, ProxySettings settings) {
    OutputStreamWriter writer = null;
    int indent = 0;

    if (settings==null) {
      settings = this.settings;
    }
    try {
      File targetFile = new File(QnextServer.getDataDirectory() + "proxy.xml");
      writer = new OutputStreamWriter(new FileOutputStream(targetFile), "utf-8");
      server.writeIndentedLine(writer, indent, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      server.writeIndentedLine(writer, indent, "");
      server.writeIndentedLine(writer, indent, "<qnext>");
      indent++;
      server.writeIndentedLine(writer, indent, "<connection>");
      indent++;
      server.writeIndentedLine(writer, indent, "<configure>" + isConfigure() + "</configure>");
      server.writeIndentedLine(writer, indent, "<upnp>" + settings.getUpnp() + "</upnp>");
      server.writeIndentedLine(writer, indent, "<static>");
      indent++;
      server.writeIndentedLine(writer, indent, "<port>");
      indent++;
      server.writeIndentedLine(writer, indent, "<tcp>" + settings.getTcpPort() + "</tcp>");
      server.writeIndentedLine(writer, indent, "<udp>" + settings.getUdpPort() + "</udp>");
      indent--;
      server.writeIndentedLine(writer, indent, "</port>");
      indent--;
      server.writeIndentedLine(writer, indent, "</static>");
      server.writeIndentedLine(writer, indent, "<http>");
      indent++;
      server.writeIndentedLine(writer, indent, "<monitor>" + settings.isHttpMonitor() + "</monitor>");
      indent--;
      server.writeIndentedLine(writer, indent, "</http>");
      server.writeIndentedLine(writer, indent, "<outgoing>" + settings.getOutgoing() + "</outgoing>");
      indent--;
      server.writeIndentedLine(writer, indent, "</connection>");
      server.writeIndentedLine(writer, 0, "");
      server.writeIndentedLine(writer, indent, "<mask>");
      indent++;
      server.writeIndentedLine(writer, indent, "<local>" + settings.getLocalMask() + "</local>");
      server.writeIndentedLine(writer, indent, "<external>" + settings.getExternalMask() + "</external>");
      indent--;
      server.writeIndentedLine(writer, indent, "</mask>");
      server.writeIndentedLine(writer, 0, "");
      server.writeIndentedLine(writer, indent, "<proxy>");
      indent++;
      server.writeIndentedLine(writer, indent, "<type>" + settings.getProxyType() + "</type>");
      server.writeIndentedLine(writer, indent, "<active>" + settings.isActive() + "</active>");
      server.writeIndentedLine(writer, indent, "<host>" + Utility.xmlEncode(settings.getHost()) + "</host>");
      server.writeIndentedLine(writer, indent, "<port>" + settings.getPort() + "</port>");
      server.writeIndentedLine(writer, indent, "<authenticate>" + settings.isAuthenticate() + "</authenticate>");
      server.writeIndentedLine(writer, indent, "<username>" + Utility.xmlEncode(settings.getUsername()) + "</username>");
      server.writeIndentedLine(writer, indent, "<password>" + settings.getEncodedPassword() + "</password>");
      server.writeIndentedLine(writer, indent, "<ntlm>");
      indent++;
      server.writeIndentedLine(writer, indent, "<host>" + Utility.xmlEncode(settings.getNtlmHost()) + "</host>");
      server.writeIndentedLine(writer, indent, "<domain>" + Utility.xmlEncode(settings.getNtlmDomain()) + "</domain>");
      indent--;
      server.writeIndentedLine(writer, indent, "</ntlm>");
      indent--;
      server.writeIndentedLine(writer, indent, "</proxy>");
      indent--;
      server.writeIndentedLine(writer, indent, "</qnext>");
      server.writeIndentedLine(writer, indent, "");
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (writer!=null)
          writer.close();
      }
      catch (Exception e) {
        //Ignore
      }
    }
  }

  /**
   * This returns the 24-byte client key that is based on the
   * local IP mask value, the current locale and the user name. In theory, the
   * user name may change and this key could be different.
   * @return Returns a 24-byte key.
   */
  public byte [] getClientKey() throws Exception {
    System.getSecurityManager().checkPermission(new QnextPermission("getClientKey"));
    String localAddress = QnextServer.networkHosts.localHost().getHostAddress();
    String localMask = getInstance().getLocalMask();
    int [] hostParts = NetworkHosts.ipStringToInts(localAddress);
    int [] maskParts = NetworkHosts.ipStringToInts(localMask);
    String subnetHost = "";
    for (int i=0; i<hostParts.length; ++i) {
      subnetHost += Integer.toString(hostParts[i] & maskParts[i]);
      if (i<hostParts.length-1)
        subnetHost += ".";
    }
    String stringKey = subnetHost + ":" + Locale.getDefault().toString() + ":";
    String userName = "anon";
    try {
      userName = System.getProperty("user.name");
    }
    catch (Exception e) {
      // Ignore
    }
    stringKey += userName;
    // Make it long enough now.
    while (stringKey.length()<24) {
      stringKey = stringKey + stringKey;
    }
    byte [] bytesKey = stringKey.getBytes("utf-8");
    byte [] desKey = new byte[24];
    System.arraycopy(bytesKey, 0, desKey, 0, desKey.length);
    return desKey;
  }
}
