package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentContainer definition
*
* A panel painted with a base image, scaled whole or, when an edge clip is set, in nine slices.
*/
public class ComponentContainer extends ComponentTemplate
{
	/** Base image. */
	private ImageIcon baseImage = null;

	/** Left, top, right and bottom edges kept unscaled. */
	private int[] edgeClip = { 0, 0, 0, 0 };

	/** Set once any edge clip is given. */
	private boolean edgeClipEnabled = false;

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		System.out.println("\tEdge Clip: " + edgeClip[0] + "," + edgeClip[1] + "," + edgeClip[2] + "," + edgeClip[3]);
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

	public int[] getEdgeClip()
	{
		return edgeClip;
	}

	protected void setEdgeClip(int index, int value)
	{
		if (index >= 0 && index < edgeClip.length)
		{
			edgeClip[index] = value;
			edgeClipEnabled = true;
		}
	}

	public boolean useEdgeClip()
	{
		return edgeClipEnabled;
	}
}
