package qnext.gui.contacts;

/**
 * User object of the fixed label rows of the contact views (Online, Offline, Visitors, ...).
 * Type 1 is a label row that is drawn and clicked like a group; type 2 is a hidden root.
 */
public class ContactGroupType
{
	private String name;
	private int type;

	public ContactGroupType(String name, int type)
	{
		this.name = name;
		this.type = type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The row text and the sort key are the name.
	 */
	public String toString()
	{
		return name;
	}
}
