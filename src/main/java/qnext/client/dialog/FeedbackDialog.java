package qnext.client.dialog;

import com.zalrelix.sax.Utility;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.FileTools;

import java.awt.Color;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;

//
// Dialog for submitting feedback, optionally with the client logs.

public class FeedbackDialog implements ApplicationCallback
{
    //
    // The client.

    private QnextServer         client          = null;

    //
    // The miscellaneous dialogs and their components.

    private SkinDialog          dialog          = null;
    private InstanceTextPane    textPane        = null;
    private InstanceComboBox    typeCombo       = null;
    private InstanceButton      submitButton    = null;
    private InstanceCheckBox    filesCheckBox   = null;
    private InstanceLabel       statusLabel     = null;
    private StatusControl       statusControl   = null;

    //
    // Misc flags.

    private volatile boolean    submitting      = false;


    /**
     * Initializes the component.
     */

    public FeedbackDialog(final QnextServer client)
    {
        Skin.validateThread();
        this.client = client;
        try {
            initDialog();
        } catch (final Exception x) {
            x.printStackTrace();
        }
    } // FeedbackDialog


    /**
     * Shows the dialog modally and disposes of it once it is closed.
     */

    public void close()
    {
        Skin.validateThread();
        // setVisible blocks until the worker hides the dialog on success, then the dialog is
        // disposed.
        dialog.setVisible(true);
        dialog.dispose();
    } // close


    /**
     * Loads the component.
     *
     * @throws Exception
     *         Thrown on errors.
     */

    private void initDialog() throws Exception
    {
        dialog = new com.zalrelix.skin.SkinDialog(client.skin, this, client.getMainFrame(), "FEEDBACK", true, null);
        textPane = (InstanceTextPane)dialog.getSkinContentPane().findComponent("FEEDBACK.text",
            InstanceTextPane.class);
        // Focus is requested before the dialog is first shown.
        textPane.requestFocusInWindow();
        typeCombo = (InstanceComboBox)dialog.getSkinContentPane().findComponent("FEEDBACK.type",
            InstanceComboBox.class);
        typeCombo.setFrameItemSelected(2);
        submitButton = (InstanceButton)dialog.getSkinContentPane().findComponent("FEEDBACK.submit",
            InstanceButton.class);
        filesCheckBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("FEEDBACK.files",
            InstanceCheckBox.class);
        statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        statusControl = new StatusControl(statusLabel);
        final Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
        statusControl.registerIdentity(2, "error", errorColor);
    } // initDialog


    /**
     * Parses an action from the skin - such as a button push.
     *
     * @param query
     *        The component we're acting on.
     * @param actions
     *        Specific actions involved in this gesture.
     * @param actionLength
     *        The number of elements in the actions array that have useful data.
     */

    public void parseAction(final InstanceQuery query, final String[] actions, final int actionLength)
    {
        Skin.validateThread();
        if (actionLength > 2 && actions[2].equalsIgnoreCase("submit")) {
            // A guard flag plus the disabled button stop a double click from submitting twice.
            if (!submitting) {
                submitting = true;
                submitButton.setEnabled(false);
                final FeedbackThread thread = new FeedbackThread();
                thread.start();
            }
        }
    } // parseAction


    /**
     * Appends a system property if it exists to a string.
     *
     * @param str
     *        The string to append to.
     * @param name
     *        The name of the system property.
     * @returns
     *        The extended string.
     */

    private String appendProperty(String str, final String name)
    {
        try {
            // A property the security manager denies is skipped and the string is returned
            // unchanged.
            final String val = System.getProperty(name);
            // Each entry is "name@value|", e.g. "os.name@Linux|". An absent property adds nothing.
            if (val != null) str = str + name + "@" + val + "|";
        } catch (final Exception x) {
            //
            // Unrestricted access only.
        }
        return str;

    } // appendProperty


    /**
     * Builds the feedback system information.
     *
     * @returns
     *        A 'pruned' string with various bits of systm information in it.
     */

    private String buildSystemInfo()
    {
        //
        // First, get system information - the
        // facts on the platform and so on.

        String str = "";
        // Absent properties leave no entry, so readers must match entries by name, not position.
        str = appendProperty(str, "os.name");
        str = appendProperty(str, "os.version");
        str = appendProperty(str, "os.arch");
        str = appendProperty(str, "java.version");
        str = appendProperty(str, "java.vendor");
        str = appendProperty(str, "java.vm.name");
        str = appendProperty(str, "java.vm.vendor");
        str = appendProperty(str, "java.vm.version");
        str = appendProperty(str, "java.class.version");
        return str;

    } // buildSystemInfo


    /**
     * Sets the status.
     */

    protected void showStatus(final String status, final boolean error)
    {
        if (!error) {
            statusControl.setStatus(status);
        } else {
            // Identity 2 is the "error" identity registered in initDialog.
            statusControl.setStatus("");
            statusControl.setTimedStatus(2, status);
        }
    } // showStatus



    /**
     * Appends the content of a file to a buffer.
     */

    private void appendFile(final String fileName, final StringBuffer buffer)
    {
        // Paths are relative to the data directory. A file that yields null is left out, header
        // included.
        final byte[] bytes = FileTools.readFile(QnextServer.getDataDirectory() + fileName);
        if (bytes != null) {
            buffer.append("// ------------------------------------------------------\n");
            buffer.append("// " + fileName + "\n");
            buffer.append("// ------------------------------------------------------\n");
            // The bytes are decoded with the platform default charset.
            buffer.append(new String(bytes));
            buffer.append("\n\n");
        }
    } // appendFile


    /**
     * Collects the client logs for transmission to the server.
     */

    private String collectLogs()
    {
        final StringBuffer buffer = new StringBuffer();
        appendFile("console.txt", buffer);
        appendFile("proxy.xml", buffer);
        appendFile("debug/system.err.txt", buffer);
        appendFile("debug/jmfdetect.log.0", buffer);
        appendFile("debug/qnextmypc.log", buffer);
        return buffer.toString();

    } // collectLogs


    /**
     * Submit the posting - we send it off to the server and esnure that we get
     * an ok back.  We also put UI components to the disabled mode so that an
     * accidental 'double-click' on the Ok button will not make us transmit twice.
     */

    private class FeedbackThread extends Thread
    {
        String feedbackText;
        FrameItem selectedType;

        private FeedbackThread()
        {
            setName("Feedback worker thread");
            // The text and type are read on the UI thread that starts the worker. Trimming makes
            // whitespace-only text count as empty.
            feedbackText = textPane.getText().trim();
            selectedType = (FrameItem)typeCombo.getSelectedItem();
        }

        public void run()
        {
            try {
                // ================ first, get the string to transmit ==============
                String logText = "";
                // The checkbox is null-checked, so a skin without it sends no logs.
                if (filesCheckBox != null && filesCheckBox.isSelected()) {
                    logText = collectLogs();
                }
                if (feedbackText.length() == 0) {
                    showStatus(client.skin.findStringTableEntry("feedback.No_feedback_has_been"), true);
                    return;
                }
                // The value of the selected combo item is sent as the feedback type.
                final int type = selectedType.getValue();
                showStatus(client.skin.findStringTableEntry("feedback.Submitting_feedback_"), false);
                // ============ try and do the actual submit to the server =========
                final Account account = client.getUserManager().getCurrentAccount();
                // All three free-text arguments are XML-encoded before sending.
                final QNextServerLayer.ServerResponse response = client.serverLayer.submitFeedback(account.getUserId(),
                    account.getSessionId(), account.getSessionKey(), com.zalrelix.sax.Utility.xmlEncode(buildSystemInfo()),
                    com.zalrelix.sax.Utility.xmlEncode(feedbackText), com.zalrelix.sax.Utility.xmlEncode(logText),
                    type);
                // Hiding the dialog on code 1 lets the blocked close() return and dispose it. Any
                // other code keeps the dialog open.
                if (response.getErrorCode() == 1) {
                    (new SWOP(0, dialog, Boolean.FALSE, true)).go();
                } else {
                    showStatus(response.getErrorString(), true);
                }
            } finally {
                // Reset in finally so an empty text or a failure still allows resubmitting.
                submitting = false;
                (new SWOP(2, submitButton, Boolean.TRUE, true)).go();
            }
        } // run
    } // FeedbackThread
} // FeedbackDialog
