/*
 * Works out which peer nodes can still be invited to which zones and passes the resulting node and
 * zone pairs to InviteQcastDialog. collectAssignments gathers PeerNode entries from three target
 * sources and asks the account for each node's zones. It keeps only the pairs that canAssign
 * accepts. runAssignments and showDialog open the dialog and then refresh the parent's update
 * text.
 */
package qnext.client.audience;

import java.util.ArrayList;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;
import qnext.client.user.Account;

public final class PeerNodeActions {
	private QnextServer context = null;
	private QcastManagerDialog parentPanel = null;
	
	
	public PeerNodeActions(QnextServer ctx, QcastManagerDialog parent) {
		context = ctx;
		parentPanel = parent;
	}
	
	/**
	 * A pair qualifies only when the node is a peer, email or external client and the zone's
	 * sharing holds no invitation for it yet. Email and external clients also need a zone with an
	 * HTTP service.
	 */
	private boolean canAssign(PeerZone zone, PeerNode node) {		
		if (!(node.isPeerClient() || node.isEmailClient() || node.isExternalClient()))
			return false;
		
		if (zone.getSharing().findInvitation(node.getUniqueID()) != null)
			return false;
			
		if ((node.isEmailClient() || node.isExternalClient()) && !zone.hasHttpService())
			return false;
		
		return true;
	}
		
	
	protected void showDialog(PeerZone zone, PeerNode node) {		
		if (zone != null) {
			InviteTarget itarget[] = new InviteTarget[1];
			itarget[0] = new InviteTarget(node, zone);
			
			new InviteQcastDialog(context, parentPanel, parentPanel.getDialog().getFrame(), itarget, true).show();
			
			parentPanel.updateUpdateText();
		}
	}	
	
	private void collectPeers(ArrayList items, Object nodes[]) {		
		for (int i = 0; i < nodes.length; i++) {			
			if (nodes[i] instanceof PeerNode) {
				items.add(nodes[i]);
			}
		}
	}
	
	protected InviteTarget[] collectAssignments() {
		Account engine = context.getSession().getAccount();		
		ArrayList tmp = new ArrayList();
				
		TargetSource sources[] = {
			new QNextAudienceSource(context),
			new EmailTargets(context),
			new PeerNodeGrouper(context)
		};
		
		// listTargets is called with false as its first argument, and collectPeers then drops
		// every entry that is not a PeerNode.
		for (int i = 0; i < sources.length; i++)
			collectPeers(tmp, sources[i].listTargets(false, this.parentPanel.getContactsPanel()));
		
		ArrayList items = new ArrayList();
				
		for (int i = 0, s = tmp.size(); i < s; i++) {
			PeerNode node = (PeerNode)tmp.get(i);
			
			ArrayList zones = engine.collectZones(node.getUID());
			
			for (int z = 0; z < zones.size(); z++) {
				if (canAssign((PeerZone)zones.get(z), node))
					items.add(new InviteTarget(node, (PeerZone)zones.get(z)));
			}
		}
		
		InviteTarget itarget[] = new InviteTarget[items.size()];
		
		items.toArray(itarget);
		
		return itarget;
	}
	
	/**
	 * Returns true when there is nothing left to assign. Otherwise it returns false unless
	 * showOnly is set; in that case it returns whether the dialog reports the invitations as sent.
	 */
	protected boolean runAssignments(boolean showOnly) {
		InviteTarget itarget[] = collectAssignments();
		
		
		if (itarget.length == 0)
			return true;
				
		if (!showOnly) return false;
		
		InviteQcastDialog iqdialog = new InviteQcastDialog(context, parentPanel, parentPanel.getDialog().getFrame(), itarget, false);
		iqdialog.show();
		
		parentPanel.bringToFront();		
		parentPanel.updateUpdateText();
		
		return iqdialog.isSent();
	}
}
