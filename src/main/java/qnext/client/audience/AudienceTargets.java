/*
 * Supplies the audience section of a target list as a single group header row titled from the skin
 * string table; listTargets ignores both its arguments and always returns that one row.
 */
package qnext.client.audience;

import java.util.Comparator;

import qnext.client.server.QnextServer;

/**
 * List of audience targets; currently only the header row.
 */
public final class AudienceTargets implements TargetSource {

    private QnextServer server = null;
    private GroupHeader audienceRow = null;

    protected AudienceTargets(QnextServer server) {
        this.server = server;
        this.audienceRow = new GroupHeader(server, server.skin
                .findStringTableEntry("manage.qcast.audience"));
    }

    public Object[] listTargets(boolean sortByStatus, Comparator comparator) {
        return new Object[] { audienceRow };
    }
}
