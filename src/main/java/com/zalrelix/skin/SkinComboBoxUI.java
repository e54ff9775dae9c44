package com.zalrelix.skin;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box UI of InstanceComboBox. Its arrow button is a skinned button whose image is the right
 * edge (edge clip 2) of the combo template's base image, with the same frames per state; it keeps
 * its own width instead of being square.
 */
public class SkinComboBoxUI extends BasicComboBoxUI {
	private Skin skin;
	private ComponentComboBox template;

	public SkinComboBoxUI(Skin skin, ComponentComboBox template) {
		this.skin = skin;
		this.template = template;
	}

	protected void installDefaults() {
		super.installDefaults();
		squareButton = false;
	}

	/**
	 * InstanceComboBox paints the value of a non-editable combo in the bounds of its editor, which
	 * the basic layout only places while the combo is editable.
	 */
	protected LayoutManager createLayoutManager() {
		return new ComboBoxLayoutManager() {
			public void layoutContainer(Container parent) {
				super.layoutContainer(parent);
				if (!comboBox.isEditable())
					comboBox.getEditor().getEditorComponent().setBounds(rectangleForCurrentValue());
			}
		};
	}

	protected JButton createArrowButton() {
		final ImageIcon arrowImage = cropArrowImage();
		ComponentButton arrowTemplate = new ComponentButton() {
			public ImageIcon getBaseImage() {
				return arrowImage;
			}

			public int getBaseImageCount() {
				return template.getBaseImageCount();
			}

			public int getImageIndex(int state) {
				return (state < 4) ? template.getImageIndex(state) : -1;
			}
		};
		InstanceButton button = new InstanceButton(skin, arrowTemplate, new FrameButton(), new Insets(0, 0, 0, 0));
		button.setFocusable(false);
		button.setBorder(null);
		return button;
	}

	/**
	 * Cuts the arrow from the base image: edge clip 2 wide, or one frame high when that is unset.
	 */
	private ImageIcon cropArrowImage() {
		ImageIcon base = template.getBaseImage();
		if (base == null)
			return new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		int height = base.getIconHeight();
		int width = template.getEdgeClip()[2];
		if (width <= 0)
			width = height / Math.max(1, template.getBaseImageCount());
		width = Math.max(1, Math.min(width, base.getIconWidth()));
		BufferedImage arrow = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics g = arrow.getGraphics();
		int x = base.getIconWidth() - width;
		g.drawImage(base.getImage(), 0, 0, width, height, x, 0, x + width, height, null);
		g.dispose();
		return new ImageIcon(arrow);
	}

	public JButton getArrowButton() {
		return arrowButton;
	}
}
