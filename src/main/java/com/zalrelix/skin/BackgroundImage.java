/*
 * Paints a component's background from BackgroundImageSettings: a plain color fill, or an image
 * stretched over the area, tiled across it, or drawn once at a justified position. For each axis,
 * helper methods derive how many copies to draw, the size to draw each copy at and its offset from
 * the area's origin. paintComponent then draws the grid of copies these give. The area is the
 * viewport's visible rectangle when the component sits in a JViewport, and otherwise the
 * component's interior inside its insets.
 */
package com.zalrelix.skin;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;

public class BackgroundImage {
    /**
     * Gives 1 for stretch and position, 0 for any other mode except tile, and for tile the area
     * divided by the image size rounded up. For example, 250 over a 100-wide image gives 2 plus 1
     * for the remainder, so 3. imageWidth must be positive in tile mode.
     */
    private static int countTiles (
        int     mode,
        int     inWidth,
        int     imageWidth) {
        switch (mode) {
            case    BackgroundImageSettings.BACKGROUND_STRETCH:
            case    BackgroundImageSettings.BACKGROUND_POSITION:    return 1;
            case    BackgroundImageSettings.BACKGROUND_TILE:
                {
                int     tiles = inWidth / imageWidth;

                if (inWidth % imageWidth > 0)   {
                    ++tiles;
                }

                return tiles;
                }

            default:    return 0;
        }
    }

    /**
     * Extent to align within: the area for stretch and tile, the image for position, and -1
     * otherwise.
     */
    private static int pickAlignExtent (
        int     mode,
        int     inWidth,
        int     imageWidth) {
        switch (mode) {
            case    BackgroundImageSettings.BACKGROUND_STRETCH:
            case    BackgroundImageSettings.BACKGROUND_TILE:    return inWidth;

            case    BackgroundImageSettings.BACKGROUND_POSITION:    return imageWidth;

            default:    return -1;
        }
    }

    /**
     * Drawn size of each copy: stretch scales the image to the area, while tile and position keep
     * the image's own size.
     */
    private static int pickSize(
        int     mode,
        int     inWidth,
        int     imageWidth) {
        switch (mode)
        {
            case    BackgroundImageSettings.BACKGROUND_STRETCH:    return inWidth;

            case    BackgroundImageSettings.BACKGROUND_TILE:
            case    BackgroundImageSettings.BACKGROUND_POSITION:    return imageWidth;


            default:    return -1;
        }
    }

    /**
     * Offset of copy x along one axis: 0 for stretch and x image widths for tile. For position,
     * justification 0 puts the image at the start edge, 1 at the far edge and 2 in the center;
     * width 300 and image 100 give 0, 200 and 100. An image larger than the area gets a negative
     * offset for 1 and 2 and extends before the start edge.
     */
    private static int justifiedOffset (
        int     mode,
        int     just,
        int     countX,
        int     sizeX,
        int     imageX,
        int     width,
        int     x) {
        switch (mode)   {
            case    BackgroundImageSettings.BACKGROUND_STRETCH:    return 0;

            case    BackgroundImageSettings.BACKGROUND_TILE:    return imageX * x;

            case    BackgroundImageSettings.BACKGROUND_POSITION:
                switch (just)   {
                    case    0:  return 0;

                    case    1:  return width - imageX;

                    case    2:  return (width - imageX) / 2;

                    default:    return 0;
                }
        }

        return 0;
    }

    public static void paintComponent (
        BackgroundImageSettings     settings,
        JComponent                  component,
        Graphics                    g,
        Insets                      insets,
        boolean                     opaque) {
        ImageIcon       image = settings.getBackgroundImage();

        // The image modes need an image of at least 1 by 1 pixel, which also keeps countTiles from
        // dividing by zero.
        if (settings.getBackgroundMode() != BackgroundImageSettings.BACKGROUND_FILL)   {
            if (image == null)  return;

            if (    (image.getIconWidth() < 1)
                    ||  (image.getIconHeight() < 1))    return;
        }

        Rectangle       bounds = component.getBounds();

        if (component.getParent() instanceof JViewport) {
            // Inside a scroll pane the visible rectangle is used, so the image stays put in view
            // while the content scrolls.
            bounds = ((JViewport)component.getParent()).getViewRect();
        }
        else
        {
            // getBounds is in the parent's coordinates, so the origin is reset to the insets and
            // the size shrunk by them, giving the interior in the component's own coordinates.
            bounds.x = insets.left;
            bounds.y = insets.top;
            bounds.width -= insets.left + insets.right;
            bounds.height -= insets.top + insets.bottom;
        }

        if (opaque || (settings.getBackgroundMode() == BackgroundImageSettings.BACKGROUND_FILL))    {
            g.setColor(component.getBackground());
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            // Fill mode ends here, which is why a null image is allowed for it.
            if (settings.getBackgroundMode() == BackgroundImageSettings.BACKGROUND_FILL)    return;
        }

        //  Tiling and justification only applies if we stretch tile or position
        int     countX = countTiles(settings.getBackgroundMode(), bounds.width, image.getIconWidth());
        int     countY = countTiles(settings.getBackgroundMode(), bounds.height, image.getIconHeight());

        int     alignExtentX = pickAlignExtent(settings.getBackgroundMode(), bounds.width, image.getIconWidth());
        int     alignExtentY = pickAlignExtent(settings.getBackgroundMode(), bounds.height, image.getIconHeight());

        int     sizeX = pickSize(settings.getBackgroundMode(), bounds.width, image.getIconWidth());
        int     sizeY = pickSize(settings.getBackgroundMode(), bounds.height, image.getIconHeight());

        for (int x = 0; x < countX; ++x)   {
            int     offsetX = justifiedOffset(settings.getBackgroundMode(),
                settings.getBackgroundHJustify(), countX, alignExtentX, sizeX, bounds.width, x);

            for (int y = 0; y < countY; ++y)   {
                int     offsetY = justifiedOffset(settings.getBackgroundMode(),
                    settings.getBackgroundVJustify(), countY, alignExtentY, sizeY, bounds.height, y);

                // Each copy is scaled to sizeX by sizeY; with a null observer, nothing is notified
                // if the image is not yet fully loaded.
                g.drawImage(image.getImage(), bounds.x + offsetX, bounds.y + offsetY, sizeX, sizeY, null);
            }
        }
    }
}
