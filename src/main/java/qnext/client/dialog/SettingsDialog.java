/*
 * Runs the non-modal SETTINGS dialog. Each time it goes from hidden to shown, refreshValues copies
 * the active account's close behavior, the auto-start flag and three bandwidth throttles (shown in
 * units of 1024 bytes) into the controls. The "ok" action writes them back through saveSettings,
 * saves the config and hides the dialog; "clear" purges the disk cache. "detect" disables its
 * button and starts DeviceDetectionThread, whose callbacks post output and status and finish with
 * a SWOP job on the detect button. Status text goes through a StatusControl whose identity 2 shows
 * in the error color.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextEdit;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;

import qnext.client.server.ConnectionSettings;
import qnext.client.server.JmfFormatDetector;
import qnext.client.server.QnextServer;

/**
 * Implements the skinned SETTINGS window.
 */
public class SettingsDialog implements ApplicationCallback {

    //--------------------------------------------------------------------------
    // Constants

    private static final int FRAME_ITEM_ONE = 1;
    /**
     * Items of the close combo: item one stands for close action 0, item two for close action 1
     * and item three for closing to the tray. refreshValues and saveSettings both use this
     * mapping.
     */
    private static final int FRAME_ITEM_TWO = 2;
    private static final int FRAME_ITEM_THREE = 3;


    //--------------------------------------------------------------------------
    // Member data

    private QnextServer host = null; // Main service handle

    private SkinDialog dialog = null;

    private InstanceComboBox closeCombo = null;
    private InstanceCheckBox warningCheck = null;
    private InstanceCheckBox autoStartCheck = null;

    /**
     * Its enabled state doubles as the sign that no detection is running; parseAction and
     * refreshValues both check it.
     */
    private InstanceQuery detectButton = null;
    private InstanceTextEdit outputEdit = null;

    /**
     * Gets focus on every refresh.
     */
    private InstanceQuery okQuery = null;

    // Bandwidth controls:
    private InstanceCheckBox localCheck = null;
    private InstanceCheckBox externalCheck = null;
    private InstanceCheckBox proxyCheck = null;
    /**
     * These fields show throttle limits divided by 1024. Throttles 1, 2 and 3 belong to the local,
     * external and proxy controls.
     */
    private InstanceTextField localField = null;
    private InstanceTextField externalField = null;
    private InstanceTextField proxyField = null;

    private InstanceLabel statusLabel = null;
    private StatusControl statusControl = null;


    //--------------------------------------------------------------------------
    // Construction/Destruction

    /**
     * Constructs and initializes the settings dialog.
     */
    public SettingsDialog(QnextServer server)
    {
        Skin.validateThread();

        this.host = server;

        try {
            buildDialog();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //--------------------------------------------------------------------------
    // Public methods

    /**
     * Shows the settings dialog.
     */
    public void showDialog()
    {
        // Values are refreshed only when the dialog is hidden, so showing an open dialog again
        // keeps the user's unsaved edits.
        Skin.validateThread();

        if (this.dialog != null) {
            if (!this.dialog.isVisible()) {
                refreshValues();
            }

            this.dialog.setVisible(true);
        }
    }


    /**
     * Hides the dialog.
     */
    public void hideDialog()
    {
        Skin.validateThread();

        if (this.dialog != null) {
            this.dialog.setVisible(false);
        }
    }

    /**
     * Destroys the dialog.
     */
    public void disposeDialog()
    {
        Skin.validateThread();

        if (this.dialog != null) {
            this.dialog.dispose();
        }
    }


    /**
     * Refresh all of the values from the settings into the various controls.
     */
    private void refreshValues()
    {
        ConnectionSettings settings;

        this.warningCheck.setSelected(this.host.getAccountManager().getActiveAccount().connectionSettings.isWarnOnClose());

        this.autoStartCheck.setSelected(this.host.nativeLink.getAutoStart());
        this.autoStartCheck.setEnabled(this.host.nativeLink.isAutoStartSupported());

        settings = this.host.getAccountManager().getActiveAccount().connectionSettings;
        // The tray flag wins over the close action; only without it does close action 0 select
        // item one and any other value select item two.
        if (settings.isCloseToTray())
            this.closeCombo.setFrameItemSelected(FRAME_ITEM_THREE);
        else if (settings.getCloseAction() == 0)
            this.closeCombo.setFrameItemSelected(FRAME_ITEM_ONE);
        else
            this.closeCombo.setFrameItemSelected(FRAME_ITEM_TWO);

        this.localCheck.setSelected(this.host.getThrottle(1).isEnabled());
        this.externalCheck.setSelected(this.host.getThrottle(2).isEnabled());
        this.proxyCheck.setSelected(this.host.getThrottle(3).isEnabled());

        // Integer division drops the remainder. Example: a limit of 1536 bytes shows as 1.
        this.localField.setText(Integer.toString(this.host.getThrottle(1).getLimit() / 1024));
        this.externalField.setText(Integer.toString(this.host.getThrottle(2).getLimit() / 1024));
        this.proxyField.setText(Integer.toString(this.host.getThrottle(3).getLimit() / 1024));

        // While detection runs the button is disabled, so its output is kept across a refresh.
        if (this.detectButton.getBaseComponent().isEnabled()) {
            this.outputEdit.setText("");
        }

        this.okQuery.getBaseComponent().requestFocusInWindow();
    }


    /**
     * Constructs the skinned dialogs.
     */
    private void buildDialog()
            throws Exception
    {
        Color errorColor;

        this.dialog = new SkinDialog(this.host.skin, this, this.host.getMainFrame(), "SETTINGS", false, null);

        this.closeCombo = (InstanceComboBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.close", InstanceComboBox.class);
        this.warningCheck = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.warning", InstanceCheckBox.class);
        this.autoStartCheck = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.auto", InstanceCheckBox.class);

        this.okQuery = this.dialog.getSkinContentPane().findComponent("ok");

        this.detectButton = (InstanceButton) this.dialog.getSkinContentPane().findComponent("SETTINGS.detect", InstanceButton.class);
        this.outputEdit = (InstanceTextEdit) this.dialog.getSkinContentPane().findComponent("SETTINGS.output", InstanceTextEdit.class);

        this.localCheck = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.local.enabled", InstanceCheckBox.class);
        this.externalCheck = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.external.enabled", InstanceCheckBox.class);
        this.proxyCheck = (InstanceCheckBox) this.dialog.getSkinContentPane().findComponent("SETTINGS.proxy.enabled", InstanceCheckBox.class);
        this.localField = (InstanceTextField) this.dialog.getSkinContentPane().findComponent("SETTINGS.local", InstanceTextField.class);
        this.externalField = (InstanceTextField) this.dialog.getSkinContentPane().findComponent("SETTINGS.external", InstanceTextField.class);
        this.proxyField = (InstanceTextField) this.dialog.getSkinContentPane().findComponent("SETTINGS.proxy", InstanceTextField.class);

        this.statusLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        this.statusControl = new StatusControl(this.statusLabel);

        errorColor = this.host.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0));
        this.statusControl.registerIdentity(2, "error", errorColor);
    }


    /**
     * Set the status.
     */
    protected void showStatus(String message)
    {
        this.statusControl.setStatus(message);
    }



    /**
     * Set a temporary status.
     */
    protected void showTemporaryStatus(String message)
    {
        // Clears the permanent status, then shows the message as a timed status with identity 0.
        this.statusControl.setStatus("");
        this.statusControl.setTimedStatus(0, message);
    }


    /**
     * Set an error status.
     */
    protected void showErrorStatus(String message)
    {
        // Same as the temporary status, but with identity 2, which buildDialog registered with the
        // error color.
        this.statusControl.setStatus("");
        this.statusControl.setTimedStatus(2, message);
    }


    /**
     * Saves the changes to the settings.
     */
    private void saveSettings()
    {
        int val;
        this.host.nativeLink.setAutoStart(this.host.getProgramPath(), this.autoStartCheck.isSelected());
        this.host.getAccountManager().getActiveAccount().connectionSettings.setWarnOnClose(this.warningCheck.isSelected());

        ConnectionSettings settings = this.host.getAccountManager().getActiveAccount().connectionSettings;
        // Any other item leaves the close settings unchanged. Item three sets only the tray flag
        // and keeps the stored close action.
        switch (this.closeCombo.getFrameItemSelected(0)) {
            case FRAME_ITEM_ONE:
                settings.setCloseAction(0);
                settings.setCloseToTray(false);
                break;

            case FRAME_ITEM_TWO:
                settings.setCloseAction(1);
                settings.setCloseToTray(false);
                break;

            case FRAME_ITEM_THREE:
                settings.setCloseToTray(true);
                break;

            default:
                // No Change!
                break;
        }

        this.host.getThrottle(1).setEnabled(this.localCheck.isSelected());
        this.host.getThrottle(2).setEnabled(this.externalCheck.isSelected());
        this.host.getThrottle(3).setEnabled(this.proxyCheck.isSelected());

        // Each limit is parsed on its own, so non-numeric text skips only that throttle. Values
        // are floored at 1024 bytes. Example: "64" gives 65536 and "0" gives 1024; "3000000"
        // overflows to a negative product and so also becomes 1024.
        try {
            val = Math.max(Integer.parseInt(this.localField.getText()) * 1024, (1024));
            this.host.getThrottle(1).setLimit(val);
        }
        catch (Exception ex) {
        }

        try {
            val = Math.max(Integer.parseInt(this.externalField.getText()) * 1024, (1024));
            this.host.getThrottle(2).setLimit(val);
        }
        catch (Exception ex) {
        }

        try {
            val = Math.max(Integer.parseInt(this.proxyField.getText()) * 1024, (1024));
            this.host.getThrottle(3).setLimit(val);
        }
        catch (Exception ex) {
        }

        // Everything set above, including the auto-start and close settings, is written out by
        // this single save.
        this.host.saveConfig();
    }


    /**
     * Worker thread that runs capture device detection and reports its progress.
     */
    private class DeviceDetectionThread extends Thread implements JmfFormatDetector.JmfDetectListener {

        /**
         * Creates the detection thread.
         */
        private DeviceDetectionThread() {
            super();
            this.setName("Device detection worker thread");
        }


        /**
         * Callback for when detection has informative messages.
         */
        @Override
        public void onMessage(
                String msg) {
            // Each message is handed to outputEdit through a SWOP job, followed by a newline.
            if (outputEdit != null) {
                SWOP job = new SWOP(8, outputEdit, msg + "\n", false);
                job.go();
            }
        }


        /**
         * Callback for when detection is complete.
         */
        @Override
        public void onAction(
                int actionType) {
            // Type 0 shows a temporary success status, types 1 and 2 show error statuses, and
            // other types show nothing.
            switch (actionType) {
                case 0:
                    showTemporaryStatus(host.skin.findStringTableEntry("settings.devices.Capture_device"));
                    break;

                case 1:
                    showErrorStatus(host.skin.findStringTableEntry("settings.devices.An_error_was"));
                    break;

                case 2:
                    showErrorStatus(host.skin.findStringTableEntry("settings.devices.No_Java_Media"));
                    break;

                default:
                    break;
            }

            // This SWOP job on the detect button runs after every action type, including unknown
            // ones.
            SWOP response = new SWOP(2, detectButton, Boolean.TRUE, true);
            response.go();
        }


        /**
         * Start the test.
         */
        public void run() {
            showStatus(host.skin.findStringTableEntry("settings.devices.Detecting_capture1"));

            SWOP response = new SWOP(6, outputEdit, "", false);
            response.go();

            host.clientHandler.startJmfDetection(this);
        }

    }


    /**
     * Main action handler.
     */
    public void parseAction(InstanceQuery caller, String[] tokens, int index) {
        Skin.validateThread();

        // tokens[2] names the action. The detect branch checks the button's enabled state, so a
        // second click while detection runs does nothing.
        if (index > 2) {
            if (tokens[2].equalsIgnoreCase("clear")) {
                purgeCache();
            }
            else if (tokens[2].equalsIgnoreCase("ok")) {
                saveSettings();
                hideDialog();
            }
            else if (tokens[2].equalsIgnoreCase("detect") && this.detectButton.getBaseComponent().isEnabled()) {
                this.detectButton.getBaseComponent().setEnabled(false);
                new DeviceDetectionThread().start();
            }
        }
    }


    /**
     * Empties the disk cache.
     */
    private void purgeCache() {
        // The wait cursor is set before the purge and restored once purge returns.
        this.host.qnextApp.setCursor(this.host.waitCursor);
        this.host.getCacheManager().purge();
        this.host.qnextApp.setCursor(this.host.defaultCursor);

        showTemporaryStatus(this.host.skin.findStringTableEntry("settings.general.purged"));
    }

}
