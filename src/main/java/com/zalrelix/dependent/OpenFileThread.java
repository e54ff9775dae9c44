package com.zalrelix.dependent;

import java.util.StringTokenizer;

import javax.swing.JFrame;

/** <p>Provides friendly interface for browsing folder and file things. </p>
 * <p> link NativeLink </p>
 */

public final class OpenFileThread extends Thread
{
	private NativeLink nativeLink;
	private int ownerHandle;
	private JFrame owner;
	private String title;
	private String defaultDir;
	private String defaultName;
	private String filters[];
	private int filterIndex;
	private boolean multiSelect;
	private boolean selectFolders;
	private String selectedFiles[] = null;

	private ModalDialogHelper waiter = null;
	
	public OpenFileThread(
		NativeLink nativeLink,
		int ownerHandle,
		JFrame owner,
		String title,
		String defaultDir,
		String defaultName,
		String filters[],
		int filterIndex,
		boolean multiSelect,
		boolean selectFolders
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
		this.multiSelect = multiSelect;
		this.selectFolders = selectFolders;
	}

	/** Show Open file dialog in a different thread. */
	public String[] show()
	{
		// The helper exists before the thread starts, so a dialog thread that ends at once finds it.
		waiter = new ModalDialogHelper(owner);
		start();
		waiter.block();
		return selectedFiles;
	}

	/**
	 * Returns null on cancel or on any error. A single token is one full path. Otherwise the first
	 * token is a directory and the rest are names inside it.
	 */
	private String[] runOpenDialog()
	{
		String sFilter;
		String result;
		int i;

		sFilter = "";
		for (i = 0; i < filters.length; i++)
			sFilter += filters[i] + "\t";
		// {"A","B"} gives "A\tB\t\t\t"; the list ends in two extra tabs.
		sFilter += "\t\t";

		if (defaultDir == null)
			defaultDir = "";

		if (defaultName == null)
			defaultName = "";

		// The native call takes backslashes; every returned path is converted back to forward
		// slashes.
		defaultDir = defaultDir.replace('/', '\\');

		try
		{
			result = nativeLink.nlGetOpenFileName(
				ownerHandle,
				title,
				defaultDir,
				defaultName,
				sFilter,
				filterIndex,
				multiSelect,
				selectFolders
			);

			if (result.length() < 1)
				return null;

			// StringTokenizer skips empty tokens, so repeated tabs yield no empty names.
			StringTokenizer st = new StringTokenizer(result, "\t");

			if (st.countTokens() == 1)
			{
				String fileName[] = new String[1];
				fileName[0] = st.nextToken().replace('\\', '/');
				return fileName;
			}
			else
			{
				// Multiple selection: the first token is the directory, the rest are file names.
				String fileNames[] = new String[st.countTokens() - 1];
				String fileDir = "";
				String token;

				if (fileNames.length < 1)
					return null;

				fileDir = st.nextToken().replace('\\', '/');
				// Ensures exactly one separator: tokens "dir", "a", "b" give "dir/a" and "dir/b".
				if (!fileDir.endsWith("/"))
					fileDir += "/";

				for (i = 0; i < fileNames.length; i++)
				{
					token = st.nextToken().replace('\\', '/');
					fileNames[i] = fileDir + token;
				}

				return fileNames;
			}
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	@Override
	public void run()
	{
		// Released only after selectedFiles is set, so show returns the final value.
		selectedFiles = runOpenDialog();
		waiter.release();
	}
}
