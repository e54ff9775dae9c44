/*
 * Sends iZone invitations to peer nodes and records when each node was invited. sendInvites runs
 * on a background task, looks up each UID in the current account's peer tree and passes each node
 * it finds, wrapped in an InviteTarget, to sendInvite without reinvite. sendInvite checks the
 * zone's sharing record first and skips nodes that were already invited, or, when reinviting,
 * nodes invited within the cooldown. Peer and external clients get an instant message filled in
 * from a string-table template and sent through PeerNodeAPI, and email contacts get a server-side
 * templated email. A finally block always stamps the invitation time, even when sending fails.
 */
package qnext.client.audience;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.HashMap;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.QnextServer;
import qnext.client.url.QNURL;
import qnext.client.user.Account;
import qnext.client.user.EmailContact;
import qnext.client.user.Invitation;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;
import qnext.client.zone.ZoneExtension;

/** used to invite PeerNode objects to participate in iZones */
public final class AudienceInviter {
  /**
   * 300000 ms is five minutes, measured from the time stored with the node's last invitation.
   */
  private static final int INVITE_COOLDOWN_MS = 300000;

  /**
   * Builds the zone URL from the current account's uid and the zone name, then param-encodes it so
   * it can sit inside a URL parameter; it fills the %4 slot of the peer-client message.
   */
  private static String buildZoneParam(QnextServer app, PeerZone z) {
    String url = ZoneExtension.buildZoneUrl(app.getAccountManager().getCurrentAccount().getUid(), z.getName());
    return(QNURL.paramEncode(url));
  } // buildZoneParam

  /**
   * The invite link uses the zone's hash rather than its name; it fills %5 in messages and
   * SUPPLIED_URL in emails.
   */
  private static String buildInviteUrl(QnextServer app, PeerZone z) {
    return(PeerZone.buildUrl(app.getAccountManager().getCurrentAccount().getUid(), z.getHash()));
  } // buildInviteUrl

  /**
   * send invites for the current zone, asynchronously from the UI thread
   * @param app our application
   * @param z the iZone to which people should be invited
   * @param extraMessage anything extra to append to the invite, or ""
   * @param toUID list of PeerNode UID values to send invites to (NOT NodeKey!)
   */
  public static void sendInvites(final QnextServer app, final PeerZone z, final String extraMessage, final int[] toUID) {
    (new BackgroundTask("Send iZone Invites", true) {
      public void performTask() {
        PeerNode n;
        InviteTarget it;
        // UIDs with no node in the tree are skipped, and because reinvite is false, nodes already
        // invited are left alone.
        for(int i = 0; i < toUID.length; i++) {
          n = app.getAccountManager().getCurrentAccount().getPeerTree().findNodeByUid(toUID[i]);
          if(n != null) {
            it = new InviteTarget(n, z);
            sendInvite(app, it, extraMessage, false);
          }
        }
      } // performTask
    }).start();
  } // sendInvites

  protected static void sendInvite(QnextServer app, InviteTarget t, String extraMessage, boolean reinvite) {
    // Looked up by the node's unique ID, the same key the finally block records under.
    Invitation inv = t.getQcast().getSharing().findInvitation(t.getNode().getUniqueID());
    if(inv != null) {
      // With reinvite true, a node invited 120000 ms ago is skipped because 120000 < 300000, while
      // one invited 400000 ms ago is invited again.
      if(!reinvite)
        return; // already invited -- don't do it a second time
      else if(System.currentTimeMillis() - inv.getTime() < INVITE_COOLDOWN_MS)
        return; // invited recently -- don't invite repeatedly
    }
    // The finally block records the invitation even if sending throws, so a failed send still
    // starts the cooldown; the exception still propagates.
    try {
      Account currentAccount = app.getAccountManager().getCurrentAccount();
      String url = buildInviteUrl(app, t.getQcast());
      // A node of none of the three kinds gets no message, but the finally block still records it
      // as invited.
      if(t.getNode().isPeerClient() || t.getNode().isExternalClient()) {

        PeerNodeAPI pn = PeerNodeAPI.accessPeerNodeAPI(app, "Instant Message");
        // Peer-client templates get %1, %2 and %4 while external-client templates get %1 and %6;
        // both get %3 (service name), %5 (invite URL) and %7 (zone name).
        String subjectLine = t.getNode().isPeerClient() ? "invite.qcast.qnext.msg" : "invite.qcast.im.msg";
        String message = app.skin.findStringTableEntry(subjectLine);
        message = Toolbox.replaceAll(message, "%3", t.getQcast().findActiveService(app, true).getPeerService().getName());
        message = Toolbox.replaceAll(message, "%5", url);
        message = Toolbox.replaceAll(message, "%7", t.getQcast().getName());
        String theName = "";
        if(t.getNode().isPeerClient()) {
          theName = currentAccount.getName();
          message = Toolbox.replaceAll(message, "%1", theName);
          message = Toolbox.replaceAll(message, "%2", "" + currentAccount.getUid());
          message = Toolbox.replaceAll(message, "%4", buildZoneParam(app, t.getQcast()));
        } else if(t.getNode().isExternalClient()) {
          // Assumes every external-client node is an ExternalPeerNode.
          theName = ((ExternalPeerNode)t.getNode()).getSubscriber().getClient().getDisplayName();
          message = Toolbox.replaceAll(message, "%1", theName);
          message = Toolbox.replaceAll(message, "%6", "" + currentAccount.getUid());
        }
        // extraMessage must not be null; an empty string appends nothing, and otherwise an append
        // template filled with the name (%1) and the text (%6) is added.
        if(extraMessage.length() > 0) {
          String subjectLine2 = app.skin.findStringTableEntry("invite.qcast.append.msg");
          String append = Toolbox.replaceAll(subjectLine2, "%1", theName);
          append = Toolbox.replaceAll(append, "%6", extraMessage);
          message += append;
        }
        pn.perform(new Object[] { "sendMessage", new Integer(t.getNode().getUID()), message, Boolean.TRUE, new Long(0), Boolean.FALSE, new Integer(0) });

      } else if(t.getNode().isEmailClient()) {

        // The bracketed tokens are substituted by the CLIENT_EMAIL_INVITE email template, and the
        // node is cast to EmailContact for its address.
        HashMap vars = new HashMap();
        vars.put("[%%SUPPLIED_URL%%]", url);
        String zoneName = t.getQcast().getName();
        String serviceName = t.getQcast().findActiveService(app, true).getPeerService().getName();
        vars.put("[%%SUPPLIED_ZONE_NAME%%]", zoneName);
        vars.put("[%%SUPPLIED_SERVICE_NAME%%]", serviceName);
        app.serverLayer.sendEmail(currentAccount.getUid(), currentAccount.getViewMode(), currentAccount.getLevel(), // PNodeId, ViewMode, Level, String templateName
                                  "CLIENT_EMAIL_INVITE", t.getNode().getName(), ((EmailContact)t.getNode()).getEmail(), // recipient name and email address
                                  extraMessage, vars); // String subject, vars

      }
    } finally {
      t.getQcast().getSharing().addInvitation(t.getNode().getUniqueID(), System.currentTimeMillis());
    }
  } // sendInvite

} // AudienceInviter
