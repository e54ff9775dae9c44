/*
 * Shows a skinned modal dialog whose combo box offers shutdown, restart or restart-only, with a
 * description label kept in step with the selection. The skin calls parseAction when a dialog
 * command fires; an "ok" command marks the dialog confirmed, and performSelectedAction hides it
 * and carries out the action matching the combo's selected index.
 */
package qnext.client;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import qnext.client.server.QnextServer;
import qnext.services.api.SkinAPI;

public class ShutdownDialog implements ApplicationCallback
{
	//
	// Action.
	//
	private static final int SHUTDOWN_ACTION = 0;
	/**
	 * These values are compared with the combo's selected index, so their order must match the
	 * order of the combo items in the skin.
	 */
	private static final int RESTART_ACTION = 1;
	private static final int RESTART_ONLY_ACTION = 2;

	//
	// References.
	//
	private QnextServer context = null;
	private SkinDialog dialog = null;
	private SkinAPI api = null;
	private InstanceComboBox actionCombo = null;
	private InstanceLabel descriptionLabel = null;
	//
	// Other members.
	//
	public boolean confirmed = false;

	/**
	* constructor
	*/
	public ShutdownDialog(QnextServer context, JFrame parent)
	{
		this.context = context;
		api = new SkinAPI(context);

		try
		{
			// If building fails the error is printed and dialog may stay null, in which case show
			// does nothing.
			buildDialog(parent);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	public void show()
	{
		if (dialog != null)
		{
			dialog.setVisible(true);
		}
	}
	public void performSelectedAction()
	{
		if (dialog != null)
		{
			dialog.setVisible(false);
		}
		if (confirmed)
		{
			// Nothing happens unless confirmed is true, so closing the dialog any other way leaves
			// the client running.
			int action = actionCombo.getFrameItemSelected(0);
			switch(action)
			{
				case SHUTDOWN_ACTION:
				{
					context.qnextApp.setShutDown();
					// The application is marked as shutting down first, then WINDOW_CLOSING is
					// sent to the main frame so its own close handling runs.
					context.getMainFrame().dispatchEvent(new WindowEvent(context.getMainFrame(), WindowEvent.WINDOW_CLOSING));
					break;
				}
				case RESTART_ACTION:
				{
					// Unlike the restart-only choice, this clears the pending-restart flag before
					// restarting.
					context.getAccountManager().
						getUserSettings().setRestartPending(false);
					context.clientHandler.applicationRestart();
					break;
				}
				case RESTART_ONLY_ACTION:
				{
					context.clientHandler.applicationRestart();
					break;
				}
			}
		}
	}
	public void disposeDialog()
	{
		if (dialog != null)
		{
			dialog.dispose();
		}
	}

	/**
	* updates the action description for the selected action
	*/
	private void updateDescription()
	{
		int action = actionCombo.getFrameItemSelected(0);
		// The key is built from the selected index, so index 1 reads "shutdown.Description.1"; %1
		// in the entry is then replaced with the user name.
		String sTableEntry = context.skin.findStringTableEntry("shutdown.Description." + action);
		String description = Toolbox.replaceAll(sTableEntry, "%1", context.getAccountManager().getUserSettings().getUserName());
		descriptionLabel.setText(description);

		dialog.getSkinContentPane();
		// The window is resized to fit the new description text.
		SkinWindow.updateSizedWindow(dialog, true, true);
	}
	/**
	* dialog creation
	*/

	void buildDialog(JFrame parent) throws Exception
	{
		dialog = new SkinDialog(context.skin, this, parent, "SHUTDOWN", true, null);
		actionCombo = (InstanceComboBox)dialog.getSkinContentPane().findComponent("SHUTDOWN.action", InstanceComboBox.class, true);
		descriptionLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("SHUTDOWN.description", InstanceLabel.class, true);
		for (int i = 0; i < actionCombo.getItemCount(); ++i)
		{
			try
			{
				FrameItem actionItem = (FrameItem)actionCombo.getItemAt(i);
				// Labels have %1 replaced with the user name once here; an item that fails is left
				// as it was.
				actionItem.setLabel(Toolbox.replaceAll(actionItem.getLabel(), "%1", context.getAccountManager().getUserSettings().getUserName()));
			}
			catch (Throwable x)
			{
			}
		}

		actionCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				updateDescription();
			}
		});

		// Sets the description for the initial selection before any change event fires.
		updateDescription();
	}

	/**
	* overrides ApplicationCallback functions
	*/
	public void parseAction(InstanceQuery query, String[] sa, int size)
	{
		// The command word is read from sa[2], so shorter arrays are ignored; any command other
		// than "ok" leaves confirmed false and does nothing.
		if (size > 2)
		{
			String command = sa[2];
			if (command.equalsIgnoreCase("ok"))
			{
				confirmed = true;
				performSelectedAction();
			}
		}
	}
}
