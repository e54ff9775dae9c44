package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;
import com.zalrelix.sax.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;

/////////////////////////////////////////////////////////////////
// StyleLabel class
//
// This class represents a single lightweight passive formatted
// text label. It supports bold [b]..[/b], underline [u]..[/u],
// italic [i]..[/i], color, font size and font name styles.
// Hyperlinks are represented by [a=url]link text[/a]; more than
// one link may be present on a label.
//////////////////////////////////////////////////////////////////////

public class StyleLabel
{


    /**
     * Indicates ellipsis text in styled text.
     */
    private static final String  ELLIPSIS = "...";
	private static final boolean DEFAULT_WRAP = false;

	private int     boldDepth   = 0;  // bold depth
	private int     italicDepth = 0;  // italic depth
	private int     underlineDepth = 0;
    private  int    colorDepth  = 0;
    private  int    linkCount   = 0;
    private  int    sizeDepth   = 0;
    private  int    fontNameDepth   = 0;
    private  boolean inLink     = false;
    private  String  text       = "";
    private  AttributeChange currentChange = null;
    /**
     * Fixed capacity of 20. The color, size and font name stacks store levels 1 to 19 above the
     * default at index 0; deeper tags change the depth but not the style. Only 19 link URLs are
     * stored, and later links keep reporting the 19th link's id and URL.
     */
    private  String[] linkUrls             = new String[20];
    private  Color[] colorStack         = new Color[20];
    private  int[]   sizeStack          = new int[20];
    private  String[] fontNameStack     = new String[20];
    private  ArrayList hyperReferenceList = new ArrayList();

    private  HyperReference[] hyperlinks = null;
    private  String currentFontName = null;
    private  BasicStroke underlineStroke = new BasicStroke();
    private  BasicStroke linkStroke      = new BasicStroke();

   /**
    * A HyperReference object holds a hyperlink url and the bounds of its text
    * in a styled label. A HyperReference may also hold user-defined data.
    */
	public static class HyperReference
	{
		private Rectangle bounds;
		private String    url;
		private int       id;
		private Object    userObject;

	   /**
		* This constructor creates a HyperReference object.
		* @param bounds the bounding rectangle of the hyperlink text.
		* @param url the actual hyperlinkable URL.
		* @param id the ID of the HyperReference.
		*/
		private HyperReference(Rectangle bounds, String url, int id)
		{
			this.bounds = bounds;
			this.url    = url;
			this.id     = id;
		}


	   /**
		* This method allows a user object to be associated with a hyperlink.
		* @param userObject the user-defined object.
		*/
		public void setUserObject(Object userObject)
		{
			this.userObject = userObject;
		}


	   /**
		* This method returns the user object associated with the hyperlink.
		* @return a previously set user-defined object.
		*/
		public Object getUserObject()
		{
			return userObject;
		}


	   /**
		* This method returns the bounding rectangle of the hyperlink text.
		* @return a Rectangle object that bounds the hyperlink's text.
		*/
		public Rectangle getBounds()
		{
			return bounds;
		}


	   /**
		* This method returns the hyperlink's URL (Universal Resource Locator).
		* @return the hyperlink's URL.
		*/
		public String getURL()
		{
			return url;
		}

	   /**
		* This method returns the hyperlink's unique ID in a given StyleLabel instance.
		* @return the hyperlink's ID.
		*/
		public int getID()
		{
			return id;
		}
	}


   /**
    * This constructs an empty StyleLabel object.
    */
	public StyleLabel()
	{
	}



   /**
    * A utility class providing information on attribute type changes between styling
    * escape characters.
    */
	private class AttributeChange
	{
		private int startIndex;
		private Font font;
		private boolean underline;
		private Color color;
		private int    linkId;
		private String linkUrl;

	   /**
	    * Construct an attribute change indication record.
	    * @param font the font to switch to.
	    * @param color the color to switch to.
	    * @param startIndex the current index being processed.
	    * @param underline whether the font should have an underline.
	    * @param linkId a unique ID for a hyperlink.
	    * @param linkUrl the hyperlink's URL.
	    */
		public AttributeChange(Font font, Color color, int startIndex, boolean underline,
				               int linkId, String linkUrl)
		{
			this.font       = font;
			this.startIndex = startIndex;
			this.underline  = underline;
			this.color      = color;
			this.linkId     = linkId;
			this.linkUrl    = linkUrl;
		}
     }


   /**
    * This method sets the formatted text for this StyleLabel.
    * @param text the text to set the label to.
    */
	public void setText(String text)
	{
		// A null text is shown as the literal word "null".
		this.text = processTags((text == null) ? "null" : text);
	}



   /**
    * This method returns the processed text for this StyleLabel.
    * @return the processed text.
    */
    protected String getText()
    {
		return text;
	}



   /**
    * This method sets the processed text for this StyleLabel.
    * This avoids the call to processTags.
    * @param text the text to set the label to.
    */
	public void setProcessedText(String text)
	{
		// Stored as is, so the text must already be in the form-feed form that processTags
		// produces; stray form feeds are not replaced.
		this.text = (text == null) ? "null" : text;
	}


   /*
    * Reset the style attributes.
    */
    private void resetState(Color defaultColor, Font defaultFont)
    {
    	boldDepth      = 0;
    	italicDepth    = 0;
    	underlineDepth = 0;
    	colorDepth     = 0;
    	linkCount      = 0;
    	sizeDepth      = 0;
    	fontNameDepth  = 0;
    	inLink         = false;
    	// Index 0 of each stack holds the label's default, so closing the outermost tag returns to
    	// it.
    	colorStack[0]  = defaultColor; // First level of colors
    	sizeStack[0]   = defaultFont.getSize(); // First level of sizes
    	fontNameStack[0]   = defaultFont.getFontName(); // First level of font names
    	currentFontName    = fontNameStack[0];

        // Link bounds are collected anew on every paint.
        hyperReferenceList.clear();
    }



   /*
    * Apply the font style on entering or exiting a B or I tag.
    */
    private boolean applyFontStyle(Graphics g, Font defaultFont, int depth, boolean on)
    {
    	// Only on the first B or I does anything occur.
    	if ((on && depth == 1) || (!on && depth == 0))
    	{
	    	// The style is rebuilt from both counters over the default style, so closing [b]
	    	// inside [i] keeps italic. The current size and font name are kept.
	    	int style = defaultFont.getStyle();

	    	if (boldDepth > 0)
	    		style |= Font.BOLD;

	    	if (italicDepth > 0)
	    		style |= Font.ITALIC;

	        // Create the font with the current font name and size
	   		g.setFont(FontMapper.getInstance().createFont(currentFontName, style, g.getFont().getSize()));

	    	return true;
		}

		// False means nothing changed, so the caller records no AttributeChange.
		return false;
    }
    
    /*
     * This slightly complex method assists with the recognition of hyperlinks. It
     * uses the following scheme:
     *
     * [a=<url>]link text[/a]
     *
     * The "a" is e.g. for anchor. The [a=url] defines the start of the link and the
     * [/a] defines the end of the link.
     */
    private boolean handleLink(String url, boolean on)
    {
		try
		{
			if (on == false)
			{
				inLink = false;

				return true;
			}
			else
			{
				// A nested [a] inside an open link is rejected and records no change.
				if (inLink)
					return false;

				inLink = true;

				if (linkCount < linkUrls.length - 1)
				{
					linkUrls[linkCount] = url;
					// Link ids are 1-based: the first link in the text gets id 1.
					linkCount++;
				}

				return true;
			}
		}
		catch (Throwable t)
		{
		}

		return false;
	}

    /*
     * Handle the color switches.
     */
    private boolean handleColor(Graphics g, String colorStr, boolean on)
    {
		if (on == false)
		{
			// Closing pops to the color saved one level down; index 0 is the label's default.
			colorDepth--;

			if (colorDepth >= 0 && colorDepth < colorStack.length)
				g.setColor(colorStack[colorDepth]);

			return true;
		}
		else
		{
			try
			{
				colorDepth++;

				if (colorDepth > 0 && colorDepth < colorStack.length)
				{
					Color color = SAXHandler.parseEncodedColor(colorStr);

					// Save the color
					colorStack[colorDepth] = color;
					g.setColor(color);
				}

				return true;
			}
			catch (Throwable t)
			{
			}
		}

		return false;
    }


    /*
     * All fonts are created based on the fontSize.
     */
    private boolean handleFontSize(Graphics g, Font defaultFont, String size, boolean on)
    {
    	// Opening pushes the parsed size and closing uses the size one level down; the current
    	// name and style are kept. Example: [fontsize=14] stores 14 at depth 1, and [/fontsize]
    	// returns to the default size at index 0. A non-numeric size returns false.
    	int fontSize = defaultFont.getSize();

    	if (on == false)
    	{
			sizeDepth--;

			if (sizeDepth >= 0 && sizeDepth < sizeStack.length)
    			fontSize = sizeStack[sizeDepth];

    	}
    	else
    	{
			try
			{
				sizeDepth++;

				if (sizeDepth > 0 && sizeDepth < sizeStack.length)
				{
	    			fontSize = Integer.parseInt(size);

	    			// Save the new fontSize.
					sizeStack[sizeDepth] = fontSize;
				}
			}
		    catch (Throwable t)
			{
				return false;
			}
		}

        Font currentFont = g.getFont();

        // Create the font with the current font name
        g.setFont(FontMapper.getInstance().createFont(currentFont.getFontName(), currentFont.getStyle(), fontSize));

		return true;
    }


    /*
     * All fonts are created based on the font family name.
     */
    private boolean handleFontName(Graphics g, Font defaultFont, String fontName, boolean on)
    {
    	String newFontName = defaultFont.getFontName();

    	if (on == false)
    	{
			fontNameDepth--;

			if (fontNameDepth >= 0 && fontNameDepth < fontNameStack.length)
    			newFontName = fontNameStack[fontNameDepth];

    	}
    	else
    	{
			try
			{
				fontNameDepth++;

				if (fontNameDepth > 0 && fontNameDepth < fontNameStack.length)
				{
	    			newFontName = fontName;

	    			// Save the new font name.
					fontNameStack[fontNameDepth] = fontName;
				}
			}
		    catch (Throwable t)
			{
				return false;
			}
		}

        Font currentFont = g.getFont();

        // Create the font with the current font size
        g.setFont(FontMapper.getInstance().createFont(newFontName, currentFont.getStyle(), currentFont.getSize()));

        // Read back from the created font so that applyFontStyle rebuilds bold or italic on the
        // name actually in use.
        currentFontName = g.getFont().getFontName();

		return true;
    }


    /*
     * Processes single tags.
     */
    private boolean applyTag(Graphics g, Font defaultFont, String tag)
    {
    	// Tags here are the short codes written by convertTag. Closing codes pass the tag itself,
    	// which the handlers ignore.
    	if (tag.equals("b1"))
    		return applyFontStyle(g, defaultFont, ++boldDepth, true);
    	else
    	if (tag.equals("b0"))
    		return applyFontStyle(g, defaultFont, --boldDepth, false);
    	else
    	if (tag.equals("i1"))
    		return applyFontStyle(g, defaultFont, ++italicDepth, true);
    	else
    	if (tag.equals("i0"))
    		return applyFontStyle(g, defaultFont, --italicDepth, false);
    	else
    	if (tag.equals("u1"))
    		return ++underlineDepth == 1;
    	else
    	if (tag.equals("u0"))
    		return --underlineDepth == 0;
    	else
    	if (tag.startsWith("c1"))
    	{
            return handleColor(g, tag.substring(2), true);
    	}
    	else
    	if (tag.equals("c0"))
    	{
            return handleColor(g, tag, false);
    	}
    	else
    	if (tag.startsWith("a1"))
    		return handleLink(tag.substring(2), true);
    	else
    	if (tag.equals("a0"))
    		return handleLink(tag, false);
    	else
    	if (tag.startsWith("fs1"))
    	{
            return handleFontSize(g, defaultFont, tag.substring(3), true);
    	}
    	else
    	if (tag.equals("fs0"))
    	{
            return handleFontSize(g, defaultFont, tag, false);
    	}
    	else
    	if (tag.startsWith("fn1"))
    	{
            return handleFontName(g, defaultFont, tag.substring(3), true);
    	}
    	else
    	if (tag.equals("fn0"))
    	{
            return handleFontName(g, defaultFont, tag, false);
    	}

        return false;
    }


    /*
     * Convert a single tag.
     */
    private String convertTag(String input)
    {
    	// The brackets are stripped and the content trimmed, and names match regardless of case.
    	// Color and size arguments are lowercased; link URLs and font names keep their case.
    	String s = Utility.trimWhiteSpace(input.substring(1, input.length() - 1));

		// Convert to lower case first
		String low = s.toLowerCase();

    	if (low.equals("b"))
    		return "\fb1\f";
    	else
    	if (low.equals("/b"))
    		return "\fb0\f";
    	else
    	if (low.equals("i"))
    		return "\fi1\f";
    	else
    	if (low.equals("/i"))
    		return "\fi0\f";
       	else
    	if (low.equals("u"))
    		return "\fu1\f";
    	else
    	if (low.equals("/u"))
    		return "\fu0\f";
    	else
    	if (low.startsWith("color="))
    		return "\fc1" + low.substring(6) + "\f";
    	else
    	if (low.equals("/color"))
    		return "\fc0\f";
    	else
    	if (low.startsWith("a="))
    		return "\fa1" + s.substring(2) + "\f"; // Save the actual case
    	else
    	if (low.equals("/a"))
    		return "\fa0\f";
    	else
    	if (low.startsWith("fontsize="))
    		return "\ffs1" + low.substring(9) + "\f";
    	else
    	if (low.equals("/fontsize"))
    		return "\ffs0\f";
    	else
    	if (low.startsWith("fontname="))
    		return "\ffn1" + s.substring(9) + "\f"; // Save the actual case
    	else
    	if (low.equals("/fontname"))
    		return "\ffn0\f";

    	// Unknown bracket text, such as "[x]", is left as literal text.
    	return null;
    }


    /*
     * Process tags into appropriate form feed escape sequences.
     */
    private String processTags(String input)
    {
    	// Tags are pre-converted into escape sequences.
		String          text = input.replace('\f', '_');  // Eliminate escape characters
		String          ss   = null;
		int             ii   = 0;

		while (true)
		{
			// Example: "[B]Hi[/b]" becomes FF b1 FF Hi FF b0 FF, FF being a form feed. Form feeds
			// in the input were replaced by '_' because they delimit converted tags. After a
			// conversion ii is not advanced, so the search restarts at the same place in the
			// rewritten text.
			int start = text.indexOf('[', ii);

			if (start < 0)
			    break;

			int end = text.indexOf(']', start);

			// An unclosed '[' ends processing, and the rest of the text stays literal.
			if (end < 0)
			    break;

			ss = convertTag(text.substring(start, end + 1));

			if (ss != null)
				text = text.substring(0, start) + ss + text.substring(end +1);
			else
				ii = end + 1; // Next please
		}

		return text;
	}


   /**
    * Returns an array of hyperlinks in this instance of StyleLabel.
    * @return an instance of HyperReference[] containing all styled hyperlinks in this instance.
    */
    public HyperReference[] getHyperlinks()
    {
    	return hyperlinks;
    }


   /**
    * Attach a user-defined object to all StyleLabel.HyperReference elements in this
    * label.
    */
    public HyperReference[] getHyperlinks(Object userObject)
    {
    	// hyperlinks stays null until the first painting pass of paintStyledLabel, so call this
    	// only after one.
    	for (int ii = 0; ii < hyperlinks.length; ii++)
    	{
    		hyperlinks[ii].setUserObject(userObject);
    	}

    	return hyperlinks;
    }

    /**
     * Return the url associated with the hyperlink.
     */
     protected String getLinkUrl(int linkId, int phase)
     {
         if (hyperlinks != null && phase == 1)
         {
         	for (int ii = 0; ii < hyperlinks.length; ii++)
         	{
         		if (hyperlinks[ii].getID() == linkId)
         			return hyperlinks[ii].getURL();
         	}
         }

         return null;
     }

   /**
    * Set the appropriate cursor.
    */
	public void processMovement(JComponent host, int id)
	{
		if (id > 0)
		{
			host.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else
		{
			host.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
    }



   /**
    * Returns cursor and repaint the panel if a change in hovering props
    * is detected.
    * @param host a reference to the host of this instance.
    * @param e the MouseEvent that triggered this call.
    * @param id the id of a prior hit test.
    * @return the hit test id.
    */
	protected int updateHoverCursor(JComponent host, MouseEvent e, int id)
	{
		int sid = hitTestLink(e);

		if (sid > 0)
			host.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else
			host.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// Has hover link changed?
		if (id != sid)
		{
		    // Repaints only when the hovered link changes, for example from link 2 to empty space
		    // (0), so hover colors are redrawn without a repaint on every mouse move.
		    host.repaint(); // Update
		}

		return sid;
	}


   /**
    * Performs a hit test on this label and returns the status of the hit test.
    * @param e the MouseEvent which triggered the hit testing action.
    * @return 0 for miss, or a positive integer > 0 to indicate hit.
    */
    protected int hitTestLink(MouseEvent e)
    {
		if (hyperlinks != null)
		{
			for (int ii = 0; ii < hyperlinks.length; ii++)
			{
				// The first matching rectangle wins. Ids start at 1, so 0 always means a miss.
				if (hyperlinks[ii].getBounds().contains(e.getPoint()))
					return hyperlinks[ii].getID();
			}
		}

		return 0;
	}



   /**
    * Render the styled segments of a line.
    * @param g the Graphics object to paint on.
    * @param change the array of AttributeChanges in this text.
    * @param changes the count of AttributeChanges in this text.
    * @param line the current line that is being painted.
    * @param x the starting x-position to paint on.
    * @param y the baseline y-position to paint on.
    * @param paint whether to actually paint or just collect metrics.
    * @param id the id of the hit test link.
    * @param isPressed whether the style label is pressed.
    * @param colors the colors that are used for links.
    * @param truncate whether to truncate the line.
    * @param width the maximum width to paint within.
    * @param drawUnderlined whether links that are not hit are underlined.
    */
	private void drawSegments(Graphics g, AttributeChange[] change, int changes, String line,
			                  double x, int y, boolean paint, int id, boolean isPressed,
			                  Color[] colors, boolean truncate, int width, boolean drawUnderlined)
	{
		String   s            = "";
		int      index        = 0;
		boolean  truncated    = false;

		// Segment ii runs from the previous change to change[ii].startIndex and is drawn in
		// currentChange's style. The extra last pass draws the rest of the line. Example: "ab cd"
		// with one change at index 3 draws "ab " and then "cd" in the new style.
		for (int ii = 0; ii <= changes && !truncated; ii++)
		{
			int next = (ii < changes) ? change[ii].startIndex : line.length();

			// Clamp to the line length
			if (next > line.length())
				next = line.length();

			if (index < next)
			{
				s = line.substring(index, next);
			}
			else
				s = "";

			index = next;

			if (s.length() > 0)
			{
		        FontMetrics fm = g.getFontMetrics();
		        Rectangle2D r2 = fm.getStringBounds(s, g);
		        Rectangle2D r3 = null; // Ellipsis rect

		        // Calculate ellipsis
		        if (truncate)
		        	r3 = fm.getStringBounds(ELLIPSIS, g);

		        if (paint)
		        {
			        // Truncation only applies when painting. The cases, in order: if not even the
			        // ellipsis fits, draw "..." and stop; if segment plus ellipsis fits, draw it;
			        // if the last segment fits without ellipsis, draw it; otherwise keep the
			        // longest prefix that still fits with "..." appended.
			        if (truncate)
			        {
				        // Simple
				        if ((x + r3.getWidth()) > width)
				        {
				        	truncated = true;
				        	r2        = r3;
				        	s         = ELLIPSIS;
				        }
				        else
				        if ((x + r3.getWidth() + r2.getWidth()) <= width)
				        {
				        	// Do nothing but draw
						}
				        else
				        if ((x + r2.getWidth()) <= width && next >= line.length())
				        {
				        	// Last word here, room for sure
						}
				        else
				        {
				            // Complex case needs additional work
					        for (int sn = 0; sn < s.length(); sn++)
					        {
					            r2 = fm.getStringBounds(s.substring(0, sn + 1), g);

					            if ((x + r2.getWidth() + r3.getWidth()) > width)
					            {
				                	s         = s.substring(0, sn) + ELLIPSIS;
				                	r2        = fm.getStringBounds(s, g);
				                	truncated = true;
				                	break;
					            }
					        }
				        }
			        }

			        // Pressed hover uses colors[2], hover uses colors[1] and other links use
			        // colors[0], so colors needs three entries whenever links exist.
			        boolean isHitTarget = id > 0 && id == currentChange.linkId;
					Color   oldColor    = g.getColor();

					boolean underline   = false;
					boolean linkStroke  = false;

					if (isHitTarget)
					{
						if (isPressed)
							g.setColor(colors[2]);
						else
							g.setColor(colors[1]);

						underline = true; // Always
					}
					else
					if (currentChange.linkId > 0)
					{
						g.setColor(colors[0]);
						underline  = drawUnderlined;
						linkStroke = true;
					}

			        g.drawString(s, (int)x, y);

			        if (currentChange.underline || underline)
			        {
			        	// Requires a Graphics2D. The underline sits 2 px below the baseline, and
			        	// the stroke is reset afterwards so linkStroke does not carry into later
			        	// segments.
			        	Graphics2D g2 = (Graphics2D)g;

			        	if (linkStroke)
			        		g2.setStroke(this.linkStroke);

			        	g.drawLine((int)x, y + 2, (int)(x + r2.getWidth()), y + 2);
						g2.setStroke(underlineStroke);
			        }

			        if (currentChange.linkId > 0)
			        {
			        	// The top edge is the baseline minus the ascent. One HyperReference is
			        	// added per drawn segment, so a link split by a style change or a wrap
			        	// gets several rectangles with the same id.
			        	Rectangle rect = new Rectangle((int)x, y - fm.getAscent(), (int)r2.getWidth(), (int)r2.getHeight());
	            		hyperReferenceList.add(new HyperReference(rect, currentChange.linkUrl, currentChange.linkId));
			        }

			        g.setColor(oldColor);
				}

				// x also advances on measuring passes, so widths stay correct when nothing is
				// drawn.
				x = x + r2.getWidth();
			}

			// Change style
			if (ii < changes)
			{
				// currentChange is a field, so the style in effect at the end of one line also
				// applies to the first segment of the next.
				currentChange = change[ii];
				g.setFont(change[ii].font);
				g.setColor(change[ii].color);
			}
		}
	}

	/**
	 * Render the styled label.
	 * @param g the graphics object to paint into.
	 * @param clip the clip to paint within.
	 * @param relativePosition the offset of the text.
	 * @param inset the insets to paint within.
	 * @param defaultFont the reference font to use in the label.
	 * @param defaultColor the reference color to use in the label.
	 * @param alignment the alignment of the text.
	 * @param f_wrap whether the text wraps.
	 * @param paint whether to actually paint, or just collect metrics.
	 * @param id the id of the current hit test link.
	 * @param isPressed whether the style label is pressed.
	 * @param colors the colors that are used in the style label.
	 * @param drawUnderlined whether links that are not hit are underlined.
	 * @return a reference to the actual Dimension consumed by the label.
	 */
	public Dimension paintStyledLabel(Graphics g, Rectangle clip, Point relativePosition,
			                          Insets    inset, Font defaultFont, Color defaultColor,
                                      int       alignment, boolean f_wrap, boolean paint, int id, boolean isPressed,
                                      Color[]   colors, boolean drawUnderlined)
	{
        Skin.prepareGraphics(g);

    	// Spaces, newlines and form feeds come back as tokens. Each form feed is followed by a tag
    	// code and a closing form feed, which is why two more tokens are read below. A tag
    	// argument containing a space or newline would split and break this pairing.
    	StringTokenizer tok = new StringTokenizer(text, " \n\f", true);

        g.setFont(defaultFont);
        g.setColor(defaultColor);

        FontMetrics fm = g.getFontMetrics();

        // Reset all the state attributes.
		resetState(defaultColor, defaultFont);
		// The starting change is the default style with no link (id 0) and is used for the first
		// segment.
		currentChange = new AttributeChange(defaultFont, defaultColor, 0, false, 0, null);

        double x = inset.left;
        double y = inset.top + relativePosition.y;

        String line          = "";
        double width         = 0;

        // sizer holds the tallest metrics seen so far and is never reset, so later lines are
        // spaced by the tallest font met on any earlier line.
        FontMetrics sizer    = fm;
        int         sizerY   = 0;

        // At most 20 style changes are recorded per line. Further tags still change g but are not
        // replayed by drawSegments.
        AttributeChange change[] = new AttributeChange[20];
        int             changes = 0;
        boolean         segments = false;

        Font    newFont  = defaultFont;
        Color   newColor = defaultColor;
        int     contentHeightTaken = 0;
        int     contentWidthTaken  = 0;
        boolean newLine = true;

		while (tok.hasMoreTokens())
		{
			String s = tok.nextToken();

		    if (s.equals("\f"))
			{
		        String tag = tok.nextToken();
		        tok.nextToken();

				// A tag that changes nothing, such as a nested [b], records no change but is still
				// consumed.
				if (applyTag(g, defaultFont, tag))
				{
					segments = true; // A style change has occurred.

					if (changes < change.length)
					{
						// Later tokens on this line are measured in the new font.
						fm       = g.getFontMetrics(); // New metrics
						// startIndex is the offset in the current line where the new style begins.
						// Inside a link, linkCount is that link's 1-based id.
						change[changes++] = new AttributeChange(g.getFont(),              g.getColor(), line.length(),
							                                    (underlineDepth > 0),     inLink ? linkCount : 0,
							                                    inLink ?
							                                    linkUrls[linkCount - 1] : null);
					}
				}

				continue;
		    }

		    // Explicit line break
            boolean lineOrSpace = s.equals("\n");
		    Rectangle2D r2 = fm.getStringBounds(s, g);

		    // Do linewrap. Checks for space means don't add a line by itself.
            if ((x > inset.left || lineOrSpace) && (f_wrap && ((x + r2.getWidth()) > (clip.width - (inset.left + inset.right)) || lineOrSpace)))
		    {
			    int tmpx1 = inset.left + relativePosition.x;

                // Alignment 2 centers and 1 right-aligns within clip.width; any other value
                // left-aligns. Example: a 120 px line in a 200 px clip, centered, starts 40 px
                // right of inset.left plus relativePosition.x.
                if (alignment == Skin.JUSTIFY_CENTER) // Center the line
                    tmpx1 = tmpx1 + (int)((clip.width - width) / 2.0);
                else
                if (alignment == Skin.JUSTIFY_RIGHT) // Right align the line
                    tmpx1 = tmpx1 + (int)(clip.width - width - 1);

		        // Draw line output here
		        g.setFont(newFont);
		        g.setColor(newColor);

		        // The first line moves down by the ascent only, which places its baseline; later
		        // lines move down by a full line height.
		        if (newLine)
		        	y = y + sizer.getAscent();
		        else
		        	y = y + sizer.getHeight();

		        sizerY = sizer.getHeight();

		        if (segments)
                {
                    // Need to find hyperlinks here
                	drawSegments(g, change, changes, line, tmpx1, (int)y, paint, id, isPressed, colors, false, 0, drawUnderlined);
                }
                else
                if (paint)
                	g.drawString(line, tmpx1, (int)y); // No adjustment required here

                newLine = false;

		        contentHeightTaken = contentHeightTaken +  (sizerY);

		        // Drawing leaves g in the style at the end of the line, and that becomes the
		        // starting font and color of the next line.
		        fm = g.getFontMetrics();
		        newFont  = g.getFont();
		        newColor = g.getColor();

				changes = 0; // Reset

				line = "";
				width = 0;

				x = inset.left; // Reset X (only)

				// A space or newline that caused the break is dropped; a word that caused it
				// starts the new line.
				if (s.equals(" ") || lineOrSpace)
					continue;
		    }

			line = line + s;

			width = width + r2.getWidth();
			contentWidthTaken = Math.max(contentWidthTaken, (int)width);

			x = x + r2.getWidth();

			if (fm.getHeight() > sizer.getHeight())
				sizer = fm;
		}

		// This plain truncation only covers an unstyled single line; styled text is truncated by
		// drawSegments. If even one character plus "..." is too wide, only "..." is kept.
		if (!f_wrap && newLine && paint && !segments)
		{
			// Attempt to display truncated line
			int label_width = clip.width - (inset.left + inset.right);

			if (width > label_width)
			{
				for (int ii = 0; ii < line.length(); ii++)
				{
					Rectangle2D r2 = fm.getStringBounds(line.substring(0, ii + 1) + ELLIPSIS, g);
					if (r2.getWidth() > label_width)
					{
						line = line.substring(0, ii) + ELLIPSIS;
						break;
					}
				}
			}
		}

		// Position the last line.
        int tmpx = inset.left;

        if (alignment == Skin.JUSTIFY_CENTER) // Center the line
            tmpx = tmpx + (int)((clip.width - width) / 2.0);
        else
        if (alignment == Skin.JUSTIFY_RIGHT) // Right align the line
        {
            tmpx = tmpx + (int)(clip.width - width - 1) - relativePosition.x;
        }
        else
        	tmpx = tmpx + relativePosition.x;

        // Draw line output here
        g.setFont(newFont);
        g.setColor(newColor);

        if (newLine)
        	y = (y + sizer.getAscent());
        else
        	y = (y + sizer.getHeight());

        // The last line always counts, so empty text still reports one line of height and zero
        // width.
        contentHeightTaken = contentHeightTaken +  sizer.getHeight();

		// If not wrapping, the line is centered vertically, otherwise
		// the accumulated y position is used.
		double y1 = f_wrap ? y : ((clip.height - contentHeightTaken) / 2 + sizer.getAscent() + relativePosition.y);

        if (line.length() > 0)
        {
            if (segments)
            {
                // Need to find hyperlinks here.
                drawSegments(g, change, changes, line, tmpx, (int)y1, paint, id, isPressed, colors, (!f_wrap && paint && newLine && contentWidthTaken > (clip.width - (inset.left + inset.right))),
                		                                           clip.width - (inset.left + inset.right), drawUnderlined);
            }
            else
            if (paint)
            {
            	g.drawString(line, tmpx, (int)y1);
            }
        }

		if (paint)
		{
			// The link array is replaced only on painting passes, so a measuring pass keeps the
			// links from the last paint.
			hyperlinks = new HyperReference[hyperReferenceList.size()];
			hyperReferenceList.toArray(hyperlinks);
		}

		return new Dimension(contentWidthTaken, contentHeightTaken);
	}
}
