/*
 * Keeps the server's copy of the account's friend tree and ban list matched to the local one. When
 * a peer event asks for a server update, sendUserSettings turns both into space-separated tokens
 * and uploads them on a new SettingsUploader thread. Nested beginUpdate/endUpdate calls hold
 * uploads back. handleServerLists parses the returned lists in the same layout, marks matching
 * local nodes and bans, adds missing ones, then runs a stale pass over what stayed unmarked.
 */
package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.StringTokenizer;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.internal.QNextServerLayer;
import qnext.client.user.Account;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;

/**
 * Responsible for updating the service when the user makes changes to her settings,
 * and for merging the lists returned by the server into the local account
 */

public class AccountSyncHandler implements PeerEventListener {
  
  /**
   * Nesting depth of beginUpdate calls; uploads wait while it is above zero.
   */
  private int suspendCount=0;
  private int pendingUpdate=0;
  private QnextServer client;
  
  public AccountSyncHandler(QnextServer client) {
    this.client=client;
  }
  
  private boolean isVisible(PeerNode node) {
    return node.getUID()!=-104;
  }
  
  /**
   * Writes the node and its visible subtree in pre-order as "id count name " groups, with spaces
   * turned into %20 so each value stays one token. The count leaves out children with UID -104,
   * and email contacts write "@" plus the address instead of the id. For example, a node with UID
   * 12 named "My Pals", with a childless child UID 40 "Ann" and a UID -104 child, appends "12 1
   * My%20Pals 40 0 Ann ".
   */
  private void appendTree(StringBuffer buf,PeerNode node) {
    Object[] children=node.getChildren();
    int len=children.length;
    for(int i=0;i<children.length;i++)
      if(!isVisible((PeerNode)children[i]))
        len--;
    if(node.isEmailClient())
      buf.append("@"+Toolbox.replaceAll(((EmailContact)node).getEmail()," ","%20")+
                 " "+String.valueOf(len)+" "+Toolbox.replaceAll(node.getName()," ","%20")+" ");
    else
      buf.append(String.valueOf(node.getUID())+" "+String.valueOf(len)+" "+Toolbox.replaceAll(node.getName()," ","%20")+" ");
    for(int i=0;i<children.length;i++)
      if(isVisible((PeerNode)children[i]))
        appendTree(buf,(PeerNode)children[i]);
  }
  
  public void beginUpdate() {
    suspendCount++;
  }
  
  public boolean isSuspended() {
    return suspendCount>0;
  }
  
  /**
   * Does nothing when not suspended, so the count can't go negative. Inner calls still reach
   * sendUserSettings, which counts the request again while suspended, so only the outermost call
   * uploads.
   */
  public void endUpdate() {
    if(suspendCount>0) {
      suspendCount--;
      if(pendingUpdate>0) {
        pendingUpdate=0;
        sendUserSettings();
      }
    }
  }
  
  private boolean sendUserSettings() {
    
    if(isSuspended()) {
      pendingUpdate++;
      return false;
    }
    
    if(!client.getAccountManager().hasAccount())
      return false; // Don't do anything if we don't have a valid user account
    
    client.saveConfig();
    
    if(client.hasDebugToken("config"))
      System.out.println("The user configuration changed..updating server");
    
    Account acct=client.getAccountManager().getAccount();
    
    StringBuffer buf2=new StringBuffer();
    appendTree(buf2,acct.getPeerTree().getFriendsNode());
    
    StringBuffer buf2b=new StringBuffer();
    PeerHistoryEntry[] ignored=acct.getBanList().getEntries();
    for(int i=0;i<ignored.length;i++) {
      PeerHistoryEntry entry=ignored[i];
      String reason=entry.getReason();
      // A missing reason is sent as the token "null", which mergeBan reads back as no reason.
      if(reason==null)
        reason="null";
      buf2b.append(String.valueOf(entry.getUid())+" "+String.valueOf(entry.getTime())+" "+Toolbox.replaceAll(reason," ","%20")+" "+Toolbox.replaceAll(entry.getName()," ","%20")+" ");
    }
    
    ArrayList fields=new ArrayList();
    ArrayList values=new ArrayList();
    fields.add("Account.Friends");
    // Both lists start with the "@101" token. handleServerLists skips the first friends token, and
    // for bans it reads an "@" value above 100 as the layout that has a time and a reason per
    // entry.
    values.add("@101 "+buf2.toString());
    fields.add("Account.Bans");
    values.add("@101 "+buf2b.toString());
    
    if(client.hasDebugToken("config"))
      for(int i=0;i<fields.size();i++)
        System.out.println(String.valueOf(fields.get(i))+": "+String.valueOf(values.get(i)));
    
    // The caller never waits for the server; the account uid, view mode and level are passed in
    // that order.
    new SettingsUploader(acct.getUid(),acct.getViewMode(),acct.getLevel(),fields,values).start();
    return true;
  }
  
  /**
   * Reads `children` entries in appendTree's layout and adds missing ones under parent. It
   * recurses only into numeric-id entries with a nonzero count. A failed parse of one entry is
   * swallowed, and the loop moves to the next index with the tokenizer wherever it stopped.
   */
  private void mergeNodes(Account account,StringTokenizer tok,PeerNode parent,int children) {
    
    for(int i=0;i<children;i++) {
      try {
        String str=tok.nextToken();
        int childCount=Integer.parseInt(tok.nextToken());
        String name=Toolbox.replaceAll(tok.nextToken(),"%20"," ");
        if(str.startsWith("@")) {
          String email=Toolbox.replaceAll(str.substring(1),"%20"," ");
          PeerNode node=parent.findEmailContact(email);
          if(node==null) {
            int contactId=account.getPeerTree().findEmailClientUid(email);
            node=new EmailContact(account.getPeerTree(),name,contactId,4);
            node.setKnownPeer(true);
            ((EmailContact)node).setEmail(email);
            account.getPeerTree().addChild(parent,node);
          }
          node.setExistsOnServer(true);
        } else {
          int uid=Integer.parseInt(str);
          // Ids for which EmailContact.isEmailId is true are skipped: no node is made and there is
          // no recursion.
          if(!EmailContact.isEmailId(uid)) {
			      PeerNode node=parent.findChild(uid,name);
			      if(node==null) {
			        if(client.hasDebugToken("config"))
			          System.out.println("Merging: "+uid+" "+name);
			        if(uid==-103)
			          node=new PeerNode(account.getPeerTree(),name,uid,6);
			        else
			          node=new PeerNodeClient(account.getPeerTree(),name,uid,22);
			        // A new non-group node directly under the friends node is not added to the
			        // tree, yet it is still marked and its children are still merged under it.
			        if(node.isGroup()||parent!=account.getPeerTree().getFriendsNode())
			          account.getPeerTree().addChild(parent,node);
			      }
			      node.setExistsOnServer(true);
			      if(childCount>0)
			        mergeNodes(account,tok,node,childCount);
          }
        }
      } catch(Exception e) {
      }
    }
  }
  
  /**
   * Passes every group, peer client or email client that no merge marked as on the server to
   * tree.attachChild, along with its current parent.
   */
  private void removeStaleNodes() {
    PeerTree tree=client.getAccountManager().getAccount().getPeerTree();
    Object[] nodes=tree.getNodes();
    for(int i=0;i<nodes.length;i++) {
      PeerNode node=(PeerNode)nodes[i];
      if(!node.existsOnServer()&&(node.isGroup()||node.isPeerClient()||node.isEmailClient())) {
        System.err.println("Removing local node not found on server: "+node.getName());
        tree.attachChild(node.getParent(),node);
      }
    }
  }
  
  private void removeStaleBans(Account account) {
    PeerHistoryEntry[] bans=account.getBanList().getEntries();
    for(int i=0;i<bans.length;i++)
      if(!bans[i].isFlagged()) {
        System.err.println("Removing local ban not found on server: "+bans[i].getName());
        account.getBanList().removeEntry(bans[i].getUid());
      }
  }
  
  /**
   * An existing entry keeps its own name, time and reason. In every case the entry is flagged, so
   * removeStaleBans keeps it and removes each unflagged one.
   */
  private void mergeBan(Account account,int uid,String name,long timestamp,String reason) {
    PeerHistoryEntry entry=account.getBanList().getEntry(uid);
    if(entry==null) {
      entry=account.getBanList().addEntry(name,uid,timestamp);
      if(!reason.equals("null"))
        entry.setReason(reason);
      if(client.hasDebugToken("config"))
        System.out.println("Merging ban: "+uid+" "+name);
    }
    entry.setFlagged(true);
  }
  
  /**
   * lists needs at least two elements: friends at index 0 and bans at index 1. Either may be null
   * to skip that half, and a parse error quietly abandons the rest of that half.
   */
  public void handleServerLists(ArrayList lists) {
    
    if(lists==null)
      return;
    
    if(!client.getAccountManager().hasAccount())
      return; // Don't do anything if we don't have a valid user account
    
    if(client.hasDebugToken("config")) {
      System.out.println("Server return user list: "+lists.get(0));
      System.out.println("Server return ban list: "+lists.get(1));
    }
    
    Account acct=client.getAccountManager().getAccount();
    
    if(lists.get(0)!=null)
      try {
        StringTokenizer tok;
        String lastUsername;
        int lastStatusId;
        int childCount;
        
        // The layout is a skipped token, then the root's uid, child count and name, then its
        // children. The root must already exist locally under that uid and name, or nothing merges
        // and no stale pass runs.
        tok=new StringTokenizer((String)lists.get(0)," ");
        tok.nextToken();
        lastStatusId=Integer.parseInt(tok.nextToken());
        childCount=Integer.parseInt(tok.nextToken());
        lastUsername=Toolbox.replaceAll(tok.nextToken(),"%20"," ");
        
        PeerNode lastRoot=acct.getPeerTree().findNodeByUidAndName(lastStatusId,lastUsername);
        if(lastRoot!=null) {
          mergeNodes(acct,tok,lastRoot,childCount);
          removeStaleNodes();
        }
      } catch(Exception e) {
      }
    
    if(lists.get(1)!=null)
      try {
        StringTokenizer tok;
        String starttimes;
        String str;
        String lastUsername;
        int lastStatusId;
        String lastReason="null";
        int itemCount;
        long lastStartTime=0;
        
        tok=new StringTokenizer((String)lists.get(1)," ");
        str=tok.nextToken();
        // The number after a leading "@" picks the layout; without "@" it defaults to 100 and the
        // token is the first ban's uid. "@101 7 1200 spam Bob" gives 101, so each entry reads uid,
        // time, reason and name. "7 Bob 9 Ann" merges uid 7 "Bob" with time 0, then the loop reads
        // "9 Ann".
        starttimes=str.startsWith("@")?str.substring(1):"100";
        
        itemCount=Integer.parseInt(starttimes);
        if(itemCount==100) { /* Legacy mode */
          lastStatusId=Integer.parseInt(str);
          lastUsername=tok.nextToken();
          mergeBan(acct,lastStatusId,lastUsername,0,"null");
        }
        
        while(tok.hasMoreTokens()) {
          lastStatusId=Integer.parseInt(tok.nextToken());
          // Otherwise the time and reason keep their defaults, 0 and "null".
          if(itemCount>100) {
            lastStartTime=Long.parseLong(tok.nextToken());
            lastReason=Toolbox.replaceAll(tok.nextToken(),"%20"," ");
          }
          lastUsername=Toolbox.replaceAll(tok.nextToken(),"%20"," ");
          mergeBan(acct,lastStatusId,lastUsername,lastStartTime,lastReason);
        }
        
        removeStaleBans(acct);
        
      } catch(Exception e) {
      }
  }
  
  public void updateEvent(PeerEvent event) {
    if(event.isServerUpdateRequired())
      sendUserSettings();
  }
  
  /**
   * Sends one upload with no retry, and logs the server's reply only when the "config" debug token
   * is set.
   */
  private class SettingsUploader extends Thread {
    
    private int userId;
    private int sessionId;
    private int version;
    private ArrayList friends;
    private ArrayList bans;
    
    public SettingsUploader(int userId,int sessionId,int version,ArrayList friends,ArrayList bans) {
      this.userId=userId;
      this.sessionId=sessionId;
      this.version=version;
      this.friends=friends;
      this.bans=bans;
      setName("Update user values worker thread");
    }
    
    public void run() {
      QNextServerLayer.ServerResponse response=client.serverLayer.setUserValues(userId,sessionId,version,friends,bans);
      if(client.hasDebugToken("config")) {
        System.out.println("Account setttings stored to server: "+response.getServerData());
        System.out.println("Server response: "+response.getErrorCode()+" - "+response.getErrorString());
      }
    }
  }
}
