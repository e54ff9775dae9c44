package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.internal.PeerDataParser;
import qnext.client.search.SearchCache;
import qnext.client.search.SearchRequest;
import qnext.client.search.SearchResponse;
import qnext.client.server.parser.PeerData;
import qnext.client.user.Account;
import qnext.client.user.PeerAddress;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.user.TokenUtil;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionCache;

public final class PeerThread extends Thread {

  public interface ShutdownListener {
    public void threadShutDownCallback(PeerThread thread);
  }

  private boolean visible;
  private boolean aborted;

  private int uid; // uid of account target
  private int remoteVersion; // version reported by the remote client

  // start times of certain events in the thread lifecycle
  private long connectedAt;
  private long runStartedAt;

  // reference to the parent object of this client thread
  private PeerThreadList owner;
  private DefaultMutableTreeNode treeNode;

  // the stream writer object, set up in run()

  private PeerStream pipe;

  // wraps the socket used by the thread
  private ManagedSocket connection;

  // the parser assigned to the connection
  private PeerDataParser parser;

  private boolean clientService;
  private boolean serverService;
  private boolean zoned;

  private boolean stopRequested;

  private boolean mainPipe;
  private boolean proxied;
  private boolean proxyAllowed;

  private String alias;

  // the UID bound to the thread and its slot index
  private int nodeId;
  private int slotIndex;
  private int serviceId;

  private boolean initiator; // originated thread
  private boolean outbound; // initial value of the initiator flag

  private int connectionState;
  private boolean suppressed;

  private List listeners; // listeners notified when the thread shuts down

  private Object attachment;

  private boolean closed; // used in the close method for cleanup

  private boolean handedOff; // the socket was passed on; closing keeps it open

  private PeerThread proxyThread; // the thread that this connection is proxied to - if any

  private ClassLoader classLoader;

  private ArrayList searchTimers;
  private Hashtable pendingSearches; // search requests sent over this pipe that have not
                                     // received a closing response

  private boolean temporary;

  public ForeignKeyCrypto sendQueue; // used to encrypt outgoing messages

  private PeerPingMonitor connectionMonitor;

  private PeerAddress localUser;

  /**
   * Registers the thread with any pending request for assignedServiceId. proxyAllowed is computed
   * only for proxied initiator threads to a node present in the peer tree and stays false
   * otherwise.
   */
  public PeerThread(PeerThreadList parent, Socket debug, boolean initiator, int uid, Zone route,
                    boolean proxied, int assignedServiceId, PeerAddress user) {
    super(parent.getContext().socketThreads, "");
    this.treeNode = new DefaultMutableTreeNode(this);
    this.owner = null;
    this.pipe = null;
    this.proxied = false;
    this.proxyThread = null;
    this.alias = null;
    this.mainPipe = false;
    this.slotIndex = 0;
    this.aborted = false;
    this.stopRequested = false;
    this.suppressed = false;
    this.parser = null;
    this.nodeId = 0;
    this.serviceId = 0;
    this.clientService = false;
    this.serverService = false;
    this.zoned = false;
    this.listeners = Collections.synchronizedList(new ArrayList());
    this.attachment = null;
    this.classLoader = null;
    this.pendingSearches = new Hashtable();
    this.searchTimers = new ArrayList();
    this.closed = false;
    this.temporary = false;
    this.remoteVersion = 0;
    this.connectedAt = 0;
    this.runStartedAt = 0;
    this.visible = true;
    this.connectionState = 2;
    this.sendQueue = null;

    this.owner = parent;
    this.initiator = initiator;
    this.outbound = initiator;

    this.uid = uid;
    this.proxied = proxied;

    this.serviceId = assignedServiceId;
    this.localUser = user;

    this.connection = new ManagedSocket(debug);

    this.setName(this.getPrivateLabel());
    this.setDaemon(true);

    // check for slot
    PeerRequest request = this.getApp().getStatusManager().findRequest(this.serviceId);
    if (request != null) {
      request.setThread(this);
    }

    // set the socket timeout value to 5 seconds
    try {
      // The 5 s read timeout makes readMessage throw InterruptedIOException while idle, which
      // drives search expiry and ping checks in run().
      debug.setSoTimeout(5000);
    }
    catch (SocketException e) {
    }

    this.connectionMonitor = new PeerPingMonitor();
    this.sendQueue = new ForeignKeyCrypto();

    // update proxy allowed status based on conditions
    PeerNodeClient client = (PeerNodeClient) this.getApp().getAccountManager().getActiveAccount()
        .getPeerTree().findNodeByUid(uid);

    // only proxied initiator threads to a known node are checked

    if (client == null || !initiator || !proxied) {
      return;
    }

    this.proxyAllowed = parent.getContext().canDirectConnect(client);
  }

  private String getPrivateLabel() {
    return this.getApp().skin.findStringTableEntry("status.private.connection");
  }

  protected boolean isNamed() {
    return this.getProxyThread() != null || !this.getName().equals(this.getPrivateLabel());
  }

  /**
   * Example output: "host:42:Main:Proxy:7:Zone".
   */
  public String toString() {
    // if the connection is closed, return a placeholder
    if (this.connection == null) {
      return "No Socket";
    }

    // if no UID has been set, return the connection information
    if (this.nodeId == 0) {
      return this.connection.getHostAddress();
    }

    // build the remaining string from the variable fields
    String data = this.connection.getHostAddress() + ":" + this.nodeId;

    if (this.mainPipe) {
      data += ":Main";
    }

    if (this.proxied) {
      data += ":Proxy:" + this.uid;
    }

    if (this.zoned) {
      data += ":Zone";
    }

    if (this.clientService) {
      data += ":C-Service";

      if (this.attachment != null) {
        data += ":Private";
      }
    }

    if (this.serverService) {
      data += ":S-Service";
    }

    return data;
  }

  public QnextServer getApp() {
    return this.owner.getContext();
  }

  public DefaultMutableTreeNode getTreeNode() {
    return this.treeNode;
  }

  public ManagedSocket getConnection() {
    return this.connection;
  }

  public PeerPingMonitor getConnectionMonitor() {
    return this.connectionMonitor;
  }

  public void resetSendQueue() {
    this.sendQueue = new ForeignKeyCrypto();
  }

  public PeerAddress getLocalUser() {
    return this.localUser;
  }

  public boolean isAborted() {
    return this.aborted;
  }

  public boolean isClosed() {
    return this.closed;
  }

  protected long getConnectedAt() {
    return this.connectedAt;
  }

  protected long getRunStartedAt() {
    return this.runStartedAt;
  }

  public void setVisible(boolean state) {
    this.visible = state;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setHandedOff(boolean handedOff) {
    this.handedOff = handedOff;
  }

  public void applyVersion(PeerWrapper data) {
    this.remoteVersion = data.version;
  }

  public int getRemoteVersion() {
    return this.remoteVersion;
  }

  public void refreshNode() {
    // nodeId of zero or less means no peer is bound.
    if (this.nodeId <= 0) {
      return;
    }

    PeerTree tree = this.getApp().getAccountManager().getActiveAccount().getPeerTree();
    PeerNode node = tree.findNodeByUid(this.nodeId);

    if (node != null) {
      tree.getTreeModel().nodeChanged(node.getNode());
    }
  }

  /**
   * Returns false once the thread is aborted or closed. closePipe sets closed under the same lock,
   * so a listener added here is always notified exactly once.
   */
  public boolean addShutdownListener(ShutdownListener listener) {
    if (listener != null) {
      synchronized (this) {
        if (this.isAborted() || this.isClosed()) {
          return false;
        }

        if (!this.listeners.contains(listener)) {
          this.listeners.add(listener);
        }
      }

      return true;
    }

    return false;
  }

  public void removeShutdownListener(ShutdownListener listener) {
    if (listener != null) {
      this.listeners.remove(listener);
    }
  }

  public boolean isOutbound() {
    return this.outbound;
  }

  public boolean isInitiator() {
    return this.initiator;
  }

  public void setInitiator(boolean referral) {
    this.initiator = referral;
  }

  public Object getAttachment() {
    return this.attachment;
  }

  private void refreshTreeNode() {
    synchronized (this.getApp().getTreeModel()) {
      this.getApp().getTreeModel().nodeChanged(this.treeNode);
    }
  }

  public void setAttachment(Object attachment) {
    this.attachment = attachment;
    this.refreshTreeNode();
  }

  private void sendStatusUpdate() {
    Account account = this.getApp().getAccountManager().getActiveAccount();
    this.sendStatusMessage(account.getStatus(), account.getStatusMessage());
  }

  public void sendStatusMessage(int status, String message) {
    if (this.getApp().isShuttingDown()) {
      return;
    }

    // message must not be null. An empty message is sent as a single space.
    if (message.length() == 0) {
      message = " ";
    }

    status = Account.clampStatus(status);
    String data = PeerData.encodeFields(new Object[]{new Integer(status), message});
    this.sendObject(new PeerWrapper(29, data, this.sendQueue));
  }

  public void sendIdentity() {
    if (this.getApp().isShuttingDown()) {
      return;
    }

    String data = PeerData.encodeFields(new Object[]{this.getApp().getPeerAccess().getProxyAddress()});
    this.sendObject(new PeerWrapper(39, data, this.sendQueue));
  }

  /**
   * Asks the peer for its description, sending the checksum of the cached one so that an unchanged
   * avatar is not sent again; expedite sends 0, which asks for all of it.
   */
  public void requestDescription(boolean expedite) {
    long crc = expedite ? 0 : PeerDescriptionCache.crcOf(this.getNodeId());
    String data = PeerData.encodeFields(new Object[]{new Long(crc)});
    this.sendObject(new PeerWrapper(32, data, this.sendQueue));
  }

  public void sendPeerDescription(boolean trusted) {
    // get the peer information from the node list. if
    // no node is returned, the node has been removed
    PeerNodeClient node = (PeerNodeClient) this.getApp().getAccountManager().getActiveAccount()
        .getPeerTree().findNodeByUid(this.getNodeId());

    if (node == null) {
      return;
    }

    // Peers not known in the tree are always treated as untrusted.
    if (!node.isKnownPeer()) {
      trusted = false;
    }

    // get the local user's peer description. if no description
    // is found, do nothing and exit
    PeerDescription description = PeerDescriptionCache
        .getDescription(this.getApp().getAccountManager().getActiveUid());

    if (description != null) {
      PeerDescription copy = description.copy();

      // handle trusted and unknown rules
      if (!trusted) {
        copy.ignoreAvatar = true;
        copy.avatar = null;
        copy.avatar_large = null;
        copy.avatar_small = null;
        copy.avatar_animation = null;
      }

      this.sendObject(new PeerWrapper(33, copy.getPackage(),
          this.sendQueue));
    }
  }

  public boolean isClientService() {
    return this.clientService;
  }

  public void setClientService(boolean service) {
    this.clientService = service;
    this.refreshTreeNode();
  }

  public boolean isZoned() {
    return this.zoned;
  }

  public void setZoned(boolean zoned) {
    this.zoned = zoned;
    this.refreshTreeNode();
  }

  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  public boolean isSuppressed() {
    return this.suppressed;
  }

  public boolean isTemporary() {
    return this.temporary;
  }

  public void setTemporary(boolean flag) {
    this.temporary = flag;
  }

  public boolean isServerService() {
    return this.serverService;
  }

  public void setServerService(boolean service) {
    this.serverService = service;
    this.refreshTreeNode();
  }

  public ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public void setClassLoader(ClassLoader loader) {
    this.classLoader = loader;
  }

  public int getUid() {
    return this.uid;
  }

  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String tag) {
    this.alias = tag;
  }

  public void requestStop() {
    this.stopRequested = true;
  }

  public boolean isStopRequested() {
    return this.stopRequested;
  }

  public boolean isMainPipe() {
    return this.mainPipe;
  }

  /**
   * Returns false and leaves the thread unchanged when it is already the main pipe or is
   * proxyAllowed. It also declines when the bound node reports a non-null threadCount() and has a
   * UID above the local account id. On success it renames the thread, refreshes both trees and
   * sends the current status.
   */
  public boolean designateMainPipe() {
    // check main pipe status that has been set
    if (this.mainPipe) {
      Toolbox.reportException("Attempt to set a main pipe that has been previously marked");
      return false;
    }

    // check the thread to see if is a temporary connection
    // do not allow the designation of main pipe if a temp

    if (this.isProxyAllowed()) {
      System.err.println("Main pipe designation failed: " + this.nodeId + " for expected UID - "
          + this.uid);
      Toolbox.reportException("Attempt to set a main pipe on temporary connection");
      return false;
    }

    // disable main pipe setting where there are issues with
    // duplicate active physical main pipes to same UID
    PeerNode node = this.getApp().getAccountManager().getActiveAccount().getPeerTree()
        .findNodeByUid(this.nodeId);

    if (node != null) {
      if (node.threads.threadCount() != null && node.getUID() > this.getApp().getActiveAccountId()) {
        return false;
      }
      else if (this.nodeId == this.getApp().getActiveAccountId()) {
        // local duplicate protection - prevent multiple
        // threads from being set as main pipe in one direction
        ArrayList threads = node.threads.getThreadList();

        for (int i = 0; i < threads.size(); i++) {
          if (((PeerThread) threads.get(i)).isInitiator() == this.isInitiator()) {
            return false;
          }
        }
      }
    }

    this.mainPipe = true;

    // display main pipe details in the connection map
    // where the thread is the main pipe for the user
    this.setName(Toolbox.replaceAll(
        this.getApp().skin.findStringTableEntry("status.main.connection"), "%1",
        Integer.toString(this.getNodeId())));

    this.refreshTreeNode();
    this.refreshNode();

    // send the current status over the main pipe
    this.sendStatusUpdate();
    return true;
  }

  public boolean isProxied() {
    return this.proxied;
  }

  public synchronized void enableProxy(int uid) {
    this.uid = uid;
    this.proxied = true;
    this.refreshTreeNode();
  }

  public synchronized void disableProxy() {
    this.proxied = false;
    this.refreshTreeNode();
  }

  // return the slot where the client is located if any

  public synchronized PeerRequest getTargetSlot() {
    return this.getApp().getStatusManager().findRequest(this.serviceId);
  }

  public synchronized boolean attachToSlot(int requestID) {
    PeerRequest request = this.getApp().getStatusManager().findRequest(requestID);

    if (request != null) {
      this.serviceId = requestID;
      request.setThread(this);
    }

    return request != null;
  }

  public synchronized void detachSlot() {
    this.serviceId = 0;
  }

  public int getNodeId() {
    return this.nodeId;
  }

  public int getSlotIndex() {
    return this.slotIndex;
  }

  public synchronized void releasePeer() {
    if (this.nodeId > 0) {
      this.getOwner().getParent().getParent().reassignThread(this.getOwner().getParent(), this, 0);
      this.getApp().getAccountManager().getActiveAccount().getPeerTree()
          .removeThread(this.nodeId, this);

      this.nodeId = 0;
      this.refreshTreeNode();
      this.refreshNode();
    }
  }

  public int getConnectionState() {
    return this.connectionState;
  }

  public boolean isProxyAllowed() {
    return this.proxyAllowed;
  }

  /**
   * Skipped for proxyAllowed threads. reset forces the request even when the status checker
   * refuses reconnection.
   */
  public void sendContactRequest(boolean reset) {
    if (this.isProxyAllowed()) {
      return;
    }

    if (this.getApp().getStatusChecker().isUserInSharedBranch(this.nodeId, true) || reset) {
      if (this.getApp().hasDebugToken("connect")) {
        System.out.println("Sending request to user " + this.nodeId
            + " to be shown on contact list");
      }

      this.sendObject(new PeerWrapper(31));
    }
  }

  /**
   * A banned UID gets message 42 and false, and the thread stays unbound. Otherwise the thread is
   * always bound and added to the tree and returns true; connectedAt is stamped only on this path.
   */
  public synchronized boolean bindPeer(int nodeId, String alias, String connection,
      int connectAttributes, int state, String desc, boolean supernodeCapable, int routeWeight) {
    // check the ban list to see if a UID ban is established. if the UID ban is
    // established, send the no contact notification and do not set the UID in the
    // thread's slot

    if (this.getApp().getAccountManager().getActiveAccount().getBanList().findBan(nodeId) != null) {
      if (this.getApp().hasDebugToken("connect")) {
        System.out.println("{" + this.toString() + "} Thread (set) UID ban detected for - " + nodeId);
      }

      this.sendObject(new PeerWrapper(42));
      return false;
    }
    else {
      boolean localAddress = this.getApp().isLocalSubnet(this.connection.getHostAddress()) == 1;
      // logon is true when the proxy-required setting disagrees with whether the connection string
      // is colon-prefixed.
      boolean logon = this.getApp().isProxyRequired() != TokenUtil.isColonPrefixed(connection);

      // a local address with a mismatching connection string updates the status checker

      if (localAddress && logon) {
        this.getApp().getStatusChecker().createLocalProxy(nodeId, null, false);
      }
    }

    this.nodeId = nodeId;
    this.slotIndex = routeWeight;

    // attempt to add the thread to the list
    this.getApp().getAccountManager().getActiveAccount().getPeerTree().addThread(this.nodeId, this);
    PeerNodeClient node = (PeerNodeClient) this.getApp().getAccountManager().getActiveAccount()
        .getPeerTree().findNodeByUid(nodeId);

    // check here to see if the UID is associated with a real
    // peer in the peer tree
    if (this.nodeId > 0 && node != null) {
      // Only unknown peers take address, attributes and state from this handshake. Known peers
      // keep their stored details.
      if (!node.isKnownPeer()) {
        this.applyAccountName(alias);

        node.setIP(connection);
        node.setConnectAttributes(connectAttributes);
        node.setState(state, desc);
      }

      // set the routing level on the thread
      int matrix = 2;

      if (node.isKnownPeer()) {
        matrix = 1; // known peers use level 1
      }

      // Levels 1 and 2 are both below 100, so this never marks the thread as zoned.
      this.setRouteLevel(matrix);
      this.refreshNode();

      this.connectionState = this.getApp().classifyConnection(this, node);
    }

    this.refreshTreeNode();
    this.connectedAt = System.currentTimeMillis();

    return true;
  }

  public PeerThread getProxyThread() {
    return this.proxyThread;
  }

  /**
   * Passing null neither restores the name nor removes the proxy-list entry; closePipe does that.
   */
  public synchronized void setProxyThread(PeerThread thread) {
    if (thread != null) {
      this.setName(Toolbox.replaceAll(Toolbox.replaceAll(
          this.getApp().skin.findStringTableEntry("status.proxy"), "%1",
          Integer.toString(this.getNodeId())), "%2",
          Integer.toString(thread.getNodeId())));
    }

    this.proxyThread = thread;

    // register the thread in the proxy list

    if (thread != null) {
      this.getApp().getPeerAccess().getStatus().addThread(this);
    }
  }

  public synchronized void setOwner(PeerThreadList list) {
    this.owner = list;
  }

  public synchronized PeerThreadList getOwner() {
    return this.owner;
  }

  public synchronized boolean joinSearchGroup(int day) {
    this.setServerService(true);

    // look up the zone of the owner in the active account
    int id = this.getOwner().getParent().getId();
    PeerZone zone = this.getApp().getAccountManager().getActiveAccount().getZones().getZoneById(id);

    if (zone == null) {
      return false;
    }

    return zone.routeThread(this, day);
  }

  public synchronized void setRouteLevel(int matrix) {
    this.getOwner().getParent().getParent().reassignThread(this.getOwner().getParent(), this, matrix);
    // Levels of 100 and above mark the thread as zoned.
    this.setZoned(matrix >= 100);
  }

  public synchronized void applyAccountName(String alias) {
    if (this.nodeId <= 0) {
      return;
    }

    PeerTree tree = this.getApp().getAccountManager().getActiveAccount().getPeerTree();
    ArrayList list = tree.getNodesByUid(this.nodeId);

    // Every node with this UID gets the account name; only unknown peers also take it as display
    // name.
    for (int i = 0; i < list.size(); i++) {
      PeerNode node = (PeerNode) list.get(i);

      // only unknown peers take the alias as display name

      if (!node.isKnownPeer()) {
        node.setName(alias);
      }

      node.setAccountName(alias);
    }
  }

  public void abort() {
    this.aborted = true;
  }

  /**
   * Closing the socket makes a blocked read fail, so run() leaves its loop and closes the pipe.
   * notifyAll wakes anything waiting on this thread's monitor.
   */
  protected synchronized void shutdown() {
    this.abort();

    if (this.connection != null) {
      this.connection.close();
    }

    this.notifyAll();
  }

  /**
   * With no parser yet, prefixed data is allowed.
   */
  private boolean canAcceptPrefixedData() {
    PeerDataParser parser = this.getParser();

    if (parser == null) {
      return true;
    }

    return parser.allowPrefixedData();
  }

  /**
   * Returns false when closed, before run() has created the pipe, or when the parser refuses
   * prefixed data.
   */
  public boolean sendObject(Object object) {
    // check for closed condition before dispatching
    if (this.closed) {
      return false;
    }

    // check for active pipe
    if (this.pipe == null) {
      return false;
    }

    // do not send where the parser does not allow prefixed data
    if (!this.canAcceptPrefixedData()) {
      return false;
    }

    return this.pipe.writeObject(object);
  }

  public boolean sendStream(ByteArrayOutputStream stream, boolean prefix) {
    // check for closed condition before dispatching
    if (this.closed) {
      return false;
    }

    // check for active pipe
    if (this.pipe == null) {
      return false;
    }

    // do not send where the parser does not allow prefixed data
    if (prefix && !this.canAcceptPrefixedData()) {
      return false;
    }

    return this.pipe.writeStream(stream, prefix);
  }

  public boolean sendStream(ByteArrayOutputStream stream) {
    return this.sendStream(stream, true);
  }

  public boolean sendBytes(byte[] buffer, int start, int end, boolean prefix) {
    // check for closed condition before dispatching
    if (this.closed) {
      return false;
    }

    // check for active pipe
    if (this.pipe == null) {
      return false;
    }

    // do not send where the parser does not allow prefixed data
    if (prefix && !this.canAcceptPrefixedData()) {
      return false;
    }

    return this.pipe.writeBytes(buffer, start, end, prefix);
  }

  public boolean sendBytes(byte[] buffer, int start, int end) {
    return this.sendBytes(buffer, start, end, true);
  }

  public boolean sendString(String data, boolean logging, boolean packetize) {
    // check for closed condition before dispatching
    if (this.closed) {
      return false;
    }

    // check for active pipe
    if (this.pipe == null) {
      return false;
    }

    // do not send where the parser does not allow prefixed data
    if (logging && !this.canAcceptPrefixedData()) {
      return false;
    }

    return this.pipe.writeLine(data, logging, packetize);
  }

  public boolean sendString(String data) {
    return this.sendString(data, true, false);
  }

  // send the data with the given prefix in front of it

  public boolean sendPrefixedString(String data, String prefix) {
    return this.sendString(prefix + data, true, false);
  }

  // read a block of bytes from the pipe

  public byte[] readBytes(int block) {
    // check for closed condition before dispatching
    if (this.closed) {
      return null;
    }

    // check for active pipe
    if (this.pipe == null) {
      return null;
    }

    try {
      return this.pipe.readBytes(block);
    }
    catch (Exception e) {
      return null;
    }
  }

  // send closing responses for searches whose timeout has passed

  private synchronized void expireSearches() {
    for (int i = this.searchTimers.size() - 1; i >= 0; i--) {
      PendingSearch data = (PendingSearch) this.searchTimers.get(i);

      // Remaining time is the timeout minus the elapsed time; zero or less means expired.
      if (data.timeoutMillis - (System.currentTimeMillis() - data.startedAt) <= 0) {
        this.searchTimers.remove(data);
        SearchResponse response = new SearchResponse(data.request, true);
        response.incrementPeer();
        this.getApp().searchHandler.handleResponse(response, this);
      }
    }
  }

  /**
   * A second request with the same key is refused. A request is tracked only when sendObject
   * succeeded, so a failed send leaves no timer.
   */
  public synchronized boolean addSearchRequest(SearchRequest request) {
    Long id = SearchCache.requestKey(request);

    if (this.pendingSearches.containsKey(id)) {
      return false;
    }

    if (this.sendObject(request)) {
      this.pendingSearches.put(id, request);
      this.searchTimers.add(new PendingSearch(request));

      return true;
    }

    return false;
  }

  // mark that the search response has completed and return boolean only where a
  // valid search request was submitted in the first place from the current pipe

  public synchronized boolean completeSearch(SearchResponse response) {
    boolean success = false;

    if (response.isClosed()) {
      Long id = SearchCache.responseKey(response);
      SearchRequest request = (SearchRequest) this.pendingSearches.get(id);

      if (request != null) {
        success = true;
        this.pendingSearches.remove(id);

        for (int i = 0; i < this.searchTimers.size(); i++) {
          PendingSearch data = (PendingSearch) this.searchTimers.get(i);

          if (data.request == request) {
            this.searchTimers.remove(data);
            break;
          }
        }
      }
    }

    return success;
  }

  public PeerDataParser getParser() {
    return this.parser;
  }

  /**
   * The previous parser is closed before the new one is installed and initialized, and the
   * ping-sent flag is cleared. Returns the previous parser, or null.
   */
  public PeerDataParser setParser(PeerDataParser replacement) {
    PeerDataParser original = this.parser;

    synchronized (this) {
      if (original != null) {
        original.close();
      }

      this.parser = replacement;

      if (this.parser != null) {
        this.parser.setParent(this);
        this.parser.initialize();
        this.connectionMonitor.setPingSent(false); // reset at completion
      }
    }

    return original;
  }

  // flush the data to the stream before closing

  public void flushAndClose(boolean debug) {
    if (debug) {
      try {
        this.pipe.getOutput().flush();
      }
      catch (Throwable e) {
        ;
      }
    }

    this.closePipe(true);
  }

  /**
   * Clears the address and session of every node for uid, for non-proxied initiators or when
   * context forces it. Returns true only if a node was changed; any exception yields false.
   */
  public boolean scrubInitiatorIp(int uid, boolean context) {
    boolean flag = false; // only report true where nodes are scrubbed

    try {
      if (this.isInitiator() && !this.isProxied() || context) {
        ArrayList nodes = this.getApp().getAccountManager().getActiveAccount().getPeerTree()
            .getNodesByUid(uid);

        for (int i = 0; i < nodes.size(); i++) {
          PeerNodeClient node = (PeerNodeClient) nodes.get(i);

          if (node != null) {
            node.setIP("0.0.0.0-0:0.0.0.0-0");
            node.setSessionID(0);

            flag = true;
          }
        }

        if (nodes.size() > 0) {
          if (this.getApp().hasDebugToken("connect")) {
            System.out.println("PeerData Initiator IP scrub on UID: " + uid + " nodes = "
                + nodes.size());
          }
        }
      }
    }
    catch (Exception e) {
      ;
    }

    return flag;
  }

  public void updateParserClient(PeerNodeClient node) {
    if (this.getParser() instanceof PeerData) {
      ((PeerData) this.getParser()).sendNodeDetails(node);
    }
  }

  /**
   * A UID of 0 is ignored. The proxy entry is released when the node is missing, or when it is
   * unknown, has a null threadCount() and this thread is not proxyAllowed.
   */
  private void suppressReconnect(int uid) {
    if (uid == 0) {
      return;
    }

    // suppress reconnection to an external proxy

    if (this.getApp().getStatusChecker().isProxyBlocked(uid)
        && this.getApp().getStatusChecker().isExternalProxy(uid)) {
      if (this.getApp().hasDebugToken("proxy")) {
        System.out.println("Suppressing reconnection attempt to external proxy: " + uid);
      }

      this.setSuppressed(true);
    }

    PeerNode node = this.getApp().getAccountManager().getActiveAccount().getPeerTree()
        .findNodeByUid(uid);

    // release the proxy entry for unknown nodes without threads or for missing nodes

    if (node != null) {
      if (!this.isProxyAllowed() && !node.isKnownPeer() && node.threads.threadCount() == null) {
        this.getApp().getStatusChecker().destroyLocalProxy(uid);
        this.getApp().getPeerAccess().removeProxy(uid);
      }
    }
    else { // no node exists
      this.getApp().getStatusChecker().destroyLocalProxy(uid);
      this.getApp().getPeerAccess().removeProxy(uid);
    }
  }

  /**
   * Runs at most once: the closed flag is set under this lock before any other step, so later
   * calls and the finally block in run() return at once. Pending searches get closing responses
   * first, then proxy, slot, listeners, tree, socket and parser are released, and reconnection is
   * tried last.
   */
  private synchronized void closePipe(boolean reset) {
    if (this.closed) {
      return;
    }

    this.closed = true;

    if (this.getApp().hasDebugToken("connect")) {
      System.out.println("Pipe closing: " + this + " abort = " + this.aborted);
    }

    // send a closing response for every search request that is still pending

    Enumeration pending = this.pendingSearches.elements();

    while (pending.hasMoreElements()) {
      SearchRequest request = (SearchRequest) pending.nextElement();
      SearchResponse response = new SearchResponse(request, true);
      response.incrementPeer();

      this.getApp().searchHandler.handleResponse(response, this);
    }

    PeerThread proxy = this.getProxyThread();

    // remove the thread from the proxy list and detach the proxy thread

    this.getApp().getPeerAccess().getStatus().removeThread(this);
    this.setProxyThread(null);

    // proxy was read before setProxyThread(null), so this check and the later ones still see the
    // old partner. Only a normal, non-aborted, non-proxy close releases the contact filter and may
    // scrub the initiator address.
    if (!reset && !this.aborted && proxy == null) {
      this.getApp().contactFilter.recordFailure(this);

      if (this.getNodeId() == 0) { // no UID has been bound
        if (this.getParser() instanceof PeerData || this.getParser() == null) {
          if (!this.getApp().contactFilter.isBanned(this, this.initiator)) {
            this.scrubInitiatorIp(this.getUid(), false);
          }
        }
      }
    }

    // release the slot allocation
    PeerRequest slot = this.getTargetSlot();

    if (slot != null) {
      this.getApp().getStatusManager().removeRequest(slot);
      slot.setReady(false);
    }

    // signal to any event listeners that the thread has been destroyed

    synchronized (this.listeners) {
      // A synchronized list must be locked by hand while it is iterated. Callbacks run while this
      // lock and the thread's own monitor are held.
      for (int i = 0; i < this.listeners.size(); i++) {
        ShutdownListener listener = (ShutdownListener) this.listeners.get(i);
        listener.threadShutDownCallback(this);
      }
    }

    if (proxy != null) {
      if (!proxy.isAborted()) {
        proxy.abort(); // abort proxy if not already aborted
      }
    }

    if (this.nodeId != 0) { // not just default value
      // The thread is attached and then removed, so the tree's removal runs with this thread
      // registered under nodeId.
      this.getApp().getAccountManager().getActiveAccount().getPeerTree().attachThread(this.nodeId,
          this);
      this.getApp().getAccountManager().getActiveAccount().getPeerTree().removeThread(this.nodeId,
          this);

      this.suppressReconnect(this.nodeId);
    }

    this.owner.removeThread(this);

    // close the socket and set connection global variable to null
    try {
      // A reset reclaims the socket. It is detached before the pipe closes, and the parser is left
      // open below.
      if (reset) {
        this.connection.detachSocket();
      }

      if (this.pipe != null) {
        this.pipe.close(reset);
      }
      else {
        this.connection.close();
      }

      this.pipe = null;
      this.connection = null;
    }
    catch (IOException e) {
      ;
    }

    // shut down the active parser

    if (this.parser != null) {
      if (!reset) { // only close the parser where the thread is not being reclaimed
        this.parser.close();
      }

      this.parser = null;
    }

    this.suppressReconnect(this.uid);

    // reconnect to the bound UID and the target UID where the thread
    // was not a proxy and reconnection is not suppressed

    if (proxy == null && (this.nodeId != 0 || this.uid != 0) && !this.isSuppressed()
        && this.getApp().isPortActive(this.getApp().getConnectionSettings().getTcpPort())) {
      this.getApp().reconnectPeerNode(this.nodeId, false); // live identity

      if (this.uid != this.nodeId) {
        this.getApp().reconnectPeerNode(this.uid, false); // identity under connection
      }
    }

    this.sendQueue = null;
  }

  /**
   * Thread body. A banned connection returns before any pipe exists, so nothing is sent. Every
   * return or exception passes through the finally block, which closes the pipe.
   */
  public void run() {
    try {
      // check the thread and the connection to see if it is banned

      if (this.getApp().contactFilter.isBanned(this)) {
        if (this.isInitiator()) {
          this.scrubInitiatorIp(this.getUid(), true);
        }

        if (this.getApp().hasDebugToken("connect")) {
          System.out.println("{" + this.toString() + "} Connection monitor returned banned status");
        }

        return;
      }

      this.pipe = new PeerStream(this.connection, this);
      this.runStartedAt = System.currentTimeMillis();

      // initiator threads send the plaintext protocol header

      if (this.initiator) {
        if (!this.sendString("QN-I:UTF-16")) {
          if (this.getApp().hasDebugToken("connect")) {
            System.out.println("{" + this.toString() + "} Initiator broadcast failed");
          }

          return;
        }
      }

      while (!this.aborted) {
        Object object = null;

        // sync the monitor's enabled state with its active state

        this.connectionMonitor.setEnabled(this.connectionMonitor.isActive());

        try {
          if (this.getProxyThread() != null) {
            // Once a proxy partner is set, this thread relays between its own pipe and the
            // partner's socket. It ends when runProxy returns.
            this.pipe.runProxy(this.getProxyThread().connection.getSocket());
            return;
          }

          // read serialized object
          object = this.pipe.readMessage();
        }
        catch (InterruptedIOException iioe) { // the read operation timed out

          // handle expired search requests

          this.expireSearches();

          // with a proxy thread assigned the ping result is ignored;
          // otherwise the thread ends when the ping check fails

          if (this.getProxyThread() == null && !this.connectionMonitor.checkPing(this)) {
            return;
          }

          continue;
        }

        // check for null where stream is terminated
        if (object == null) {
          if (this.getApp().hasDebugToken("connect")) {
            System.out.println("{" + this.toString() + "} Data stream terminated");
          }

          return;
        }

        // get a new parser and add it to the logical connection
        // if a parser has not been assigned. if no parser is returned
        // abort the thread attempt here and do not proceed

        if (this.parser == null) {
          // The first message picks the parser and must be a String. Any other type throws
          // ClassCastException, which ends the thread through the outer catch.
          PeerDataParser parser = this.getApp().createDataParser(this, (String) object);

          if (parser == null) {
            if (this.getApp().hasDebugToken("connect")) {
              System.out.println("{" + this.toString() + "} No parser available for protocol");
            }

            return;
          }

          // A PeerData parser is accepted only over an SSLSocket. On a plain socket the thread
          // ends before setParser, so no parser is installed.
          if (parser instanceof PeerData && !(this.connection.getSocket() instanceof SSLSocket)) {
            // peer data is only accepted over secure sockets

            if (this.getApp().hasDebugToken("connect")) {
              System.out.println("{" + this.toString()
                  + "} Attempt to transmit peer data on unsecured port: " + parser);
            }

            return;
          }

          this.setParser(parser);
        }

        // pass the data to the parser; stop where it orders a shutdown
        if (!this.parser.parseData(object)) {
          if (!this.closed && this.getApp().hasDebugToken("connect")) {
            System.out.println("{" + this.toString() + "} Parser ordered shutdown: "
                + this.parser);
          }

          return;
        }
      }
    }
    catch (Exception e) {
      if (!this.closed && this.getApp().hasDebugToken("connect")) {
        System.out.println("{" + this.toString() + "} Connection lost (" + e.getMessage() + ")");
      }
    }
    finally {
      // Expired searches are answered even on abnormal exit. closePipe is skipped when
      // flushAndClose already closed the pipe; a handed-off socket is reclaimed, not closed.
      this.expireSearches();

      if (!this.closed) {
        this.closePipe(this.handedOff);
      }
    }
  }

  private class PendingSearch {
    private long startedAt = 0;
    private long timeoutMillis = 0;
    private SearchRequest request = null;

    public PendingSearch(SearchRequest request) {
      this.request = request;
      this.startedAt = System.currentTimeMillis();
      // The timeout shrinks by 6 s per hop in the search path, with a floor of 20 s. For example,
      // 3 hops give 60000 - 18000 = 42000 ms, and 7 or more hops give 20000 ms.
      this.timeoutMillis = Math.max(60000 - 6000 * request.getSearchPath().length, 20000);
    }
  }

}
