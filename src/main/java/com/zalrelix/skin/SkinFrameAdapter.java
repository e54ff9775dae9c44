package com.zalrelix.skin;

/**
 * SkinFrameListener that allows every change and ignores the notifications.
 */
public class SkinFrameAdapter implements SkinFrameListener
{
	public boolean windowShow()
	{
		return true;
	}

	public void windowShown()
	{
	}

	public boolean windowHide()
	{
		return true;
	}

	public void windowHidden()
	{
	}
}
