package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Set-up shared by the Instance* widgets: applying a frame component and its template, placing
 * the widget from its bound expressions, preferred sizes within the skin's limits, and the skin's
 * tool tips.
 */
public final class InstanceToolBox {

	private InstanceToolBox() {
	}

	/**
	 * Applies the frame component over the template: font, colours and opacity (the frame
	 * component's overrides win), enabled, visible, focusable, tool tip, text antialiasing and the
	 * theme window ID. Text widgets always stay focusable, or they could not be typed into.
	 */
	public static void applyTemplate(FrameComponent component, ComponentTemplate template, InstanceQuery query) {
		Skin.validateThread();
		JComponent base = query.getBaseComponent();
		ComponentAttributes attributes = template.getAttributes();

		base.setFont(component.getFont() != null ? component.getFont() : attributes.getFont());
		base.setForeground(component.getForeground() != null ? component.getForeground() : attributes.getForeground());
		base.setBackground(component.getBackground() != null ? component.getBackground() : attributes.getBackground());
		base.setOpaque(component.getOpaque() != null ? component.getOpaque().booleanValue() : attributes.getOpaque());
		base.setEnabled(component.getEnabled());
		base.setVisible(component.getVisible());
		base.setFocusable(component.getFocusable() || (base instanceof JTextComponent));
		base.setToolTipText(component.getToolTip());
		if (component.getAntialias(template))
			base.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		query.setThemeWindowID(component.getThemeWindowID());
	}

	/**
	 * Places the widget from its bound expressions. Bounds with no expression keep their current
	 * value; a width or height left at 0 takes the preferred size when the bounds allow it. A
	 * template region is recalculated for the new size.
	 */
	public static void setInstanceBounds(SkinFrame frame, InstanceQuery query) {
		Skin.validateThread();
		JComponent base = query.getBaseComponent();

		// The widget's bounds start as a copy of its frame component's; after that they are its
		// own, and the application may change them.
		ComponentBounds bounds = query.getComponentBounds();
		if (bounds.getX() == null && bounds.getY() == null && bounds.getWidth() == null && bounds.getHeight() == null)
			bounds.copy(query.getFrameComponent().getBounds());
		Rectangle rect = base.getBounds();
		if (base.getParent() == null) {
			// Before the widget has a parent only the bounds that need none are placed, as they
			// are; the rest follow when the window lays out its widgets.
			Rectangle resolved = bounds.resolve(query, frame);
			if (bounds.xValue().needsResolving() && bounds.xValue().isResolved())
				rect.x = resolved.x;
			if (bounds.yValue().needsResolving() && bounds.yValue().isResolved())
				rect.y = resolved.y;
			if (bounds.widthValue().needsResolving() && bounds.widthValue().isResolved())
				rect.width = resolved.width;
			if (bounds.heightValue().needsResolving() && bounds.heightValue().isResolved())
				rect.height = resolved.height;
			base.setBounds(rect.x, rect.y, rect.width, rect.height);
			return;
		}
		bounds.resolveInto(query, frame, rect);
		// The widget sees the bounds as the expressions give them, before zero sizes are filled.
		query.setExpressionBounds(new Rectangle(rect));

		if ((rect.width == 0 && bounds.getAdjustZeroWidth()) || (rect.height == 0 && bounds.getAdjustZeroHeight())) {
			Dimension preferred = base.getPreferredSize();
			if (rect.width == 0 && bounds.getAdjustZeroWidth())
				rect.width = preferred.width;
			if (rect.height == 0 && bounds.getAdjustZeroHeight())
				rect.height = preferred.height;
		}

		base.setBounds(rect);

		SkinRegion region = query.getComponentTemplate().getAttributes().getRegion();
		if (region != null && !region.isEmpty())
			query.setRegionArea(region.calculateArea(rect.width, rect.height));
	}

	/**
	 * Preferred size of the widget: the override when one is set, else the size the widget
	 * measures with its getPreferredSize(Graphics), given a graphics context prepared for the skin.
	 */
	public static Dimension getPreferredSize(Skin skin, InstanceQuery query, Dimension override) {
		Skin.validateThread();
		if (override != null)
			return override;

		JComponent base = query.getBaseComponent();
		Graphics g = base.isDisplayable() ? base.getGraphics() : null;
		if (g == null)
			g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		try {
			g.setFont(base.getFont());
			Skin.prepareGraphics(g);
			Method measure = query.getClass().getMethod("getPreferredSize", new Class[] { Graphics.class });
			return (Dimension)measure.invoke(query, new Object[] { g });
		} catch (Exception e) {
			e.printStackTrace();
			return new Dimension(0, 0);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Keeps a size within the frame component's (or else the template's) minimum and maximum.
	 * The size is changed in place and returned.
	 */
	public static Dimension adjustPreferredSize(InstanceQuery query, Dimension size) {
		FrameComponent component = query.getFrameComponent();
		ComponentTemplate template = query.getComponentTemplate();
		Dimension minimum = component.getMinimumSize(template);
		Dimension maximum = component.getMaximumSize(template);
		if (minimum != null) {
			size.width = Math.max(size.width, minimum.width);
			size.height = Math.max(size.height, minimum.height);
		}
		if (maximum != null) {
			size.width = Math.min(size.width, maximum.width);
			size.height = Math.min(size.height, maximum.height);
		}
		return size;
	}

	/**
	 * True when hover and press looks may show: the widget is enabled and its window, if any, is
	 * the active one.
	 */
	public static boolean isRolloverAllowed(InstanceQuery query) {
		JComponent base = query.getBaseComponent();
		if (!base.isEnabled())
			return false;
		Window window = SwingUtilities.getWindowAncestor(base);
		return window == null || window.isActive();
	}

	/**
	 * Panels place their children by skin bounds alone; every other widget keeps the layout its
	 * UI installs (scroll panes, tabs, split panes, combo boxes, text panes with embedded parts).
	 */
	public static boolean hasLayoutManager(InstanceQuery query) {
		return !(query.getBaseComponent() instanceof JPanel);
	}

	public static JToolTip createToolTip(JComponent component) {
		JToolTip tip = new JToolTip();
		tip.setComponent(component);
		return tip;
	}

	/**
	 * Gives a tool tip the skin's tool tip colours (the disabled pair for a disabled component)
	 * and border. Without a skin the tip is returned as it is.
	 */
	public static JToolTip setToolTip(Skin skin, JToolTip tip) {
		if (skin == null)
			return tip;
		boolean enabled = tip.getComponent() == null || tip.getComponent().isEnabled();
		java.awt.Color foreground = enabled ? skin.getToolTipForeground() : skin.getToolTipDisabledForeground();
		java.awt.Color background = enabled ? skin.getToolTipBackground() : skin.getToolTipDisabledBackground();
		if (foreground != null)
			tip.setForeground(foreground);
		if (background != null)
			tip.setBackground(background);
		if (skin.getToolTipBorder() != null)
			tip.setBorder(skin.getToolTipBorder());
		return tip;
	}
}
