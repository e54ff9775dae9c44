/*
 * Builds a small skinned button whose look comes from vertical strips of frames. The template's
 * base image and the button's icon each hold one frame per state. A mouse listener keeps hovered
 * and pressed flags. paintComponent combines these with isPushed, isEnabled and whether the window
 * is active into a state of 0, 1, 2 or 3, and uses that state to pick frames, apply the pushed
 * offset and colour the text. The preferred size is one frame plus insets and margins. All drawing
 * happens between the theme manager's prepare and restore calls.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Small skinned button built from a ComponentToolIcon: one frame of the template's base image
 * for the normal, rollover, pushed or disabled state, with the button's icon centred on it and
 * its text at the template's text offset. Pushed content moves by the template's offset.
 */
public class InstanceToolIcon extends JButton implements InstanceQuery {
	private ComponentToolIcon template = null;
	private FrameButton component = null;
	private Insets insets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;
	/**
	 * Set by the mouse listener and read only when painting; they are kept apart from the
	 * ButtonModel's rollover and pressed flags.
	 */
	private boolean hovered = false;
	private boolean pressed = false;

	public InstanceToolIcon(SkinFrame frame, ComponentToolIcon template, FrameButton component, Insets insets) {
		Skin.validateThread();
		this.template = template;
		this.component = component;
		this.insets = insets;
		if (frame != null)
			skin = frame.getSkin();

		InstanceToolBox.applyTemplate(component, template, this);
		setRolloverEnabled(true);
		setText(component.getText());
		setIcon(component.getIconImage());
		// Applied after setText, so the mnemonic matches the button's text.
		component.getMnemonic().apply(this);
		setInstanceBounds(frame);
		new SkinAdapter(this, component);

		// Each event repaints, so the frame for the new state is drawn straight away.
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}

			// Set for any mouse button; the button is not checked.
			public void mousePressed(MouseEvent e) {
				pressed = true;
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				// Cleared on release even when the pointer has left the icon.
				pressed = false;
				repaint();
			}
		});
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
		// With both flags cleared, the next paint uses the normal frame unless the icon is
		// disabled or isPushed is true for another reason.
		hovered = false;
		pressed = false;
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
		this.preferredSize = preferredSize;
	}

	/**
	 * One frame of the base image, or the icon's size without one, plus insets and margins.
	 */
	public Dimension getPreferredSize(Graphics g) {
		if (preferredSize != null)
			return preferredSize;
		Dimension size = new Dimension(0, 0);
		ImageIcon base = template.getBaseImage();
		if (base != null) {
			size.width = base.getIconWidth();
			// Example: a base image 24 wide and 96 high with 4 frames gives one 24 by 24 frame. A
			// count of 0 or less counts as 1.
			size.height = base.getIconHeight() / Math.max(1, template.getBaseImageCount());
		} else if (getIcon() != null) {
			size.width = getIcon().getIconWidth();
			size.height = getIcon().getIconHeight() / Math.max(1, component.getIconImageCount());
		}
		Insets margins = template.getAttributes().getMargins();
		size.width += insets.left + insets.right + margins.left + margins.right;
		// Example: a 24 by 24 frame with insets of 2 and margins of 1 on every side gives 30 by
		// 30, then min and max apply.
		size.height += insets.top + insets.bottom + margins.top + margins.bottom;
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

	/**
	 * Pushed while the mouse holds it down; subclasses add the selected state.
	 */
	protected boolean isPushed() {
		return pressed;
	}

	protected void paintComponent(Graphics g) {
		Skin.validateThread();
		Skin.prepareGraphics(g);
		SkinFrame frame = SkinWindow.getSkinFrame(this);
		ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, insets);

		boolean interactive = InstanceToolBox.isRolloverAllowed(this);
		// Later checks override earlier ones, so disabled beats pushed and pushed beats hover.
		// Hover needs the window to be active; pushed does not.
		int state = 0;
		if (hovered && interactive)
			state = 1;
		if (isPushed() && isEnabled())
			state = 2;
		if (!isEnabled())
			state = 3;

		// Content is drawn inside the insets. The base frame is scaled to fill this area.
		Rectangle area = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(area.x, area.y, area.width, area.height);
		}

		ImageIcon base = template.getBaseImage();
		if (base != null) {
			int height = base.getIconHeight() / Math.max(1, template.getBaseImageCount());
			// A negative image index falls back to the first frame. Example: frame height 24 and
			// index 2 give source rows 48 to 72.
			int sy = height * Math.max(0, template.getImageIndex(state));
			g.drawImage(base.getImage(), area.x, area.y, area.x + area.width, area.y + area.height,
				0, sy, base.getIconWidth(), sy + height, null);
		}

		// The template offset applies only in the pushed state and moves both the icon and the
		// text.
		int dx = (state == 2) ? template.getOffset(0) : 0;
		int dy = (state == 2) ? template.getOffset(1) : 0;

		Icon icon = getIcon();
		if (icon instanceof ImageIcon) {
			// The icon is a strip of frames like the button icon; the frame follows the state.
			int count = Math.max(1, component.getIconImageCount());
			int width = icon.getIconWidth();
			int height = icon.getIconHeight() / count;
			int sy = height * Math.max(0, component.getIconImageIndex(state));
			int x = area.x + (area.width - width) / 2 + dx;
			// Example: an area 30 wide with a frame 16 wide puts the icon at area.x + 7 plus the
			// pushed offset.
			int y = area.y + (area.height - height) / 2 + dy;
			g.drawImage(((ImageIcon)icon).getImage(), x, y, x + width, y + height, 0, sy, width, sy + height, null);
		} else if (icon != null) {
			// Other Icon kinds are drawn whole and centred, with no frame selection.
			icon.paintIcon(this, g, area.x + (area.width - icon.getIconWidth()) / 2 + dx, area.y + (area.height - icon.getIconHeight()) / 2 + dy);
		}

		String text = getText();
		if (text != null && text.length() > 0) {
			FontMetrics metrics = g.getFontMetrics(getFont());
			g.setFont(getFont());
			g.setColor(isEnabled() ? getForeground() : template.getAttributes().getDisabledColor());
			// The text offset marks the top of the text; adding the ascent turns it into the
			// baseline drawString needs.
			g.drawString(text, area.x + template.getTextOffset(0) + dx, area.y + template.getTextOffset(1) + metrics.getAscent() + dy);
		}

		// Restored only after all frames, icon and text are drawn.
		skin.getThemeManager().restoreComponent(this, themeGraphics);
	}
}
