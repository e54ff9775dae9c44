package com.zalrelix.skin;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Menu item built by SkinMenu from a skin menu item: its text, icon, mnemonic and accelerator,
 * and the number the application gave it. A check box item toggles, showing the alternate image
 * while checked.
 */
public class InstanceMenuItem extends JMenuItem {
	private FrameMenuItem frameItem;
	private int menuID;

	/**
	 * frameItem may be null; the item then has only the given text.
	 */
	public InstanceMenuItem(FrameMenuItem frameItem, String text, int menuID) {
		super(text);
		this.frameItem = frameItem;
		this.menuID = menuID;
		if (frameItem == null)
			return;

		if (frameItem.getText() != null && frameItem.getText().length() > 0)
			setText(frameItem.getText());
		setIcon(frameItem.getIconImage());
		if (frameItem.getKeyStroke() != null)
			setAccelerator(frameItem.getKeyStroke());
		if (frameItem.getCheckBox()) {
			setModel(new JToggleButton.ToggleButtonModel());
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					ImageIcon checked = InstanceMenuItem.this.frameItem.getAlternateImage();
					if (checked != null)
						setIcon(isSelected() ? checked : InstanceMenuItem.this.frameItem.getIconImage());
				}
			});
		}
		frameItem.getMnemonic().apply(this);
	}

	/**
	 * The number given when the item was built.
	 */
	public int getMenuID() {
		return menuID;
	}
}
