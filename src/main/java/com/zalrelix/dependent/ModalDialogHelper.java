package com.zalrelix.dependent;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Holds the thread that shows a native file dialog until the dialog thread is done. On the event
 * thread events keep being dispatched meanwhile, so the windows still repaint; the native dialog
 * itself is modal to the owner's window.
 */
public final class ModalDialogHelper
{
	private SecondaryLoop loop;

	public ModalDialogHelper(JFrame owner)
	{
		loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
	}

	/**
	 * Returns once release was called; at once when it already was.
	 */
	public void block()
	{
		loop.enter();
	}

	public void release()
	{
		loop.exit();
	}
}
