package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

import qnext.client.http.HTTPConnect;
import qnext.client.http.MimeTypes;
import qnext.client.implement.HTTPService;
import qnext.client.server.QnextServer;
import qnext.gui.contacts.PeerDescriptionCache;

/**
 * Provides a service responsible for handling requests for peer zone resources.
 */
public class ZoneResourceHandler {
  // timeout value for connections
  private static final int CONNECT_TIMEOUT = 10 * 1000;

  // remote frames location used when isProduction() is true
  private static final String PRIMARY_FRAMES_URL = "http://res.frames-one.example/ws/frames/";

  // remote frames location used otherwise
  private static final String SECONDARY_FRAMES_URL = "http://res.frames-two.example/ws/frames/";

  // web paths
  private static final String ZONE_PAGE = "/zone.html";
  private static final String AVATAR_PATH = "/avatar.png";
  /**
   * The rest of the path after this prefix is fetched remotely. For example, "/server.load.a.js"
   * fetches "a.js".
   */
  private static final String SERVER_LOAD_PREFIX = "/server.load.";

  // template placeholders
  private static final String USERNAME_PLACEHOLDER = "[%%USERNAME%%]";
  /**
   * Placeholders are only filled in responses served as text/html.
   */
  private static final String SERVICE_NAME_PLACEHOLDER = "[%%SERVICE_NAME%%]";
  private static final String ZONE_NAME_PLACEHOLDER = "[%%ZONE_NAME%%]";

  // content directory
  private static final String CONTENT_DIR = "qnext/resources/web/content";

  // client core
  private QnextServer client;
  // client zone
  private PeerZone zone;

  // cached files
  private static Hashtable resourceCache = new Hashtable();

  /**
   * Constructs a new Zone Resource Handler.
   * 
   * @param client
   *          the client core
   * @param zone
   *          the client zone the handler is bound to
   */
  public ZoneResourceHandler(QnextServer client, PeerZone zone) {
    this.client = client;
    this.zone = zone;
  }

  // ----------------------------------------------------------------------------
  // Zone Request Processing
  // ----------------------------------------------------------------------------

  /**
   * Writes the HTML for a static zone page.
   * 
   * @param serviceList
   *          the list of services the zone is administering
   * @param connection
   *          the connection to use
   * @return true if request was handled, false otherwise
   */
  private boolean writeZonePage(List serviceList, HTTPConnect connection) {
    // sanity check - zone page should not be used if web share is disabled
    if (!zone.isWebShare())
      return handleRequest(serviceList, connection, "/unavailable.html");

    // write html page
    connection.response.out("<html>");
    connection.response.out("<head>");
    connection.response.out("<title>" + zone.getName() + "</title>");
    connection.response.out("</head>");

    // start body
    connection.response.out("<body style=\"padding: 0; margin: 0;\">");

    // process services
    synchronized (serviceList) {
      // The list's monitor is held while iterating, so other code that locks serviceList cannot
      // change it mid-page. Only services with bit 0 of their support level set get a frame.
      for (int i = 0; i < serviceList.size(); i++) {
        // get service node
        ServiceNode node = (ServiceNode) serviceList.get(i);

        // check that the service url is web enabled
        if ((((HTTPService) node.getPeerService()).getSupportLevel() & 1) == 0)
          continue;

        // get service URL
        String streamURL = connection.request.getURLProtocol() + "://" + connection.request.getHost() + "/" + client.getAccountManager().getCurrentKey() + "/" + node.getHash() + "/";

        // write out iframe
        String html = "<iframe " + "style=\"position: absolute; top: " + node.getAnchor().y + "%; " + "left: " + node.getAnchor().x + "%; " + "height: " + node.getAnchor().height + "%; " + "width: " + node.getAnchor().width + "%;\" " + "border=\"0\" " + "frameborder=\"0\" " + "src=\"" + streamURL + "\">" + "</iframe>";
        // Anchor values are page percentages. An anchor of x=10, y=20, width=50, height=30 gives
        // top 20%, left 10%, height 30% and width 50%.
        connection.response.out(html);
      }
    }

    // stop body
    connection.response.out("</body>");

    connection.response.out("</html>");

    // commit response
    connection.response.commit();

    return true;
  }

  /**
   * Sends the client avatar.
   * 
   * @param connection
   *          the connection to use
   * @param name
   *          the name of the file
   * @return true if request was handled, false otherwise
   * @throws Exception
   *           e.g. if connection fails
   */
  private boolean sendAvatar(HTTPConnect connection, String name) throws Exception {
    // sanity check - automatically generate avatar if it is missing
    String avatarPath = client.getActiveAccountDir() + "avatar.png";
    // A missing avatar is generated first, then read from the same path.
    File avatarFile = new File(avatarPath);
    if (!avatarFile.exists())
      PeerDescriptionCache.saveAvatarImage(client);

    // try to load avatar
    byte[] fileData = FileTools.readFile(avatarPath);
    // Unreadable data returns false, so the request counts as unhandled.
    if (fileData != null) {
      long fileTime = avatarFile.lastModified();
      String mimeType = MimeTypes.getMimeType(name);

      // The file's last-modified time is passed along with the data.
      connection.response.send(fileData, mimeType, fileTime, true);

      return true;
    }

    return false;
  }

  /**
   * Sends the named resource.
   * 
   * @param connection
   *          the connection to use
   * @param name
   *          the name of the file
   * @param fileData
   *          the data being requested
   * @param fileTime
   *          the last modified time of the data
   * @return true if request was handled, false otherwise
   * @throws Exception
   *           e.g. if connection fails
   */
  private boolean sendResource(HTTPConnect connection, String name, byte[] fileData, long fileTime) throws Exception {
    // get mime type
    String mimeType = MimeTypes.getMimeType(name);

    // fill in placeholders if its an HTML file
    if ("text/html".equals(mimeType)) {
      // get string data
      String stringData = new String(fileData, "utf-8");

      // fill in template
      stringData = Toolbox.replaceAll(stringData, USERNAME_PLACEHOLDER, Utility.xmlEncode(client.getAccountManager().getActiveAccount().getUserName()));

      // This needs an active service. An exception here propagates to handleRequest, which returns
      // false.
      stringData = Toolbox.replaceAll(stringData, SERVICE_NAME_PLACEHOLDER, Utility.xmlEncode(zone.findActiveService(client, true).getPeerService().getName()));

      stringData = Toolbox.replaceAll(stringData, ZONE_NAME_PLACEHOLDER, Utility.xmlEncode(zone.getName()));

      // write out html data
      connection.response.out(stringData);
      // The templated HTML is written as text; fileTime is not used on this path.
      connection.response.commit();
    }

    // otherwise just send the file
    else
      connection.response.send(fileData, mimeType, fileTime, true);

    return true;
  }

  /**
   * Sends the named resource from the jar archive.
   * 
   * @param connection
   *          the connection to use
   * @param name
   *          the name of the file
   * @param zip
   *          whether to mark the response as gzip-encoded
   * @return true if request was handled, false otherwise
   * @throws Exception
   *           e.g. if connection fails
   */
  private boolean sendFromJar(HTTPConnect connection, String name, boolean zip) throws Exception {
    // try to load from jar
    String path = CONTENT_DIR + name;

    byte[] fileData = FileTools.extractFile(client.getJarPath(), path);
    // The gzip header is added only when data was found and zip is requested. handleRequest always
    // passes false.
    if (fileData != null)
      if (zip)
        connection.response.addHeader("Content-Encoding", "gzip");
    // The entry's time inside the jar is used as the modification time.
    return (fileData == null) ? false : sendResource(connection, name, fileData, FileTools.getFileTime(client.getJarPath(), path));
  }

  /**
   * Downloads the file at the named URL.
   * 
   * @param url
   *          the url to fetch
   * @return the downloaded resource, or null on failure or empty data
   */
  private CachedResource fetchRemote(String url) {
    try {
      // get a handle to the URL
      URL remoteURL = new URL(url);

      // open connection and set timeout value
      URLConnection remoteConnection = remoteURL.openConnection();
      // The 10-second limit applies to opening the connection and to each read.
      remoteConnection.setConnectTimeout(CONNECT_TIMEOUT);
      remoteConnection.setReadTimeout(CONNECT_TIMEOUT);

      // is this a HTML page?
      if (remoteConnection.getContentType().trim().toLowerCase().startsWith("text/html")) {
        // create string buffer
        StringBuffer buffer = new StringBuffer();

        // copy each line from the input stream to the buffer
        BufferedReader reader = new BufferedReader(new InputStreamReader(remoteConnection.getInputStream(), "utf-8"));
        // readLine drops line terminators, so the HTML is stored as one concatenated line
        // re-encoded as UTF-8. An empty page is still returned.
        try {
          while (true) {
            // read next line
            String line = reader.readLine();
            if (line == null)
              break;

            // append line to the buffer
            buffer.append(line);
          }
        } finally {
          // close reader
          reader.close();
        }

        // get file data
        byte[] fileData = buffer.toString().getBytes("utf-8");

        return new CachedResource(fileData, System.currentTimeMillis());
      }

      // otherwise just copy data to output stream
      else {
        // open input and output streams
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = remoteConnection.getInputStream();

        try {
          // copy data
          byte[] buffer = new byte[4096];
          while (true) {
            // read block
            int bytesRead = inputStream.read(buffer);

            // check for end of data
            if (bytesRead < 0)
              break;

            // write out data
            outputStream.write(buffer, 0, bytesRead);
          }
        } finally {
          // close streams
          inputStream.close();
        }

        // get file data
        byte[] fileData = outputStream.toByteArray();

        // Empty binary content returns null, so it is neither cached nor sent.
        return (fileData.length > 0) ? new CachedResource(fileData, System.currentTimeMillis()) : null;
      }
    } catch (Exception e) {
      e.printStackTrace();

      // Any failure, including a missing content type, returns null instead of throwing.
      return null;
    }
  }

  /**
   * Fetches and sends the named resource.
   * 
   * @param connection
   *          the connection to use
   * @param name
   *          the name of the file
   * @param queryString
   *          query string to use
   * @param cache
   *          whether to cache query response
   * @return true if request was handled, false otherwise
   * @throws Exception
   *           e.g. if connection fails
   */
  private boolean sendCachedRemote(HTTPConnect connection, String name, String queryString, boolean cache) throws Exception {
    // check if configured to cache responses
    if (cache)
      cache = connection.getAllowCache();

    // should we check cache?
    CachedResource remoteFile = null;
    // Caching requires both the caller's request and the connection's permission. The key is the
    // name without the query string.
    if (cache)
      remoteFile = (CachedResource) resourceCache.get(name);

    // was there a cache hit?
    if (remoteFile == null) {
      // get remote URL
      String remoteURL = QnextServer.isProduction() ? PRIMARY_FRAMES_URL : SECONDARY_FRAMES_URL;

      // fetch file
      remoteFile = fetchRemote(remoteURL + name + queryString);
      // On a failed fetch the request is unhandled and nothing is cached.
      if (remoteFile == null)
        return false;

      // add new entry to cache
      if (cache)
        resourceCache.put(name, remoteFile);
    }

    // send file
    return sendResource(connection, name, remoteFile.data, remoteFile.timestamp);
  }

  /**
   * Processes the named zone HTTP request and returns whether the request has
   * been successfully handled.
   * 
   * @param serviceList
   *          the list of services the zone is administering
   * @param connection
   *          the connection to use
   * @param queryString
   *          the HTTP request to process
   * @return true if request was handled, false otherwise
   */
  protected boolean handleRequest(List serviceList, HTTPConnect connection, String queryString) {
    // handle all errors locally, and return false
    try {
      // check zone page requests
      if (queryString.equals(ZONE_PAGE))
        return writeZonePage(serviceList, connection);

      // check avatar requests
      if (queryString.equals(AVATAR_PATH))
        return sendAvatar(connection, queryString);

      // check for remote resources
      if (queryString.startsWith(SERVER_LOAD_PREFIX))
        return sendCachedRemote(connection, queryString.substring(SERVER_LOAD_PREFIX.length()), connection.getParamString(), (connection.getParamString()).length() == 0);

      // fetch from local jar file
      return sendFromJar(connection, queryString, false);
    } catch (Throwable e) {
      // Every Throwable, Errors included, is turned into false, so callers only see unhandled
      // rather than an exception.
      return false;
    }
  }

  // ----------------------------------------------------------------------------
  // Data Cache
  // ----------------------------------------------------------------------------

  /**
   * Container class for storing requested resources along with the time they
   * were fetched.
   */
  private class CachedResource {
    // element data
    public byte[] data;
    /**
     * The fetch time is used as the modification time when the resource is sent. The cache is
     * static and entries are never evicted.
     */
    public long timestamp;

    /**
     * Creates a new cache element.
     * 
     * @param data
     *          the data associated with the element
     * @param timestamp
     *          the time the element was fetched
     */
    public CachedResource(byte[] data, long timestamp) {
      this.data = data;
      this.timestamp = timestamp;
    }
  }
}
