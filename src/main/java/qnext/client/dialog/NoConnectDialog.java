/*
 * Shows a modal notice and, on a repeating check, tests whether the host's file index has loaded,
 * closing once it has. showBlocking arms a one-shot 30-second Swing Timer whose action calls
 * startTest. startTest launches a worker that calls load() and then runs checkConnection through
 * Toolbox.invokeAndWait. checkConnection either marks the dialog connected and hides it or arms
 * the timer again. The configure action pauses polling while ConnectionWizard runs, then restarts
 * the application or resumes polling.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.connection.ConnectionWizard;
import qnext.client.server.QnextServer;

public class NoConnectDialog implements ApplicationCallback {


    private static final int RETRY_DELAY_MS = 30000;

    private QnextServer host = null; // Main service handle

    private SkinDialog dialog = null;
    private Timer retryTimer = null;
    private StatusControl statusControl = null;
    /**
     * connected is set only by checkConnection; testing is true while a worker runs and blocks
     * configure; configuring is true while the wizard runs and stops tests and checks.
     */
    private boolean connected = false;
    private boolean testing = false;
    private boolean configuring = false;


    public NoConnectDialog(QnextServer inHost) {
        Skin.validateThread();

        this.host = inHost;

        try {
            buildDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public boolean isConnected() {
        return this.connected;
    }


    public void showBlocking() {
        Skin.validateThread();

        // The timer is armed before setVisible because a modal setVisible does not return until
        // closeDialog hides the dialog; the dialog is disposed right after that.
        scheduleRetry();
        dialog.setVisible(true);
        dialog.dispose();
    }


    public synchronized void closeDialog() {
        Skin.validateThread();

        // Stopping and dropping the timer keeps a pending retry from firing after the dialog has
        // been hidden.
        if (this.retryTimer != null) {
            this.retryTimer.stop();
            this.retryTimer = null;
        }

        if (this.dialog != null) {
            this.dialog.setVisible(false);
        }
    }


    public void disposeDialog() {
        Skin.validateThread();

        if (this.dialog != null) {
            this.dialog.dispose();
        }
    }


    private synchronized void scheduleRetry() {
        AbstractAction retryAction = new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                startTest();
            }

        };

        this.retryTimer = new Timer(RETRY_DELAY_MS, retryAction);
        // One-shot, so polling goes on only while checkConnection or parseAction keeps arming a
        // new timer.
        this.retryTimer.setRepeats(false);
        this.retryTimer.start();
    }


    private synchronized void startTest() {
        // Skips the test when the dialog is hidden or the wizard is open; the timer is then not
        // armed again from here.
        if (this.dialog.isVisible() && (!this.configuring)) {
            this.testing = true;
            new ConnectionTestThread().start();
        }
    }


    private synchronized void checkConnection() {
        if (this.dialog.isVisible() && (!this.configuring)) {
            // A loaded file index is the only sign of a working connection checked here.
            if (this.host.getFileIndex().isLoaded()) {
                this.connected = true;
                closeDialog();
            } else {
                scheduleRetry();
            }
        }
    }


    private void buildDialog() throws Exception {
        Color errorColor;

        this.dialog = new SkinDialog(this.host.skin, this, this.host.getMainFrame(), "NO_CONNECT", true, null);
        dialog.setAlwaysOnTop(true);

        InstanceLabel label = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        // The Status label is optional in the skin; without it, statusControl stays null.
        if (label != null) {
            this.statusControl = new StatusControl(label);
            errorColor = this.host.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0));
            this.statusControl.registerIdentity(2, "error", errorColor);
            this.statusControl.setStatus(this.host.skin.findStringTableEntry("noconnect.monitoring"));
        }
    }


    public synchronized void parseAction(InstanceQuery caller, String[] tokens, int index) {
        Skin.validateThread();
        ConnectionWizard wizard;

        if (!dialog.isVisible()) {
            return;
        }

        // Acts only on a "configure" token at position 2, checks index > 2 before reading it, and
        // ignores it while a test is running.
        if (index > 2 && tokens[2].equalsIgnoreCase("configure") && (!this.testing)) {
            if (this.retryTimer != null) {
                this.retryTimer.stop();
                this.retryTimer = null;
            }

            this.configuring = true;
            wizard = new ConnectionWizard(this.host, this.host.getMainFrame());
            wizard.setAlwaysOnTop(true);
            wizard.show();
            this.configuring = false;

            // A completed wizard has written new settings, which take effect on a restart, as
            // after the start's own wizard; otherwise retrying goes on as before.
            if (wizard.isCompleted()) {
                this.host.clientHandler.applicationRestart();
            } else {
                scheduleRetry();
            }
        }
    }


    private class ConnectionTestThread extends Thread {
        private ConnectionTestThread() {
            super();
            this.setName("Connection test worker thread");
        }


        public void run() {
            try {
                statusControl.setStatus(host.skin.findStringTableEntry("noconnect.connecting"));
                try {
                    // Exceptions from load() are printed and ignored; checkConnection then finds
                    // the index unloaded and arms another retry.
                    host.getFileIndex().load();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The connection result is checked on the skin thread, after load() has
                // returned.
                Toolbox.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        checkConnection();
                    }

                });

            } finally {
                // Runs even if load() throws, so testing is always cleared and "configure"
                // works again.
                statusControl.setStatus(host.skin.findStringTableEntry("noconnect.monitoring"));
                testing = false;
            }
        }

    }

}
