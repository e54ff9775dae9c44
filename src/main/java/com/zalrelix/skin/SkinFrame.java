/*
 * Defines the control surface shared by skin windows. It covers running action strings, reaching
 * the skin pane, the skin environment, the application frame and the AWT window, and a per-window
 * state table. It also covers a popup parent, a coarse window state and listeners asked before
 * showing or hiding.
 */
package com.zalrelix.skin;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * This interface allows control and interrogation of skin windows, and is implemented by skin frame and dialog
 * components.
 **/

public interface SkinFrame
{
	/**
	 * State codes for setWindowState and getWindowState; the dialog implementation acts only on
	 * WINDOW_CLOSE, by hiding itself, and always reports WINDOW_NORMAL.
	 */
	public static final int	WINDOW_CLOSE					= 0;
	public static final int	WINDOW_MINIMIZE				= 1;
	public static final int	WINDOW_MAXIMIZE				= 2;
	public static final int	WINDOW_NORMAL					= 3;

	public void performAction (InstanceQuery windowQuery, String actionString);
	public void performAction (InstanceQuery windowQuery, String actionString, MouseEvent event);
	public void performAction (InstanceQuery windowQuery, String actionString, MouseEvent event, boolean animate);
	public SkinWindow getSkinContentPane ();
	public Skin getSkin ();
	public JFrame getFrame ();
	public Window getWindow ();
	public void setTitle (String title);
	public Hashtable getStateTable ();
	public SkinFrame getPopupParent ();
	public void setWindowState (int state);
	public int getWindowState ();
	public void addSkinFrameListener(SkinFrameListener listener);
	public void removeSkinFrameListener(SkinFrameListener listener);
}
