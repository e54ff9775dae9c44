package qnext.services;

import com.zalrelix.skin.SkinRegistry;

import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 *
 * Default implementation of a peer node menu: it keeps the data the configuration file holds for
 * it and takes no part in events, drops or pending items until a subclass does.
 */
public class DefaultPeerNodeMenu implements PeerNodeMenu {
  /** Menu API. */
  protected PeerMenuAPI api = null;
  /** Data kept in the configuration file for each account, by account UID. */
  private Hashtable configurationData = new Hashtable();
  /** Data kept in the configuration file for each contact, by node UID. */
  private Hashtable nodeData = new Hashtable();

  /**
   * Constructor.
   */
  public DefaultPeerNodeMenu() {
  }

  /**
   * The name of the menu, by which events, pending items and configuration data find it.
   * @return Name of the menu.
   */
  public String getName() {
    return "Default Peer Node Menu";
  }

  /**
   * Set the API to the menu.
   * @param api API to the menu.
   */
  public final void setAPI(PeerMenuAPI api) {
    this.api = api;
  }

  /**
   * Called once the server has started.
   */
  public void initialize() {
  }

  /**
   * Called when the client shuts down.
   */
  public void close() {
  }

  /**
   * Register the skin frames of the menu.
   * @param registry Skin registry.
   */
  public void initializeSkinRegistry(SkinRegistry registry) {
  }

  /**
   * Check if the menu performs the default action of a contact.
   * @return True to receive "perform" on a double click.
   */
  public boolean isDefault() {
    return false;
  }

  /**
   * The entry point other code uses to reach this menu.
   * @return API of the menu.
   */
  public PeerNodeAPI getPeerNodeAPI() {
    return new PeerNodeAPI(this);
  }

  /**
   * Indicate one of the menu's events was chosen.
   * @param nodeID UID of the contact.
   * @param event The event.
   * @return True if the menu handled the event.
   */
  public boolean eventActivated(int nodeID, NodeEvent event) {
    return false;
  }

  public void nodeAdd(int uid) {
  }

  public void nodeRemove(int uid) {
  }

  public void nodeChanged(int uid) {
  }

  /**
   * Indicate the network state of a contact changed.
   * @param uid UID of the contact.
   * @param online True if the contact is online.
   */
  public void nodeUpdate(int uid, boolean online) {
  }

  /**
   * Perform an action on a contact.
   * @param uid UID of the contact.
   * @param action The action.
   */
  public void actionPerformed(int uid, String action) {
  }

  /**
   * The description of one of the menu's events.
   * @return Text of the event.
   */
  public String getEventName(int uid, NodeEvent event) {
    return getName();
  }

  /**
   * The action performed when one of the menu's events is clicked.
   * @return Action passed to actionPerformed.
   */
  public String getPerformCommand(int uid, NodeEvent event) {
    return "perform";
  }

  /**
   * The icon that shows one of the menu's events in the contact tree.
   * @return Icon or null.
   */
  public Icon getTreeNodeImage(int uid, NodeEvent event) {
    return null;
  }

  /**
   * The data to keep for one of the menu's events when the client closes.
   * @return Data, or null to drop the event.
   */
  public Object writeNodeEvent(int uid, NodeEvent event) {
    return null;
  }

  /**
   * Restore an event kept by writeNodeEvent.
   */
  public void readNodeEvent(int uid, Object data) {
  }

  /**
   * Deliver an item kept while its contact was offline.
   * @param event The item.
   * @param age Age of the item in milliseconds.
   * @return True if the item was delivered and can be dropped.
   */
  public boolean processPendingEvent(PendingEvent event, long age) {
    return false;
  }

  /**
   * Tell whether files dropped on a contact are taken.
   * @param files The files.
   * @return 0 to take them, 1 to take them if no other menu does, anything else to refuse.
   */
  public int getDropStatus(List files) {
    return 2;
  }

  public void dropData(int uid, List files) {
  }

  /**
   * The data the configuration file keeps for an account.
   * @param accountUid UID of the account.
   * @return Data, or null for none.
   */
  public String getConfigurationData(int accountUid) {
    return (String) configurationData.get(Integer.valueOf(accountUid));
  }

  public void setConfigurationData(int accountUid, String data) {
    configurationData.put(Integer.valueOf(accountUid), data);
  }

  /**
   * The data the configuration file keeps for a contact.
   * @param uid UID of the contact.
   * @return Data, or null for none.
   */
  public String getNodeData(int uid) {
    return (String) nodeData.get(Integer.valueOf(uid));
  }

  public void setNodeData(int uid, String data) {
    nodeData.put(Integer.valueOf(uid), data);
  }
}
