package com.zalrelix.skin;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
* Component equivalent for a Java JTree.
*/
public class ComponentTree extends ComponentTemplate
{
	/** Foreground color used to paint selected tree items. */
	private Color selectForeground = Color.BLACK;
	/** Background color used to paint selected tree items. */
	private Color selectBackground = Color.WHITE;
	/** Expand icon image. */
	private ImageIcon expand = null;
	/** Collapse icon image. */
	private ImageIcon collapse = null;
	/** Open folder icon. */
	private ImageIcon folderOpen = null;
	/** Closed folder icon. */
	private ImageIcon folderClosed = null;

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		// Base template attributes print first. Then come the selection colors as red.green.blue,
		// then each optional image.
		super.output();
	
		// Output tree properties
		System.out.println("\tSelection Foreground: " + 
			selectForeground.getRed() + "." + 
			selectForeground.getGreen() + "." + 
			selectForeground.getBlue());

		System.out.println("\tSelection Background: " + 
			selectBackground.getRed() + "." + 
			selectBackground.getGreen() + "." + 
			selectBackground.getBlue());

		System.out.println("\tExpand Image: " + expand);
		// Each image is optional. A null image prints as "null" and its size lines are skipped.
		if (expand != null)
		{
			System.out.println("\tExpand Image width: " + expand.getIconWidth());
			System.out.println("\tExpand Image height: " + expand.getIconHeight());
		}

		System.out.println("\tCollapse Image: " + collapse);
		if (collapse != null)
		{
			System.out.println("\tCollapse Image width: " + collapse.getIconWidth());
			System.out.println("\tCollapse Image height: " + collapse.getIconHeight());
		}

		System.out.println("\tFolder Open Image: " + folderOpen);
		if (folderOpen != null)
		{
			System.out.println("\tFolder Open Image width: " + folderOpen.getIconWidth());
			System.out.println("\tFolder Open Image height: " + folderOpen.getIconHeight());
		}

		System.out.println("\tFolder Close Image: " + folderClosed);
		if (folderClosed != null)
		{
			System.out.println("\tFolder Close Image width: " + folderClosed.getIconWidth());
			System.out.println("\tFolder Close Image height: " + folderClosed.getIconHeight());
		}
		System.out.println("");
	}

	/**
	* Get the selection foreground color.
	* @return The selection foreground color.
	*/
	public Color getSelectForeground()
	{
		return selectForeground;
	}

	/**
	* Set the selection foreground color.
	* @param selectForeground The selection foreground color.
	*/
	protected void setSelectForeground(Color selectForeground)
	{
		// Stored with no null check. output() reads the RGB parts, so this must stay non-null.
		this.selectForeground = selectForeground;
	}

	/**
	* Get the selection background color.
	* @return The selection background color.
	*/
	public Color getSelectBackground()
	{
		return selectBackground;
	}

	/**
	* Set the selection background color.
	* @param selectBackground The selection background color.
	*/
	protected void setSelectBackground(Color selectBackground)
	{
		this.selectBackground = selectBackground;
	}

	/**
	* Get the expand icon image.
	* @return The expand icon image.
	*/
	public ImageIcon getExpand()
	{
		return expand;
	}

	/**
	* Set the expand icon image.
	* @param data The image file data.
	*/
	protected void setExpand(byte[] data)
	{
		// Null data keeps the previous icon, and the other three image setters work the same way.
		// An icon cannot be cleared through these setters.
		if (data != null)
		{
			expand = Skin.findImage(data);
		}
	}

	/**
	* Get the collapse icon image.
	* @return The collapse icon image.
	*/
	public ImageIcon getCollapse()
	{
		return collapse;
	}

	/**
	* Set the collapse icon image.
	* @param data The image file data.
	*/
	protected void setCollapse(byte[] data)
	{
		if (data != null)
		{
			collapse = Skin.findImage(data);
		}
	}

	/**
	* Get the open folder icon image.
	* @return The open folder icon image.
	*/
	public ImageIcon getFolderOpen()
	{
		return folderOpen;
	}

	/**
	* Set the open folder icon image.
	* @param data The image file data.
	*/
	protected void setFolderOpen(byte[] data)
	{
		if (data != null)
		{
			folderOpen = Skin.findImage(data);
		}
	}

	/**
	* Get the closed folder icon image.
	* @return The closed folder icon image.
	*/
	public ImageIcon getFolderClosed()
	{
		return folderClosed;
	}

	/**
	* Set the closed folder icon image.
	* @param data The image file data.
	*/
	protected void setFolderClosed(byte[] data)
	{
		if (data != null)
		{
			folderClosed = Skin.findImage(data);
		}
	}
}
