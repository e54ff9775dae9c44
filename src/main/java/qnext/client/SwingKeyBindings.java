/*
 * Adds keystroke-to-action entries to the UIManager input maps of text, table, list and tree
 * components after switching to the cross-platform look and feel. Each two-column table pairs a
 * KeyStroke string with an action name, and uiDefaultBindings maps each UIManager input-map key to
 * one table. initLookAndFeel installs the tables only when Toolbox.getOS() returns 4, and each
 * install reads the current map, adds entries and stores it back.
 */
package qnext.client;

import com.zalrelix.utility.Toolbox;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class SwingKeyBindings {
	/**
	 * Shared by TextField and PasswordField; meta and alt combinations move or select by line and
	 * word, and plain or shift Backspace both map to delete-previous.
	 */
	private static final String[][] textFieldBindings = { { "meta pressed LEFT",
			"caret-begin-line" },
			{ "meta pressed RIGHT", "caret-end-line" },
			{ "alt pressed KP_RIGHT", "caret-next-word" },
			{ "alt pressed RIGHT", "caret-next-word" },
			{ "alt pressed KP_LEFT", "caret-previous-word" },
			{ "alt pressed LEFT", "caret-previous-word" },
			{ "meta pressed C", "copy-to-clipboard" },
			{ "meta pressed X", "cut-to-clipboard" },
			{ "pressed BACK_SPACE", "delete-previous" },
			{ "shift pressed BACK_SPACE", "delete-previous" },
			{ "meta pressed V", "paste-from-clipboard" },
			{ "meta pressed A", "select-all" },
			{ "shift meta pressed LEFT", "selection-begin-line" },
			{ "shift meta pressed RIGHT", "selection-end-line" },
			{ "shift alt pressed KP_RIGHT", "selection-next-word" },
			{ "shift alt pressed RIGHT", "selection-next-word" },
			{ "shift alt pressed KP_LEFT", "selection-previous-word" },
			{ "shift alt pressed LEFT", "selection-previous-word" },
			{ "meta pressed BACK_SLASH", "unselect" }, };

	/**
	 * Used for TextPane, EditorPane and TextArea; beyond the text-field entries it adds Home/End
	 * moves, selection-page-left/right and the link navigation actions.
	 */
	private static final String[][] textAreaBindings = {
			{ "meta pressed SPACE", "activate-link-action" },
			{ "pressed HOME", "caret-begin" },
			{ "meta pressed LEFT", "caret-begin-line" },
			{ "pressed END", "caret-end" },
			{ "meta pressed RIGHT", "caret-end-line" },
			{ "alt pressed KP_RIGHT", "caret-next-word" },
			{ "alt pressed RIGHT", "caret-next-word" },
			{ "alt pressed KP_LEFT", "caret-previous-word" },
			{ "alt pressed LEFT", "caret-previous-word" },
			{ "meta pressed C", "copy-to-clipboard" },
			{ "meta pressed X", "cut-to-clipboard" },
			{ "pressed BACK_SPACE", "delete-previous" },
			{ "shift pressed BACK_SPACE", "delete-previous" },
			{ "meta pressed T", "next-link-action" },
			{ "meta pressed V", "paste-from-clipboard" },
			{ "shift meta pressed T", "previous-link-action" },
			{ "meta pressed A", "select-all" },
			{ "shift pressed HOME", "selection-begin" },
			{ "shift meta pressed LEFT", "selection-begin-line" },
			{ "shift pressed END", "selection-end" },
			{ "shift meta pressed RIGHT", "selection-end-line" },
			{ "shift alt pressed KP_RIGHT", "selection-next-word" },
			{ "shift alt pressed RIGHT", "selection-next-word" },
			{ "shift meta pressed PAGE_UP", "selection-page-left" },
			{ "shift meta pressed PAGE_DOWN", "selection-page-right" },
			{ "shift alt pressed KP_LEFT", "selection-previous-word" },
			{ "shift alt pressed LEFT", "selection-previous-word" },
			{ "meta pressed BACK_SLASH", "unselect" }, };

	/**
	 * Like the text-field table, but each meta line move also binds the KP_LEFT/KP_RIGHT variant,
	 * and there is no unselect entry.
	 */
	private static final String[][] formattedFieldBindings = {
			{ "meta pressed KP_LEFT", "caret-begin-line" },
			{ "meta pressed LEFT", "caret-begin-line" },
			{ "meta pressed KP_RIGHT", "caret-end-line" },
			{ "meta pressed RIGHT", "caret-end-line" },
			{ "alt pressed KP_RIGHT", "caret-next-word" },
			{ "alt pressed RIGHT", "caret-next-word" },
			{ "alt pressed KP_LEFT", "caret-previous-word" },
			{ "alt pressed LEFT", "caret-previous-word" },
			{ "meta pressed C", "copy-to-clipboard" },
			{ "meta pressed X", "cut-to-clipboard" },
			{ "pressed BACK_SPACE", "delete-previous" },
			{ "shift pressed BACK_SPACE", "delete-previous" },
			{ "meta pressed V", "paste-from-clipboard" },
			{ "meta pressed A", "select-all" },
			{ "shift meta pressed KP_LEFT", "selection-begin-line" },
			{ "shift meta pressed LEFT", "selection-begin-line" },
			{ "shift meta pressed KP_RIGHT", "selection-end-line" },
			{ "shift meta pressed RIGHT", "selection-end-line" },
			{ "shift alt pressed KP_RIGHT", "selection-next-word" },
			{ "shift alt pressed RIGHT", "selection-next-word" },
			{ "shift alt pressed KP_LEFT", "selection-previous-word" },
			{ "shift alt pressed LEFT", "selection-previous-word" }, };

	/**
	 * Evaluated once at class initialization: the copy, cut and paste names are read from
	 * TransferHandler's own actions, so these bindings name whatever those actions are registered
	 * under.
	 */
	private static final String[][] clipboardBindings = {
			{ "meta pressed A", "selectAll" },
			{ "meta pressed C",
					(String) TransferHandler.getCopyAction().getValue(
							Action.NAME) },
			{ "meta pressed X",
					(String) TransferHandler.getCutAction().getValue(
							Action.NAME) },
			{ "meta pressed V",
					(String) TransferHandler.getPasteAction().getValue(
							Action.NAME) } };

	/**
	 * Table entries target Table.ancestorInputMap while the rest use a focusInputMap; several keys
	 * share one table, so editing a table changes every component listed with it.
	 */
	private static final Object[][] uiDefaultBindings = {
			{ "TextField.focusInputMap", textFieldBindings },
			{ "PasswordField.focusInputMap", textFieldBindings },
			{ "FormattedTextField.focusInputMap", formattedFieldBindings },
			{ "TextPane.focusInputMap", textAreaBindings },
			{ "EditorPane.focusInputMap", textAreaBindings },
			{ "TextArea.focusInputMap", textAreaBindings },
			{ "Table.ancestorInputMap", clipboardBindings },
			{ "List.focusInputMap", clipboardBindings },
			{ "Tree.focusInputMap", clipboardBindings }, };

	private static void applyKeyBindings(InputMap imap, String[][] kb) {
		for (int i = 0; i < kb.length; i++) {
			KeyStroke k = KeyStroke.getKeyStroke(kb[i][0]);
			String action = kb[i][1];
			Object o = imap.get(k);
			// Entries already bound to the same action are left untouched; any other existing
			// binding for that keystroke is replaced, so the table always wins over the look and
			// feel's default.
			if (null == o || true != action.equals(o))
				imap.put(k, action);
		}
	}

	private static void installInputMap(String clsIMap, String[][] kb) {
		// Expects clsIMap to name an InputMap in the current defaults; the map is changed in place
		// and then stored back through UIManager.put.
		InputMap imap = (InputMap) UIManager.get(clsIMap);
		applyKeyBindings(imap, kb);
		UIManager.put(clsIMap, imap);
	}

	private static final void installAllBindings() {
		for (int i = 0; i < uiDefaultBindings.length; i++) {
			installInputMap((String) uiDefaultBindings[i][0],
					(String[][]) uiDefaultBindings[i][1]);
		}
	}

	/**
	 * Sets the look and feel first so the input maps read afterwards are the cross-platform ones;
	 * a failure is only printed, and the bindings are still installed when the OS check passes.
	 */
	protected static void initLookAndFeel() {
		try {
			UIManager
					.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Mac-style key bindings
		if (Toolbox.getOS() == 4)
			installAllBindings();
	}
}
