package com.zalrelix.skin;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

/**
 * Selects all text when a text widget gains focus from the keyboard. Focus that follows a mouse
 * press (the widget's InstanceFocusTracker flag, set by SkinAdapter) leaves the caret where the
 * click put it.
 */
public class TextEditFocusListener implements FocusListener {

	public TextEditFocusListener() {
	}

	public void focusGained(FocusEvent e) {
		Object source = e.getSource();
		boolean mouse = false;
		if (source instanceof InstanceFocusTracker) {
			mouse = ((InstanceFocusTracker)source).getMouseEvent();
			((InstanceFocusTracker)source).setMouseEvent(false);
		}
		// Temporary focus changes (menus, other windows) give the focus back without a new selection.
		if (!mouse && !e.isTemporary() && source instanceof JTextComponent)
			((JTextComponent)source).selectAll();
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof InstanceFocusTracker)
			((InstanceFocusTracker)e.getSource()).setMouseEvent(false);
	}
}
