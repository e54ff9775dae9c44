/*
 * Collects a username and password for an email account of one protocol and asks the server for
 * that account's contacts. The constructor builds the skinned dialog, and close() then shows it
 * modally and disposes of it. Pressing ok disables the inputs and starts a worker thread. The
 * worker snapshots and validates the inputs on the calling thread, queries the server in the
 * background, stores any contacts in accounts and restores the controls through SWOP batches. The
 * busy flag keeps only one retrieval in flight, and callers read the result through hasAccounts
 * and getAccounts once close returns.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.contact.EmailContact;

public class EmailAccountDialog implements ApplicationCallback
{
    //
    // The client.

    private QnextServer     client          = null;

    //
    // The dialog, and components.

    private SkinDialog      dialog          = null;
    private InstanceLabel   titleLabel      = null;
    private InstanceLabel   helpLabel       = null;
    private InstanceTextField usernameField = null;
    private InstancePassword passwordField  = null;
    private InstanceButton  okButton        = null;
    private InstanceLabel   statusLabel     = null;
    private StatusControl   statusControl   = null;

    //
    // Busy flag.

    private volatile boolean busy           = false;
    /**
     * Used both to build the string table key "email.protocol." + protocol for the labels and as
     * the protocol argument sent to the server.
     */
    private String          protocol;
    /**
     * Stays null until a retrieval returns error code 1, so hasAccounts is false after a cancelled
     * or failed dialog.
     */
    private EmailContact[]  accounts        = null;


    /**
     * Constructs a new dialog.
     *
     * @param client
     *        The client.
     */

    public EmailAccountDialog(final QnextServer client, final JFrame parentFrame, final String protocol)
    {
        Skin.validateThread();
        this.client = client;
        this.protocol = protocol;
        try {
            initDialog(parentFrame);
        } catch (final Exception x) {
            // Initialization failures are only printed, so dialog or its components may stay null;
            // close() checks dialog for null before using it.
            x.printStackTrace();
        }
    } // EmailAccountDialog


    /**
     * Shows the dialog modally and disposes of it once it is closed.
     */

    public synchronized void close()
    {
        Skin.validateThread();
        if (dialog != null) {
            // The call blocks until the dialog is hidden, for example by the worker's success
            // batch, and only then is the dialog disposed.
            dialog.setVisible(true);
            dialog.dispose();
        }
    } // close


    public EmailContact[] getAccounts()
    {
        return accounts;
    }


    public boolean hasAccounts()
    {
        return accounts != null;
    } // hasAccounts


    /**
     * Initializes the dialog.
     *
     * @throws Exception
     *         Thrown on errors.
     */

    private void initDialog(JFrame parentFrame) throws Exception
    {
        // With no parent given, the client's main frame owns the dialog.
        if (parentFrame == null) parentFrame = client.getMainFrame();
        dialog = new SkinDialog(client.skin, this, parentFrame, "EMAIL_ACCOUNT", true, null);
        titleLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("EMAIL_ACCT.title", InstanceLabel.class);
        helpLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("EMAIL_ACCT.help", InstanceLabel.class);
        usernameField = (InstanceTextField)dialog.getSkinContentPane().findComponent("EMAIL_ACCT.username", InstanceTextField.class);
        passwordField = (InstancePassword)dialog.getSkinContentPane().findComponent("EMAIL_ACCT.password", InstancePassword.class);
        okButton = (InstanceButton)dialog.getSkinContentPane().findComponent("ok", InstanceButton.class);

        final String helpText = client.skin.findStringTableEntry("email.acct.Help");
        // The "%1" placeholder in the help text is replaced by the protocol's display name; for
        // protocol "x" that name is looked up under "email.protocol.x".
        helpLabel.setText(Toolbox.replaceAll(helpText, "%1", client.skin.findStringTableEntry("email.protocol." + protocol)));

        final String titleText = client.skin.findStringTableEntry("email.acct.Header");
        titleLabel.setText(Toolbox.replaceAll(titleText, "%1", client.skin.findStringTableEntry("email.protocol." + protocol)));

        statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        statusControl = new StatusControl(statusLabel);
        final Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
        // Identity 2 is what showError passes to setTimedStatus, so errors use the skin's error
        // color, or dark red (128, 0, 0) when the skin defines none.
        statusControl.registerIdentity(2, "error", errorColor);
    } // initDialog


    /**
     * Sets the status.
     */

    protected void setStatus(final String status)
    {
        statusControl.setStatus(status);
    } // setStatus


    /**
     * Shows an error status message.
     */

    protected void showError(final String status)
    {
        // The plain status is cleared first so that the progress text does not stay behind the
        // timed error.
        statusControl.setStatus("");
        statusControl.setTimedStatus(2, status);
    } // showError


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

    @Override
    public synchronized void parseAction(final InstanceQuery query, final String[] actions, final int actionLength)
    {
        Skin.validateThread();
        // The length check guards the access to actions[2], which holds the gesture name.
        if (actionLength > 2 && actions[2].equalsIgnoreCase("ok")) {
            // Further clicks are ignored while a worker runs; busy is reset in the worker's
            // finally block.
            if (!busy) {
                busy = true;
                okButton.setEnabled(false);
                passwordField.setEnabled(false);
                usernameField.setEnabled(false);
                (new RetrieveAccountThread()).start();
            }
        }
    } // parseAction



    /**
     * Checks to see if the input is valid.
     *
     * @returns
     *        Returns true if inputs are valid.
     */

    private boolean validateInput(final String username, final String password)
    {
        // Either field empty gives the same error. Focus goes to the password when it is empty,
        // otherwise to the username; for username "a" and password "" the password field gets
        // focus.
        if (password.length() == 0 || username.length() == 0) {
            showError(client.skin.findStringTableEntry("email.acct.error.1"));
            if (password.length() == 0) passwordField.requestFocusInWindow();
            else usernameField.requestFocusInWindow();
            return false;
        }
        return true;
    } // validateInput


    private boolean retrieveAccounts(final String username, final String password)
    {
        try {
            setStatus(client.skin.findStringTableEntry("email.acct.retrieve"));
            final Account account = client.getUserManager().getCurrentAccount();
            final QNextServerLayer.ServerResponse response = client.serverLayer.retrieveEmailContacts(
                account.getUserId(), account.getSessionId(), account.getSessionKey(), protocol, username, password);
            // Only error code 1 counts as success. Any other code shows the server's error text
            // and leaves accounts unchanged.
            if (response.getErrorCode() != 1) {
                showError(response.getErrorString());
                return false;
            }
            accounts = (EmailContact[])response.getServerData();
        } catch (final Throwable x) {
            x.printStackTrace();
            showError(x.toString());
            return false;
        }
        // The progress text is cleared only on success; the failure paths replace it with an
        // error.
        setStatus("");
        return true;
    } // retrieveAccounts




    /**
     * Retrieves the contacts of the entered account off the UI thread, then
     * restores the input components.
     */

    private class RetrieveAccountThread extends Thread
    {
        private String password;
        private String username;
        private boolean valid;
        private RetrieveAccountThread()
        {
            setName("Retrieve account worker thread");
            // The inputs are read and validated here, on the thread that creates the worker, so
            // run() works on a snapshot and the error and focus changes are made before the thread
            // starts.
            password = new String(passwordField.getPassword());
            username = usernameField.getText();
            valid = validateInput(username, password);
        }

        public void run()
        {
            try {
                // After failed validation only the two fields are re-enabled; the ok button is
                // re-enabled in the finally block.
                if (!valid) {
                    SWOP.go(new SWOP[] {
                        new SWOP(2, passwordField, Boolean.TRUE),
                        new SWOP(2, usernameField, Boolean.TRUE)}, true);
                    return;
                }

                if (retrieveAccounts(username, password)) {
                    // The success batch also acts on the dialog and on the username field. The
                    // failure batch leaves the username as typed and ends with an extra step on
                    // the password field.
                    SWOP.go(new SWOP[] {
                        new SWOP(0, dialog, Boolean.FALSE),
                        new SWOP(4, passwordField, ""),
                        new SWOP(2, passwordField, Boolean.TRUE),
                        new SWOP(6, usernameField, ""),
                        new SWOP(2, usernameField, Boolean.TRUE)}, true);
                } else {
                    SWOP.go(new SWOP[] {
                        new SWOP(4, passwordField, ""),
                        new SWOP(2, passwordField, Boolean.TRUE),
                        new SWOP(2, usernameField, Boolean.TRUE),
                        new SWOP(12, passwordField, null)}, true);
                }
            } finally {
                // Clearing busy in finally lets every exit path, including failed validation and
                // exceptions, allow another attempt.
                busy = false;
                (new SWOP(2, okButton, Boolean.TRUE, true)).go();
            }
        } // run
    } // RetrieveAccountThread
} // EmailAccountDialog
