/*
 * Non-modal editor for the user's qcasts, made of three lists: qcasts, contacts and audience.
 * Selecting a qcast stores it in selectedQcast, refilters the contacts and refreshes the audience
 * selection; PeerNodeActions holds pending invite assignments that the Update button or the close
 * confirmation applies. The dialog listens for peer events only while shown: showFor registers it
 * and the hide handler removes it. Changes are only flagged through markChanged, and the config is
 * saved once, when the dialog hides.
 */
package qnext.client.audience;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import qnext.client.dialog.AlertDialog;
import qnext.client.events.FriendEvent;
import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;
import qnext.wizard.newzone.NewZoneWizard;

/**
 * Form to edit all of the user's zones/qcasts.
 */
public final class QcastManagerDialog implements ApplicationCallback,
        PeerEventListener {

    // dialog & containers
    private QnextServer server = null;
    private SkinDialog dialog = null;
    private InstanceList qcastList = null;
    private InstanceList contactList = null;
    private InstanceList audienceList = null;
    private InstanceButton editButton = null;
    private InstanceButton updateButton = null;
    private InstanceCheckBox webshareBox = null;
    private ZoneList qcastPanel = null;
    private PeerNodeList contactsPanel = null;
    private AudienceListView audiencePanel = null;

    // other members
    private PeerNodeActions invitePolicy = null;
    private PeerZone selectedQcast = null;
    private RefreshTimer refreshTimer = null;
    private boolean qcastChanged = false;

    /**
     * Creates the dialog.
     * 
     * @param server
     *            the associated QnextServer
     */
    public QcastManagerDialog(QnextServer server) {
        Skin.validateThread();
        this.server = server;
        // Must exist before buildDialog, because refreshAll calls updateUpdateText, which queries
        // invitePolicy.
        invitePolicy = new PeerNodeActions(server, QcastManagerDialog.this);

        try {
            buildDialog();

            dialog.addSkinFrameListener(new SkinFrameAdapter() {
                public boolean windowHide() {
                    // runAssignments(false) returning false means invites are still pending; the
                    // hide is then vetoed unless confirmHide approves it.
                    if (!invitePolicy.runAssignments(false) && !confirmHide()) {
                        return false;
                    }

                    // stop listening and publish pending qcast changes
                    server.peerEvents.removeListener(QcastManagerDialog.this);
                    // This is the single place where flagged changes are written, so the edits
                    // from a session are batched into one save.
                    if (qcastChanged) {
                        server.saveConfig();
                        qcastChanged = false;
                    }
                    return true;
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean confirmHide() {
        Skin.validateThread();
        int update = 0;
        String[] buttonText = new String[] {
                server.skin.findStringTableEntry("manage.qcast.invite"),
                server.skin.findStringTableEntry("manage.qcast.no.invite"),
                server.skin.findStringTableEntry("cancel") };

        String warnText = server.skin
                .findStringTableEntry("manage.qcast.warning");
        String titleText = server.skin
                .findStringTableEntry("invite.qcast.title");
        int confirm = AlertDialog.doAlert(server, Skin
                .findImage("Common.Question"), "notify", dialog, warnText,
                titleText, buttonText, update);

        // Button 0 sends the pending invites and closes only if that succeeds. Button 1 closes
        // without sending but still records every target as invited at the current time. Cancel,
        // or a failed send, returns false and keeps the dialog open.
        if (confirm == 0) {
            if (invitePolicy.runAssignments(true)) return true;
        }
        else if (confirm == 1) {
            InviteTarget[] nodes = invitePolicy.collectAssignments();

            // update all potential recipients
            for (int node = 0; node < nodes.length; ++node) {
                PeerNode rec = nodes[node].getNode();
                PeerZone qcast = nodes[node].getQcast();
                qcast.getSharing().addInvitation(rec.getUniqueID(),
                        System.currentTimeMillis());
            }

            updateUpdateText();
            return true;
        }
        return false;
    }

    public void bringToFront() {
        Skin.validateThread();
        dialog.getWindow().toFront();
    }

    /**
     * Shows the dialog, selecting the given qcast if any.
     */
    public void showFor(PeerZone qcast) {
        Skin.validateThread();
        // register as listener and get event updates
        boolean justAdded = server.peerEvents.addListener(QcastManagerDialog.this);
        // A full refresh happens only when the listener was newly registered, so calling showFor
        // on an open dialog does not rebuild the lists.
        if (justAdded) refreshAll();

        // A null qcast, or the one already selected, leaves the current selection untouched.
        if (qcast != selectedQcast && qcast != null) {
            qcastList.setSelectedValue(qcast, true);
        }

        dialog.setVisible(true);
    }

    private void hideDialog() {
        Skin.validateThread();
        dialog.setVisible(false);
    }

    public boolean isShowing() {
        Skin.validateThread();
        return dialog.isVisible();
    }

    /**
     * Only sets the flag. saveConfig runs once, when the dialog hides.
     */
    protected void markChanged() {
        // Only sets the flag; nothing is saved here.
        qcastChanged = true;
    }

    private void buildDialog() throws Exception {
        dialog = new SkinDialog(server.skin, this, server.getMainFrame(),
                "MANAGE_QCAST", false, null);

        // get lists
        qcastList = (InstanceList) dialog.getSkinContentPane().findComponent(
                "qcasts", InstanceList.class);
        contactList = (InstanceList) dialog.getSkinContentPane().findComponent(
                "contacts", InstanceList.class);
        audienceList = (InstanceList) dialog.getSkinContentPane()
                .findComponent("audience", InstanceList.class);
        editButton = (InstanceButton) dialog.getSkinContentPane()
                .findComponent("edit", InstanceButton.class);
        updateButton = (InstanceButton) dialog.getSkinContentPane()
                .findComponent("update", InstanceButton.class);
        webshareBox = (InstanceCheckBox) dialog.getSkinContentPane()
                .findComponent("webshare", InstanceCheckBox.class);

        // set up lists
        qcastPanel = new ZoneList(server, QcastManagerDialog.this, qcastList);
        audiencePanel = new AudienceListView(server, QcastManagerDialog.this,
                audienceList);
        contactsPanel = new PeerNodeList(server, QcastManagerDialog.this,
                contactList);

        // This is registered before refreshAll, so the refresh's setSelectedIndex(0) fires
        // SelectionHandler and sets selectedQcast.
        qcastList.addListSelectionListener(new SelectionHandler());

        // init timer & content
        refreshTimer = new RefreshTimer(QcastManagerDialog.this);
        refreshAll();
    }

    protected AudienceListView getAudiencePanel() {
        return audiencePanel;
    }

    protected PeerNodeList getContactsPanel() {
        return contactsPanel;
    }

    protected PeerZone getSelectedQcast() {
        return selectedQcast;
    }

    protected PeerNodeActions getInvitePolicy() {
        return invitePolicy;
    }

    protected SkinDialog getDialog() {
        return dialog;
    }

    /**
     * A qcast counts as usable only if findActiveService returns a service; unusable ones cannot
     * be edited.
     */
    private boolean isUsable(PeerZone qcast) {
        return qcast.findActiveService(server, false) != null;
    }

    private void updateEditEnabled() {
        Skin.validateThread();
        // Edit is enabled only when a row is selected and its qcast is usable; an unusable
        // selection is treated like no selection, by forcing the index to -1.
        int index = qcastList.getSelectedIndex();
        if (index >= 0
                && !isUsable((PeerZone) qcastList.getSelectedValue())) {
            index = -1;
        }

        editButton.setEnabled(index >= 0);
    }

    protected void updateUpdateText() {
        Skin.validateThread();
        // With pending assignments, the button reads as the invite action; otherwise it reads
        // "close".
        boolean confText = !invitePolicy.runAssignments(false);
        String displayText = server.skin
                .findStringTableEntry(confText ? "manage.qcast.invite"
                        : "close");
        updateButton.setText(displayText);
    }

    // schedule a refresh of the contact and audience lists when a friend
    // changed, update qcast panel when qcasts added or removed
    public void updateEvent(PeerEvent event) {
        Skin.validateThread();
        if (event instanceof FriendEvent) {
            // friend change may affect the contact and audience lists...
            boolean blockRefresh = ((FriendEvent) event).getReason() == FriendEvent.STATE_CHANGE;
            // FriendEvent STATE_CHANGE is ignored; other friend changes go to refreshTimer, which
            // decides when the contact and audience lists refresh.
            if (!blockRefresh)
                refreshTimer.scheduleRefresh();
        }
        else if (event instanceof LocalZoneEvent) {
            // qcast removed or added
            Toolbox.invokeAndWait(new Runnable() {
                public void run() {
                    if (event instanceof LocalZoneEvent) {
                        // Passing the current selection to refreshZones lets the list rebuild
                        // after a qcast is added or removed.
                        qcastPanel
                                .refreshZones((PeerZone) qcastList
                                        .getSelectedValue());
                        updateUpdateText();
                    }
                }
            });
        }
    }

    private void refreshAll() {
        // The lists are rebuilt with a null argument. The contact list's enabled state is set from
        // the old selection, then corrected by SelectionHandler when index 0 is selected. If there
        // are no qcasts, nothing is selected.
        qcastPanel.refreshZones(null);
        contactsPanel.rebuildList(null);
        audiencePanel.rebuildList(null);
        contactList.setEnabled(selectedQcast != null);

        if (qcastList.getModel().getSize() > 0) qcastList.setSelectedIndex(0);
        updateEditEnabled();
        updateUpdateText();
    }

    protected synchronized void editSelected() {
        Skin.validateThread();
        // Does nothing unless a usable qcast is selected. If the wizard returns a zone, that zone
        // is selected, and the dialog is then brought forward again.
        if (selectedQcast != null && isUsable(selectedQcast)) {
            PeerZone newZone = (new NewZoneWizard(server, server.skin, dialog
                    .getFrame(), selectedQcast, null)).showDialog();
            if (newZone != null) qcastList.setSelectedValue(newZone, true);

            bringToFront();
            updateUpdateText();
        }
    }

    // handle dialog events
    public void parseAction(InstanceQuery source, String[] tokens,
            int tokenCount) {
        Skin.validateThread();
        // The action name is the third token; shorter token arrays are ignored.
        if (tokenCount > 2) {
            if (tokens[2].equalsIgnoreCase("ok")) {
                // hide dialog
                hideDialog();
            }
            else if (tokens[2].equalsIgnoreCase("create")) {
                // spark to life creation wizard
                PeerZone zone = (new NewZoneWizard(server, server.skin, dialog
                        .getFrame(), null, null)).showDialog();
                // A null result from the wizard skips selection but still brings this dialog to
                // the front.
                if (zone != null) {
                    qcastList.setSelectedValue(zone, true);

                    // kick off a thread to select the new zone
                    // after a slight pause
                    (new QcastSelectThread(zone)).start();
                }

                bringToFront();
            }
            else if (tokens[2].equalsIgnoreCase("edit")) {
                editSelected();
            }
            else if (tokens[2].equalsIgnoreCase("webcast")) {
                // Without a selected qcast the checkbox click has no effect. Otherwise the change
                // is only flagged for saving on hide, and the contacts are refiltered under the
                // new webshare setting.
                if (selectedQcast != null) {
                    selectedQcast.setWebShare(webshareBox.isSelected());
                    markChanged();
                    contactsPanel.updateFilter();
                }
            }
            else if (tokens[2].equalsIgnoreCase("new")) {
                server.qnextApp.getUserTree().newZone(null, dialog.getWindow());
            }
            else if (tokens[2].equalsIgnoreCase("update")) {
                // apply changes?
                if (invitePolicy.runAssignments(true)) {
                    hideDialog();
                }
            }
        }
    }

    // waits a bit and then selects a certain qcast
    private class QcastSelectThread extends Thread {
        private PeerZone qcast = null;

        private QcastSelectThread(PeerZone qcast) {
            this.qcast = qcast;
        }

        /**
         * run is synchronized because wait needs this thread's own monitor. Nothing notifies it,
         * so the wait works as a one-second pause, and an interrupt just ends the pause early.
         */
        public synchronized void run() {
            try {
                QcastSelectThread.this.wait(1000);
            }
            catch (InterruptedException ie) {
            }

            // The node refresh is handed to the event thread, since this method runs on the worker
            // thread.
            Toolbox.invokeLater(new Runnable() {
                public void run() {
                    server.qnextApp.getUserTree().refreshNode(qcast);
                }
            });
        }
    }

    // handler for qcast list selection event; rebuilds contact list
    // and updates editable action settings
    private class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent lse) {
            PeerZone selected = null;
            if (qcastList.getSelectedIndex() >= 0)
                selected = (PeerZone) qcastList.getSelectedValue();
            // Repeated events for the same qcast, including deselect events while nothing is
            // selected, return here without rebuilding anything.
            if (selected == selectedQcast) return;
            selectedQcast = selected;

            // rebuild lists
            contactsPanel.updateFilter();
            // The contact list is disabled while no qcast is selected.
            contactList.setEnabled(selectedQcast != null);
            contactList.repaint();
            audiencePanel.refreshSelection();
            // After the edit state is updated, the webshare box mirrors the selected qcast, and it
            // is shown checked when nothing is selected.
            updateEditEnabled();

            // show row format
            webshareBox
                    .setSelected(selectedQcast == null ? true
                            : selectedQcast.isWebShare());
        }
    }
}
