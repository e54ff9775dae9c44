package qnext.gui.contacts;

import javax.swing.event.TreeModelEvent;

/**
 * A tree model event held back while a row is edited, with its kind: 0 changed, 1 structure,
 * 2 inserted, 3 removed.
 */
public class ContactTreeEvent
{
	public TreeModelEvent event;
	public int type;

	public ContactTreeEvent(TreeModelEvent event, int type)
	{
		this.event = event;
		this.type = type;
	}
}
