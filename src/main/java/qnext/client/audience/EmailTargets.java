/*
 * Lists the current account's email-client peers under a header row. listTargets filters the
 * account's peer tree and keeps the nodes that report being email clients. It returns the header
 * followed by those peers, sorted with the caller's comparator, or the header alone while it is
 * collapsed.
 */
package qnext.client.audience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;

/**
 * List of email contacts.
 * 
 *  
 */
public final class EmailTargets implements TargetSource {

    private QnextServer server = null;
    private GroupHeader emailRow = null;

    protected EmailTargets(QnextServer server) {
        this.server = server;
        this.emailRow = new GroupHeader(server, server.skin
                .findStringTableEntry("manage.qcast.email"));
    }

    public Object[] listTargets(boolean sortByStatus, Comparator comparator) {
        // Status sorting yields no email rows at all, not even the header.
        if (sortByStatus) return new Object[0];

        ArrayList clients = server.getAccountManager().getCurrentItem()
                .getPeerTree().filterNodes(false, false, true, false,
                        false, false, false);
        ArrayList matches = new ArrayList();
        for (int i = 0; i < clients.size(); ++i) {
            // The collapsed check runs only once an email client is found, so a collapsed header
            // with no email peers gives an empty array rather than the header.
            PeerNode member = (PeerNode) clients.get(i);
            // determine whether it's an email addin
            if (member.isEmailClient()) {
                // collapsed: only the header row
                if (!emailRow.isExpanded()) return new Object[] { emailRow };
                matches.add(member);
            }
        }

        // done collecting filtered members
        if (matches.size() == 0) return new Object[0];

        // populate & return
        Object[] all = new Object[matches.size() + 1];
        // Index 0 stays the header and only slots 1 to length-1 are sorted; for example, three
        // matches give a length-4 array whose last three slots are ordered by the comparator.
        all[0] = emailRow;
        for (int i = 0; i < matches.size(); ++i) {
            all[i + 1] = matches.get(i);
        }
        Arrays.sort(all, 1, all.length, comparator);
        return all;
    }
}
