package qnext.client.audience;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;

/**
 * Registry of invites.
 * 
 * <p>
 * 
 * Maintains a list of active client-qcast-invite combinations.
 */
public class InviteRegistry {

    /**
     * Single calls are synchronized by the wrapper. Scans lock the list itself, so they see a
     * consistent list while other threads add or remove entries.
     */
    private final List entries = Collections.synchronizedList(new ArrayList());

    // removes entries whose client id no longer matches an active client
    public void prune(QnextServer server) {
        // The client list is read before the lock is taken. An entry is kept only if its client id
        // equals the name of some child of the protocols node.
        Object[] clients = server.getAccountManager().getCurrentItem()
                .getPeerTree().getProtocolsNode().getChildren();

        // The loop runs from the end, so removing the current entry does not shift the indices
        // still to be visited. removeEntry takes the same monitor again, which is allowed because
        // the lock is reentrant.
        synchronized (entries) {
            // remove any client id with no active client
            for (int entry = entries.size() - 1; entry >= 0; --entry) {
                NodeKey inv = (NodeKey) entries.get(entry);
                boolean active = false;
                for (int cli = 0; cli < clients.length && !active; ++cli) {
                    active = inv.getClientId().equals(
                            ((PeerNode) clients[cli]).getName());
                }
                if (!active) removeEntry(inv);
            }
        }
    }

    /**
     * count and entryAt are not locked together, so the size can change between the two calls.
     */
    public int count() {
        return entries.size();
    }

    public NodeKey entryAt(int index) {
        return (NodeKey) entries.get(index);
    }

    /**
     * Returns a snapshot array that later changes do not affect.
     */
    public Object[] entries() {
        return entries.toArray();
    }

    // Finds all previous invite #s for the given client+qcast combo.
    // Returns them as an array (possibly 0 length) for convenience.
    public int[] idsFor(String clientId, String qcastId) {
        ArrayList results = new ArrayList();

        // synchronize in case entries are added or removed
        synchronized (entries) {
            for (int entry = 0; entry < entries.size(); entry++) {
                NodeKey invite = (NodeKey) entries.get(entry);
                if (invite.getClientId().equals(clientId)
                        && invite.getNodeId().equals(qcastId)) {
                    results.add(Integer.valueOf(invite.getSlot()));
                }
            }
        }

        int[] ids = new int[results.size()];
        for (int id = 0; id < results.size(); ++id) {
            ids[id] = ((Integer) results.get(id)).intValue();
        }
        return ids;
    }

    // search for all entries with the given client id
    // returns them as an array, possibly length zero
    public Object[] entriesFor(String clientId) {
        ArrayList results = new ArrayList();

        // synchronize in case entries are added or removed
        synchronized (entries) {
            for (int entry = 0; entry < entries.size(); entry++) {
                NodeKey invite = (NodeKey) entries.get(entry);
                if (invite.getClientId().equals(clientId)) results.add(invite);
            }
        }

        return results.toArray();
    }

    // search for all entries with the given slot ID
    // returns them as an array, possibly length zero
    public Object[] entriesById(int slot) {
        ArrayList results = new ArrayList();

        // synchronize in case entries are added or removed
        synchronized (entries) {
            for (int entry = 0; entry < entries.size(); entry++) {
                NodeKey invite = (NodeKey) entries.get(entry);
                if (invite.getSlot() == slot) results.add(invite);
            }
        }

        return results.toArray();
    }

    // Looks for the specified invite client/qcast/id combo
    // If found, returns the entry. If not, returns null
    public NodeKey findEntry(String clientId, String qcastId, int invite) {
        // A probe key is built from the arguments, and matching depends on NodeKey.equals.
        NodeKey toFind = new NodeKey(clientId, qcastId, invite);

        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                NodeKey invEnt = (NodeKey) entries.get(i);
                if (invEnt.equals(toFind)) return invEnt;
            }

            // no matches found
            return null;
        }
    }

    // add an entry to the list
    // returns true if added
    public boolean addEntry(String clientId, String qcastId, int invite) {
        // Null ids are refused, because prune and the scans call getClientId().equals on every
        // stored entry.
        if (clientId == null || qcastId == null) return false;

        // check for existing invite
        if (findEntry(clientId, qcastId, invite) != null) {
            return false;
        }
        else {
            NodeKey invEnt = new NodeKey(clientId, qcastId, invite);
            entries.add(invEnt);
            return true;
        }
    }

    // remove an entry from the list
    // returns true if found & removed
    public boolean removeEntry(NodeKey invite) {
        // Removal uses NodeKey.equals, the same rule findEntry uses.
        return entries.remove(invite);
    }

    // remove an entry from the list, given the ID values
    // returns true if found & removed
    public boolean removeEntry(String clientId, String qcastId, int invite) {
        // Removes the stored instance that findEntry returned.
        NodeKey existing = findEntry(clientId, qcastId, invite);

        if (existing != null) {
            entries.remove(existing);
            return true;
        }
        else
            return false;
    }

    // The names callers use for the members above.
    public void register(QnextServer server) { prune(server); }
    public boolean addMapping(String clientId, String qcastId, int invite) { return addEntry(clientId, qcastId, invite); }
}
