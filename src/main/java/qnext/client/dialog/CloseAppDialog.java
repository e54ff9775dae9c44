package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceRadioButton;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.client.server.ConnectionSettings;
import qnext.client.server.QnextServer;

//
// Dialog asking whether closing the window exits or minimizes the application.

public class CloseAppDialog implements ApplicationCallback
{
    //
    // The client.

    private QnextServer           client        = null;

    //
    // The miscellaneous dialogs and their components.

    private SkinDialog           dialog         = null;
    private InstanceRadioButton  closeRadio     = null;
    private InstanceRadioButton  minimizeRadio  = null;
    private InstanceCheckBox     showCheckBox   = null;

    //
    // Misc flags.

    private ConnectionSettings   settings;
    /**
     * Set only by the "apply" action. apply() writes settings only when this is true; otherwise it
     * just hides the dialog.
     */
    public boolean              applied         = false;

    /**
     * Initializes the component.
     */

    public CloseAppDialog(final QnextServer client, final JFrame parentFrame)
    {
        Skin.validateThread();
        this.client = client;
        // These are the current account's options object, and apply() changes it in place.
        settings = client.getUserManager().getCurrentAccount().displayOptions;
        try {
            initDialog(parentFrame);
        } catch (final Exception x) {
            x.printStackTrace();
        }
    } // CloseAppDialog


    /**
     * Shows the dialog.
     */

    public void show()
    {
        Skin.validateThread();
        // Showing does not dispose. dismiss() must be called separately.
        if (dialog != null) dialog.setVisible(true);
    } // show


    /**
     * Applies the dialog settings.
     */

    public void apply()
    {
        Skin.validateThread();
        if (applied) {
            // 0 closes the application, 1 minimizes it
            if (closeRadio.isSelected()) settings.setCloseAction(0);
            else settings.setCloseAction(1);
            // The checkbox means "show this dialog", so the stored flag is its inverse.
            settings.setCloseDialogSuppressed(!showCheckBox.isSelected());
        }
        if (dialog != null) dialog.setVisible(false);
    } // apply


    /**
     * Dismisses the dialog.
     */

    public void dismiss()
    {
        Skin.validateThread();
        if (dialog != null) dialog.dispose();
    } // dismiss


    /**
     * Loads the component.
     *
     * @throws Exception
     *         Thrown on errors.
     */

    void initDialog(final JFrame parentFrame) throws Exception
    {
        dialog = new com.zalrelix.skin.SkinDialog(client.skin, this, parentFrame, "CLOSE_APP", true, null);

        closeRadio = (InstanceRadioButton)dialog.getSkinContentPane().findComponent("CLOSE_APP.close",
                InstanceRadioButton.class, true);
        minimizeRadio = (InstanceRadioButton)dialog.getSkinContentPane().findComponent("CLOSE_APP.minimize",
                InstanceRadioButton.class, true);
        showCheckBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("CLOSE_APP.show",
                InstanceCheckBox.class, true);

        // An action other than 0 or 1 leaves both radios unselected.
        closeRadio.setSelected(settings.getCloseAction() == 0);
        minimizeRadio.setSelected(settings.getCloseAction() == 1);
        showCheckBox.setSelected(!settings.isCloseDialogSuppressed());

        // The two listeners keep the radios exclusive. Selecting one clears the other.
        closeRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent ae)
                {
                    minimizeRadio.setSelected(false);
                }
            });

        minimizeRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent ae)
                {
                    closeRadio.setSelected(false);
                }
            });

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
        if (actionLength > 2 && actions[2].equalsIgnoreCase("apply")) {
            // The flag must be set before apply(), or apply() skips saving the settings.
            applied = true;
            apply();
        }
    } // parseAction
} // CloseAppDialog
