package com.zalrelix.skin;

import javax.swing.AbstractButton;

/**
 * Keyboard mnemonic of a skinned button or menu item: the key (a KeyEvent VK code, 0 for none).
 */
public class Mnemonic {
	private int key = 0;

	protected void setKey(int key) {
		this.key = key;
	}

	/**
	 * Gives the button this mnemonic. Without a key the button is left alone.
	 */
	public void apply(AbstractButton button) {
		if (key != 0)
			button.setMnemonic(key);
	}

	/**
	 * Index in text of the character to underline for the button's mnemonic, or -1. The button's
	 * displayed index is used when it marks the mnemonic character; otherwise the first character
	 * matching the key, ignoring case.
	 */
	public static int getMnemonicIndex(AbstractButton button, String text) {
		int mnemonic = button.getMnemonic();
		if (text == null || mnemonic == 0)
			return -1;
		int displayed = button.getDisplayedMnemonicIndex();
		if (displayed >= 0 && displayed < text.length() && Character.toUpperCase(text.charAt(displayed)) == mnemonic)
			return displayed;
		for (int i = 0; i < text.length(); i++) {
			if (Character.toUpperCase(text.charAt(i)) == mnemonic)
				return i;
		}
		return -1;
	}
}
