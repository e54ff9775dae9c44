/*
 * Builds the list of instant-message contacts shown as targets, grouped by the client each contact
 * belongs to. It keeps only ExternalPeerNode entries from the peer tree and puts them into buckets
 * in the order their clients are first seen. Each bucket starts with a GroupHeader taken from a
 * per-client cache. A collapsed header keeps only itself in the list. The buckets are then
 * flattened, and each group's members are sorted with the given comparator behind their header.
 */
package qnext.client.audience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.ExternalPeerNode;
import qnext.services.peernode.ClientSubscriber;

/** TargetSource that lists instant message contacts, grouped under one header per client */
public final class PeerNodeGrouper implements TargetSource {
  private QnextServer app;
  /**
   * The cache returns the same GroupHeader object for a client on every call, so isExpanded is
   * read from one object each time.
   */
  private Hashtable groupCache = new Hashtable();

  protected PeerNodeGrouper(QnextServer app) {
    this.app = app;
  }

  private GroupHeader getGroup(ClientSubscriber client) {
    GroupHeader g = (GroupHeader)groupCache.get(client);
    if(g == null) {
      g = new GroupHeader(app, client.getClientName());
      groupCache.put(client, g);
    }
    return(g);
  }

  public Object[] listTargets(boolean isSubscribe, Comparator cmp) {
    // Subscribe requests always get an empty list.
    if(isSubscribe)
      return(new Object[0]);
    ArrayList bud = app.getAccountManager().getCurrentAccount().getPeerTree().filterNodes(false, false, false, false, true, false, false);
    ArrayList groupList = new ArrayList();
    ArrayList groups[] = new ArrayList[500];
    ArrayList g;
    int index;
    PeerNode n;
    ExternalPeerNode spn2;
    ClientSubscriber client;
    GroupHeader gh;
    int i;
    int j;
    Object[] maslow;
    for(i = 0; i < bud.size(); i++) {
      n = (PeerNode)bud.get(i);
      if(!(n instanceof ExternalPeerNode))
        continue;
      spn2 = (ExternalPeerNode)n;
      client = spn2.getSubscriber().getClient();
      // The client's position in groupList is its bucket slot in groups; a client not seen before
      // takes the next slot.
      index = groupList.indexOf(client);
      if(index < 0) {
        index = groupList.size();
        groupList.add(client);
        g = new ArrayList();
        groups[index] = g;
        gh = this.getGroup(client);
        g.add(gh);
      } // if
      g = groups[index];
      // A collapsed group keeps only its header, so it still shows but lists no contacts.
      if(!((GroupHeader)g.get(0)).isExpanded())
        continue; // don't add it to the list
      if(g != null)
        g.add(n);
    } // for
    i = 0;
    j = 0;
    // Counts headers and contacts across all buckets, stopping at the first empty slot.
    while(groups[i] != null) {
      j += groups[i].size();
      i++;
    } // while
    if(j == 0)
      return(new Object[0]);
    maslow = new Object[j];
    i = 0; // actual position
    j = 0; // group index
    int k;
    while(groups[j] != null) {
      g = groups[j];
      Object[] oa = g.toArray();
      // Sorting starts at index 1 so the header stays first; for example, [header, b, a] becomes
      // [header, a, b].
      Arrays.sort(oa, 1, oa.length, cmp);
      for(k = 0; k < oa.length; k++) {
        maslow[i++] = oa[k];
      } // for
      j++;
    } // while
    return(maslow);
  } // listTargets
} // PeerNodeGrouper
