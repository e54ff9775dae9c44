package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentTab definition
*
* The base image is a vertical strip of tab frames (normal, rollover, selected, disabled, and the
* same again for bottom placement), drawn in three parts cut by the edge clip.
*/
public class ComponentTab extends ComponentTemplate
{
	/** Base image: a vertical strip of frames. */
	private ImageIcon baseImage = null;

	/** Number of frames within the base image. */
	private int baseImageCount = 1;

	/** Left, top, right and bottom edges kept unscaled. */
	private int[] edgeClip = { 0, 0, 0, 0 };

	/** The x, y offsets of the text of the selected tab. */
	private int[] offsets = { 0, 0 };

	/** The x, y offsets of the tab images. */
	private int[] tabOffsets = { 0, 0 };

	/** Left inset of the first tab. */
	private int shift = 0;

	/** FrameBorder name of the tab content area. */
	private String border = null;

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		System.out.println("\tImage Frames: " + baseImageCount);
		System.out.println("\tEdge Clip: " + edgeClip[0] + "," + edgeClip[1] + "," + edgeClip[2] + "," + edgeClip[3]);
		System.out.println("\tShift: " + shift);
		System.out.println("\tTab Border: " + border);
		System.out.println("");
	}

	public ImageIcon getBaseImage()
	{
		return baseImage;
	}

	/**
	* Null data keeps the current image.
	*/
	protected void setBaseImage(byte[] data)
	{
		if (data != null)
		{
			baseImage = Skin.findImage(data);
		}
	}

	public int getBaseImageCount()
	{
		return baseImageCount;
	}

	protected void setBaseImageCount(int count)
	{
		baseImageCount = Math.max(1, count);
	}

	public int[] getEdgeClip()
	{
		return edgeClip;
	}

	protected void setEdgeClip(int index, int value)
	{
		if (index >= 0 && index < edgeClip.length)
		{
			edgeClip[index] = value;
		}
	}

	/**
	* @return The x (0) or y (1) text offset, or -1 for an invalid index.
	*/
	public int getOffset(int index)
	{
		if (index < 0 || index >= offsets.length)
		{
			return -1;
		}
		return offsets[index];
	}

	protected void setOffset(int index, int value)
	{
		if (index >= 0 && index < offsets.length)
		{
			offsets[index] = value;
		}
	}

	/**
	* @return The x (0) or y (1) image offset, or -1 for an invalid index.
	*/
	public int getTabOffset(int index)
	{
		if (index < 0 || index >= tabOffsets.length)
		{
			return -1;
		}
		return tabOffsets[index];
	}

	protected void setTabOffset(int index, int value)
	{
		if (index >= 0 && index < tabOffsets.length)
		{
			tabOffsets[index] = value;
		}
	}

	public int getShift()
	{
		return shift;
	}

	protected void setShift(int shift)
	{
		this.shift = shift;
	}

	/**
	* The tab's own border; null falls back to the attribute border.
	*/
	public String getBorder()
	{
		return (border != null) ? border : getAttributes().getBorder();
	}

	protected void setBorder(String border)
	{
		this.border = border;
	}
}
