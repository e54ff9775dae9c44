/*
 * Callback for a selected object and for expand or collapse toggles.
 */
package qnext.gui.contacts;

public interface ContactCallback
{
	void onSelect(Object object);

	void onToggle(boolean expanded);
}
