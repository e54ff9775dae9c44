package qnext.client.url;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;

import qnext.client.server.QnextServer;

/**
 * This dialog opens qn URLs. Its listener methods are called on the connection worker thread, not
 * the UI thread.
 */
public class OpenUrlDialog implements ApplicationCallback, URLConnectionManager.URLConnectionListener {

    private QnextServer client = null;
    /* the dialog */
    private SkinDialog dialog = null;
    /* the URL field */
    private InstanceTextField urlField = null;
    /* the status label */
    private InstanceLabel statusLabel = null;
    private StatusControl statusControl = null;

    public OpenUrlDialog(QnextServer s) {
        Skin.validateThread();

        client = s;
        try {
            // Build errors are only printed. dialog may stay null, which show, hide and destroy
            // check for.
            buildDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show the dialog. state is reset here
     */
    public void show() {
        Skin.validateThread();

        // Input and status are reset only when the dialog is hidden. Re-showing a visible dialog
        // keeps them.
        if (dialog != null) {
            if (dialog.isVisible() == false) {
                setStatus("");
                resetUrlField();
            }
            dialog.setVisible(true);
        }
    }

    /**
     * hide the dialog
     */
    public void hide() {
        Skin.validateThread();

        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    /**
     * dispose of the dialog if it is open
     */
    public void destroy() {
        Skin.validateThread();

        if (dialog != null) {
            dialog.dispose();
        }

    }

    /**
     * reset the URL field
     */
    private void resetUrlField() {
        SWOP.go(new SWOP[]{new SWOP(
                    2,
                    urlField,
                    Boolean.TRUE),
            new SWOP(6,
                    urlField,
                    ""),
            new SWOP(12,
                    urlField,
                    null)},
                true);
    }

    /**
     * disable the URL field while we're connecting
     */
    private void disableUrlField() {
        urlField.setEnabled(false);
    }

    /**
     * set the error message
     */
    public void showError(String msg) {
        if (statusControl != null) {
            statusControl.setStatus("");
            statusControl.setTimedStatus(2, msg);
        }
    }

    /**
     * set the status message
     */
    public void setStatus(String msg) {
        if (statusControl != null) {
            statusControl.setStatus(msg);
        }
    }
    /*--------------------------------------------------(OpenUrlDialog)-----+
     | A C T I O N S                                                        |
     +--------------------------------------------------------------------*/

    /**
     * handle actions for the dialog
     */
    public void parseAction(InstanceQuery iq, String[] cmd, int offset) {
        Skin.validateThread();

        // cmd[2] is read only when offset is above 2.
        if (offset > 2) {
            /* do nothing is the URL text field is not enabled */
            if (urlField.isEnabled() == false) {
                // The field stays disabled while a URL is opening. It comes back through onError,
                // or through show() after onComplete hides the dialog.
                return;
            }
            /* open a URL */
            if (cmd[2].equalsIgnoreCase("open")) {
                String url = QNURL.paramDecode(urlField.getText().trim());
                if (url.length() > 0) {
                    if (url.regionMatches(true, 0, "qn://", 0, 5)) {
                        url = url.substring(5);
                    }
                    url = "qn://" + url;
                    try {
                        setStatus(client.skin.findStringTableEntry("openurl.Connecting") + url);
                        client.urlHandler.open(url, this);
                        // The field is disabled only after open() returns. A parse error is thrown
                        // before any worker starts, and the field is then reset instead.
                        disableUrlField();
                    } catch (QNURLException e) {
                        showError(e.getMessage());
                        resetUrlField();
                    }
                }
            }
        }
    }

    /**
     * build the dialog and its components from the skin
     */
    private void buildDialog() throws Exception {
        dialog = new SkinDialog(client.skin,
                this,
                client.getMainFrame(),
                "OPEN_URL",
                false,
                null);

        /* get the UI components */
        urlField = (InstanceTextField) dialog.getSkinContentPane().findComponent("OPEN_URL.url",
                InstanceTextField.class,
                true);
        statusLabel = (InstanceLabel) dialog.getSkinContentPane().findComponent("OPEN_URL.status",
                InstanceLabel.class);

        /* setup the status control */
        if (statusLabel != null) {
            statusControl = new StatusControl(statusLabel);
            Color c = client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
            // Identity 2 is the one showError uses for timed error messages.
            statusControl.registerIdentity(2, "error", c);
        }
    }

    /**
     * called when the URL has been opened; close the dialog
     */
    public void onComplete(QNURL qn) {
        (new SWOP(0, dialog, Boolean.FALSE, true)).go();
    }

    /**
     * called when the connection failed
     */
    public void onError(QNURL qn, int error) {
        // The message names the uid and zone, not the error code.
        showError(client.skin.findStringTableEntry("openurl.Error") + qn.getUID() + " - " + qn.getZone());
        resetUrlField();
    }

    public void onStatusChange(QNURL qn, int status) {
    }
}
