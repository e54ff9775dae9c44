/*
 * A Swing repaint manager that installs itself when constructed and reports repaint and paint work
 * done off the event dispatch thread.
 */
package com.zalrelix.skin;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public final class SkinRepaintManager extends RepaintManager
{
	private final List listeners = new ArrayList ();
	
	protected SkinRepaintManager ()
	{
		// Creating an instance is enough to make it Swing's current repaint manager.
		RepaintManager.setCurrentManager (this);
	}
	
	public void addListener (IllegalThreadListener listener)
	{
		if (!listeners.contains (listener))
		{
			synchronized (listeners)
			{
				listeners.add (listener);
			}
		}
	}
	
	protected void fireOperationTrapped (int operation)
	{
		synchronized (listeners)
		{
			for (int c = 0; c < listeners.size (); c ++)
			{
				((IllegalThreadListener) listeners.get (c)).operationTrapped (operation);
			}
		}
	}

	public void addDirtyRegion (JComponent component, int x, int y, int width, int height)
	{
		// A request from another thread is reported to listeners as operation 1 and then still
		// queued.
		if (!EventQueue.isDispatchThread ()) fireOperationTrapped (1);
		super.addDirtyRegion(component,x,y,width,height);
	}
	
	public void paintDirtyRegions()
	{
		// The paint pass is checked by Skin.validateThread before Swing paints anything.
		Skin.validateThread ();
		super.paintDirtyRegions ();
	}
}
