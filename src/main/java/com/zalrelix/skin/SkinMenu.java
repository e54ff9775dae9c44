package com.zalrelix.skin;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Builds popup menus from the skin's menu items (the FrameMenuItems read from the menu files).
 * Items are looked up by ID; a missing item, or a null ID, gives an item with the default text.
 */
public class SkinMenu {
	private Skin skin;

	public SkinMenu(Skin skin) {
		this.skin = skin;
	}

	/**
	 * Prepares a popup before items are added. Skinned windows may be shaped by a region, which
	 * would cut off a lightweight popup, so skin popups are always heavyweight.
	 */
	public void initializePopup(JPopupMenu popup) {
		Skin.validateThread();
		popup.setLightWeightPopupEnabled(false);
	}

	public InstanceMenu constructMenu(String id, String defaultText) {
		Skin.validateThread();
		InstanceMenu menu = new InstanceMenu(skin.findMenuItem(id), defaultText);
		initializePopup(menu.getPopupMenu());
		return menu;
	}

	/**
	 * Builds the item, adds it to parent (a popup or a menu) and registers the listener. The
	 * number comes back from getMenuItemID when the item is chosen.
	 */
	public InstanceMenuItem constructMenuItem(String id, String defaultText, ActionListener listener, JComponent parent, int itemID) {
		Skin.validateThread();
		InstanceMenuItem item = new InstanceMenuItem(skin.findMenuItem(id), defaultText, itemID);
		if (listener != null)
			item.addActionListener(listener);
		if (parent != null)
			parent.add(item);
		return item;
	}

	public void addSeparator(JComponent menu) {
		Skin.validateThread();
		if (menu instanceof JPopupMenu)
			((JPopupMenu)menu).addSeparator();
		else if (menu instanceof JMenu)
			((JMenu)menu).addSeparator();
	}

	public int getMenuItemID(InstanceMenuItem item) {
		return item.getMenuID();
	}
}
