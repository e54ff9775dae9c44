package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentCheckBox definition, used by check boxes and radio buttons.
*
* The base image is a vertical strip of frames. The image index of each state picks the frame:
* 0 selected, 1 unused, 2 unselected, 3 disabled and selected, 4 disabled.
*/
public class ComponentCheckBox extends ComponentTemplate
{
	/** Base image: a vertical strip of frames. */
	private ImageIcon baseImage = null;

	/** Number of frames within the base image. */
	private int baseImageCount = 1;

	/** Frame index of each state. */
	private int[] imageIndices = { 0, 0, 0, 0, 0 };

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		System.out.println("\tImage Frames: " + baseImageCount);
		System.out.println("\tImage Indices: " + imageIndices[0] + "," + imageIndices[1] + "," + imageIndices[2] + "," + imageIndices[3] + "," + imageIndices[4]);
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
	* @return The frame index of a state, or -1 for an invalid state.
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
}
