package com.zalrelix.skin;

/**
 * Told when a skin frame is shown or hidden. windowShow and windowHide may veto the change by
 * returning false.
 */
public interface SkinFrameListener
{
	public boolean windowShow();
	public void windowShown();
	public boolean windowHide();
	public void windowHidden();
}
