package com.zalrelix.skin;

import javax.swing.JMenu;

/**
 * Sub-menu built by SkinMenu from a skin menu item: its text, icon and mnemonic.
 */
public class InstanceMenu extends JMenu {

	/**
	 * frameItem may be null; the menu then has only the given text.
	 */
	public InstanceMenu(FrameMenuItem frameItem, String text) {
		super(text);
		if (frameItem == null)
			return;
		if (frameItem.getText() != null && frameItem.getText().length() > 0)
			setText(frameItem.getText());
		setIcon(frameItem.getIconImage());
		frameItem.getMnemonic().apply(this);
	}
}
