package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* A named border from the skin file: an image drawn in nine slices around a component. The edge
* clip gives the left, top, right and bottom widths of the image kept unscaled, which are also the
* border insets.
*/
public class FrameBorder
{
	private String name = "";

	/** Border image. */
	private ImageIcon image = null;

	/** Left, top, right and bottom edges. */
	private int[] edgeClip = { 0, 0, 0, 0 };

	public void output()
	{
		System.out.println("\tBorder: " + name);
		System.out.println("\tImage: " + image);
		System.out.println("\tEdge Clip: " + edgeClip[0] + "," + edgeClip[1] + "," + edgeClip[2] + "," + edgeClip[3]);
		System.out.println("");
	}

	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	public ImageIcon getImage()
	{
		return image;
	}

	/**
	* Null data keeps the current image.
	*/
	protected void setImage(byte[] data)
	{
		if (data != null)
		{
			image = Skin.findImage(data);
		}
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
}
