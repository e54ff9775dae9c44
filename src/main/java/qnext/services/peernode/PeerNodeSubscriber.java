/*
 * Describes a contact supplied from outside: its name, group, online and known flags, state code,
 * icon, text and tooltip, and the ClientSubscriber that owns it.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

public interface PeerNodeSubscriber
{
	public String getDisplayName();

	public void setDisplayName(String name);

	public boolean isOnline();

	public boolean isKnown();

	public ImageIcon getStateIcon();

	public String getStateString();

	public String getToolTip();

	public String getLocalGroup();

	public void setLocalGroup(String group);

	public ClientSubscriber getClient();

	public String getIdentifier();

	public int getState();
}
