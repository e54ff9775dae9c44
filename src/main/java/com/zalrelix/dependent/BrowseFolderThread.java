package com.zalrelix.dependent;

import javax.swing.JFrame;

/** <p>Provides friendly interface for browsing folder and file things. </p>
 * <p> link NativeLink </p>
 */
public final class BrowseFolderThread extends Thread
{
	private NativeLink nativeLink;
	private int ownerHandle;
	private JFrame owner;
	private String title;
	private String initialDir;
	private String result = null;
	private ModalDialogHelper waiter = null;

	public BrowseFolderThread(
		NativeLink nativeLink,
		int ownerHandle,
		JFrame owner,
		String title,
		String initialDir
	)
	{
		this.nativeLink = nativeLink;
		this.ownerHandle = ownerHandle;
		this.owner = owner;
		this.title = title;
		this.initialDir = initialDir;
	}

	public String show()
	{
		// Blocks the caller until run releases the helper after the dialog closes.
		// The helper exists before the thread starts, so a dialog thread that ends at once finds it.
		waiter = new ModalDialogHelper(owner);
		start();
		waiter.block();
		return result;
	}

	private String runBrowseDialog()
	{
		String sReturn;

		try
		{
			// A null initialDir throws here and is caught below, so show then returns null.
			initialDir = initialDir.replace('/', '\\');

			sReturn = nativeLink.nlBrowseForFolder(
				ownerHandle,
				title,
				initialDir
			);

			// Empty means cancelled. The chosen folder comes back with forward slashes.
			if (sReturn.length() < 1)
				return null;
			else
				return sReturn.replace('\\', '/');
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	@Override
	public void run()
	{
		result = runBrowseDialog();
		waiter.release();
	}
}
