package com.zalrelix.skin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * The Undo, Cut, Copy, Paste, Delete and Select All menu of the skinned text widgets, built from
 * the skin's menu items "Menu.Edit.Undo", "Menu.Edit.Cut", "Menu.Edit.Copy", "Menu.Edit.Paste",
 * "Menu.Edit.Delete" and "Menu.Edit.SelectAll". It opens on the popup click or the context menu
 * key (or Shift+F10); Ctrl+Z undoes.
 */
public class SkinTextEditContextMenu {
	private static final int UNDO = 0;
	private static final int CUT = 1;
	private static final int COPY = 2;
	private static final int PASTE = 3;
	private static final int DELETE = 4;
	private static final int SELECT_ALL = 5;

	private Skin skin;

	public SkinTextEditContextMenu(Skin skin) {
		this.skin = skin;
	}

	/**
	 * Mouse listener that opens the menu for the widget.
	 */
	public ContextListener getMenuListener(JComponent component) {
		return new ContextListener(component);
	}

	/**
	 * Key listener for the widget's undo and menu keys.
	 */
	public KeyListener getKeyListener(final JComponent component) {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown() && !e.isShiftDown()) {
					UndoListener undo = getUndo(component);
					if (undo != null && isEditable(component)) {
						undo.undo();
						e.consume();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU || (e.getKeyCode() == KeyEvent.VK_F10 && e.isShiftDown())) {
					Component source = e.getComponent();
					show(component, source, 0, source.getHeight());
					e.consume();
				}
			}
		};
	}

	/**
	 * The text component the widget edits: the widget itself, or a combo box's editor.
	 */
	private static JTextComponent getText(JComponent component) {
		if (component instanceof JTextComponent)
			return (JTextComponent)component;
		if (component instanceof JComboBox) {
			Component editor = ((JComboBox)component).getEditor().getEditorComponent();
			if (editor instanceof JTextComponent)
				return (JTextComponent)editor;
		}
		return null;
	}

	private static UndoListener getUndo(JComponent component) {
		return (component instanceof InstanceUndo) ? ((InstanceUndo)component).getUndoListener() : null;
	}

	private static boolean isEditable(JComponent component) {
		if (component instanceof JComboBox && !((JComboBox)component).isEditable())
			return false;
		JTextComponent text = getText(component);
		return text != null && text.isEditable() && text.isEnabled();
	}

	/**
	 * Builds the menu for the widget's current state and shows it at x, y of invoker.
	 */
	private void show(final JComponent component, Component invoker, int x, int y) {
		final JTextComponent text = getText(component);
		if (text == null || !component.isEnabled())
			return;

		boolean editable = isEditable(component);
		boolean selection = text.getSelectionStart() != text.getSelectionEnd();
		// A password is never copied out.
		boolean secret = text instanceof JPasswordField;
		UndoListener undo = getUndo(component);

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				text.requestFocusInWindow();
				switch (skin.skinMenu.getMenuItemID((InstanceMenuItem)e.getSource())) {
				case UNDO:
					UndoListener u = getUndo(component);
					if (u != null)
						u.undo();
					break;
				case CUT:
					text.cut();
					break;
				case COPY:
					text.copy();
					break;
				case PASTE:
					text.paste();
					break;
				case DELETE:
					text.replaceSelection("");
					break;
				case SELECT_ALL:
					text.selectAll();
					break;
				}
			}
		};

		SkinPopupMenu popup = new SkinPopupMenu();
		skin.skinMenu.initializePopup(popup);
		skin.skinMenu.constructMenuItem("Menu.Edit.Undo", "Undo", listener, popup, UNDO)
			.setEnabled(editable && undo != null && undo.canUndo());
		skin.skinMenu.addSeparator(popup);
		skin.skinMenu.constructMenuItem("Menu.Edit.Cut", "Cut", listener, popup, CUT).setEnabled(editable && selection && !secret);
		skin.skinMenu.constructMenuItem("Menu.Edit.Copy", "Copy", listener, popup, COPY).setEnabled(selection && !secret);
		skin.skinMenu.constructMenuItem("Menu.Edit.Paste", "Paste", listener, popup, PASTE).setEnabled(editable);
		skin.skinMenu.constructMenuItem("Menu.Edit.Delete", "Delete", listener, popup, DELETE).setEnabled(editable && selection);
		skin.skinMenu.addSeparator(popup);
		skin.skinMenu.constructMenuItem("Menu.Edit.SelectAll", "Select All", listener, popup, SELECT_ALL)
			.setEnabled(text.getDocument().getLength() > 0);
		popup.show(invoker, x, y);
	}

	/**
	 * Opens the edit menu on the popup click over a text widget.
	 */
	public class ContextListener extends MouseAdapter {
		private final JComponent component;

		public ContextListener(JComponent component) {
			this.component = component;
		}

		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				show(component, e.getComponent(), e.getX(), e.getY());
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				show(component, e.getComponent(), e.getX(), e.getY());
		}
	}
}
