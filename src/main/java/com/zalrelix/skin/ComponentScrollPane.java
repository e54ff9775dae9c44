/*
 * Holds a scroll pane template's settings: the names of the ComponentScrollBar templates for its
 * two bars, the thickness of each bar and each bar's display policy. The protected setters fill
 * these in and the public getters read them back. output adds these six values to the base
 * template's debug dump.
 */
package com.zalrelix.skin;

/**
* ComponentScrollPane definition
*
* Names the ComponentScrollBar templates of the two bars and gives their thickness and policies:
* 0 as needed, 1 always, 2 never.
*/
public class ComponentScrollPane extends ComponentTemplate
{
	/** ComponentScrollBar template names. */
	private String vertical = null;
	private String horizontal = null;

	/** Bar thickness; 0 keeps the bar's preferred size. */
	private int verticalWidth = 0;
	private int horizontalHeight = 0;

	/**
	 * Policies are stored as given, because no setter checks them against the three codes.
	 */
	private int verticalPolicy = 0;
	private int horizontalPolicy = 0;

	@Override
	public void output()
	{
		// The base dump prints the name, class and attributes first, so the bar lines follow them
		// and a blank line closes the entry.
		super.output();
		System.out.println("\tVertical: " + vertical + " Width: " + verticalWidth + " Policy: " + verticalPolicy);
		System.out.println("\tHorizontal: " + horizontal + " Height: " + horizontalHeight + " Policy: " + horizontalPolicy);
		System.out.println("");
	}

	public String getVertical()
	{
		return vertical;
	}

	protected void setVertical(String vertical)
	{
		this.vertical = vertical;
	}

	public String getHorizontal()
	{
		return horizontal;
	}

	protected void setHorizontal(String horizontal)
	{
		this.horizontal = horizontal;
	}

	public int getVerticalWidth()
	{
		return verticalWidth;
	}

	protected void setVerticalWidth(int width)
	{
		verticalWidth = width;
	}

	public int getHorizontalHeight()
	{
		return horizontalHeight;
	}

	protected void setHorizontalHeight(int height)
	{
		horizontalHeight = height;
	}

	public int getVerticalPolicy()
	{
		return verticalPolicy;
	}

	protected void setVerticalPolicy(int policy)
	{
		verticalPolicy = policy;
	}

	public int getHorizontalPolicy()
	{
		return horizontalPolicy;
	}

	protected void setHorizontalPolicy(int policy)
	{
		horizontalPolicy = policy;
	}
}
