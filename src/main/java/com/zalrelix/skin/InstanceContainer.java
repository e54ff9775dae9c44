/*
 * Paints a component's base image into its inner area (bounds minus insets), between theme
 * graphics that the skin's theme manager prepares and later restores. The constructor checks the
 * thread, stores the template, frame component and insets, applies the template through
 * InstanceToolBox, sets the bounds and attaches a SkinAdapter. Hit testing can be narrowed to an
 * optional region area. The preferred size comes from an explicit value or from the base image
 * size plus insets and margins. With the Skin constructor, the skin field is still null while the
 * template, bounds and adapter are set up.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class InstanceContainer extends JPanel implements InstanceQuery {
    private ComponentContainer container = null;
    private FrameContainer component = null;

    private Insets insets = null;

    private Skin skin = null;
    private Dimension preferredSize = null;
    private Area regionArea = null;

    private ComponentBounds componentBounds = new ComponentBounds();
    private String themeWindowID = null;

    /**
     *
     * @param sc SkinFrame
     * @param c ComponentContainer
     * @param mc FrameContainer
     * @param insets Insets
     */
    public InstanceContainer(SkinFrame sc, ComponentContainer c, FrameContainer mc, Insets insets) {
        /* Setup Component */
        Skin.validateThread();

        this.container = c;
        this.component = mc;
        this.insets = insets;

        // With a null frame the skin stays null here and is only assigned afterwards by the Skin
        // constructor.
        if (sc != null) skin = sc.getSkin();
        InstanceToolBox.applyTemplate(mc, c, this);
        setInstanceBounds(sc);
        new SkinAdapter(this, mc);
    }

    /**
     *
     * @param sk Skin
     * @param c ComponentContainer
     * @param mc FrameContainer
     * @param insets Insets
     */
    public InstanceContainer(Skin sk, ComponentContainer c, FrameContainer mc, Insets insets) {
        // Delegating with a null frame means applyTemplate, setInstanceBounds and the SkinAdapter
        // all run before this assignment, while skin is still null.
        this((SkinFrame)null, c, mc, insets);
        skin = sk;
    }

    public void setThemeWindowID(String themeWindowID) {
        this.themeWindowID = themeWindowID;
    }
    public String getThemeWindowID() {
        return themeWindowID;
    }
    public ComponentBounds getComponentBounds() {
        return componentBounds;
    }
    public JToolTip createToolTip() {
        return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }
    public void setRegionArea(Area regionArea) {
        this.regionArea = regionArea;
    }

    /**
     * The same x and y go to the area unchanged, so a region area must be given in this
     * component's own coordinates.
     */
    public boolean contains(int x, int y) {
        if(regionArea == null)
            return super.contains(x, y);
        return regionArea.contains(x, y);
    }
    public boolean contains(Point p) {
        return contains(p.x, p.y);
    }
    public void resetState() {
    }


    public void setInstanceBounds(SkinFrame ws) {
        InstanceToolBox.setInstanceBounds(ws, this);
    }
    public Dimension getPreferredSize() {
        Skin.validateThread();

        // A null override is still handed to InstanceToolBox, which then decides the size.
        if (skin == null) {
            return super.getPreferredSize();
        } else {
            return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
        }
    }
    public void setPreferredSize(Dimension preferredSize) {
        Skin.validateThread();

        this.preferredSize = preferredSize;
    }
    public Dimension getPreferredSize(Graphics g) {
        /* Get the base image size */
        Skin.validateThread();

        // An explicit size wins. Otherwise, for example, a 40x20 image with insets and margins of
        // 2 and 1 on every side gives 46x26 before adjustPreferredSize. Without a base image, 0x0
        // is passed on.
        if (preferredSize != null) {
            return preferredSize;
        }

        Dimension dim = new Dimension(0, 0);
        Insets margins = container.getAttributes().getMargins();

        if (container.getBaseImage() != null) {
            dim.width = container.getBaseImage().getIconWidth() + insets.left + insets.right + margins.right + margins.left;
            dim.height = container.getBaseImage().getIconHeight() + insets.top + insets.bottom + margins.top + margins.bottom;
        }

        return InstanceToolBox.adjustPreferredSize(this, dim);
    }
    public void setExpressionBounds(Rectangle bounds) { } //override this
    public void close() { } //override
    public JComponent getBaseComponent() {
        Skin.validateThread();

        return this;
    }
    public ComponentTemplate getComponentTemplate() {
        return container;
    }
    public FrameComponent getFrameComponent() {
        return component;
    }
    protected void paintComponent(Graphics g) {
        /* Get window state */
        Skin.validateThread();

        SkinFrame ws = SkinWindow.getSkinFrame(this);

        /* Paint theme graphics under instance */
        ThemeGraphics tg = skin.getThemeManager().prepareComponent(ws, this, g, insets);

        /* inner region */
        Rectangle bnds = getBounds();
        // getBounds returns a new Rectangle, so shrinking it by the insets leaves the component's
        // bounds untouched.
        bnds.width -= insets.left + insets.right;
        bnds.height -= insets.top + insets.bottom;

        int filler[] = container.getEdgeClip();
        // The clip array is read as left, top, right and bottom widths. The area is kept at least
        // one pixel wider and taller than the clips together. For example, clips of 4 on a
        // 6-pixel-wide area raise the width to 9, so the center slice never goes negative.
        bnds.width = Math.max(bnds.width, filler[0] + filler[2] + 1);
        bnds.height = Math.max(bnds.height, filler[1] + filler[3] + 1);

        /* paint background */
        g.setColor(getBackground());

        // Only opaque instances fill the background, which lets theme graphics show through
        // otherwise.
        if (isOpaque()) g.fillRect(insets.left, insets.top, bnds.width, bnds.height);

        /* base coordinates for image */
        int bx = insets.left;
        int by = insets.top;

        /* draw main image */
        ImageIcon image = container.getBaseImage();
        if (image == null) {
            // The theme graphics are restored even on this early exit, so every prepareComponent
            // call is paired with a restore.
            skin.getThemeManager().restoreComponent(this, tg);
            return;
        }
        int i1x = 0;
        int i1y = 0;
        int i2x = image.getIconWidth();
        int i2y = image.getIconHeight();

        // Nine-slice drawing: the four corners are copied at their native size. The edges stretch
        // a single pixel row or column taken just past the left or top clip. The center stretches
        // whatever lies between the clips.
        if (container.useEdgeClip()) {
            /* Corners */
            g.drawImage(image.getImage(), bx, by, bx + filler[0], by + filler[1], i1x, i1y, i1x + filler[0], i1y + filler[1], null);
            g.drawImage(image.getImage(), bx + bnds.width - filler[2], by, bx + bnds.width, by + filler[1], i1x + i2x - filler[2], i1y, i1x + i2x, i1y + filler[1], null);
            g.drawImage(image.getImage(), bx, by + bnds.height - filler[3], bx + filler[0], by + bnds.height, i1x, i1y + i2y - filler[3], i1x + filler[0], i1y + i2y, null);
            g.drawImage(image.getImage(), bx + bnds.width - filler[2], by + bnds.height - filler[3], bx + bnds.width, by + bnds.height, i1x + i2x - filler[2], i1y + i2y - filler[3], i1x + i2x, i1y + i2y, null);

            /* Top + Bottom */
            g.drawImage(image.getImage(), bx + filler[0], by, bx + bnds.width - filler[2], by + filler[1], i1x + filler[0], i1y, i1x + filler[0] + 1, i1y + filler[1], null);
            g.drawImage(image.getImage(), bx + filler[0], by + bnds.height - filler[3], bx + bnds.width - filler[2], by + bnds.height, i1x + filler[0], i1y + i2y - filler[3], i1x + filler[0] + 1, i1y + i2y, null);

            /* Left + Right */
            g.drawImage(image.getImage(), bx, by + filler[1], bx + filler[0], by + bnds.height - filler[3], i1x, i1y + filler[1], i1x + filler[0], i1y + filler[1] + 1, null);
            g.drawImage(image.getImage(), bx + bnds.width - filler[2], by + filler[1], bx + bnds.width, by + bnds.height - filler[3], i1x + i2x - filler[2], i1y + filler[1], i1x + i2x, i1y + filler[1] + 1, null);

            /* Center */
            g.drawImage(image.getImage(), bx + filler[0], by + filler[1], bx + bnds.width - filler[2], by + bnds.height - filler[3], i1x + filler[0], i1y + filler[1], i1x + i2x - filler[2], i1y + i2y - filler[3], null);
        } else {
            // Without edge clipping, the whole image is scaled to fill the inner area.
            g.drawImage(image.getImage(), bx, by, bx + bnds.width, by + bnds.height, i1x, i1y, i1x + i2x, i1y + i2y, null);
        }

        // Restoring last puts the theme state back only after all image drawing is finished.
        skin.getThemeManager().restoreComponent(this, tg);
    }
}
