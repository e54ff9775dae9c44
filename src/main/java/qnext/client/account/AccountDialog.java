/*
 * Wizard that collects 18 account fields plus a password confirmation, checks them, and sends them
 * to the server on a worker thread. In edit mode it updates the logged-on account, having first
 * loaded that account's details on a background task with the form disabled. Otherwise it
 * registers a new account, logs on with it to store the form fields, and logs off. The `busy` flag
 * keeps a second worker from starting. `newUser` survives between submits, so a failed update
 * after registration is retried without registering again.
 */
package qnext.client.account;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.contact.EmailContact;
import qnext.search.SearchCriterion;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;

/**
 * Dialog that creates a new account, or edits the account currently
 * logged on.
 */
public final class AccountDialog extends Wizard
{
    /**
     * The limits are inclusive: usernames of 3 to 32 characters, passwords and confirmations of 6
     * to 32.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_USERNAME_LENGTH = 32;
    private static final int MIN_USERNAME_LENGTH = 3;
    private static final int MAX_PASSWORD_LENGTH = 32;
    /**
     * Pseudo-index that `getField` and `setField` route to `confirmValue` instead of
     * `fieldValues`.
     */
    protected static final int    PASSWORD_FIELD = -1;

    private QnextServer context = null;
    private LogonDialog listener = null;
    /**
     * Index 0 holds the username and index 1 the password. `accountUpdate` receives the whole
     * array. Every element starts as an empty string.
     */
    private String[] fieldValues = new String[18];
    private String confirmValue = "";
    private boolean editMode;
    /**
     * Volatile because `submit` sets it on the calling thread and the worker clears it.
     */
    private volatile boolean busy = false;

    /**
     * Set after a successful registration and cleared after a successful update. While it is
     * non-null, a submit skips registration.
     */
    Account newUser = null;

    public AccountDialog(QnextServer context, JFrame frame, boolean editMode)
    {
        super(context.skin, frame,
              context.skin.findStringTableEntry(editMode ? "edit.account" : "create.account"),
              new Dimension(context.skin.findIntegerTableEntry("PS.CREATE_ACCOUNT.width", 390),
                            context.skin.findIntegerTableEntry("PS.CREATE_ACCOUNT.height", 408)));

        Skin.validateThread();
        /**
         * In edit mode we set the dialog to non-topmost. Otherwise,
         * for account creation, the window is topmost
         */
        this.dialogWindow.setAlwaysOnTop(!editMode);

        this.context = context;
        this.editMode = editMode;

        for(int i = 0; i < fieldValues.length; i++)
            fieldValues[i] = "";

        // In edit mode the details start loading at once, in a background task.
        if(editMode) refreshAccountDetails(true);
    }

    /**
     * Creation-mode dialog whose listener receives the new account and the final status message.
     */
    public AccountDialog(QnextServer context, JFrame frame, LogonDialog listener)
    {
        this(context, frame, false);
        this.listener = listener;
    }

    @Override
    public void show()
    {
        Skin.validateThread();
        // The credentials pane is built on every show. If loading still has the form disabled, all
        // four controls start disabled.
        new AccountCredentialsPane(this, this.context).initialize();
        if(!this.isFormEnabled())
            setControlStates(false, false, false, false);
        super.show();
        SkinWindow.updateSizedWindow(this.dialogWindow, true, true);
    }

    protected void setFormEnabled(boolean enabled)
    {
        new SWOP(2, this.dialogWindow, enabled, true).go();
    }

    protected boolean isFormEnabled()
    {
        return(dialogWindow.isEnabled());
    }

    protected String getField(int field)
    {
        // Indexes other than `PASSWORD_FIELD` outside 0..17 throw
        // `ArrayIndexOutOfBoundsException`.
        return(field == PASSWORD_FIELD ? confirmValue : fieldValues[field]);
    }

    protected void setField(int field, String value)
    {
        if(field == PASSWORD_FIELD)
            confirmValue = value;
        else
            fieldValues[field] = value;
    }

    /**
     * Only the first error found is shown.
     */
    protected boolean validateForm()
    {
        String error = findValidationError();

        if(error != null)
            setError(error);
        return(error == null);
    }

    /**
     * Checks run in a fixed order and return the first message. For example, username "ab" fails
     * the length check and gets %1=3 and %2=32. Usernames reject ' " and %. Passwords and
     * confirmations reject ' " and space. "secret1" against "secret2" passes every earlier check
     * and gets the mismatch message. A username equal to its password is rejected last.
     */
    private String findValidationError()
    {
        String username = getField(0);
        String password = getField(1);
        String confirm = getField(PASSWORD_FIELD);

        /**
         * Username must be MIN_USERNAME_LENGTH to MAX_USERNAME_LENGTH chars
         */
        if(username.length() < MIN_USERNAME_LENGTH || username.length() > MAX_USERNAME_LENGTH)
            return(Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry("create.Username_length"), "%1", Integer.toString(MIN_USERNAME_LENGTH)), "%2", Integer.toString(MAX_USERNAME_LENGTH)));

        /**
         * Username must not contain illegal characters
         */
        if(username.indexOf('\'') >= 0 || username.indexOf('"') >= 0 || username.indexOf('%') >= 0)
            return(context.skin.findStringTableEntry("create.Username_contains"));

        /**
         * Password must >= MIN_PASSWORD_LENGTH chars and <= MAX_PASSWORD_LENGTH chars
         */
        if(password.length() < MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH)
            return(Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry("create.Password_length"), "%1", Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH)));

        /**
         * Password must not contain illegal characters
         */
        if(password.indexOf('\'') >= 0 || password.indexOf('"') >= 0 || password.indexOf(' ') >= 0)
            return(context.skin.findStringTableEntry("create.Password_contains"));

        /**
         * Confirm must be >= MIN_PASSWORD_LENGTH chars and <= MAX_PASSWORD_LENGTH chars
         */
        if(confirm.length() < MIN_PASSWORD_LENGTH || confirm.length() > MAX_PASSWORD_LENGTH)
            return(Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry("create.Confirm_length"), "%1", Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH)));

        /**
         * Confirm must not contain illegal characters
         */
        if(confirm.indexOf('\'') >= 0 || confirm.indexOf('"') >= 0 || confirm.indexOf(' ') >= 0)
            return(context.skin.findStringTableEntry("create.Confirm_contains"));

        /**
         * Password and confirm must match
         */
        if(!password.equals(confirm))
            return(context.skin.findStringTableEntry("create.Password_and_Confirmation"));

        /**
         * Username and password must differ
         */
        if(username.equals(password))
            return(context.skin.findStringTableEntry("create.Password_must_differ"));

        return(null);
    }

    protected String truncate(String value, int length)
    {
        // Returns the value unchanged when it already fits; "abcdef" with length 3 becomes "abc".
        if(value.length() <= length)
            return(value);
        return(value.substring(0, length));
    }

    protected void submit()
    {
        Skin.validateThread();
        // A submit while a worker runs is ignored. Controls are disabled before the worker starts.
        if(!busy)
        {
            busy = true;
            setControlStates(false, false, false, false);
            new AccountWorker(this).start();
        }
    }

    private class AccountWorker extends Thread
    {
        private AccountDialog dialog;

        private AccountWorker(AccountDialog dialog)
        {
            setName("Account creation worker thread");
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            // The finally block clears `busy` on every return and exception, so a later submit can
            // start a new worker.
            try {
                /**
                 * Extract form fields
                 */
                String username = getField(0);
                String password = getField(1);
                boolean registered = false;

                if(editMode)
                {
                    // Update existing account
                    Account account =
                        context.getAccountManager().getCurrentAccount();

                    dialog.setStatus(context.skin.findStringTableEntry("create.Updating_account_user"));
                    QNextServerLayer.ServerResponse response;

                    // The edit update authenticates with the account's view mode and level. Only
                    // error code 1 lets the server's boolean decide success.
                    response = context.serverLayer.accountUpdate(
                        account.getUid(), account.getViewMode(), account.getLevel(), fieldValues);
                    registered = false;
                    if(response.getErrorCode() == 1)
                        registered = (Boolean)response.getServerData();

                    AccountDialog.this.
                        setStatus(context.skin.findStringTableEntry("create.Synchronizing"));
                    // Runs synchronously because this is already the worker thread. It re-enables
                    // the form, and when the search finds exactly one contact it overwrites the
                    // fields with server data.
                    refreshAccountDetails(false); /* sync data before re-enabling controls */

                    if(!registered) {
                        setError(response.getErrorString());
                        new SWOP(5, this.dialog, true, true).go();
                        return;
                    }

                    // By this point `fieldValues[0]` holds whatever the refresh loaded, so the
                    // rename check below compares against it.
                    account.refreshFromServer(true);

                    // If the name was changed, update the session and the peer tree node
                    if(!account.getName().equals(
                        AccountDialog.this.fieldValues[0]))
                    {
                        // On a rename, the default node's threads are updated and reconnected. The
                        // account's own node gets the new name, and the live dialog and status are
                        // refreshed.
                        account.setName(AccountDialog.this.fieldValues[0]);
                        PeerNode node = AccountDialog.this.context.getAccountManager().getCurrentAccount().getPeerTree().getDefaultNode();

                        node.threads.updateState(true, true);

                        AccountDialog.this.context.startReconnect(node);

                        int uid = account.getUid();

                        node = account.getPeerTree().findNodeById(uid);
                        if(node != null)
                        {
                            node.setName(account.getName());
                            AccountDialog.this.context.notifyNodeChanged(node);
                            AccountDialog.this.context.getLiveDialog().requestRefresh(true);
                            AccountDialog.this.context.qnextApp.updateStatus();
                        }
                    }

                    // %1 becomes the account name and %2 its uid.
                    String message = Toolbox.replaceAll(Toolbox.replaceAll(
                        AccountDialog.this.context.skin.findStringTableEntry("create.Update"),
                        "%1", account.getName()), "%2", Integer.toString(account.getUid()));

                    AccountDialog.this.setStatus(message);
                    new SWOP(5, this.dialog, false, true).go();
                }
                else
                {
                    // True only when no earlier registration is pending. It decides whether a
                    // failed registration ends the worker.
                    boolean newRegistration = (newUser == null);
                    if(newUser == null)
                    {
                        dialog.setStatus(context.skin.findStringTableEntry("create.Registering_account"));
                        QNextServerLayer.ServerResponse response; // response from registration command
                        Integer newUid; /* uid returned from successful registration */
                        response =
                            context.serverLayer.accountRegister(username, password);
                        newUid = (Integer)response.getServerData();
                        // Success needs code 1 and a positive uid.
                        registered = response.getErrorCode() == 1 && newUid.intValue() > 0;
                        if(registered)
                        {
                            newUser = new Account(context.getAccountManager());
                            // Register with manager
                            context.getAccountManager().addAccount(newUser);
                            // Set account name
                            newUser.setName(username);
                            // Set newly created UID
                            newUser.setUid(newUid.intValue());
                            // Add to account list of the logon dialog
                            Toolbox.invokeAndWait(new Runnable() {
                                // The listener refresh runs through `Toolbox.invokeAndWait`, and
                                // the worker waits on it before saving the configuration.
                                public void run() {
                                    if(listener != null)
                                        listener.refreshAccounts(newUser);
                                }
                            });
                            context.saveConfig();
                        }
                        else
                        {
                            setError(response.getErrorString());
                            new SWOP(5, this.dialog, true, true).go();
                        }
                    }

                    /**
                     * Continue with an existing new account, or after a successful registration
                     */
                    if(newRegistration && !registered)
                        return;

                    // Reached after a registration just now or with one left pending. In both
                    // cases the password is the current form value.
                    AccountDialog.this.setStatus(context.skin.findStringTableEntry("create.Updating_new_account"));

                    // Success clears `newUser`, so the next submit registers afresh. Failure keeps
                    // it, so a resubmit retries only logon and update.
                    if(verifyCredentials(newUser, password))
                    {
                        final String message = Toolbox.replaceAll(
                            Toolbox.replaceAll(context.skin.findStringTableEntry("create.Account_added"),
                                               "%1", newUser.getName()), "%2", Integer.toString(newUser.getUid()));
                        if(AccountDialog.this.listener != null)
                            AccountDialog.this.listener.showStatus(message, false);
                        new SWOP(5, this.dialog, false, true).go();
                        AccountDialog.this.newUser = null;
                    }
                    else
                        new SWOP(5, this.dialog, true, true).go();
                }
            } finally {
                // Cleared only after the worker's result has been handled.
                busy = false;
            }
        }
    }

    /**
     * Logs on with the given password, sends the form values as an account
     * update and logs off again. Returns whether logon and update succeeded.
     */
    private boolean verifyCredentials(Account account, String password)
    {
        // Logon succeeds only with code 1 and positive session and private ids. The update then
        // needs code 1 and a true result. Logout follows any successful logon, even if the update
        // failed.
        QNextServerLayer.LoginResponse serverData;
        QNextServerLayer.ServerResponse response;

        response = context.serverLayer.accountLogin(account.getUid(), password, context.getProxyFlags(),
                                                    new ArrayList(), context.getConnectionSettings().getSettings());
        serverData = (QNextServerLayer.LoginResponse)response.getServerData();

        boolean success = response.getErrorCode() == 1;

        if(success)
            success = serverData.sessionID > 0 && serverData.privateID > 0;
        if(!success)
            setError(response.getErrorString());

        if(success)
        {
            QNextServerLayer.ServerResponse response2;

            response2 = context.serverLayer.accountUpdate(
                account.getUid(), serverData.sessionID, serverData.privateID, fieldValues);
            /**
             * Update the account with the values entered in the form
             */
            if(response2.getErrorCode() == 1)
            {
                success = (Boolean)response2.getServerData();
                if(!success)
                    setError(response2.getErrorString());
            }
            else
            {
                success = false;
                setError(response2.getErrorString());
            }

            context.serverLayer.accountLogout(account.getUid(), serverData.sessionID, serverData.privateID);
        }
        return(success);
    }

    private void loadAccountDetails()
    {
        try {
            QNextServerLayer.ServerResponse response;
            EmailContact[] contacts = null;

            Account account = context.getAccountManager().getCurrentAccount();
            int thisUid = account.getUid();
            // The current account is searched for by its own uid.
            SearchCriterion[] criteria ={ new SearchCriterion(Integer.toString(thisUid), 1, 1, 1) };

            response = context.serverLayer.userSearch(criteria);
            if(response.getErrorCode() == 1)
            {
                contacts = (EmailContact[])response.getServerData();
            }
            if(contacts == null)
            {
                return;
            }

            int count = contacts.length;

            // Exactly one matching contact is required; otherwise the fields keep their values.
            if(count != 1)
            {
                return;
            }

            setField(0, contacts[0].getUsername());
            // Both password fields come from the stored account password, not from the search
            // result.
            setField(1, account.getPassword());
            setField(PASSWORD_FIELD, account.getPassword());
            setField(2, contacts[0].getFirstName());
            setField(3, contacts[0].getLastName());
            setField(4, contacts[0].getMiddleName());
            setField(5, contacts[0].getEmail());
            setField(6, contacts[0].getGender());
            setField(7, contacts[0].getDob());
            setField(8, contacts[0].getCountry());
            setField(9, contacts[0].getCity());
            setField(10, contacts[0].getState());
            setField(11, contacts[0].getAddress());
            setField(12, contacts[0].getZip());
            setField(13, contacts[0].getHome());
            setField(14, contacts[0].getBusiness());
            setField(15, contacts[0].getFax());
            setField(16, contacts[0].getCell());
            setField(17, contacts[0].getEmailVisibility());
        }
        finally {
            // Runs on every exit, including early returns and exceptions, so the form never stays
            // disabled.
            setFormEnabled(true); /* re-enable dialog now that data has been sync'ed */
            new SWOP(5, this, true, true).go();
        }
    }

    private void refreshAccountDetails(boolean inThread)
    {
        // Does nothing outside edit mode or when no account exists.
        if(!editMode)
            return;
        // Can't show account details if there aren't any
        if(!context.getAccountManager().hasAccount())
            return;
        if(inThread)
        {
            // The form is disabled before the task starts, so that `show` sees it as disabled
            // while loading.
            setFormEnabled(false);
            new BackgroundTask("Get Account Details", true) {
                @Override
                public void performTask() { loadAccountDetails(); }
            }.start();
        }
        else
            loadAccountDetails();
    }
}
