/*
 * Parses an HTTP request that arrives line by line on a peer connection and then routes it. The
 * first line sets the method and may hand the connection to a contact through ProxyPipe; later
 * lines become headers, and the blank line starts body reading and processRequest. Routing splits
 * the path into an application number, a service name with an optional version, a sub-path and
 * query parameters. It then answers an encrypted binary query, redirects, lets resource listeners
 * or the service respond, or replies 404. A static key list, shared by every instance, records
 * which non-public applications were validated, and a KeepAliveMonitor thread aborts the peer
 * after a minute with no activity.
 */
package qnext.client.http;

import com.zalrelix.utility.QnextPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.client.internal.QNextServerLayer;
import qnext.client.query.QueryEncoder;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.services.api.HTTPAPI;
import qnext.services.api.SkinAPI;

public class HTTPProcess {
  private static final String METHOD_GET = "GET";
  private static final String METHOD_POST = "POST";
  private static final String QUERY_KEYWORD = "QNQUERY";
  private static final String WEBAPP_STARTED_KEY = "WEBAPP_STARTED";
  private static final String WEBAPP_AUTH_KEY = "WEBAPP_AUTH";
  private static final String SET_WEBAPP_KEY = "SET_WEBAPP";
  private static final String NAME_KEY = "NAME";
  private static final String PASS_KEY = "PASS";
  private static final String USER_KEY = "USER";
  /**
   * Size argument passed to QueryEncoder.createKey; the same size is used to decrypt a binary
   * query and to encrypt its reply.
   */
  public static final int KEY_SIZE = 192;
  private static final int UNKNOWN_METHOD = -1;
  private static final int GET_CODE = 0;
  private static final int POST_CODE = 1;
  /**
   * One minute, in milliseconds; it is both the monitor's wait period and the idle time after
   * which the peer is aborted.
   */
  private static final int KEEP_ALIVE_TIMEOUT = 60000;
  private PeerThread peerThread = null;
  /**
   * Set from the first line of each request; any value other than GET_CODE or POST_CODE makes
   * processInput return false at once.
   */
  private int methodCode = UNKNOWN_METHOD;
  private String requestPath = null;
  private String httpVersion = null;
  /**
   * Sub-path after the service name, built by parseRequestPath; a trailing "/" marks a page
   * request, otherwise a GET is treated as a resource request.
   */
  private String pathPrefix = "";
  /**
   * Rebuilt from the parsed parameters, starting with "?" and joining later pairs with "&".
   */
  private String queryString = "";
  private int clientType = 0;
  private int appId = 0;
  private int appVersion = 0;
  private HTTPService service = null;
  /**
   * True until the request line has been consumed; resetState sets it back so the next line on a
   * kept-alive connection is read as a new request line.
   */
  private boolean firstRequest = true;
  private boolean isQueryRequest = false;
  private KeepAliveMonitor keepAliveMonitor = null;
  /**
   * Static and synchronized because every connection shares it; entries come from
   * buildValidationKey, are added after the server confirms a session, and are removed by
   * removeValidation.
   */
  private static List validatedKeys = Collections.synchronizedList(new ArrayList()); 
  
  private HTTPConnect connection = new HTTPConnect(this);
  private boolean responded = false;
  private int port;
  private String host;
  /**
   * Consulted in registration order, and the first listener whose handleResource returns true ends
   * the search, so the order of the static block decides precedence.
   */
  private static final List resourceListeners = Collections.synchronizedList(new ArrayList());
  static {
    addResourceListener(new FaviconHandler());
    addResourceListener(new EmoticonHandler());
    addResourceListener(new CommonCssHandler());
    addResourceListener(new ErrorPageHandler());
    addResourceListener(new DojoScriptHandler());
  }
  public HTTPProcess(PeerThread peerThread, int port, String host) {
    this.peerThread = peerThread;
    this.port = port;
    this.host = host;
  }
  /**
   * Requires a QnextPermission check through the installed security manager; the contains guard
   * keeps each listener in the list at most once.
   */
  protected static void addResourceListener(ResourceListener ResourceListener) {
    System.getSecurityManager().checkPermission(
       new QnextPermission("HTTPProcess addResourceListener"));
    
    if (!resourceListeners.contains(ResourceListener)) {
      resourceListeners.add(ResourceListener);
    }
  }
  protected static void removeResourceListener(ResourceListener ResourceListener) {
    System.getSecurityManager().checkPermission(
       new QnextPermission("HTTPProcess removeResourceListener"));
                                                                             
    if (resourceListeners.contains(ResourceListener)) {
      resourceListeners.remove(ResourceListener);
    }
  }
  protected int getPort() {
    return port;
  }
  protected String getHost() {
    return host;
  }
  public HTTPConnect getConnection() {
    return connection;
  }
  /**
   * Called once for each received line. It returns false on a bad request line, a failed body
   * read, a proxied request, or when processRequest decides the connection should close.
   */
  public boolean processInput(String inStr) {
    if (peerThread.getApp().isDebugEnabled("http")) {
      System.out.println("<HTTP RAW> " + inStr);
    }
    if (firstRequest) {
      firstRequest = false;
      methodCode = parseMethod(inStr);
      switch (methodCode) {
        case GET_CODE:
          // Strips the method name so parseRequestLine sees only the path and version;
          // routeRequest then decides whether this request is proxied to a contact.
          parseRequestLine(inStr.substring(METHOD_GET.length()));
          return (routeRequest(inStr));
        case POST_CODE:
          parseRequestLine(inStr.substring(METHOD_POST.length()));
          return (routeRequest(inStr));
        default:
          return (false);
      }
    }
    // An empty line ends the headers; a null requestPath here means the request line did not split
    // into exactly two tokens.
    if (inStr.length() == 0) {
      if (requestPath == null) {
        return (false);
      }
      int len = connection.request.getContentLength();
      // A negative content length skips body reading, so bodyless GETs go straight to processing.
      if (len >= 0) {
        if (!readBody(len)) {
          return (false);
        }
      }
      
      // The peer connect probe receives a bare 200 and is never routed to a service.
      if (isP2PConnectRequest()) {
        return (sendOk());
      }
      return (processRequest());
    }
    return (parseHeader(inStr));
  }
  public boolean hasResponded() {
    return (responded);
  }
  
  private boolean sendOk() {
    connection.response.writeHeaders("HTTP/1.1 200 ");
    responded = true;
    return (true);
  }
  /**
   * Checks that the contact exists, is a peer client, is online and has a pipe. It returns false
   * in every case, including after starting ProxyPipe, which takes over the client socket and
   * relays it to that contact.
   */
  public boolean proxyRequest(int uid, String request) {
    if (peerThread.getApp().isDebugEnabled("http")) {
      System.out.println("HTTP proxy request has been detected for UID: " + uid);
    }
    PeerNode toProxy = peerThread.getApp().getUser().getAccount().getContacts().
       getNode(uid);
    if (toProxy == null) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP proxy destination not found: " + uid);
      }
      return(false);
    }
    if (!toProxy.isPeerClient()) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP proxy destination not a valid peer: " + uid);
      }
      return(false);
    }
    if (!toProxy.isOnline()) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP proxy destination not online: " + uid);
      }
      return(false);
    }
    if (toProxy.threads.getPipe() == null) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP proxy pipe not found: " + uid);
      }
      return(false);
    }
    new ProxyPipe(this, toProxy, request);
    return(false);
  }
  public boolean isP2PConnectRequest() {
    // substring(1) drops the leading "/", so the path "/QnextP2PConnect" matches.
    return (requestPath.substring(1).equals("QnextP2PConnect"));
  }
  private boolean routeRequest(String inStr) {
    try {
      if (isP2PConnectRequest()) {
        return (true);
      }
      // For "/12345/chat.2/" the first token is "12345" because "." is also a delimiter here. A
      // non-numeric first token throws NumberFormatException, which is caught below, and the
      // request is handled locally.
      StringTokenizer st = new StringTokenizer(requestPath.substring(1), "./&?", true);
      if (st.countTokens() < 1) {
        return (true);
      }
      int uid = Integer.parseInt(st.nextToken());
      
      // A uid equal to this user's own id, or 0, means the request is served here rather than
      // proxied.
      if (peerThread.getApp().getUser().getUid() == uid) {
        return (true);
      }
      if (uid == 0) {
        return (true);
      }
      return (proxyRequest(uid, inStr));
    }
    catch (Exception e) {
      return(true);
    }
  }
  /**
   * A body takes one of three forms: a binary query is kept raw for handleBinaryQuery, a multipart
   * body goes to MultipartParser, and anything else goes to BodyParser. A null read means the body
   * could not be read, and processInput returns false.
   */
  private boolean readBody(int len) {
    try {
      byte data[] = peerThread.readBytes(len);
      if (data == null) {
        return (false);
      }
      connection.request.setBody(data);
      if (connection.request.isBinaryQuery()) {
        return (true);
      }
      if (connection.request.isMultipart()) {
        new MultipartParser(connection, data, connection.request.getEncoding());
        return (true);
      }
      return (BodyParser.parse(connection.request, data));
    }
    catch (Exception e) {
      e.printStackTrace();
      return (false);
    }
  }
  protected int getClientType() {
    return (clientType);
  }
  protected int getAppId() {
    return (appId);
  }
  protected String getProtocol() {
    return (httpVersion);
  }
  protected PeerThread getPeer() {
    return (peerThread);
  }
  public String getRequestPath() {
    return (requestPath);
  }
  public String getProtocolVersion() {
    return (httpVersion);
  }
  protected String getPathPrefix() {
    return (pathPrefix);
  }
  public String getQueryString() {
    return (queryString);
  }
  public HTTPService getService() {
    return (service);
  }
  public boolean isAuthService() {
    return (service instanceof HTTPAuthenticate);
  }
  public HTTPAuthenticate getAuthService() {
    return ((HTTPAuthenticate) service);
  }
  public boolean isApplication() {
    return (service instanceof HTTPApplication);
  }
  public HTTPApplication getApplication() {
    return ((HTTPApplication) service);
  }
  
  protected final int getAppVersion() {
    return (appVersion);
  }
  protected boolean sendBytes(byte data[]) {
    if (keepAliveMonitor != null) {
      keepAliveMonitor.touch();
    }
    boolean result = peerThread.sendBytes(data, 0, data.length, false);
    if (keepAliveMonitor != null) {
      keepAliveMonitor.touch();
    }
    return (result);
  }
  protected boolean sendString(String s, boolean encode) {
    if (keepAliveMonitor != null) {
      keepAliveMonitor.touch();
    }
    boolean result = peerThread.sendString(s, false, encode);
    if (keepAliveMonitor != null) {
      keepAliveMonitor.touch();
    }
    return (result);
  }
  /**
   * The header is cut to the length of "Keep-Alive" so a value such as "Keep-Alive, x" still
   * matches. A shorter value makes substring throw, and the untruncated value is compared instead.
   * A missing header defaults to keep-alive.
   */
  protected boolean isKeepAlive() {
    String connectHeader = connection.request.getHeader("Connection");
    if (connectHeader != null) {
      try {
        connectHeader = connectHeader.substring(0, "Keep-Alive".length());
      }
      catch (Exception e) {
      }
      return (connectHeader.equalsIgnoreCase("Keep-Alive"));
    }
    return (true);
  }
  /**
   * For service "chat", client type 0, app id 12345 and version 2 this gives "chat:0:12345:2:"
   * followed by the Host header and the peer's host address, so a key is bound to both the
   * application and the remote host.
   */
  private String buildValidationKey() {
    return (getService().getIdentification() + ":" + getClientType() + ":" +
            getAppId() + ":" +
            getAppVersion() + ":" + connection.request.getHeader("host") + 
            ":" + peerThread.getConnection().getHostAddress());
  }
  /**
   * Applies only to applications; any exception, such as a missing service, is swallowed so
   * callers need no handling.
   */
  protected void removeValidation() {
    if (isApplication()) {
      try {
        String key = buildValidationKey();
        if (validatedKeys.contains(key)) {
          validatedKeys.remove(buildValidationKey());
          if (peerThread.getApp().isDebugEnabled("http")) {
            System.out.println("Removed local validation: " + 
                               getService().getIdentification());
          }
        }
      }
      catch (Exception e) {
        
      }
    }
  }
  /**
   * Non-applications and public applications always pass. A page GET whose key is not yet recorded
   * is checked with the server, which must return error code 1 and Boolean true; the key is then
   * recorded. A page GET whose key is already recorded is refused. Every other request, such as
   * resources and POSTs, passes only if the key is already recorded.
   */
  private boolean checkAccess() {
    if (!isApplication()) {
      return (true);
    }
    try {
      if (getApplication().isPublic()) {
        return (true);
      }
      
      String key = buildValidationKey();
      boolean previouslyValidated = validatedKeys.contains(key);
      if (pathPrefix.endsWith("/") && methodCode == GET_CODE) {
        if (!previouslyValidated) {
          try {
            String appName = getService().getIdentification();
            
            QNextServerLayer.ServerResponse response = peerThread.getApp().serverLayer.
               webSessionValidate(appName, clientType, appId, appVersion);
            if (response.getErrorCode() != 1) {
              return (false);
            }
            Boolean valid = (Boolean) response.getServerData();
            if (valid.booleanValue()) {
              validatedKeys.add(key);
            }
            else {
              if (peerThread.getApp().isDebugEnabled("http")) {
                System.out.println("Server reported false for key validation");
              }
            }
            
            return (valid.booleanValue());
          }
          catch (Exception e) {
            e.printStackTrace();
            return (false);
          }
        }
        else {
          if (peerThread.getApp().isDebugEnabled("http")) {
            System.out.println("Attempt to enter via previously allocated key");
          }
          return (false);
        }
      }
      else {
        if (!previouslyValidated) {
          if (peerThread.getApp().isDebugEnabled("http")) {
            System.err.println("Attempt to enter via invalid key");
          }
          return (false);
        }
        
        return (true);
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      return (false);
    }
  }
  /**
   * A null service fails, and an inactive application fails. A failed access check lets the
   * application produce its own response through processValidationFailure.
   */
  private boolean checkActiveAccess() {
    if (service == null) {
      return (false);
    }
    if (!isApplication()) {
      return (true);
    }
    if (!getApplication().isActive()) {
      return (false);
    }
    if (!checkAccess()) {
      getApplication().processValidationFailure(connection);
      return (false);
    }
    return (true);
  }
  /**
   * Looks for a registered service first and otherwise asks the app to create one; a service whose
   * support level has the lowest bit clear is treated as absent.
   */
  private HTTPService findService(String reqName) {
    HTTPService existing = peerThread.getApp().getHttpClient().
       getService(reqName);
    if (existing == null) {
      existing = (HTTPService) peerThread.getApp().createHttpApplication(reqName);
    }
    if (existing != null) {
      if ((existing.getSupportLevel() & 1) == 0) {
        return (null);
      }
    }
    return (existing);
  }
  /**
   * The raw pair is appended to queryString before decoding. The key is split at the first '=' and
   * lowercased, so "A=b=c" gives key "a" and value "b=c", while "flag" gives value "". A string
   * with no token, such as "=", fails the whole parse.
   */
  private boolean parseQueryParam(String data) {
    StringTokenizer st = new StringTokenizer(data, "=");
    if (st.countTokens() < 1) {
      return (false);
    }
    if (queryString.length() == 0) {
      queryString = "?";
    }
    else {
      queryString += "&";
    }
    queryString += data;
    int eq = data.indexOf('=');
    String key = (eq < 0 ? data : data.substring(0, eq));
    String value = (eq < 0 ? "" : data.substring(eq + 1));
    
    connection.request.addParameter(Request.decode(key.toLowerCase(), false), Request.decode(value, false));
    return (true);
  }
  /**
   * Replies "YES" or "NO" under WEBAPP_STARTED, keyed by the service name; a non-application
   * service makes the whole query fail.
   */
  private boolean answerStartedQuery(QueryEncoder pairs) {
    String started = "NO";
    if (!isApplication()) {
      return (false);
    }
    String name = getService().getIdentification();
    try {
      if (getApplication().isActive()) {
        started = "YES";
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    pairs.put(WEBAPP_STARTED_KEY, name, started);
    return (true);
  }
  /**
   * The code stays -1 when the user or password is missing, or when authentication throws, which
   * includes a service that is not an HTTPAuthenticate.
   */
  private boolean answerAuthQuery(QueryEncoder received, QueryEncoder pairs) {
    String userName = received.get(WEBAPP_AUTH_KEY, USER_KEY);
    String password = received.get(WEBAPP_AUTH_KEY, PASS_KEY);
    long authenticationCode = -1;
    if (userName != null && password != null) {
      try {
        authenticationCode = ( (HTTPAuthenticate) service).
           serverAuthenticationRequest(userName, password);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
    else {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP Server Query: invalid username and/or password");
      }
    }
    pairs.put(WEBAPP_AUTH_KEY, userName, Long.toString(authenticationCode));
    return (true);
  }
  /**
   * SET_WEBAPP is accepted without an answer because handleSetWebapp has already acted on it; any
   * unknown question aborts the whole reply.
   */
  private boolean dispatchQuery(QueryEncoder received, QueryEncoder pairs,
                                String question) {
    if (question.equalsIgnoreCase(WEBAPP_STARTED_KEY)) {
      return (answerStartedQuery(pairs));
    }
    if (question.equalsIgnoreCase(WEBAPP_AUTH_KEY)) {
      return (answerAuthQuery(received, pairs));
    }
    if (question.equalsIgnoreCase(SET_WEBAPP_KEY)) {
      return (true);
    }
    if (peerThread.getApp().isDebugEnabled("http")) {
      System.out.println("HTTP Server Query: invalid question - " + question);
    }
    return (false);
  }
  /**
   * Runs before any question is dispatched, because both answers read the service it selects.
   */
  private boolean handleSetWebapp(QueryEncoder received) {
    String appName = received.get(SET_WEBAPP_KEY, NAME_KEY);
    if (appName == null) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP Server Query: application not set");
      }
      return (false);
    }
    service = findService(appName);
    if (service == null) {
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println(
           "HTTP Server Query: application not found - " + appName);
      }
      return (false);
    }
    
    if (isApplication()) {
      SkinAPI skin = new SkinAPI(peerThread.getApp());
      HTTPAPI skinHttpApi = new HTTPAPI(this, skin);
      skinHttpApi.setServer(peerThread.getApp());
      getApplication().setAPI(skinHttpApi);
    }
    return (true);
  }
  /**
   * The query is decrypted with a key derived from the account session key and KEY_SIZE. A fresh
   * key from the same inputs encrypts the reply, which is sent as application/octet-stream. A
   * missing body or any throwable returns false.
   */
  private boolean handleBinaryQuery() {
    try {
      byte binQuery[] = connection.request.getBinaryQuery();
      if (binQuery != null) {
        QueryEncoder received = new QueryEncoder();
        int t = peerThread.getApp().getUser().getAccount().getSessionKey();
        received.decode(binQuery, received.createKey(t, KEY_SIZE));
        if (!handleSetWebapp(received)) {
          return (false);
        }
        
        QueryEncoder pairs = new QueryEncoder();
        ArrayList questions = received.getQuestions();
        for (int c = 0; c < questions.size(); c++) {
          String question = (String) questions.get(c);
          if (!dispatchQuery(received, pairs, question)) {
            return (false);
          }
        }
        
        byte reply[] = pairs.encode(received.createKey(t, KEY_SIZE));
        
        connection.response.send(reply, "application/octet-stream", -1, false);
        
        return (true);
      }
      if (peerThread.getApp().isDebugEnabled("http")) {
        System.out.println("HTTP Server Query: data = null ");
      }
      return (false);
    }
    catch (Throwable t) {
      t.printStackTrace();
      return (false);
    }
  }
  /**
   * Trace for "/12345/chat.2/page/x.html?a=1&b=2": appNumStr is "12345", reqName is "chat" and
   * version is "2". The loop switches delimiters so "/" then "page/x.html" build pathPrefix
   * "/page/x.html". The "?" sets nameAppeared, and later tokens split on "&" feed parseQueryParam
   * "a=1" and "b=2".
   */
  private boolean parseRequestPath(String reqPath, RoutingState state) {
    StringTokenizer st = new StringTokenizer(reqPath.substring(1), "/&?", true);
    if (st.countTokens() < 3) {
      return (false);
    }
    String appNumStr = st.nextToken();
    String separator = st.nextToken();
    if (!separator.equals("/")) {
      return (false);
    }
    String reqName = st.nextToken();
    String version = null;
    int loc = reqName.indexOf(".");
    if (loc >= 0) {
      String temp = reqName;
      reqName = temp.substring(0, loc);
      version = temp.substring(loc + 1, temp.length());
    }
    boolean nameAppeared = false;
    while (st.hasMoreTokens()) {
      String part;
      if (nameAppeared) {
        part = st.nextToken("&");
      }
      else {
        part = st.nextToken("/?");
      }
      if (part.equals("/")) {
        pathPrefix += part;
        if (st.hasMoreTokens()) {
          String nextPart = st.nextToken("?");
          // A "?" right after the slash leaves pathPrefix as "/" and falls through to parse the
          // query that follows.
          if (nextPart.equals("?")) {
          }
          else {
            pathPrefix += nextPart;
            continue;
          }
        }
      }
      nameAppeared = true;
      if (st.hasMoreTokens()) {
        if (!parseQueryParam(st.nextToken("&"))) {
          return (false);
        }
      }
    }
    try {
      // A QNQUERY request is answered here, before any service lookup or app id parsing.
      if (reqName.equalsIgnoreCase(QUERY_KEYWORD)) {
        isQueryRequest = true;
        return (handleBinaryQuery());
      }
      service = findService(reqName);
      // "/12345/chat" with a known service has no sub-path, so the client is sent to
      // "/12345/chat/"; the redirected flag tells processRequest to close instead of trying the
      // listeners.
      if (service != null && pathPrefix.length() == 0) {
        connection.response.addHeader("Location", reqPath + "/");
        connection.response.writeHeaders("HTTP/1.1 301 ");
        state.redirected = true;
        return (false);
      }
      if (isApplication()) {
        SkinAPI skin = new SkinAPI(peerThread.getApp());
        HTTPAPI skinHttpApi = new HTTPAPI(this, skin);
        skinHttpApi.setServer(peerThread.getApp());
        getApplication().setAPI(skinHttpApi);
      }
      // Parsed after the redirect check; a non-numeric app number or version throws, is caught
      // below, and routing fails.
      appId = Integer.parseInt(appNumStr);
      appVersion = (version == null ? 0 : Integer.parseInt(version));
      if (pathPrefix.length() == 0) {
        pathPrefix = "/";
      }
      pathPrefix = Request.decode(pathPrefix, true);
      return (checkActiveAccess());
    }
    catch (Exception e) {}
    return (false);
  }
  /**
   * Clears per-request parsing and connection state so the next line on a kept-alive connection
   * starts a new request.
   */
  private void resetState() {
    firstRequest = true;
    requestPath = null;
    httpVersion = null;
    
    queryString = "";
    pathPrefix = "";
    
    connection.reset();
    connection.request.reset();
    connection.response.reset();
  }
  private boolean processRequest() {
    // The Connection header sets the default; each branch below can only force a close.
    boolean closeConnection = !isKeepAlive();
    if (keepAliveMonitor != null) {
      // touch returns false once the monitor has stopped, so a timed-out connection is not served.
      if (!keepAliveMonitor.touch()) {
        return (false);
      }
    }
    try {
      try {
        isQueryRequest = false;
        RoutingState state = new RoutingState();
        if (parseRequestPath(requestPath, state)) {
          if (!isQueryRequest) {
            if (pathPrefix.equals("/.")) {
              pathPrefix = "/";
            }
            // A GET without a trailing slash is a resource request: listeners go first, then the
            // service, then a fallback send with the service class and path. A true result from
            // parseRequestPath for a non-query request means checkActiveAccess found a service.
            if (!pathPrefix.endsWith("/") && methodCode == GET_CODE) {
              boolean usedResourceHandler = false;
              synchronized(resourceListeners) {
                for (int i = 0; i < resourceListeners.size() && !usedResourceHandler; i++) {
                  ResourceListener handler = (ResourceListener) resourceListeners.get(i);
                  usedResourceHandler = handler.handleResource(peerThread.getApp(), getConnection(), getPathPrefix());
                }
              }
              if (!usedResourceHandler) {
                usedResourceHandler = service.processResourceRequest(getConnection());
              }
              if (!usedResourceHandler) {
                if (!connection.response.send(service.getClass(), getPathPrefix())) {
                  closeConnection = true;
                }
              }
            }
            else {
              if (methodCode == GET_CODE) {
                if (!service.processGet(connection)) {
                  closeConnection = true;
                }
              }
              else {
                if (methodCode == POST_CODE) {
                  if (service != null) {
                    if (!service.processPost(connection)) {
                      closeConnection = true;
                    }
                  }
                }
              }
            }
          }
        }
        else {
          // The 301 headers are already written, so the connection closes without trying any
          // listeners.
          if (state.redirected) {
            closeConnection = true;
            return(false);
          }
          else {
            //Check to see if anyone handles this resource
            if (requestPath.equals("/.")) {
              requestPath = "/";
            }
            // Paths that could not be routed, such as those with fewer than three tokens, still
            // reach the listeners here with the whole request path.
            boolean usedResourceHandler = false;
            synchronized(resourceListeners) {
              for (int i = 0; i < resourceListeners.size() && !usedResourceHandler; i++) {
                ResourceListener handler = (ResourceListener) resourceListeners.get(i);
                usedResourceHandler = handler.handleResource(peerThread.getApp(), getConnection(), requestPath);
              }
            }
            if (!usedResourceHandler) {
              // An unrouted non-page path gets a 404. A failed page request is passed to
              // contactFilter.checkBan instead, and this branch writes no status.
              if (!getPathPrefix().endsWith("/")) {
                connection.response.addHeader("Connection", "Close");
                connection.response.writeHeaders("HTTP/1.1 404 ");
              }
              else {
                peerThread.getApp().contactFilter.checkBan(peerThread, false, 1);
              }
              closeConnection = true;
            }
          }
        }
        
        if (getConnection().isCloseRequested()) {
          closeConnection = true;
        }
        return (!closeConnection);
      }
      catch (Exception e) {
        e.printStackTrace();
        peerThread.getApp().contactFilter.checkBan(peerThread, false, 1);
        closeConnection = true;
        return (false);
      }
    }
    finally {
      // Runs on every return. A monitor starts only after the first request that keeps the
      // connection open, and resetState always prepares for the next request.
      if (keepAliveMonitor != null) {
        if (closeConnection) {
          keepAliveMonitor.signalStop();
        }
        else {
          keepAliveMonitor.touch();
        }
      }
      else { //No monitor yet: start one if the connection stays open
        if (!closeConnection) {
          keepAliveMonitor = new KeepAliveMonitor();
          keepAliveMonitor.start();
        }
      }
      resetState();
    }
  }
  /**
   * Splits at the first colon, so "X-Id: a:b" stores key "x-id" with value "a:b"; keys are
   * lowercased for lookups such as getHeader("host").
   */
  private boolean parseHeader(String inStr) {
    int ind;
    ind = inStr.indexOf(":");
    if (ind < 0) {
      return (false);
    }
    String key = inStr.substring(0, ind);
    String value = inStr.substring(ind + 1).trim();
    if (key.length() == 0) {
      return (false);
    }
    
    connection.request.putHeader(key.toLowerCase(), value);
    
    return (true);
  }
  /**
   * " /12345/chat/ HTTP/1.1" gives path "/12345/chat/" and version "HTTP/1.1"; any other token
   * count leaves both null, and the request fails at the blank line.
   */
  private void parseRequestLine(String inStr) {
    StringTokenizer st = new StringTokenizer(inStr);
    if (st.countTokens() != 2) {
      return;
    }
    requestPath = st.nextToken();
    httpVersion = st.nextToken();
  }
  /**
   * A prefix match, so any line starting with "GET" or "POST" is accepted as that method.
   */
  private int parseMethod(String inStr) {
    if (inStr.startsWith(METHOD_GET)) {
      return (GET_CODE);
    }
    if (inStr.startsWith(METHOD_POST)) {
      return (POST_CODE);
    }
    return (UNKNOWN_METHOD);
  }
  public void stopKeepAlive() {
    if (keepAliveMonitor != null) {
      keepAliveMonitor.signalStop();
      keepAliveMonitor = null;
    }
  }
  /**
   * run holds the monitor's lock, but wait releases it so touch and signalStop can proceed. After
   * each wake-up the idle time is checked: a touch at 0 followed by a wake-up at 60000 aborts the
   * peer, while a touch at 30000 lets it wait again.
   */
  private class KeepAliveMonitor extends Thread {
    private boolean stopped = false;
    private long lastActivity = 0;
    public KeepAliveMonitor() {
      setName("HTTP Keep Alive Monitor");
      lastActivity = System.currentTimeMillis();
    }
    public synchronized void signalStop() {
      stopped = true;
      notifyAll();
    }
    public synchronized boolean touch() {
      lastActivity = System.currentTimeMillis();
      return (!stopped);
    }
    public synchronized void run() {
      while (!stopped) {
        try {
          wait(KEEP_ALIVE_TIMEOUT);
        }
        catch (InterruptedException e) {
        }
        if (System.currentTimeMillis() - lastActivity >= KEEP_ALIVE_TIMEOUT) {
          signalStop();
          System.out.println("Closing HTTP Socket");
          peerThread.abort();
        }
      }
    }
  }
  
  /**
   * Carries the redirect outcome out of parseRequestPath, whose boolean result already signals
   * routing success.
   */
  private class RoutingState {
    boolean redirected = false;
  }
}
