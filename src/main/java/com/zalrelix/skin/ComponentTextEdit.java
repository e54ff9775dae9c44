package com.zalrelix.skin;

import java.awt.Color;

/**
* Component equivalent for a Java JTextField.
*/
public class ComponentTextEdit extends ComponentTemplate
{
	/** Foreground color used to paint selected text. */
	private Color selectForeground = Color.BLACK;
	/** Background color used to paint selected text. */
	private Color selectBackground = Color.WHITE;
	/** Background color for disabled text component. */
	private Color disabledBackground = Color.WHITE;

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		// Base template attributes print first. Only the two selection colors follow, as
		// red.green.blue; the disabled background is not printed.
		super.output();

		// Output text edit properties
		System.out.println("\tSelection Foreground: " + 
			selectForeground.getRed() + "." + 
			selectForeground.getGreen() + "." + 
			selectForeground.getBlue());

		System.out.println("\tSelection Background: " + 
			selectBackground.getRed() + "." + 
			selectBackground.getGreen() + "." + 
			selectBackground.getBlue());
		System.out.println("");
	}

	/**
	* Get the selection foreground color.
	* @return The selection foreground color.
	*/
	public Color getSelectForeground()
	{
		return selectForeground;
	}

	/**
	* Set the selection foreground color.
	* @param color The color.
	*/
	protected void setSelectForeground(Color color)
	{
		// Colors are stored as given with no null check. output() reads the RGB parts of both
		// selection colors, so those must stay non-null.
		selectForeground = color;
	}

	/**
	* Get the selection background color.
	* @return The selection background color.
	*/
	public Color getSelectBackground()
	{
		return selectBackground;
	}

	/**
	* Set the selection background color.
	* @param color The color.
	*/
	protected void setSelectBackground(Color color)
	{
		selectBackground = color;
	}

	/**
	* Get the disabled background color.
	* @return The disabled background color.
	*/
	public Color getDisabledBackground()
	{
		return disabledBackground;
	}

	/**
	* Set the disabled background color.
	* @param color The color.
	*/
	protected void setDisabledBackground(Color color)
	{
		disabledBackground = color;
	}
}
