package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentButton definition
*
* The base image is a vertical strip of equal frames; the image index of each state picks the
* frame drawn. With stretching on, the frame is drawn in nine slices cut by the edge clip.
*/
public class ComponentButton extends ComponentTemplate
{
	/** Base image: a vertical strip of frames. */
	private ImageIcon baseImage = null;

	/** Number of frames within the base image. */
	private int baseImageCount = 1;

	/** Frame index of the normal, rollover, pushed, disabled and default states; -1 is none. */
	private int[] imageIndices = { 0, 0, 0, 0, -1 };

	/** Left, top, right and bottom edges kept unscaled when stretching. */
	private int[] edgeClip = { 0, 0, 0, 0 };

	/** The x, y offsets of the content while pushed. */
	private int[] offsets = { 1, 1 };

	/** Draw in nine slices rather than scaling the whole frame. */
	private boolean stretched = false;

	/** Whether buttons of this template may become the default button. */
	private boolean defaultEnabled = false;

	/** Image drawn before the text of a default button, a vertical strip of frames. */
	private ImageIcon defaultImage = null;

	/** Number of frames within the default image. */
	private int defaultImageCount = 1;

	/** Default image frame of the normal, rollover, pushed and disabled states. */
	private int[] defaultImageIndices = { 0, 0, 0, 0 };

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		System.out.println("\tImage Frames: " + baseImageCount);
		System.out.println("\tImage Indices: " + imageIndices[0] + "," + imageIndices[1] + "," + imageIndices[2] + "," + imageIndices[3] + "," + imageIndices[4]);
		System.out.println("\tEdge Clip: " + edgeClip[0] + "," + edgeClip[1] + "," + edgeClip[2] + "," + edgeClip[3]);
		System.out.println("\tSelection offsets: " + offsets[0] + "," + offsets[1]);
		System.out.println("\tStretched: " + stretched);
		System.out.println("\tDefault Enabled: " + defaultEnabled);
		System.out.println("\tDefault Image: " + defaultImage);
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

	/**
	* @param index 0 normal, 1 rollover, 2 pushed, 3 disabled, 4 default.
	* @return The frame index, or -1 for an invalid state or none.
	*/
	public int getImageIndex(int index)
	{
		if (index < 0 || index >= imageIndices.length)
		{
			return -1;
		}
		return imageIndices[index];
	}

	protected void setImageIndex(int index, int value)
	{
		if (index >= 0 && index < imageIndices.length)
		{
			imageIndices[index] = value;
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

	/**
	* @param index 0 is the x offset, 1 the y offset.
	* @return The offset, or -1 for an invalid index.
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

	public boolean isStretched()
	{
		return stretched;
	}

	protected void setStretched(boolean stretched)
	{
		this.stretched = stretched;
	}

	public boolean getDefaultEnabled()
	{
		return defaultEnabled;
	}

	protected void setDefaultEnabled(boolean defaultEnabled)
	{
		this.defaultEnabled = defaultEnabled;
	}

	public ImageIcon getDefaultImage()
	{
		return defaultImage;
	}

	protected void setDefaultImage(byte[] data)
	{
		if (data != null)
		{
			defaultImage = Skin.findImage(data);
		}
	}

	public int getDefaultImageCount()
	{
		return defaultImageCount;
	}

	protected void setDefaultImageCount(int count)
	{
		defaultImageCount = Math.max(1, count);
	}

	/**
	* @param index 0 normal, 1 rollover, 2 pushed, 3 disabled.
	* @return The frame index, or -1 for an invalid state.
	*/
	public int getDefaultImageIndex(int index)
	{
		if (index < 0 || index >= defaultImageIndices.length)
		{
			return -1;
		}
		return defaultImageIndices[index];
	}

	protected void setDefaultImageIndex(int index, int value)
	{
		if (index >= 0 && index < defaultImageIndices.length)
		{
			defaultImageIndices[index] = value;
		}
	}
}
