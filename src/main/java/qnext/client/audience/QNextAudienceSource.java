/*
 * Lists peer client contacts other than the active account, behind one header that can be
 * collapsed to hide them.
 */
package qnext.client.audience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;

/** TargetSource that lists the peer client contacts under a single header */
public final class QNextAudienceSource implements TargetSource {
  private QnextServer app;
  private GroupHeader qnextEntry;

  protected QNextAudienceSource(QnextServer app) {
    this.app = app;
    this.qnextEntry = new GroupHeader(app, app.skin.findStringTableEntry("manage.qcast.qnext"));
  } // QNextAudienceSource

  public Object[] listTargets(boolean isSubscribe, Comparator cmp) {
    int uid = app.getAccountManager().getActiveUid();
    PeerTree bud = app.getAccountManager().getCurrentAccount().getPeerTree();
    // When collapsed, only the header is returned and no contacts are queried.
    if(!qnextEntry.isExpanded())
      return(new Object[] { qnextEntry });
    ArrayList v = bud.filterNodes(false, true, false, false, false, false, false);
    ArrayList filtered = new ArrayList();
    for(int i = 0; i < v.size(); i++)
      if((((PeerNode)v.get(i)).getUID()) != uid)
        filtered.add(v.get(i));
    // With no other contacts even the header is dropped.
    if(filtered.size() == 0)
      return(new Object[0]);
    Object[] ret = new Object[filtered.size() + 1];
    ret[0] = qnextEntry;
    for(int i = 0; i < filtered.size(); i++)
      ret[i + 1] = filtered.get(i);
    // Index 0 holds the header, so only the contacts after it are sorted.
    Arrays.sort(ret, 1, ret.length, cmp);
    return(ret);
  } // listTargets
} // QNextAudienceSource
