package com.zalrelix.skin;

/**
 * Implemented by widgets that remember whether their focus came from a mouse press, so a focus
 * listener can treat mouse and keyboard focus differently.
 */
public interface InstanceFocusTracker {
	public void setMouseEvent(boolean mouseEvent);
	public boolean getMouseEvent();
}
