package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
* Component equivalent to a Java JTable.
* A table component manages tables
*/
public class ComponentTable extends ComponentTemplate
{
	/** Foreground color used to paint selected rows. */
	private Color selectForeground = Color.BLACK;
	/** Background color used to paint selected rows. */
	private Color selectBackground = Color.WHITE;
	/** Foreground color used to paint the title header. */
	private Color titleForeground = Color.BLACK;
	/** Background color used to paint the title header. */
	private Color titleBackground = Color.WHITE;
	/** Enable antialiasing in the title header. */
	private boolean titleAntialias = false;
	/** The color used to draw the grid lines. */
	private Color gridColor = Color.lightGray;
	/** Should the table draw vertical grid lines. */
	private boolean showVertical = true;
	/** Should the table draw horizontal grid lines. */
	private boolean showHorizontal = true;
	/** the horizontal and vertical spacing between cells. */
	private Dimension intercellSpacing = new Dimension(1, 1);
	/** The default title font. */
	private Font titleFont = null;
	/** Name of title outer border. */
	private String titleBorder = null;

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	* The title font must be set before this method is invoked.
	*/
	@Override
	public void output()
	{
		// Base template attributes print first, so the table-specific lines follow them in the
		// dump.
		super.output();

		// Output table properties
		System.out.println("\tTitle Font: '" + titleFont.getName() +
			"' Style: " +
			titleFont.getStyle() +
			" Size: " +
			titleFont.getSize());
		// The border name is joined by string concatenation, so an unset (null) name prints as
		// "null". The title font above is read directly, so it must be non-null.
		System.out.println("\tTitle Border: " + titleBorder);

		// Each color prints as red.green.blue in decimal, 0 to 255, with alpha left out. For
		// example, the default grid color Color.lightGray prints as 192.192.192.
		System.out.println("\tSelection Foreground: " + 
			selectForeground.getRed() + "." + 
			selectForeground.getGreen() + "." + 
			selectForeground.getBlue());

		System.out.println("\tSelection Background: " + 
			selectBackground.getRed() + "." + 
			selectBackground.getGreen() + "." + 
			selectBackground.getBlue());

		System.out.println("\tTitle Foreground: " + 
			titleForeground.getRed() + "." + 
			titleForeground.getGreen() + "." + 
			titleForeground.getBlue());

		System.out.println("\tTitle Background: " + 
			titleBackground.getRed() + "." + 
			titleBackground.getGreen() + "." + 
			titleBackground.getBlue());

		System.out.println("\tGrid Color: " + 
			gridColor.getRed() + "." + 
			gridColor.getGreen() + "." + 
			gridColor.getBlue());

		System.out.println("\tHorizontal Lines: " + showHorizontal);
		System.out.println("\tVertical Lines: " + showVertical);
		// Printed as width,height, which is 1,1 unless a setter changed it.
		System.out.println("\tIntercell Spacing: " + intercellSpacing.width + "," + intercellSpacing.height);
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
		// No null check is made. output() reads the RGB parts of every color field, so storing
		// null here makes a later output() call throw.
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
	* Get the title foreground color.
	* @return The title foreground color.
	*/
	public Color getTitleForeground()
	{
		return titleForeground;
	}

	/**
	* Set the title foreground color.
	* @param color The color.
	*/
	protected void setTitleForeground(Color color)
	{
		titleForeground = color;
	}

	/**
	* Get the title background color.
	* @return The title background color.
	*/
	public Color getTitleBackground()
	{
		return titleBackground;
	}

	/**
	* Set the title background color.
	* @param color The color.
	*/
	protected void setTitleBackground(Color color)
	{
		titleBackground = color;
	}

	/**
	* Get the grid color.
	* @return The grid color.
	*/
	public Color getGridColor()
	{
		return gridColor;
	}

	/**
	* Set the grid color.
	* @param color The color.
	*/
	protected void setGridColor(Color color)
	{
		gridColor = color;
	}

	/**
	* Should the vertical grid lines be drawn.
	* @return A boolean value.
	*/
	public boolean getShowVertical()
	{
		return showVertical;
	}

	/**
	* Should the vertical grid lines be drawn.
	* @param show A boolean value.
	*/
	protected void setShowVertical(boolean show)
	{
		showVertical = show;
	}

	/**
	* Should the horizontal grid lines be drawn.
	* @return A boolean value.
	*/
	public boolean getShowHorizontal()
	{
		return showHorizontal;
	}

	/**
	* Set whether the horizontal grid lines should be drawn.
	* @param show A boolean value.
	*/
	protected void setShowHorizontal(boolean show)
	{
		showHorizontal = show;
	}

	/**
	* Get the horizontal cell spacing width.
	* @return The horizontal cell spacing.
	*/
	public int getIntercellSpacingX()
	{
		return intercellSpacing.width;
	}

	/**
	* Set the horizontal cell spacing.
	* @param width The cell spacing.
	*/
	protected void setIntercellSpacingX(int width)
	{
		// This changes the Dimension owned by this table in place. The X and Y spacing are set
		// independently, and the getters return plain ints, so callers never hold the Dimension
		// itself.
		intercellSpacing.width = width;
	}

	/**
	* Get the vertical cell spacing width.
	* @return The vertical cell spacing.
	*/
	public int getIntercellSpacingY()
	{
		return intercellSpacing.height;
	}

	/**
	* Set the vertical cell spacing.
	* @param height The cell spacing.
	*/
	protected void setIntercellSpacingY(int height)
	{
		intercellSpacing.height = height;
	}

	/**
	* Get the default title font.
	* @return The default title font for this table.
	*/
	public Font getTitleFont()
	{
		// This is null until setTitleFont is called.
		return titleFont;
	}

	/**
	* Set the default title font.
	* @param font The title font.
	*/
	protected void setTitleFont(Font font)
	{
		// output() reads the name, style and size of this font, so it must be non-null before
		// output() runs.
		titleFont = font;
	}

	/**
	* Get the name of the outer border.
	* @return The name of the outer border. 
	*/
	public String getTitleBorder()
	{
		// This is null until setTitleBorder is called.
		return titleBorder;
	}

	/**
	* Get anti-aliasing flag
	*/
	public boolean getTitleAntialias()
	{
		return titleAntialias;
	}

	/**
	* Set anti-aliasing flag
	*/
	protected void setTitleAntialias(boolean antialias)
	{
		titleAntialias = antialias;
	}

	/**
	* Set the name of the outer border.
	* @param border The name of the outer border. 
	*/
	protected void setTitleBorder(String border)
	{
		titleBorder = border;
	}
}
