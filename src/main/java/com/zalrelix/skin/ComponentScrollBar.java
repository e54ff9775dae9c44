package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
* ComponentScrollBar definition
*
* Names the ComponentButton templates of the arrow buttons and thumbs, and gives the track image
* of each orientation: a vertical strip of frames shown in turn with a delay, drawn in nine slices
* cut by the edge clip.
*/
public class ComponentScrollBar extends ComponentTemplate
{
	/** ComponentButton template names. */
	private String up = null;
	private String down = null;
	private String left = null;
	private String right = null;
	private String verticalThumb = null;
	private String horizontalThumb = null;

	/** Track images. */
	private ImageIcon verticalImage = null;
	private ImageIcon horizontalImage = null;

	/** Milliseconds between track frames. */
	private int verticalDelay = 1000;
	private int horizontalDelay = 1000;

	/** Number of frames in the track images. */
	private int verticalFrames = 1;
	private int horizontalFrames = 1;

	/** Left, top, right and bottom edges of the track images kept unscaled. */
	private int[] verticalEdgeClip = { 0, 0, 0, 0 };
	private int[] horizontalEdgeClip = { 0, 0, 0, 0 };

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tButtons: " + up + "," + down + "," + left + "," + right);
		System.out.println("\tThumbs: " + verticalThumb + "," + horizontalThumb);
		System.out.println("\tVertical Image: " + verticalImage + " Frames: " + verticalFrames);
		System.out.println("\tHorizontal Image: " + horizontalImage + " Frames: " + horizontalFrames);
		System.out.println("");
	}

	public String getUp()
	{
		return up;
	}

	protected void setUp(String up)
	{
		this.up = up;
	}

	public String getDown()
	{
		return down;
	}

	protected void setDown(String down)
	{
		this.down = down;
	}

	public String getLeft()
	{
		return left;
	}

	protected void setLeft(String left)
	{
		this.left = left;
	}

	public String getRight()
	{
		return right;
	}

	protected void setRight(String right)
	{
		this.right = right;
	}

	public String getVerticalThumb()
	{
		return verticalThumb;
	}

	protected void setVerticalThumb(String verticalThumb)
	{
		this.verticalThumb = verticalThumb;
	}

	public String getHorizontalThumb()
	{
		return horizontalThumb;
	}

	protected void setHorizontalThumb(String horizontalThumb)
	{
		this.horizontalThumb = horizontalThumb;
	}

	public ImageIcon getVerticalImage()
	{
		return verticalImage;
	}

	protected void setVerticalImage(byte[] data)
	{
		if (data != null)
		{
			verticalImage = Skin.findImage(data);
		}
	}

	public ImageIcon getHorizontalImage()
	{
		return horizontalImage;
	}

	protected void setHorizontalImage(byte[] data)
	{
		if (data != null)
		{
			horizontalImage = Skin.findImage(data);
		}
	}

	public int getVerticalDelay()
	{
		return verticalDelay;
	}

	protected void setVerticalDelay(int delay)
	{
		verticalDelay = delay;
	}

	public int getHorizontalDelay()
	{
		return horizontalDelay;
	}

	protected void setHorizontalDelay(int delay)
	{
		horizontalDelay = delay;
	}

	public int getVerticalFrames()
	{
		return verticalFrames;
	}

	protected void setVerticalFrames(int frames)
	{
		verticalFrames = Math.max(1, frames);
	}

	public int getHorizontalFrames()
	{
		return horizontalFrames;
	}

	protected void setHorizontalFrames(int frames)
	{
		horizontalFrames = Math.max(1, frames);
	}

	public int[] getVerticalEdgeClip()
	{
		return verticalEdgeClip;
	}

	public int[] getHorizontalEdgeClip()
	{
		return horizontalEdgeClip;
	}
}
