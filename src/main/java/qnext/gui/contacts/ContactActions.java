/*
 * Removes and renames local zones against a server context. Removal goes through
 * removeContactAsync, which wraps the private removeContact in a Runnable for
 * Toolbox.invokeAndWait. Renaming passes a sanitized name to the zone list and keeps the raw name
 * on the zone object.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.Toolbox;

import javax.swing.JOptionPane;

import qnext.client.audience.InviteRegistry;
import qnext.client.audience.NodeKey;
import qnext.client.events.LocalZoneEvent;
import qnext.client.server.QnextServer;
import qnext.client.server.Zone;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;

public class ContactActions {

    /**
     * Server that provides the user store, events, connection tree, and config saving.
     */
    private QnextServer context;

    public ContactActions(QnextServer context) {
        this.context = context;
    }

    /**
     * Cancelling the confirmation leaves everything untouched. After that, the steps run in order:
     * the zone is unloaded, cleared from every node of the peer tree, dropped from the zone list and its active
     * zone closed. Then the event is posted, connections updated, invite entries removed and the
     * config saved.
     */
    private void removeContact(final PeerZone zone, boolean confirm, boolean removeConnectionMappings, boolean processEvents) {
        if (zone == null) {

            return;
        }

        // The world node is the root from which zone flags are cleared and connections updated.
        PeerNode delView = context.getAccountManager().getUserStore().getPeerTree().getWorldNode();

        // Confirm deletion
        if (confirm) {
            String contactName = Toolbox.replaceAll(context.skin.findStringTableEntry("node.removing"), "%1", zone.getName());
            if (ContactTree.showSecurityAlert(context, contactName) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The zone is marked connected before its services are unloaded.
        zone.setConnected(true);
        zone.unloadServices(true);
        if (processEvents) {
            context.getAccountManager().getUserStore().getPeerTree().setZoneRecursive(delView, zone.getUid(), false);
        }
        context.getAccountManager().getUserStore().getZoneList().removeZone(zone);
        Zone existingZone = context.connectionManager.getTreeModel().findById(zone.getUid());
        if (existingZone != null) {
            existingZone.close();
        }
        // Posted only after the zone has left the zone list and its open zone is closed.
        context.peerEvents.postEvent(new LocalZoneEvent(zone.getUid(), LocalZoneEvent.LOCAL_ZONE_REMOVED));

        context.updateZoneConnections(delView, zone, true, false, true);

        if (removeConnectionMappings) {
            InviteRegistry registry = context.getAccountManager().getUserStore().getInviteRegistry();
            // Every invite entry for the zone's uid is collected first and then removed one by
            // one.
            Object[] keys = registry.entriesById(zone.getUid());
            for (int i = 0; i < keys.length; i++) {
                registry.removeEntry((NodeKey) keys[i]);
            }
        }

        // Saved last, so the config reflects every step above.
        context.saveConfig();
    }

    public void removeContactAsync(final PeerZone zone, final boolean confirm, final boolean removeConnectionMappings, final boolean processEvents) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                removeContact(zone, confirm, removeConnectionMappings, processEvents);
            }
        });
    }

    /**
     * Replaces &, :, / and ? with underscores, trims, then cuts to 32 characters; for example "
     * a/b?c " becomes "a_b_c". Because trimming comes first, a cut can leave a trailing space.
     */
    public static String sanitizeFileName(String newName) {
        newName = newName.replace('&', '_').replace(':', '_').replace('/', '_').replace('?', '_').trim();
        if (newName.length() > 32) {
            newName = newName.substring(0, 32);
        }
        return newName;
    }

    public void renameContact(PeerZone zone, String newName) {
        if (zone == null || newName == null) {
            return;
        }
        // The zone is renamed, the event posted and the connections updated only if renameZone
        // returns true for the old-name-to-sanitized-name rename.
        if (context.getAccountManager().getUserStore().getZoneList().renameZone(zone.getName(), sanitizeFileName(newName))) {
            zone.setName(newName);
            context.peerEvents.postEvent(new LocalZoneEvent(zone.getUid(), LocalZoneEvent.LOCAL_ZONE_RENAMED));

            PeerNode delView = context.getAccountManager().getUserStore().getPeerTree().getWorldNode();
            context.updateZoneConnections(delView, zone, true, true, true);
        }
    }
}
