/*
 * Holds the colours a list template gives its selected entries, white text on blue unless the skin
 * sets others; output prints them after what the base template prints.
 */
package com.zalrelix.skin;

import java.awt.Color;

/**
* Component equivalent for a Java JList.
*/
public class ComponentList extends ComponentTemplate
{
	/** Colours of the selected entries. */
	private Color selectForeground = Color.WHITE;
	private Color selectBackground = Color.BLUE;

	@Override
	public void output()
	{
		super.output();
		System.out.println("\tSelection Foreground: " + selectForeground);
		System.out.println("\tSelection Background: " + selectBackground);
		System.out.println("");
	}

	public Color getSelectForeground()
	{
		return selectForeground;
	}

	/**
	 * Takes the colour as given, so a null is stored too.
	 */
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
