/*
 * Builds a skinned split pane from a ComponentSplitter template and a FrameSplitter. The
 * constructor maps the splitter's orientation and dynamic sizing onto JSplitPane and applies the
 * template. It strips the basic UI divider's border, places the pane and attaches a SkinAdapter.
 * Without an override, the preferred size is the split pane layout's own size plus the template
 * margins, clamped by InstanceToolBox. Painting wraps the pane's drawing in the theme manager's
 * prepare and restore calls, using the insets given at construction.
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
import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Skinned split pane. A vertical splitter has a vertical divider with panes left and right; the
 * others split top and bottom. Dynamic sizing lays the panes out while the divider is dragged.
 * Its panes are the first two widgets realized inside it (see FrameComponent.realizeParent).
 */
public class InstanceSplitter extends JSplitPane implements InstanceQuery {
	private ComponentSplitter template = null;
	private FrameSplitter component = null;
	private Insets insets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;

	public InstanceSplitter(Skin skin, SkinFrame frame, ComponentSplitter template, FrameSplitter component, Insets insets) {
		// JSplitPane names the split by how the panes sit, so a vertical splitter becomes
		// HORIZONTAL_SPLIT. The second argument is continuousLayout, taken from dynamic sizing.
		super(component.getVertical() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, component.getDynamicSizing());
		// The thread check follows super(...) because a constructor call must come first.
		Skin.validateThread();
		this.skin = skin;
		this.template = template;
		this.component = component;
		this.insets = insets;

		InstanceToolBox.applyTemplate(component, template, this);
		// The divider takes the splitter's own colours instead of the look and feel's border.
		if (getUI() instanceof BasicSplitPaneUI)
			((BasicSplitPaneUI)getUI()).getDivider().setBorder(null);
		// Bounds are placed only after the template has set the font, which the preferred size may
		// depend on.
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
		// With a region set, clicks outside its shape miss the pane, even inside its bounds.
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
		// The override wins when set; otherwise the size is measured through
		// getPreferredSize(Graphics).
		return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	}

	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}

	/**
	 * The size the split pane's layout asks for, plus the template margins.
	 */
	public Dimension getPreferredSize(Graphics g) {
		if (preferredSize != null)
			return preferredSize;
		// The layout's size is copied because the margins and adjustPreferredSize change the
		// dimension in place.
		Dimension size = new Dimension(super.getPreferredSize());
		Insets margins = template.getAttributes().getMargins();
		size.width += margins.left + margins.right;
		// Example: a layout size of 300 by 200 with margins of 4 on each side gives 308 by 208,
		// then min and max apply.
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
		// Uses the insets stored at construction, not the Swing border insets.
		ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, insets);
		super.paintComponent(g);
		skin.getThemeManager().restoreComponent(this, themeGraphics);
	}
}
