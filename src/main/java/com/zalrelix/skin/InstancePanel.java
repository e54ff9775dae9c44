/*
 * A Swing panel that shows a FramePanel from the skin. The constructor applies the template,
 * removes the layout manager, sets the panel's own bounds from the frame and attaches a
 * SkinAdapter. Hit testing follows an optional region area instead of the panel's rectangle. The
 * preferred size is the explicit value if one is set, otherwise it comes from the skin through
 * InstanceToolBox. Painting draws the background image, then passes the graphics through the
 * skin's theme manager.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

/**
 * Plain skinned panel. Its children are placed by their skin bounds; it paints its background
 * colour when opaque and the frame component's background image.
 */
public class InstancePanel extends JPanel implements InstanceQuery {
	private ComponentTemplate template = null;
	private FramePanel component = null;
	private Insets insets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	/**
	 * When set, contains answers from this shape, so points outside it count as outside the panel
	 * even if they lie within its rectangle.
	 */
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;

	public InstancePanel(SkinFrame frame, ComponentTemplate template, FramePanel component, Insets insets) {
		Skin.validateThread();
		this.template = template;
		this.component = component;
		this.insets = insets;
		// Without a frame, skin stays null. getPreferredSize then falls back to the JPanel size,
		// and paintComponent skips the theme step.
		if (frame != null)
			skin = frame.getSkin();

		InstanceToolBox.applyTemplate(component, template, this);
		// With no layout manager, children keep exactly the bounds they are given, which is what
		// getPreferredSize(Graphics) measures.
		setLayout(null);
		setInstanceBounds(frame);
		new SkinAdapter(this, component);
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

	public boolean contains(int x, int y) {
		if (regionArea == null)
			return super.contains(x, y);
		return regionArea.contains(x, y);
	}

	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	public void resetState() {
	}

	public void setInstanceBounds(SkinFrame frame) {
		InstanceToolBox.setInstanceBounds(frame, this);
	}

	public Dimension getPreferredSize() {
		Skin.validateThread();
		if (skin == null)
			return super.getPreferredSize();
		return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	}

	public void setPreferredSize(Dimension preferredSize) {
		Skin.validateThread();
		this.preferredSize = preferredSize;
	}

	/**
	 * The extent of the children as they are placed, plus the insets and margins on the right
	 * and bottom.
	 */
	public Dimension getPreferredSize(Graphics g) {
		if (preferredSize != null)
			return preferredSize;

		// Starts from the insets alone, so a panel with no children still reports its inset size.
		Dimension size = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
		Component[] children = getComponents();
		for (int i = 0; i < children.length; i++) {
			Rectangle r = children[i].getBounds();
			// Example: with insets of 2 on every side, one child at (10, 5) sized 30 by 20 and
			// zero margins, width is max(4, 10+30+2) = 42 and height is max(4, 5+20+2) = 27.
			size.width = Math.max(size.width, r.x + r.width + insets.right);
			size.height = Math.max(size.height, r.y + r.height + insets.bottom);
		}
		// The margins are added once, on both axes, after all children are measured, on top of the
		// insets already counted.
		Insets margins = template.getAttributes().getMargins();
		size.width += margins.left + margins.right;
		size.height += margins.top + margins.bottom;
		return InstanceToolBox.adjustPreferredSize(this, size);
	}

	public void setExpressionBounds(Rectangle bounds) {
	}

	public void close() {
	}

	public JComponent getBaseComponent() {
		return this;
	}

	public ComponentTemplate getComponentTemplate() {
		return template;
	}

	public FrameComponent getFrameComponent() {
		return component;
	}

	protected void paintComponent(Graphics g) {
		Skin.validateThread();
		super.paintComponent(g);
		// The background image is drawn after super.paintComponent, so it lies over the plain
		// colour fill of an opaque panel.
		BackgroundImage.paintComponent(component.getBackgroundImageSettings(), this, g, insets, false);

		if (skin != null) {
			SkinFrame frame = SkinWindow.getSkinFrame(this);
			// restoreComponent receives the ThemeGraphics that prepareComponent returned, for the
			// same frame, panel and insets.
			ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, insets);
			skin.getThemeManager().restoreComponent(this, themeGraphics);
		}
	}
}
