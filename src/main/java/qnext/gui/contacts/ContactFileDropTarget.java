package qnext.gui.contacts;

import com.zalrelix.utility.DnDTools;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import qnext.client.server.QnextServer;

/**
 * Drop target of the account's avatar: the first dropped image file becomes the user's avatar.
 */
public class ContactFileDropTarget extends DropTarget
{
	private QnextServer client;

	public ContactFileDropTarget(QnextServer client)
	{
		this.client = client;
	}

	public void drop(DropTargetDropEvent dtde)
	{
		try
		{
			// AWT wants the drop accepted before its data is read.
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			List files = DnDTools.processDropFiles(dtde);
			boolean imported = false;
			for (int i = 0; files != null && i < files.size() && !imported; i++)
				imported = client.qnextApp.getUserTree().importImageFile((File)files.get(i));
			dtde.dropComplete(imported);
		}
		catch (Exception e)
		{
			dtde.dropComplete(false);
		}
	}
}
