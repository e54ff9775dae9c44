package com.zalrelix.skin;

/**
 * One entry of a skinned combo box: a label shown to the user and the value the code reads.
 */
public class FrameItem
{
	private int value;
	private String label;

	public FrameItem(int value, String label)
	{
		this.value = value;
		this.label = label;
	}

	public int getValue()
	{
		return value;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String toString()
	{
		return label;
	}
}
