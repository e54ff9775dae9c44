package com.zalrelix.skin;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Keys that act on the whole skinned window, whichever widget has the focus: Escape first closes
 * any open combo box list or tree edit and, when nothing was open and the window closes on
 * Escape, closes the window (listeners may veto).
 */
public class GlobalKeyHandler {
	private static final String ESCAPE = "skin.window.escape";

	public GlobalKeyHandler(final SkinWindow window, final boolean closeOnEscape) {
		window.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE);
		window.getActionMap().put(ESCAPE, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (window.closeAllPopups() || !closeOnEscape)
					return;
				SkinFrame frame = SkinWindow.getSkinFrame(window);
				if (frame != null)
					frame.setWindowState(SkinFrame.WINDOW_CLOSE);
			}
		});
	}
}
