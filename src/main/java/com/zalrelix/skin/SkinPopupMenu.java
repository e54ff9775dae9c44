/*
 * A borderless popup menu that arms its first item each time it is shown, unless some item is
 * already armed, so keyboard navigation starts at the top.
 */
package com.zalrelix.skin;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SkinPopupMenu extends JPopupMenu
{
	public SkinPopupMenu ()
	{
		super ();
		setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
	}

	public void setVisible (boolean visible)
	{
		super.setVisible (visible);
        if (visible)
        {
        	// arm the first component unless some item is already armed
        	boolean someComponentArmed = false;
			Component [] components = getComponents ();
			for (int c = 0; c < components.length && !someComponentArmed; c ++)
			{
				if (components [c] instanceof JMenuItem)
				{	
					someComponentArmed = ((JMenuItem) components [c]).isArmed ();
				}
			}
			if (!someComponentArmed && getComponentCount () > 0)
			{
				// Both checks can apply, because a JMenu is also a JMenuItem: a first submenu is
				// selected and armed.
				Component component = getComponent (0);
				if (component instanceof JMenu)
				{
					((JMenu) component).setSelected (true);
				}
				if (component instanceof JMenuItem)
				{
					((JMenuItem) component).setArmed (true);
				}
			}
		}
    }
}
