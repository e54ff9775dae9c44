/*
 * Holds a skinned component's visual attributes, each with a default: the font, the foreground,
 * background and disabled colors, opacity, antialiasing, a border name, margins, a SkinRegion and
 * optional size limits. Most setters are protected, so only this package or subclasses change the
 * appearance, while the size limits can be set publicly. output prints the main values to standard
 * output for inspection.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

public class ComponentAttributes {
    private Font          font = SkinConstants.font;
    private boolean       opaque = false;
    private boolean       antialias = false;
    private Color         foreground = Color.BLACK;
    private Color         background = Color.WHITE;
    private Color         disabledColor = Color.GRAY;
    /**
     * The border is kept as a name and is null when none is set.
     */
    private String        border = null;
    /**
     * Margins start at zero on every side.
     */
    private Insets        margins = new Insets(0,0,0,0);
    private SkinRegion    region = null;
    /**
     * Both size limits stay null until set.
     */
    private Dimension     minimumSize = null;
    private Dimension     maximumSize = null;

    public void output() {
        // Prints each color as its red.green.blue components, for example 128.128.128 for gray,
        // and the font style as its integer constant.
        System.out.println("\tFont: '" + font.getName() + "' Style: " + font.getStyle() + " Size: " + font.getSize());
        System.out.println("\tBorder: " + border);
        System.out.println("\tMargins: " + margins);
        System.out.println("\tForeground: " + foreground.getRed() + "." + foreground.getGreen() + "." + foreground.getBlue());
        System.out.println("\tBackground: " + background.getRed() + "." + background.getGreen() + "." + background.getBlue());
        System.out.println("\tDisabled: " + disabledColor.getRed() + "." + disabledColor.getGreen() + "." + disabledColor.getBlue());
        System.out.println("\tOpaque: " + opaque);
        System.out.println("");
    }

    public SkinRegion getRegion()
    {
        return region;
    }

    protected void setRegion(
            SkinRegion region)
    {
        this.region = region;
    }

    public Font getFont() {
        return font;
    }

    protected void setFont(Font font)
    {
        this.font = font;
    }

    public void setMinimumSize(Dimension size) {
        minimumSize = size;
    }

    public Dimension getMinimumSize() {
        return minimumSize;
    }

    public void setMaximumSize(Dimension size) {
        maximumSize = size;
    }

    public Dimension getMaximumSize() {
        return maximumSize;
    }

    public boolean getOpaque()
    {
        return opaque;
    }

    protected void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    public boolean getAntialias()
    {
        return antialias;
    }

    protected void setAntialias(boolean antialias)
    {
        this.antialias = antialias;
    }

    public Color getForeground()
    {
        return foreground;
    }

    protected void setForeground(Color foreground)
    {
        this.foreground = foreground;
    }

    public Color getBackground()
    {
        return background;
    }

    protected void setBackground(Color background)
    {
        this.background = background;
    }

    public Color getDisabledColor()
    {
        return disabledColor;
    }

    protected void setDisabledColor(Color disabledColor)
    {
        this.disabledColor = disabledColor;
    }

    public String getBorder()
    {
        return border;
    }

    protected void setBorder(String border)
    {
        this.border = border;
    }

    /**
     * No setter exists; the stored Insets object itself is returned, so margins are changed by
     * modifying it in place.
     */
    public Insets    getMargins()
    {
        return margins;
    }
}
