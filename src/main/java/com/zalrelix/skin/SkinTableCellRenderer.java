/*
 * Renders every header cell with this one reused label: the constructor copies the template's
 * title font, colours and border once, each call only sets the cell text, and painting turns on
 * text antialiasing first when the template asks for it.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer of InstanceTable: the column titles in the table template's title font,
 * colours and border.
 */
public class SkinTableCellRenderer extends JLabel implements TableCellRenderer {
	private ComponentTable template;

	public SkinTableCellRenderer(Skin skin, ComponentTable template) {
		this.template = template;
		setOpaque(true);
		if (template.getTitleFont() != null)
			setFont(template.getTitleFont());
		setForeground(template.getTitleForeground());
		setBackground(template.getTitleBackground());
		setBorder(new SkinBorder(skin.findBorder(template.getTitleBorder())));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null header value shows as empty text rather than "null".
		setText(value == null ? "" : value.toString());
		return this;
	}

	protected void paintComponent(Graphics g) {
		// Set before the label paints, so its text is drawn with the hint.
		if (template.getTitleAntialias())
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paintComponent(g);
	}
}
