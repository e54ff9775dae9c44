package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.client.server.PeerThread;

/**
 * holds display data for one peer thread; toString gives the name so lists show it
 */
public class PeerThreadInfo
{
	// variables

	private PeerThread thread;
	private String name;
	private String description;

	/** a number associated with this thread

	@see PeerThreadInfo#getNumber

	*/

	private int number;

	/** the icon shown for this thread

	@see PeerThreadInfo#getIcon

	*/

	private ImageIcon icon;

	// interface

	public PeerThreadInfo
		(PeerThread thread, String name, String description, int n, ImageIcon icon)
	{
		// check if the name is too long and if so, truncate it
		if (name.length() > 32) {
			// names longer than 32 characters keep only their first 32; a null name throws here
			name = name.substring(0, 32);
		}

		// bind the properties of our thread to our object state
		this.name = "";
		this.description = "";
		this.number = 0;
		this.thread = thread;
		this.name = name;
		this.description = description;
		this.number = n;
		this.icon = icon;
	}

	public String toString()
	{
		// return our human readable name
		return this.getName();
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public int getNumber()
	{
		return this.number;
	}

	public PeerThread getThread()
	{
		return this.thread;
	}

	public ImageIcon getIcon()
	{
		return this.icon;
	}
}
