package qnext.client.audience;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

import qnext.client.server.QnextServer;

/**
 * Dialog to send an invitation note to several recipients at the same time.
 * <p>
 * 
 * Shows a textbox for the message and a list of recipients & qcasts; the
 * 'send' button sends the invites on a worker thread.
 */
public class InviteQcastDialog implements ApplicationCallback {

    // default timeout (ms) on operations
    private static final int DEFAULT_TIMEOUT_MS = 300000;

    private SkinDialog dialog = null;
    private InstanceTextPane messageBox = null;
    private InstanceButton sendButton = null;
    private StatusControl status = null;
    /**
     * True while the worker runs. It blocks a repeated Send and refuses the close button.
     */
    private boolean sending = false;
    private boolean sent = false;

    private InviteTableModel recipientsModel = null;
    private QnextServer server = null;
    private QcastManagerDialog manager;
    private InviteTarget[] targets;
    /**
     * Set when the user tries to close during sending. The worker checks it before each recipient.
     */
    private volatile boolean cancelled = false;
    private boolean webcast;

    // Builds the dialog and installs handlers, but does not
    // show it.
    public InviteQcastDialog(QnextServer server, QcastManagerDialog manager,
            JFrame parent, InviteTarget[] recipients, boolean webcast) {
        Skin.validateThread();
        this.server = server;
        this.manager = manager;
        this.targets = recipients;
        this.webcast = webcast;

        recipientsModel = new InviteTableModel(server, manager, recipients);

        // build the dialog
        try {
            buildDialog(parent);

            // trap the 'X'
            dialog.addSkinFrameListener(new SkinFrameAdapter() {
                // Closing during a send is refused but recorded as a cancel, so the worker stops
                // after the current invite.
                public boolean windowHide() {
                    cancelled = sending;
                    return !sending;
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSent() {
        return sent;
    }

    // displays the dialog and returns when it is dismissed
    public void show() {
        Skin.validateThread();
        dialog.setVisible(true);

        // clean up
        dialog.dispose();
    }

    // orchestrates the creation process
    // installs handlers & fields for events
    private void buildDialog(JFrame parent) throws Exception {
        dialog = new SkinDialog(server.skin, this, parent, "INVITE_QCAST",
                true, null);

        // move it down a bit
        Point loc = dialog.getLocation();
        // Shifts the dialog 80 px right and 80 px down from its default spot.
        dialog.setLocation(loc.x + 80, loc.y + 80);

        // this makes it so the cursor will go into the text box,
        // not the close button
        messageBox = (InstanceTextPane) dialog.getSkinContentPane()
                .findComponent("message", InstanceTextPane.class);
        messageBox.requestFocusInWindow();
        messageBox.addKeyListener(new KeyAdapter() {
            // don't allow tabs in the message
            // that way, tab shifts focus
            public void keyPressed(KeyEvent e) {
                // Tab is consumed and moves focus on, so the message never contains a tab.
                if (e.getKeyChar() == '\t') {
                    e.consume();
                    e.getComponent().transferFocus();
                }
            }
        });

        InstanceTable rcpList = (InstanceTable) dialog.getSkinContentPane()
                .findComponent("recipients", InstanceTable.class);
        sendButton = (InstanceButton) dialog.getSkinContentPane()
                .findComponent("send", InstanceButton.class);
        rcpList.setModel(recipientsModel);
        rcpList.setDefaultRenderer(JLabel.class, new RecipientCellRenderer());
        rcpList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // set up column widths
        // columns are 65% and 35% of the width
        int columnTotalWidth = rcpList.getSize().width;
        String[] columns = recipientsModel.columnNames;
        InviteTableModel model = recipientsModel;
        // getColumn looks columns up by header value, so the two translated names must differ.
        rcpList.getColumn(columns[InviteTableModel.COLUMN_NAME])
                .setPreferredWidth(columnTotalWidth * 65 / 100);
        columns = recipientsModel.columnNames;
        model = recipientsModel;
        rcpList.getColumn(columns[InviteTableModel.COLUMN_QCAST])
                .setPreferredWidth(columnTotalWidth * 35 / 100);

        // Initialize status bar
        InstanceLabel ctl = (InstanceLabel) dialog.getSkinContentPane()
                .findComponent("Status", InstanceLabel.class);

        status = new StatusControl(ctl);

        // register messages for different types
        Color foreColor = server.skin.resolveColor("Status.Error.Color",
                new Color(128, 0, 0));
        // Identity 2 is the one setStatusText uses for timed messages, shown in the error color.
        status.registerIdentity(2, "error", foreColor);
    }

    // set status with a timer if flag set
    private void setStatusText(String text, boolean flag) {
        // When flag is true, the permanent text is cleared and the message is shown as a timed
        // status under identity 2.
        if (flag) {
            status.setStatus("");
            status.setTimedStatus(2, text);
        }
        else
            status.setStatus(text);
    }

    // Respond to 'Send'.
    public void parseAction(InstanceQuery source, String[] tokens,
            int tokenCount) {
        Skin.validateThread();
        // The !sending check ignores Send while a worker is already running.
        if (tokenCount > 2 && tokens[2].equalsIgnoreCase("send") && !sending) {
            // disables button temporarily while the thread runs
            setSending(false);
            SendWorker worker = new SendWorker();
            worker.start();
        }
    }

    // sets the Send button as enabled & the message box as
    // editable depending on the current status of the send worker
    private void setSending(boolean sending) {
        // true means idle (button enabled, box editable) and false means busy. The sending field
        // holds the inverse. The update runs on the event thread and waits for it, so the worker
        // can call it.
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                // send button enabled if not sending
                // messageBox editable if not sending
                sendButton.setEnabled(sending);
                messageBox.setEditable(sending);
                InviteQcastDialog.this.sending = !sending;
            }
        });
    }

    /**
     * The status names the recipient before each invite is sent.
     */
    private void sendTo(InviteTarget target, String message) {
        // write status
        String format = server.skin
                .findStringTableEntry("invite.qcast.send");
        format = Toolbox.replaceAll(format, "%1",
                manager.getAudiencePanel().getTooltip(target.getNode()));
        setStatusText(format, false);
        AudienceInviter.sendInvite(server, target, message, webcast);
    }

    private class SendWorker extends Thread {
        private SendWorker() {
            this.setName("Send invites worker thread");
        }

        public void run() {
            try {
                // send for each recipient
                String text = messageBox.getText().trim();
                // The message is trimmed once. Cancellation is checked only between recipients, so
                // the invite in progress still completes.
                for (int rcp = 0; rcp < targets.length && !cancelled; ++rcp)
                    sendTo(targets[rcp], text);
            }
            finally {
                // Runs even if a send throws, so the controls are re-enabled, sent is set, and the
                // SWOP call always runs. sent is false after a cancel.
                setSending(true);
                sent = !cancelled;
                (new SWOP(0, dialog, Boolean.FALSE,
                        true)).go();
            }
        }
    }
}
