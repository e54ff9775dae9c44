package com.zalrelix.dependent;

import javax.swing.JFrame;

/** <p>Provides friendly interface for saving files </p>
 * <p> link NativeLink </p>
 */

public final class SaveFileThread extends Thread
{
	private NativeLink nativeLink;
	private int ownerHandle;
	private JFrame owner;
	private String title;
	private String defaultDir;
	private String defaultName;
	private String filters[];
	private int filterIndex;
	private String result = null;

	/**
	 * Assigned in show and released in run, so this thread signals the blocked caller.
	 */
	private ModalDialogHelper waiter = null;
	
	public SaveFileThread(
		NativeLink nativeLink,
		int ownerHandle,
		JFrame owner,
		String title,
		String defaultDir,
		String defaultName,
		String filters[],
		int filterIndex
	)
	{
		this.nativeLink = nativeLink;
		this.ownerHandle = ownerHandle;
		this.owner = owner;
		this.title = title;
		this.defaultDir = defaultDir;
		this.defaultName = defaultName;
		this.filters = filters;
		this.filterIndex = filterIndex;
	}

	/** Show Save file dialog in a different thread. */
	public String show()
	{
		// The dialog runs on this thread while the caller blocks on the helper; result is read
		// only after release.
		// The helper exists before the thread starts, so a dialog thread that ends at once finds it.
		waiter = new ModalDialogHelper(owner);
		start();
		waiter.block();
		return result;
	}

	private String runSaveDialog()
	{
		String sFilter;
		String result;
		int i;


		// Each filter is followed by a tab, and two more tabs end the list: {"A","B"} gives
		// "A\tB\t\t\t".
		sFilter = "";
		for (i = 0; i < filters.length; i++)
			sFilter += filters[i] + "\t";
		sFilter += "\t\t";

		if (defaultDir == null)
			defaultDir = "";

		if (defaultName == null)
			defaultName = "";

		// The native call takes backslash separators; the returned path is converted back to
		// forward slashes.
		defaultDir = defaultDir.replace('/', '\\');

		try
		{
			result = nativeLink.nlGetSaveFileName(
				ownerHandle,
				title,
				defaultDir,
				defaultName,
				sFilter,
				filterIndex
			);

			// An empty result means the dialog was cancelled. Both that and any Throwable give
			// null.
			if (result.length() < 1)
				return null;
			else
				return result.replace('\\', '/');
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	@Override
	public void run()
	{
		result = runSaveDialog();
		waiter.release();
	}
}
