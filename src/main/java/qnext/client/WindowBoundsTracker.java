/*
 * Saves the main window's bounds into the account's user settings whenever it is moved or resized,
 * together with a collapsed flag stored as 1 or 0, but only while the window is in the
 * WINDOW_NORMAL state.
 */
package qnext.client;

import com.zalrelix.skin.SkinFrame;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import qnext.client.server.QnextServer;

public class WindowBoundsTracker
{
	public WindowBoundsTracker(final QnextServer context, final Qnext window)
	{
		window.addComponentListener(new ComponentAdapter()
		{
			public void componentMoved(ComponentEvent ie)
			{
				// In any other window state, the last stored bounds are left as they are.
				if (window.getWindowState() == SkinFrame.WINDOW_NORMAL)
				{
					boolean collapsed = window.isCollapsed();
					context.getAccountManager().
						getUserSettings().setBounds(
							window.getBounds(), 
							collapsed ? 1 : 0);
				}
			}
			// Same check and save as componentMoved.
			public void componentResized(ComponentEvent ie)
			{
				if (window.getWindowState() == SkinFrame.WINDOW_NORMAL)
				{
					boolean collapsed = window.isCollapsed();
					context.getAccountManager().
						getUserSettings().setBounds(
							window.getBounds(), 
							collapsed ? 1 : 0);
				}
			}
		});
	}
}
