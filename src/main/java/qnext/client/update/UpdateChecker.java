package qnext.client.update;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import qnext.client.dialog.AlertDialog;
import qnext.client.server.QnextServer;

/**
 * Installs the updates found by the start-up check: the tasks download their jars one after the
 * other on this thread, while finish shows a window the user can cancel. When all are in place
 * the application restarts; jars that must be unpacked are listed for the next start.
 */
public class UpdateChecker extends Thread
{
	/** Read by the start-up code, which unpacks the jars it lists. */
	private static final String POST_INSTALL_FILE = "postinst.txt";

	private QnextServer app;
	private List tasks = new ArrayList();
	private volatile boolean aborted = false;
	private volatile boolean done = false;
	private boolean succeeded = false;
	private AlertDialog progress = null;

	public UpdateChecker(QnextServer app)
	{
		setName("Update checker thread");
		this.app = app;
	}

	/**
	 * The UpdateTasks to run; the list may still be filled until start.
	 */
	public void setTaskList(List tasks)
	{
		this.tasks = tasks;
	}

	boolean isAborted()
	{
		return aborted;
	}

	/**
	 * Whether the running jar itself is replaced, so the main window's classes must be loaded
	 * before its file changes.
	 */
	public boolean requiresPreload()
	{
		try {
			File running = new File(app.getJarPath()).getCanonicalFile();
			for (int i = 0; i < tasks.size(); i++)
			{
				UpdateTask task = (UpdateTask)tasks.get(i);
				if (new File(app.getInstallDir() + task.getJar().getPath()).getCanonicalFile().equals(running))
					return true;
			}
		} catch (Exception e) {
			// Without a known jar path nothing can be replaced under the running program.
		}
		return false;
	}

	public void run()
	{
		boolean ok = true;
		ArrayList unpack = new ArrayList();
		for (int i = 0; ok && i < tasks.size() && !aborted; i++)
		{
			UpdateTask task = (UpdateTask)tasks.get(i);
			ok = task.perform(app);
			if (ok && task.needsUnpacking(app))
				unpack.add(task.getJar().getPath());
		}
		// Jars already in place are unpacked at the next start even when a later one failed.
		ok = writePostInstall(unpack) && ok;
		succeeded = ok && !aborted;
		done = true;
		// Closes the progress window, which finish is waiting on.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				if (progress != null)
					progress.hide();
			}
		});
	}

	/**
	 * Adds the jars to unpack to the list the next start reads, %QNEXT% standing for the install
	 * directory.
	 */
	private boolean writePostInstall(List paths)
	{
		if (paths.isEmpty())
			return true;
		try {
			FileWriter writer = new FileWriter(app.getInstallDir() + POST_INSTALL_FILE, true);
			try {
				for (int i = 0; i < paths.size(); i++)
					writer.write("%QNEXT%" + paths.get(i) + "\n");
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Waits for the downloads behind a window whose button cancels them. After a complete update
	 * the application restarts; otherwise the user is told the update failed.
	 */
	public void finish()
	{
		Skin.validateThread();
		String[] cancel = { app.skin.findStringTableEntry("alert.cancel") };
		progress = AlertDialog.createAlert(app, null, null, app.getMainFrame(),
			app.skin.findStringTableEntry("update.progress"), app.skin.findStringTableEntry("update.title"), cancel, 0, true);
		if (!done)
			progress.show();
		// Closed while the downloads still run means the user cancelled.
		if (!done)
			aborted = true;
		progress.dispose();
		try {
			join();
		} catch (InterruptedException e) {
			aborted = true;
		}
		if (succeeded)
		{
			app.clientHandler.applicationRestart();
			return;
		}
		String[] ok = { app.skin.findStringTableEntry("alert.continue") };
		AlertDialog.doAlert(app, Skin.findImage("Common.Warning"), "error", app.getMainFrame(),
			app.skin.findStringTableEntry("update.failed"), app.skin.findStringTableEntry("update.title"), ok, 0);
	}
}
