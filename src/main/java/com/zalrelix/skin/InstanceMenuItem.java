package com.zalrelix.skin;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item built by SkinMenu from a skin menu item: its text, icon, mnemonic and accelerator,
 * and the number the application gave it. A check box item toggles when chosen, showing the
 * alternate image while checked.
 */
public class InstanceMenuItem extends JCheckBoxMenuItem {
	private FrameMenuItem frameItem;
	private int menuID;

	/**
	 * frameItem may be null; the item then has only the given text.
	 */
	public InstanceMenuItem(FrameMenuItem frameItem, String text, int menuID) {
		super(text);
		this.frameItem = frameItem;
		this.menuID = menuID;
		// Only check box items toggle when chosen; the others show a check only through setState.
		if (frameItem == null || !frameItem.getCheckBox())
			setModel(new DefaultButtonModel());
		if (frameItem == null)
			return;

		if (frameItem.getText() != null && frameItem.getText().length() > 0)
			setText(frameItem.getText());
		setIcon(frameItem.getIconImage());
		if (frameItem.getKeyStroke() != null)
			setAccelerator(frameItem.getKeyStroke());
		if (frameItem.getCheckBox()) {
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
