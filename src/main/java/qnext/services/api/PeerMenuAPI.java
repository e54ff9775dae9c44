package qnext.services.api;

import java.util.ArrayList;

import qnext.client.audience.AudienceInviter;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.izones.GameZoneBuilder;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;
import qnext.client.user.SubscriberPeerNode;
import qnext.client.user.ExternalPeerNode;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;
import qnext.services.threadpool.ThreadHandler;

/**
 * The master interface for all standard client functionality. Most method calls
 * that are not directly related to specific services will be stored in this
 * class.
 */
public final class PeerMenuAPI extends BaseAPI {
  /**
   * For user nodes that are created off the user tree, a counter is maintained
   * to ensure uniqueness.
   */
  private static int personNodeIdCounter = -1000;

  /**
   * For protocol nodes that are created off the user tree, a counter is
   * maintained to ensure uniqueness.
   */
  private static int protocolNodeIdCounter = -200;

  /**
   * A collection of standard icons for the service to use whenever possible.
   * Using these icons allow the client to change their look depending on the skin
   * the user is currently using.
   */
  public SkinAPI skin = null;

  /**
   * Constructs a new peer menu API interface.
   * 
   * @param server
   *          The client we are working with
   */
  public PeerMenuAPI(QnextServer server) {
    super.setServer(server);
    this.skin = new SkinAPI(server);
  }

  /**
   * Retrieves the UDP manager, allowing this service to communicate using UDP
   * traffic.
   * 
   * @return the manager used to send UDP packets
   */
  public UDPAPI getUDPManager() {
    // This is the same UDP manager that ClientAPI hands out, read through the server.
    return this.server.udpListener.api;
  }

  /**
   * Retrieves the contacts window manager.
   * 
   * @return the window manager containing all contacts windows
   */
  public ContactWindowManager getContactWindowManager() {
    return this.server.getContactWindows();
  }

  /**
   * Wraps the local node with the specified ID.
   * 
   * @param pid
   *          The ID of the peer node
   * @return a peer node wrapper for the specified ID
   */
  public PeerNodeWrapper getNode(int pid) {
    // Wraps the id as given, without checking that a node with it exists.
    return new PeerNodeWrapper(this.server, pid);
  }

  /**
   * Retrieves a list of all existing peer nodes with the specified UID.
   * 
   * @param match
   *          The UID to match
   * @return a list of peer nodes matching the specified UID
   */
  public PeerNodeWrapper[] getNodes(int match) {
    // One UID can sit at several places in the tree, so every match gets its own wrapper. No
    // matches give an empty array.
    ArrayList nodes = this.server.getAccountManager().getActiveAccount().getPeerTree().getNodesByUid(match);
    PeerNodeWrapper[] list = new PeerNodeWrapper[nodes.size()];
    for (int i = 0; i < list.length; i++) {
      list[i] = new PeerNodeWrapper(this.server, (PeerNode)nodes.get(i));
    }
    return list;
  }

  // ----------------------------------------------------------------
  // Methods used to add and remove protocol nodes and user nodes
  // The nodes must be added before events can be sent to them.
  // ----------------------------------------------------------------

  /**
   * Helper function that creates a mapped node on the user's side.
   * 
   * @param module
   *          The source that is hosting this node
   * @return the newly created node
   */
  public PeerNodeWrapper createNode(PeerNodeSubscriber module) {
    // Takes the counter value and then decrements it, so person nodes get -1000, -1001 and so on.
    // The counter is static, so ids stay distinct across all PeerMenuAPI instances.
    ExternalPeerNode node = new ExternalPeerNode(this.server.getAccountManager().getActiveAccount().getPeerTree(), module, personNodeIdCounter--);
    PeerNodeWrapper wrapper = new PeerNodeWrapper(this.server, node);

    // Note that rather than adding the user to the user tree we are returning
    // it
    // to the caller. The reason for this is that we do not know what parent we
    // are
    // to parent the user nodes to.

    return wrapper;
  }

  /**
   * Helper function that creates a mapped node on the user's side.
   * 
   * @param module
   *          The source that is hosting this node
   * @return the newly created protocol node
   */
  public PeerNodeWrapper createNode(ProtocolSubscriber module) {
    // Protocol ids count down from -200 in the same way, using a counter kept apart from the
    // person one.
    SubscriberPeerNode node = new SubscriberPeerNode(this.server.getAccountManager().getActiveAccount().getPeerTree(), module, protocolNodeIdCounter--);
    PeerNodeWrapper wrapper = new PeerNodeWrapper(this.server, node);

    // Note that rather than adding the user to the user tree we are returning
    // it
    // to the caller. The reason for this is that we do not know what parent we
    // are
    // to parent the user nodes to.

    return wrapper;
  }

  /**
   * Helper function that takes a protocol node and adds it to the root of the
   * user tree.
   * 
   * @param wrapper
   *          The protocol node to add to the peer tree
   * @return TRUE if the node was successfully added, FALSE if not
   */
  public boolean addProtocolNode(PeerNodeWrapper wrapper) {
    // Only protocol nodes are accepted, and always under the tree root. Anything else returns
    // false and leaves the tree unchanged.
    if (wrapper.isProtocolNode()) {
      PeerNode root = this.server.getAccountManager().getActiveAccount().getPeerTree().getRootNode();
      PeerNodeWrapper top = new PeerNodeWrapper(this.server, root);
      return top.addChild(wrapper);
    }
    return false;
  }

  // ----------------------------------------------------------------
  // Methods for sending data between peer nodes.
  // All methods here require use of the peer nodes created using
  // the above methods and must be located on the user list to work.
  // ----------------------------------------------------------------

  /**
   * Retrieves an active broadcasting thread to a peer.
   * 
   * @param destID
   *          The destination UID to retrieve a broadcasting thread for
   * @return an active broadcast node to send messages across
   */
  public BroadcastNode getBroadcastNode(int destID) {
    // Only the node's first thread is used. A missing node or a node without threads gives null.
    PeerNode node = this.server.getAccountManager().getActiveAccount().getPeerTree().findNode(destID);
    if (node != null) {
      PeerThread thread = node.threads.first();
      if (thread != null) {
        return new BroadcastNode(thread);
      }
    }
    return null;
  }

  // ----------------------------------------------------------------
  // Methods used for retrieving file handlers for clients
  // ----------------------------------------------------------------

  /**
   * Retrieves the file handler associated with the specified peer node.
   * 
   * @param pid
   *          The peer node that we are to retrieve the file handler for
   * @return the associated file handler for the specified node
   */
  public ExternalFileHandler getFileHandler(int pid) {
    PeerNode node = this.server.getAccountManager().getActiveAccount().getPeerTree().findNode(pid);
    // The cast relies on every external client node being an ExternalPeerNode. The handler is
    // requested with the same pid.
    if (node != null && node.isExternalClient()) {
      return ((ExternalPeerNode)node).getSubscriber().getClient().getFileHandler(pid);
    }
    return null;
  }

  /**
   * Checks to see if a client has a debug token.
   * 
   * @param name
   *          The unique token name to check for
   * @return TRUE if the token exists, FALSE if not
   */
  public boolean hasDebugToken(String name) {
    return this.server.hasDebugToken(name);
  }

  // ----------------------------------------------------------------
  // Methods used for handling events and nodes
  // ----------------------------------------------------------------

  /**
   * Routes a user generated event to a peer's event handler.
   * 
   * @param event
   *          The event containing all data to send
   */
  public void addEvent(NodeEvent event) {
    // Every node with the event's UID gets the event, since one UID can appear several times in
    // the tree.
    ArrayList nodes = this.server.getAccountManager().getActiveAccount().getPeerTree().getNodesByUid(event.getUID());

    // The tree selection moves to that UID before the event is queued.
    this.server.selectUserTreeNode(event.getUID());

    for (int i = 0; i < nodes.size(); i++) {
      ((PeerNode)nodes.get(i)).event.add(event);
    }
  }

  /**
   * Routes a user generated event to a peer's event handler.
   * 
   * @param events
   *          The events list containing all data to send
   */
  public void addEvent(NodeEvent events[]) {
    // The whole batch is routed by the first event's UID, so all events in it must share that UID.
    // An empty array does nothing, not even a selection change.
    if (events.length > 0) {
      ArrayList nodes = this.server.getAccountManager().getActiveAccount().getPeerTree().getNodesByUid(events[0].getUID());

      this.server.selectUserTreeNode(events[0].getUID());

      for (int i = 0; i < nodes.size(); i++) {
        ((PeerNode)nodes.get(i)).event.add(events);
      }
    }
  }

  /**
   * Removes the specified node event from an event list.
   * 
   * @param event
   *          The event to remove
   */
  public void removeEvent(NodeEvent event) {
    // Removal goes to every node with the UID and leaves the tree selection alone.
    ArrayList nodes = this.server.getAccountManager().getActiveAccount().getPeerTree().getNodesByUid(event.getUID());

    for (int i = 0; i < nodes.size(); i++) {
      ((PeerNode)nodes.get(i)).event.remove(event);
    }
  }

  /**
   * Removes the specified node events from an event list.
   * 
   * @param events
   *          The events to remove
   */
  public void removeEvent(NodeEvent events[]) {
    // As when adding, the first event's UID routes the whole batch; an empty array does nothing.
    if (events.length > 0) {
      ArrayList nodes = this.server.getAccountManager().getActiveAccount().getPeerTree().getNodesByUid(events[0].getUID());

      for (int i = 0; i < nodes.size(); i++) {
        ((PeerNode)nodes.get(i)).event.remove(events);
      }
    }
  }

  /**
   * Retrieves a list of all events on a node matching the specified type.
   * 
   * @param pid
   *          The ID of the node
   * @param type
   *          The event type to match
   * @return a list of all events matching the specified type
   */
  public NodeEvent[] getHandlerEvents(int pid, Class type) {
    PeerNode node = this.server.getAccountManager().getActiveAccount().getPeerTree().findNode(pid);
    if (node != null) {
      return node.event.getEvents(type);
    }
    // An unknown id gives an empty array, never null.
    return new NodeEvent[0];
  }

  /**
   * Counts the events on a node matching the specified type.
   * 
   * @param pid
   *          The ID of the node
   * @param type
   *          The event type to match
   * @return the number of events matching the specified type
   */
  public int getHandlerEventCount(int pid, Class type) {
    PeerNode node = this.server.getAccountManager().getActiveAccount().getPeerTree().findNode(pid);
    // An unknown id counts as zero events.
    return node == null ? 0 : node.event.getEventCount(type);
  }

  /**
   * Retrieves the next event on a node matching the specified type.
   * 
   * @param pid
   *          The ID of the node
   * @param type
   *          The event type to match
   * @return the next event residing on the list
   */
  public NodeEvent getNextHandlerEvent(int pid, Class type) {
    PeerNode node = this.server.getAccountManager().getActiveAccount().getPeerTree().findNode(pid);
    if (node != null) {
      // An unknown node gives null.
      return node.event.next(type);
    }
    return null;
  }

  /**
   * Returns a new thread pool handler.
   * 
   * @param maxThreads
   *          The maximum number of threads that can be created
   * @param sleepInterval
   *          The maximum amount of time a thread can be kept idle before it
   *          autostops
   * @return the new thread pool created by the call
   */
  public ThreadPool createThreadPool(int maxThreads, long sleepInterval) {
    // The handler is started before it is wrapped, so the pool can take work as soon as it is
    // returned.
    ThreadHandler handler = new ThreadHandler(this.server, maxThreads, sleepInterval);
    handler.start();
    return new ThreadPool(handler);
  }

  /**
   * Creates a window flasher and returns the flasher created by the call.
   * 
   * @param windowName
   *          The name of the window to find and flash
   * @param timeout
   *          The amount of time between each flash event
   * @return the newly created window flasher
   */
  public Flasher createFlasher(String windowName, int timeout) {
    // A timeout of 0 means 1500 ms between flashes; any other value is passed through unchanged.
    if (timeout == 0) {
      timeout = 1500;
    }
    int handle = this.server.nativeLink.getWindowHandle(windowName);
    // A window handle of 0 gives null instead of a flasher, so callers must check for null.
    return handle == 0 ? null : new Flasher(this.server.nativeLink, handle, timeout);
  }

  /**
   * Builds a filterable working list of user nodes.
   * 
   * @param ignoreMappedNodes
   *          TRUE if we are to ignore mapped nodes, FALSE if not
   * @param ignoreExternalNodes
   *          TRUE if we are to ignore external nodes, FALSE if not
   * @param ignoreUserIgnored
   *          TRUE if we are to ignore ignored users, FALSE if not
   * @param ignoreFAFNodes
   *          TRUE if we are to ignore friend and family nodes, FALSE if not
   * @param ignoreOfflineNodes
   *          TRUE if we are to ignore offline nodes, FALSE if not
   * @return a list of user nodes matching the filter args
   */
  public ArrayList getUsers(boolean ignoreMappedNodes, boolean ignoreExternalNodes, boolean ignoreUserIgnored, boolean ignoreFAFNodes,
      boolean ignoreOfflineNodes) {
    // filterNodes takes its flags in its own order: mapped, external, friend and family, a fixed
    // false, offline, user-ignored, then another fixed false. Keep both sides matched when editing
    // either one.
    Object objs[] = this.server.getAccountManager().getActiveAccount().getPeerTree().filterNodes(ignoreMappedNodes, ignoreExternalNodes, ignoreFAFNodes, false, ignoreOfflineNodes, ignoreUserIgnored, false).toArray();
    ArrayList nodes = new ArrayList();

    for (int i = 0; i < objs.length; i++) {
      PeerNode node = (PeerNode)objs[i];
      // Null entries from the filter are skipped. Each kept node is wrapped directly.
      if (node != null) {
        nodes.add(new PeerNodeWrapper(this.server, node));
      }
    }

    return nodes;
  }

  // ----------------------------------------------------------------
  // Methods for pending object transactions
  // ----------------------------------------------------------------

  /**
   * Adds a pending object to hold until the client prepares the send.
   * 
   * @param peerId
   *          The contact the send is targeted for
   * @param nodeId
   *          The ID of the node that created the send
   * @param obj
   *          The object waiting to be sent
   */
  public void addPendingObject(String peerId, int nodeId, Object obj) {
    // The object is held by the server's pending manager until the client prepares the send.
    // peerId and nodeId are passed on as given.
    this.server.pendingManager.add(peerId, nodeId, obj);
  }

  // ----------------------------------------------------------------
  // Methods for telling the user tree to remove a node and to set
  // online and offline mode for a given node
  // ----------------------------------------------------------------

  /**
   * Notifies the user tree that a node has been removed.
   * 
   * @param id
   *          The ID of the node to remove
   */
  public void removeMenuNodes(int id) {
    this.server.notifyNodeRemoved(id);
  }

  /**
   * Sets whether or not a node is to be viewed as online or offline.
   * 
   * @param nodeId
   *          The ID of the node to set the online state for
   * @param online
   *          TRUE if the node is to be set online, FALSE if offline
   */
  public void setNodeOnline(int nodeId, boolean online) {
    // Only the active account's tree is changed.
    this.server.getAccountManager().getActiveAccount().getPeerTree().setOnline(nodeId, online);
  }

  // ----------------------------------------------------------------
  // Methods used for notifying the client of an upcoming connection
  // to a remote node
  // ----------------------------------------------------------------

  /**
   * Adds a client subscriber to the current list of active subscribers.
   * 
   * @param client
   *          The subscriber to add
   */
  public void addClientSubscriber(ClientSubscriber client) {
    this.server.getSubscriberList().add(client);
  }

  /**
   * Removes a client subscriber residing in the current subscriber list.
   * 
   * @param client
   *          The subscriber to remove
   */
  public void removeClientSubscriber(ClientSubscriber client) {
    this.server.getSubscriberList().remove(client);
  }

  // ----------------------------------------------------------------
  // Methods for sending events across the system
  // ----------------------------------------------------------------

  /**
   * Registers an event listener to accept peer based events.
   * 
   * @param listener
   *          The listener to register
   */
  public void addEventListener(PeerEventListener listener) {
    this.server.peerEvents.addListener(listener);
  }

  /**
   * Removes an event listener.
   * 
   * @param listener
   *          The listener to remove
   */
  public void removeEventListener(PeerEventListener listener) {
    this.server.peerEvents.removeListener(listener);
  }

  /**
   * Enqueues a peer event to be sent to the event listeners.
   * 
   * @param event
   *          The event to enqueue
   */
  public void postEvent(PeerEvent event) {
    this.server.peerEvents.postEvent(event);
  }

  // ----------------------------------------------------------------
  // Methods for sending e-mail
  // ----------------------------------------------------------------

  /**
   * Sends an e-mail message through the server.
   * 
   * @param recipientString
   *          The recipients of the message
   * @param subject
   *          The subject line for the e-mail
   * @param body
   *          The body of the e-mail
   * @return TRUE if the message was successfully posted FALSE if not
   */
  public boolean postEmail(String recipientString, String subject, String body) {
    Account acc = this.server.getAccountManager().getActiveAccount();
    // Success means an error code of exactly 1; any other code gives false. The sender uid, view
    // mode and level come from the active account, and the mail is sent with the fixed tag
    // CLIENT_EMAIL_CHAT.
    return this.server.serverLayer.sendEmail(acc.getUid(), acc.getViewMode(), acc.getLevel(), "CLIENT_EMAIL_CHAT", recipientString, subject, body, null).getErrorCode() == 1;
  }

  // ----------------------------------------------------------------
  // Needed for exporting the private clients for each service
  // ----------------------------------------------------------------

  /**
   * Creates a new peer client.
   * 
   * @param clientName
   *          The name of the client to create
   * @return the newly created peer client
   */
  public PeerClient createClient(String clientName) {
    return this.server.createClient(clientName);
  }

  /**
   * Creates a new peer service.
   * 
   * @param clientName
   *          The name of the service to create
   * @return the newly created peer service
   */
  public PeerService createService(String clientName) {
    return this.server.createService(clientName);
  }

  /**
   * Creates a new peer configuration.
   * 
   * @param configName
   *          The name of the configuration window to create
   * @return the newly created configuration window
   */
  public PeerConfiguration createConfiguration(String configName) {
    return this.server.createConfiguration(configName);
  }

  /**
   * Creates a new peer live extension.
   * 
   * @param configName
   *          The name of the configuration window to create
   * @return the newly created live extension
   */
  public LiveZonePanel createLiveExtension(String configName) {
    return this.server.createLivePanel(configName);
  }

  /**
   * Creates a new HTTPApplication.
   * 
   * @param urlName
   *          The application to create
   * @return the newly created HTTPApplication
   */
  public HTTPApplication createHTTPApplication(String urlName) {
    return this.server.createHttpApplication(urlName);
  }

  /**
   * Gets a client template.
   * 
   * @param clientName
   *          The name of the client
   * @return the client template
   */
  public PeerClient getTemplateClient(String clientName) {
    // The cast throws ClassCastException if whatever is registered under the name has another
    // type. The same holds for the other template getters.
    return (PeerClient)(this.server.getHostClients().getTemplate(clientName));
  }

  /**
   * Gets a service template.
   * 
   * @param clientName
   *          The name of the service
   * @return the service template
   */
  public PeerService getTemplateService(String clientName) {
    return (PeerService)(this.server.getHostServices().getTemplate(clientName));
  }

  /**
   * Gets a configuration window template.
   * 
   * @param configName
   *          The name of the config
   * @return the configuration window template
   */
  public PeerConfiguration getTemplateConfiguration(String configName) {
    return (PeerConfiguration)(this.server.getHostConfigurations().getTemplate(configName));
  }

  /**
   * Gets a Template for creating a new Live Extension.
   * 
   * @param extensionName
   *          the name of the new live extension
   */
  public LiveZonePanel getTemplateLiveExtension(String extensionName) {
    return (LiveZonePanel)(this.server.getLiveExtensions().getTemplate(extensionName));
  }

  /**
   * Gets a Template for creating a new HTTPApplication.
   * 
   * @param urlName
   *          the name of the new HTTPApplication
   */
  public HTTPApplication getTemplateHTTPApplication(String urlName) {
    return (HTTPApplication)(this.server.getHttpApplications().getTemplate(urlName));
  }

  public boolean createIZone(PeerService serviceNode, String[] clients, int[] UIDs) {
    // With a null client list nothing is built and false is returned. The return value reflects
    // only that check.
    if (clients != null) {
      GameZoneBuilder builder = new GameZoneBuilder(this.server);
      PeerZone zone = builder.createZone(serviceNode.getIdentification(), serviceNode.getName(), UIDs, clients);
      // The zone is marked not archived before invitations go out to the same UIDs it was built
      // for.
      zone.setArchived(false);

      AudienceInviter.sendInvites(this.server, zone, "", UIDs);
    }
    return (clients != null);
  }

} // end PeerMenuAPI
