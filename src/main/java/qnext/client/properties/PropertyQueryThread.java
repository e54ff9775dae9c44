/*
 * Looks up one peer's property data on a daemon thread and hands the result back to a
 * PropertyClient. The constructor starts the thread itself, and run picks one of three paths by
 * uid kind. Ordinary ids first try a cached serialized contact and otherwise search the server,
 * caching what comes back. Subscriber and email ids get a one-entry contact built from the locally
 * known node. Every path, including early returns and exceptions, ends in client.complete from the
 * finally block.
 */
package qnext.client.properties;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import qnext.contact.EmailContact;
import qnext.search.SearchCriterion;
import qnext.client.internal.QNextServerLayer;
import qnext.client.user.ExternalPeerNode;

public class PropertyQueryThread extends Thread {
  
  private            int            uid         = 0;
  private            PropertyClient client      = null;
  /**
   * When true, the cache read is skipped but a fresh server result is still written back.
   */
  private            boolean        skipCache   = false;
  private            String         label       = "";
  
  /**
   * start() is the last statement, so every field is assigned before run can see it; calling start
   * again on this thread would throw IllegalThreadStateException.
   */
  protected PropertyQueryThread(PropertyClient client, int uid, boolean skipCache) {
    this.client = client;
    this.uid = uid;
    this.skipCache = skipCache;
    setName("Property query: " + uid);
    setDaemon(true);
    start();
  }
  
  /**
   * For uid 42 this yields "QNextClient:PeerProperty:42", so each peer has its own cache entry.
   */
  private String cacheKey(int uid) {
    return("QNextClient:PeerProperty:" + uid);
  }
  
  @Override
  public synchronized void run() {
    PropertyData prop = new PropertyData(client, uid);
    try {
      byte[] cacheData = null;
      // Only ordinary ids use the cache; subscriber and email contacts are rebuilt from local
      // nodes on every query.
      if (!(qnext.client.user.EmailContact.isEmailId(uid) || ExternalPeerNode.isSubscriberId(uid))) {
        if (skipCache == false) {
          cacheData = client.getServer().getCacheManager().getAsset(cacheKey(uid));
          if (cacheData != null) {
            EmailContact item = (EmailContact) BitStream.bytesToObject(cacheData);
            if (item != null) {
              prop.setFoundItem(item);
              client.setStatus(client.getServer().skin.findStringTableEntry("prop.data.retrieved.from"));
              // Returning here still runs the finally block, so the client receives the cached
              // item.
              return;
            }
          }
        }
      }
      EmailContact[] foundList = null;
      if (ExternalPeerNode.isSubscriberId(uid)) {
        ExternalPeerNode spn = (ExternalPeerNode) client.getServer().getAccountManager().getUserManager().getNodes().findNode(uid);
        if(spn==null) {
          client.setStatus(client.getServer().skin.findStringTableEntry("prop.error.retrieving.data"));
          return;
        }
        // The template's %1, %2 and %3 become the node name, protocol name and subscriber
        // identifier, and the resulting text becomes the contact's second constructor argument.
        String html = client.getServer().skin.findStringTableEntry("manage.qcast.audience.im");
        html = Toolbox.replaceAll(html, "%1", spn.getName());
        html = Toolbox.replaceAll(html, "%2", spn.getSubscriber().getClient().getProtocolName());
        html = Toolbox.replaceAll(html, "%3", spn.getSubscriber().getIdentifier());
        foundList = new EmailContact[1];
        foundList[0] = new EmailContact("", html, "", "", "", "", "","", "", "", "", "", "", "", "", "", "", "");
        label = "";
        client.setStatus(label);
      }
      else if (qnext.client.user.EmailContact.isEmailId(uid)) {
        qnext.client.user.EmailContact en = (qnext.client.user.EmailContact) client.getServer().getAccountManager().getUserManager().getNodes().findNode(uid);
        if(en==null) {
          client.setStatus(client.getServer().skin.findStringTableEntry("prop.error.retrieving.data"));
          return;
        }
        foundList = new EmailContact[1];
        foundList[0] = new EmailContact("", en.getName(), "", "", "", en.getEmail(), "", "", "", "", "", "", "", "", "", "", "", "");
        label = "";
        client.setStatus(label);
      }
      else {
        label = Toolbox.replaceAll(client.getServer().skin.findStringTableEntry("prop.retrieving.data.from"), "%1", Integer.toString(uid));
        client.setStatus(label);
        SearchCriterion[] crit = new SearchCriterion[1];
        crit[0] = new SearchCriterion(Integer.toString(uid), 1, 1, 1);
        QNextServerLayer.ServerResponse response = client.getServer().serverLayer.userSearch(crit);
        // Only error code 1 counts as success; any other code leaves foundList null and reports
        // the error status.
        if (response.getErrorCode() == 1) {
          foundList = (EmailContact[]) response.getServerData();
        }
        if(foundList==null) {
          client.setStatus(client.getServer().skin.findStringTableEntry("prop.error.retrieving.data"));
          return;
        }
        // Zero or several matches are both treated as failure, since exactly one contact is
        // expected for a uid.
        if (foundList.length != 1) {
          client.setStatus(client.getServer().skin.findStringTableEntry("prop.error.retrieving.data"));
          return;
        }
        label = client.getServer().skin.findStringTableEntry("prop.data.retrieved");
        client.setStatus(label);        
      }
      prop.setFoundItem(foundList[0]);  
      if (!(qnext.client.user.EmailContact.isEmailId(uid) || ExternalPeerNode.isSubscriberId(uid))) {
        cacheData = prop.getCacheData();
        // The entry is written only when PropertyData produces serialized bytes.
        if (cacheData != null) {
          client.getServer().getCacheManager().putAsset(cacheKey(uid), cacheData, -1L);
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    finally {
      // Runs even after a failure, in which case no found item was set on prop.
      client.complete(prop, skipCache, true);
    }
  }
}
