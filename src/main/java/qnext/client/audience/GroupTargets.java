/*
 * Lists the current account's custom group nodes under a header row. While the header is
 * collapsed, only the header is returned. When it is expanded, the result is the header, the
 * tree's anonymous node, its friends node, then the groups sorted by the comparator. The
 * sortByStatus flag is not read.
 */
package qnext.client.audience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerTree;

/**
 * List of custom groups.
 */
public final class GroupTargets implements TargetSource {

    private QnextServer server = null;
    private GroupHeader groupRow = null;

    protected GroupTargets(QnextServer server) {
        this.server = server;
        this.groupRow = new GroupHeader(server, server.skin
                .findStringTableEntry("manage.qcast.groups"));
    }

    public Object[] listTargets(boolean sortByStatus, Comparator comparator) {
        // collect members
        ArrayList groups = server.getAccountManager().getCurrentItem()
                .getPeerTree().getNodesByUid(-103);
        PeerTree tree = server.getAccountManager().getCurrentItem().getPeerTree();
        if (!groupRow.isExpanded()) return new Object[] { groupRow };

        // arrange into tree
        Object[] all = new Object[groups.size() + 3];
        // Slots 0 to 2 are fixed and left out of the sort; for example, two groups give a length-5
        // array in which only indices 3 and 4 are ordered.
        all[0] = groupRow;
        all[1] = tree.getAnonymousNode();
        all[2] = tree.getFriendsNode();
        for (int i = 0; i < groups.size(); ++i) {
            all[i + 3] = groups.get(i);
        }
        Arrays.sort(all, 3, all.length, comparator);
        return all;
    }
}
