package com.zalrelix.skin;

/**
 * Implemented by text widgets that keep an undo history.
 */
public interface InstanceUndo {
	public UndoListener getUndoListener();
}
