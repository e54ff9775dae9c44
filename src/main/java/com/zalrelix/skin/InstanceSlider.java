/*
 * Builds a skinned slider from a template and a FrameSlider. The orientation is fixed at
 * construction. The constructor applies the template, places the slider and attaches a
 * SkinAdapter. Without an override, the preferred size is the slider UI's own size plus the
 * template margins, clamped by InstanceToolBox. Painting wraps the UI's drawing in the theme
 * manager's prepare and restore calls.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JToolTip;

/**
 * Skinned slider; vertical or horizontal as its FrameSlider says. The track and thumb are drawn
 * by the slider's UI over the template's colours.
 */
public class InstanceSlider extends JSlider implements InstanceQuery {
	private ComponentTemplate template = null;
	private FrameSlider component = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;

	public InstanceSlider(Skin skin, SkinFrame frame, ComponentTemplate template, FrameSlider component) {
		// The orientation is read once from the FrameSlider; a later change to the frame component
		// does not turn the slider.
		super(component.getVertical() ? JSlider.VERTICAL : JSlider.HORIZONTAL);
		// The thread check comes after the superclass constructor because super(...) has to be the
		// first statement.
		Skin.validateThread();
		this.skin = skin;
		this.template = template;
		this.component = component;

		InstanceToolBox.applyTemplate(component, template, this);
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
		// With a region set, hit tests follow its shape rather than the rectangular bounds.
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
		// With no skin, Swing's size is used. Otherwise the override wins, or the size is measured
		// through getPreferredSize(Graphics).
		if (skin == null)
			return super.getPreferredSize();
		return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	}

	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}

	/**
	 * The size the slider's UI asks for, plus the template margins.
	 */
	public Dimension getPreferredSize(Graphics g) {
		if (preferredSize != null)
			return preferredSize;
		// The UI's size is copied because the margins are added in place and adjustPreferredSize
		// also changes the dimension it is given.
		Dimension size = new Dimension(super.getPreferredSize());
		Insets margins = template.getAttributes().getMargins();
		size.width += margins.left + margins.right;
		// Example: a UI size of 200 by 21 with margins of 2 left, 2 right, 3 top and 3 bottom
		// gives 204 by 27 before the clamp.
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
		SkinFrame frame = SkinWindow.getSkinFrame(this);
		// Passes the Swing border insets from getInsets() to the theme manager.
		ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, getInsets());
		super.paintComponent(g);
		skin.getThemeManager().restoreComponent(this, themeGraphics);
	}
}
