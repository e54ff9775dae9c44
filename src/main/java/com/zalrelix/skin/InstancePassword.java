/*
 * Builds a skinned password field from a text-edit template and its frame component. The
 * constructor applies the template's font and colours, installs a TemplateDocument set up from the
 * component's length, minimum and text template, sets the starting text, places the field and then
 * attaches the undo listener. Hit tests use the region area once one is set. Preferred sizes go
 * through InstanceToolBox, and any size given to setPreferredSize wins. Painting wraps the field's
 * own text drawing in the theme manager's prepare and restore calls.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.text.Document;

/**
 * Password field built from a ComponentTextEdit template and a FrameTextEdit description; the
 * JPasswordField twin of InstanceTextField.
 */
public class InstancePassword extends JPasswordField implements InstanceQuery, InstanceFocusTracker, InstanceUndo {
	private ComponentTextEdit template = null;
	private FrameTextEdit component = null;
	private Insets insets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private boolean mouseEvent = false;
	private ComponentBounds componentBounds = new ComponentBounds();
	private UndoListener undoListener = null;
	private Color background;
	private String themeWindowId = null;

	/**
	 * skinFrame may be null; skin then stays null, the edit context menu listeners are not added
	 * and getPreferredSize() returns Swing's own size.
	 */
	public InstancePassword(SkinFrame skinFrame, ComponentTextEdit template, FrameTextEdit component, Insets insets) {
		this.template = template;
		this.component = component;
		this.insets = insets;
		if (skinFrame != null)
			skin = skinFrame.getSkin();
		InstanceToolBox.applyTemplate(component, template, this);
		setSelectionColor(template.getSelectBackground());
		setSelectedTextColor(template.getSelectForeground());
		setDisabledTextColor(template.getAttributes().getDisabledColor());
		setEditable(component.getEditable());
		// undoListener is still null here, so the setDocument override does not add a listener; it
		// is added once, after the text is set.
		setDocument(new TemplateDocument(component.getLength(), component.getMinimum(), component.getTextTemplate()));
		setText(component.getText());
		setInstanceBounds(skinFrame);
		addFocusListener(new TextEditFocusListener());
		// Kept as the colour setEnabled restores when the field is enabled again.
		background = template.getAttributes().getBackground();
		new SkinAdapter(this, component);
		if (skin != null) {
			addMouseListener(skin.getEditContextMenu().getMenuListener(this));
			addKeyListener(skin.getEditContextMenu().getKeyListener(this));
		}
		// Created after setText, so the initial text is not an undoable edit.
		undoListener = new UndoListener();
		getDocument().addUndoableEditListener(undoListener);
	}

	public void setThemeWindowID(String id) {
		themeWindowId = id;
	}

	public String getThemeWindowID() {
		return themeWindowId;
	}

	public UndoListener getUndoListener() {
		return undoListener;
	}

	/**
	 * Stores the colour as the enabled background, so a later setEnabled(true) brings it back
	 * instead of the disabled colour.
	 */
	public void setBackground(Color color) {
		background = color;
		super.setBackground(color);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Calls super.setBackground so the disabled colour never replaces the stored enabled
		// background.
		super.setBackground(enabled ? background : template.getDisabledBackground());
	}

	public void paste() {
		// Coalescing is switched on only while super.paste() runs and is off again for typed
		// edits.
		undoListener.setCoalesce(true);
		super.paste();
		undoListener.setCoalesce(false);
	}

	public void setDocument(Document document) {
		super.setDocument(document);
		// Undoable edit listeners belong to a document, so each replacement document needs the
		// listener added again; this only happens once a skin and the listener exist.
		if (skin != null && undoListener != null)
			super.getDocument().addUndoableEditListener(undoListener);
	}

	public void setMouseEvent(boolean mouseEvent) {
		this.mouseEvent = mouseEvent;
	}

	public boolean getMouseEvent() {
		return mouseEvent;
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
		// With a region set, points inside the bounds but outside the region's shape miss the
		// field.
		return (regionArea == null) ? super.contains(x, y) : regionArea.contains(x, y);
	}

	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	public void resetState() {
	}

	public void setInstanceBounds(SkinFrame skinFrame) {
		InstanceToolBox.setInstanceBounds(skinFrame, this);
	}

	public Dimension getPreferredSize() {
		return (skin == null) ? super.getPreferredSize() : InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	}

	public void setPreferredSize(Dimension dimension) {
		preferredSize = dimension;
	}

	public void setExpressionBounds(Rectangle bounds) {
	}

	/**
	 * 90 wide and one text line high, plus insets and margins.
	 */
	public Dimension getPreferredSize(Graphics graphic) {
		// An override is returned as it is, without the minimum and maximum clamp.
		if (preferredSize != null)
			return preferredSize;
		Skin.prepareGraphics(graphic);
		Dimension size = new Dimension(90, 0);
		Insets margins = template.getAttributes().getMargins();
		// Example: a font height of 16, insets of 2 top and 2 bottom, and margins of 1 and 1 give
		// 90 by 22 before adjustPreferredSize clamps it.
		size.height = graphic.getFontMetrics(getFont()).getHeight() + insets.top + insets.bottom + margins.top + margins.bottom;
		return InstanceToolBox.adjustPreferredSize(this, size);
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

	protected void paintComponent(Graphics graphic) {
		Skin.validateThread();
		SkinFrame skinFrame = SkinWindow.getSkinFrame(this);
		// prepareComponent must come before the text is drawn and restoreComponent after it, so
		// the themed graphics state only covers this component.
		ThemeGraphics themeState = skin.getThemeManager().prepareComponent(skinFrame, this, graphic, insets);
		super.paintComponent(graphic);
		skin.getThemeManager().restoreComponent(this, themeState);
	}
}
