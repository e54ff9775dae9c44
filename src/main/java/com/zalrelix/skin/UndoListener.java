package com.zalrelix.skin;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Undo history of a text widget's document. While coalescing is on, edits are gathered into one
 * step, so a paste that replaces a selection is undone at once.
 */
public class UndoListener implements UndoableEditListener {
	private UndoManager manager = new UndoManager();
	private CompoundEdit compound = null;
	private boolean coalesce = false;

	public UndoListener() {
	}

	/**
	 * Moves the history from one document listener to another: old is detached from the document
	 * and nu attached. Returns nu, which may be null to leave the document without one.
	 */
	public static UndoListener replaceListener(Document document, UndoListener old, UndoListener nu) {
		if (document != null) {
			if (old != null)
				document.removeUndoableEditListener(old);
			if (nu != null)
				document.addUndoableEditListener(nu);
		}
		return nu;
	}

	public synchronized void undoableEditHappened(UndoableEditEvent e) {
		if (coalesce) {
			if (compound == null)
				compound = new CompoundEdit();
			compound.addEdit(e.getEdit());
		} else {
			manager.addEdit(e.getEdit());
		}
	}

	/**
	 * Turning coalescing off closes the gathered edits into a single undo step.
	 */
	public synchronized void setCoalesce(boolean coalesce) {
		this.coalesce = coalesce;
		if (!coalesce && compound != null) {
			compound.end();
			manager.addEdit(compound);
			compound = null;
		}
	}

	public synchronized boolean canUndo() {
		return manager.canUndo();
	}

	public synchronized void undo() {
		if (manager.canUndo())
			manager.undo();
	}
}
