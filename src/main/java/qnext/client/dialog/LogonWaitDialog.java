package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import qnext.client.account.LogonDialog;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;

/**
 * The LogonWaitDialog class implements a modal logon screen that retries
 * logging on at random intervals until the server gives an answer.
 */
public class LogonWaitDialog implements ApplicationCallback {
	
	/**
	 * The base value in MS to generate the delay between reconnects
	 */
	private static final int BASE_DELAY_MS = 60000;
	
	/**
	 * The range value in MS (added to base to define the delay between retries)
	 */
	private static final int DELAY_RANGE_MS = 120000;
	
	/**
	 * Our server context
	 */
	private QnextServer serverContext = null;
	
	/**
	 * Our skin-based dialog
	 */
	private SkinDialog dialog = null;
	
	/**
	 * Our retry timer
	 */
	private Timer retryTimer = null;

	/**
	 * Our status label
	 */
	private InstanceLabel statusLabel = null;
	
	/**
	 * Our status control
	 */
	private StatusControl statusControl = null;
	
	/**
	 * Whether or not we are in completed state (user can exit the dialog)
	 */
	private boolean completed = false;
	
	/**
	 * Whether the last logon attempt succeeded
	 */
	private boolean logonSucceeded = false;

	/**
	 * The logon service
	 */
	private LogonDialog logonService;

	/**
	 * The account to connect to
	 */
	private Account userSession;

	/**
	 * Constructs the logon test dialog
	 * 
	 * @param logonService Logon service
	 * @param userSession User session				
	 * @param serverContext Server context
	 */
	public LogonWaitDialog(LogonDialog logonService, Account userSession,
			QnextServer serverContext) {
		super();
		Skin.validateThread();
		this.logonService = logonService;
		this.userSession = userSession;
		this.serverContext = serverContext;
		try {
			createDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether this dialog is in completed state
	 * 
	 * @return True if dialog is in completed state
	 */
	public boolean isCompleted() {
		return this.completed;
	}
	
	/**
	 * Returns whether this dialog was closed after the attempt for connection
	 * was a success. 
	 * 
	 * @return True if the connection was a success
	 */
	public boolean isLogonSucceeded() {
		return this.logonSucceeded;
	}
	
	/**
	 * Shows the modal wait dialog, blocking the thread until it is closed.
	 */
	public void showDialog() {
		Skin.validateThread();
		if (dialog != null) {
			// The timer is started before setVisible because the modal setVisible call blocks
			// until the dialog is hidden. The dialog is disposed once it returns.
			this.startRetryTimer();
			dialog.setVisible(true);
			dialog.dispose();
		}
	}
	
	/**
	 * Hides the dialog via SWOP
	 */
	private synchronized void hideDialog() {
		Skin.validateThread();
		
		// The timer is stopped and cleared first so that no pending retry fires after the dialog
		// has been hidden.
		if (retryTimer != null) {
			retryTimer.stop();
			retryTimer = null;
		}
		
		if (dialog != null) {
			new SWOP(0, dialog, Boolean.FALSE, true).go();
		}
	}
	
	/**
	 * Closes the dialog, freeing up all resources
	 */
	public void closeDialog() {
		Skin.validateThread();
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/**
	 * Starts the retry timer
	 */
	private synchronized void startRetryTimer() {
		
		AbstractAction retryAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				runLogonTest();
			}
		};

		// NB - everything's in MS
		int delay					=	(int)(BASE_DELAY_MS + (Math.random() * DELAY_RANGE_MS));
		// The delay is drawn again for every attempt: 60000 ms plus up to 120000 ms, so one to
		// three minutes. For example, Math.random() returning 0.5 gives 60000 + 60000 = 120000 ms.
		// The cast truncates the fraction, and the sum always stays below 180000, well inside int
		// range.
		retryTimer 					=	new Timer(delay, retryAction);
		// Each timer fires once. The next attempt is scheduled only from onLogonResult after a
		// -2039 answer, so two logon tests never run at the same time.
		retryTimer.setRepeats(false);
		retryTimer.start();
	}
	
	/**
	 * Runs the logon test
	 */
	private synchronized void runLogonTest() {
		// A timer that fires after the dialog has been hidden starts no attempt.
		if (dialog.isVisible()) {
			(new LogonTestThread()).start();
		}
	}
	
	/**
	 * Called when the logon test returns. A result of -2039 means the
	 * client could not connect to the server, so another retry is scheduled.
	 * Any other result completes the dialog; 1 means we logged on.
	 */
	private synchronized void onLogonResult(final int result) {
		Skin.validateThread();

		// A result that arrives after the dialog was hidden is ignored and schedules no further
		// retry.
		if (dialog.isVisible()) {
			if (result != -2039) {
				// Only 1 counts as success. Every other code except -2039 still completes the
				// dialog, with logonSucceeded left false.
				this.logonSucceeded = (result == 1) ? true : false;
				this.completed = true;
				this.hideDialog();
			} else {
				this.startRetryTimer();
			}
		}
	}
	
	/**
	 * Creates the dialog
	 */
	private void createDialog() throws Exception {
		dialog 						=	new SkinDialog(
											serverContext.skin, 
											this, 
											serverContext.getMainFrame(), 
											"WAIT_LOGON",
											true,
											null
											);
	
		// Basic things
		statusLabel					=	(InstanceLabel)dialog.getSkinContentPane().
											findComponent(
													"Status", 
													InstanceLabel.class
													);

		if (statusLabel != null) {
			statusControl			=	new StatusControl(statusLabel);
			Color errorColor		=	this.serverContext.skin.resolveColor("Status.Error.Color", new Color(0x80, 0x00, 0x00));
			statusControl.registerIdentity(2, "error", errorColor);
			statusControl.setStatus(this.serverContext.skin.findStringTableEntry("noconnect.monitoring"));
		}
	}
	
	/**
	 * Parses the action
	 */
	public synchronized void parseAction(InstanceQuery query, String[] actionParts, int actionIndex) {
		Skin.validateThread();
	
		if (!dialog.isVisible()) {
			// Ignore anything not visible
			return;
		}
	}

	/**
	 * Logon test thread
	 */
	private class LogonTestThread extends Thread {
		
		/**
		 * Constructs the op
		 */
		private LogonTestThread() {
			super();
			setName("Logon test worker thread");
		}
		
		/**
		 * run method
		 */
		public void run() {
			try {
				statusControl.setStatus(serverContext.skin.findStringTableEntry("waitlogon.connecting"));
				final int result = logonService.logon(userSession, userSession.getPassword());
				// The result is handed to the event thread, where onLogonResult calls
				// validateThread. invokeAndWait holds the worker until it has been handled, so the
				// status set in finally comes after it.
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						onLogonResult(result);
					}
				});
			} finally {
				statusControl.setStatus(serverContext.skin.findStringTableEntry("waitlogon.monitoring"));
			}
		}

	}
	
}
