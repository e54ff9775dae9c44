package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.server.QnextServer;

/**
 * Countdown dialog that restarts the application after 30 seconds, or at once on "ok".
 */
public class RestartDialog implements ApplicationCallback {
	private QnextServer client = null;
	private SkinDialog dialog = null;
	private InstanceLabel reasonLabel = null;
	private InstanceLabel timeLabel = null;
	/**
	 * Static, so after any instance starts a countdown, showReason on every instance returns
	 * early.
	 */
	private static boolean restartScheduled = false;
	private Timer countdownTimer = null;
	private int secondsLeft = 30;
	private boolean allowLater;

	public RestartDialog(QnextServer client, boolean allowLater) {
		super();
		Skin.validateThread();

		this.client = client;
		this.allowLater = allowLater;

		/*
		 * Build the dialog.
		 */
		try {
			buildDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * Add a frame adapter so we can shutoff the timer.
		 */
		this.dialog.addSkinFrameListener(new SkinFrameAdapter() {
			// Hiding is refused unless a later restart is allowed.
			@Override public boolean windowHide() {
				return RestartDialog.this.allowLater;
			}

			// Nulling the timer makes any tick already queued return without counting.
			@Override public void windowHidden() {
				RestartDialog.this.countdownTimer.stop();
				RestartDialog.this.countdownTimer = null;
			}
		});
	}

	public void showReason(String reason) {
		Skin.validateThread();

		// Don't allow us to set the restart timer more than once.
		// This could be restart required while waiting for
		// restart required.
		if (restartScheduled)
			return;
		restartScheduled = true;

		// Set the reason text.
		this.reasonLabel.setText(reason);

		// Resize since text may be longer than allowed for.
		this.dialog.autoSize();

		// Start the timer.
		AbstractAction doTick = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (RestartDialog.this.countdownTimer == null)
					return;

				// Counts 30 down to 0, one per second. The restart runs only on the tick that
				// reaches 0, since later ticks fail the check above.
				if (RestartDialog.this.secondsLeft > 0) {
					RestartDialog.this.secondsLeft--;
					updateTimeLabel();
					if (RestartDialog.this.secondsLeft == 0)
						restartApplication();
				}
			}
		};

		this.countdownTimer = new Timer(1000, doTick);
		this.countdownTimer.start();

		// Show the dialog if available.
		if (this.dialog != null) {
			this.dialog.setVisible(true);
			this.dialog.toFront();
		}
	}

	private void restartApplication() {
		// Prevent its asking us to change account.
		this.client.getAccountManager().getCurrentAccount().setPasswordEncrypted(true);
		this.dialog.setVisible(false);
		this.client.clientHandler.applicationRestart();
	}

	private void updateTimeLabel() {
		// Show the time left.
		String text = Toolbox.replaceAll(this.client.skin.findStringTableEntry("restart.Time"), "%1", Integer.toString(this.secondsLeft));
		this.timeLabel.setText(text);
	}

	/**
	 * Components are looked up with the flag set to true. The time label starts out showing 30
	 * seconds.
	 */
	private void buildDialog() throws Exception {
		// Create the root dialog.
		this.dialog = new SkinDialog(this.client.skin, this, this.client.getMainFrame(), "RESTART", false, null);

		// Retrieve control templates.
		this.reasonLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("RESTART.reason", InstanceLabel.class, true);
		this.timeLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("RESTART.time", InstanceLabel.class, true);
		InstanceButton laterButton = (InstanceButton) this.dialog.getSkinContentPane().findComponent("RESTART.later", InstanceButton.class, true);
		laterButton.setEnabled(this.allowLater);
		updateTimeLabel();
	}

	public void parseAction(InstanceQuery src, String[] tokens, int index) {
		Skin.validateThread();

		if (index > 2) {
			if (tokens[2].equalsIgnoreCase("ok"))
				restartApplication();
		}
	}
}
