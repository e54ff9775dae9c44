package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;

/**
 * Modal dialog that adds a named email contact to the group called groupName.
 */
public class NewEmailDialog implements ApplicationCallback
{
    //
    // The client.

    private QnextServer     client          = null;

    //
    // The dialog, and components.

    private SkinDialog      dialog          = null;
    private InstanceTextField usernameField = null;
    private InstanceTextField emailField    = null;
    private InstanceLabel   statusLabel     = null;
    private StatusControl   statusControl   = null;
    private String          groupName;


    /**
     * Constructs a new dialog.
     *
     * @param client
     *        The client.
     */

    public NewEmailDialog(final QnextServer client, final JFrame parentFrame, final String groupName)
    {
        this.client = client;
        this.groupName = groupName;
        try {
            initDialog(parentFrame);
        } catch (final Exception x) {
            x.printStackTrace();
        }
    } // NewEmailDialog


    /**
     * Shows the dialog modally and disposes of it once it is closed.
     */

    public synchronized void show()
    {
        if (dialog != null) {
            // The dialog is modal, so this call blocks until submit() hides it, and only then is
            // it disposed.
            dialog.setVisible(true);
            dialog.dispose();
        }
    } // show


    /**
     * Initializes the dialog.
     *
     * @throws Exception
     *         Thrown on errors.
     */

    private void initDialog(JFrame parentFrame) throws Exception
    {
        // With no parent given, the dialog is owned by the main frame.
        if (parentFrame == null) parentFrame = client.getMainFrame();
        dialog = new SkinDialog(client.skin, this, parentFrame, "EMAIL_NEW", true, null);
        usernameField = (InstanceTextField)dialog.getSkinContentPane().findComponent("EMAIL_NEW.username", InstanceTextField.class);
        emailField = (InstanceTextField)dialog.getSkinContentPane().findComponent("EMAIL_NEW.email", InstanceTextField.class);
        statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        statusControl = new StatusControl(statusLabel);
        final Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
        // Identity 2 is registered as "error", which showError() uses.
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
        // actions[2] is only read when at least three entries are valid.
        if (actionLength > 2 && actions[2].equalsIgnoreCase("ok")) {
            submit();
        }
    } // parseAction



    /**
     * Checks to see if the input is valid.
     *
     * @returns
     *        Returns true if inputs are valid.
     */

    private boolean validateInput()
    {
        final String email = emailField.getText().trim();
        final String username = usernameField.getText().trim();
        // Both fields are trimmed, so whitespace-only input is rejected. An empty email gets focus
        // before the username.
        if (email.length() == 0 || username.length() == 0) {
            showError(client.skin.findStringTableEntry("email.new.error.1"));
            if (email.length() == 0) emailField.requestFocusInWindow();
            else usernameField.requestFocusInWindow();
            return false;
        }
        // The format check runs only once both fields are non-empty.
        if (!Toolbox.isValidEmail(email)) {
            showError(client.skin.findStringTableEntry("email.new.error.2"));
            emailField.requestFocusInWindow();
            return false;
        }
        return true;
    } // validateInput


    /**
     * Adds the entered contact to the group and hides the dialog.
     */

    private void submit()
    {
        if (!validateInput()) return;
        // The group is found by name from the tree root. If none matches, nothing is added, but
        // the contacts still refresh and the dialog closes.
        final PeerNode groupNode = client.getUserManager().getCurrentAccount().getPeerTree().getRoot().findGroup(groupName);
        if (groupNode != null) {
            // The raw field text is passed here. Only validation used the trimmed copies.
            EmailContactsDialog.addOrUpdateContact(client, dialog.getFrame(), groupNode, usernameField.getText(), emailField.getText());
        }
        client.saveConfig();
        // Hiding ends the modal show(), which then disposes the dialog.
        dialog.setVisible(false);
    } // submit
} // NewEmailDialog
