package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.ImageIcon;

/**
* ComponentComboBox definition
*
* The base image is a vertical strip of frames for the normal, rollover, popup and disabled
* states. Its left edge (edge clip 0) is drawn behind the editor and the rest is the drop button.
*/
public class ComponentComboBox extends ComponentTemplate
{
	/** Base image: a vertical strip of frames. */
	private ImageIcon baseImage = null;

	/** Number of frames within the base image. */
	private int baseImageCount = 1;

	/** Frame index of the normal, rollover, popup and disabled states. */
	private int[] imageIndices = { 0, 0, 0, 0 };

	/** Left, top, right and bottom edges kept unscaled. */
	private int[] edgeClip = { 0, 0, 0, 0 };

	/** Margins around the drop-down list. */
	private Insets dropMargins = new Insets(0, 0, 0, 0);

	/** Stretch the drop button to the editor height. */
	private boolean buttonStretched = false;

	/** Colours of the selected list entry. */
	private Color selectForeground = Color.WHITE;
	private Color selectBackground = Color.BLUE;

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tImage: " + baseImage);
		System.out.println("\tImage Frames: " + baseImageCount);
		System.out.println("\tEdge Clip: " + edgeClip[0] + "," + edgeClip[1] + "," + edgeClip[2] + "," + edgeClip[3]);
		System.out.println("\tDrop Margins: " + dropMargins);
		System.out.println("\tButton Stretched: " + buttonStretched);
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
	* Text margins of the editor; the template's attribute margins.
	*/
	public Insets getMargins()
	{
		return getAttributes().getMargins();
	}

	/**
	* Returned live, so the skin parser sets it in place.
	*/
	public Insets getDropMargins()
	{
		return dropMargins;
	}

	public boolean getButtonStretched()
	{
		return buttonStretched;
	}

	protected void setButtonStretched(boolean buttonStretched)
	{
		this.buttonStretched = buttonStretched;
	}

	public Color getSelectForeground()
	{
		return selectForeground;
	}

	protected void setSelectForeground(Color color)
	{
		selectForeground = color;
	}

	public Color getSelectBackground()
	{
		return selectBackground;
	}

	protected void setSelectBackground(Color color)
	{
		selectBackground = color;
	}
}
