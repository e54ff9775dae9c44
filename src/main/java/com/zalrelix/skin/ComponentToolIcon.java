package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentToolIcon definition
*
* This component extends ComponentTemplate so it can reference a base
* image and transition.
*
* The image is a single image which contains multiple frames.
*/
public class ComponentToolIcon extends ComponentTemplate
{
	/** Base image for this icon. */
	private ImageIcon baseImage = null;

	/** number of image frames within base image. */
	private int baseImageCount = 0;

	/** The index of the normal, rollover, pushed and disabled images */
	private int[] imageIndices = { 0, 0, 0, 0 };

	/** The x, y offsets for the pushed image */
	private int[] offsets = { 1, 1 };

	/** The x, y text offsets */
	private int[] textOffsets = { 0, 0 };

	/** The transition */
	private Transition transition = null;

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		super.output();

		// Output image properties
		System.out.println("\tImage: " + baseImage);
		if (baseImage != null)
		{
			System.out.println("\tImage width: " + baseImage.getIconWidth());
			System.out.println("\tImage height: " + baseImage.getIconHeight());
			// The frames share one image, so each frame is the full height divided by the frame
			// count, using integer division. For example, 64 pixels over 4 frames gives 16. The
			// count starts at 0, so it must be set to a positive value before output() runs with
			// an image present.
			System.out.println("\tFrame height: " + baseImage.getIconHeight() / baseImageCount);
		}
		System.out.println("\tImage Frames: " + baseImageCount);
		// These labels follow the array positions: 0 normal, 1 rollover, 2 pushed, 3 disabled.
		System.out.println( "\tImage Indices:" +
			"\n\t\t" + "Normal-" + imageIndices[0] +
			"\n\t\t" + "Rollover-" + imageIndices[1] +
			"\n\t\t" + "Pushed-" + imageIndices[2] +
			"\n\t\t" + "Disabled-" + imageIndices[3]);
		System.out.println("\tSelection offsets: " + offsets[0] + "," + offsets[1]);
		System.out.println("\tText offsets: " + textOffsets[0] + "," + textOffsets[1]);
		System.out.println("");
	}

	/**
	* Get the image's transition.
	* @return The image's transition.
	*/
	public Transition getTransition()
	{
		return transition;
	}

	/**
	* Set the image's transition.
	* @param transition The transition.
	*/
	protected void setTransition(Transition transition)
	{
		this.transition = transition;
	}

	/**
	* Get the base image index for the normal, rollover, pushed or disabled image state.
	* @param index The image state: 0 normal, 1 rollover, 2 pushed, 3 disabled.
	* @return The image index, or -1 for an invalid state.
	*/
	public int getImageIndex(int index)
	{
		// An out-of-range state returns -1 instead of throwing.
		if (index < 0 || index >= imageIndices.length)
		{
			return -1;
		}
		else
		{
			return imageIndices[index];
		}
	}

	/**
	* Set the base image index for the normal, rollover, pushed or disabled image state.
	* @param index The image state: 0 normal, 1 rollover, 2 pushed, 3 disabled.
	* @param value The image index.
	*/
	protected void setImageIndex(int index, int value)
	{
		// An out-of-range state is ignored without any error, and the indices stay unchanged.
		if (index < 0 || index >= imageIndices.length)
		{
			return;
		}
		imageIndices[index] = value;
	}

	/**
	* Get the base image for the icon.
	* @return The base image for the icon.
	*/
	public ImageIcon getBaseImage()
	{
		return baseImage;
	}

	/**
	* Set the base image for the icon.
	* @param data The image file data.
	*/
	protected void setBaseImage(byte[] data)
	{
		// Null data leaves the current image in place, so this setter cannot clear an image once
		// it is set.
		if (data != null)
		{
			baseImage = Skin.findImage(data);
		}
	}

	/**
	* Get the number of frames for the base image.
	* @return The number of frames for the base image.
	*/
	public int getBaseImageCount()
	{
		return baseImageCount;
	}

	/**
	* Set the number of frames for the base image.
	* @param count The number of frames for the base image.
	*/
	protected void setBaseImageCount(int count)
	{
		baseImageCount = count;
	}

	/**
	* Get the offset for the icon which indicates selected position.
	* @param index The dimension index, 0 is the x offset, 1 is the y offset.
	* @return The offset, or -1 for an invalid index.
	*/
	public int getOffset(int index)
	{
		// An index other than 0 (x) or 1 (y) returns -1.
		if (index < 0 || index >= offsets.length)
		{
			return -1;
		}
		else
		{
			return offsets[index];
		}
	}

	/**
	* Set the offset for the icon which indicates selected position.
	* @param index The dimension index, 0 is the x offset, 1 is the y offset.
	* @param value The offset.
	*/
	protected void setOffset(int index, int value)
	{
		// An index other than 0 or 1 is ignored. The offsets default to 1,1.
		if (index < 0 || index >= offsets.length)
		{
			return;
		}
		offsets[index] = value;
	}

	/**
	* Get the text offset for the icon.
	* @param index The dimension index, 0 is the x offset, 1 is the y offset.
	* @return The offset, or -1 for an invalid index.
	*/
	public int getTextOffset(int index)
	{
		if (index < 0 || index >= textOffsets.length)
		{
			return -1;
		}
		else
		{
			return textOffsets[index];
		}
	}

	/**
	* Set the text offset for the icon.
	* @param index The dimension index, 0 is the x offset, 1 is the y offset.
	* @param value The offset.
	*/
	protected void setTextOffset(int index, int value)
	{
		// An index other than 0 or 1 is ignored, and the text offsets stay unchanged.
		if (index < 0 || index >= textOffsets.length)
		{
			return;
		}
		textOffsets[index] = value;
	}
}
