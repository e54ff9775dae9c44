/*
 * Key listener for a JTree that forwards every key event to an optional delegate first. For
 * keyPressed it also turns Enter and space into synthetic mouse presses on the selected row. Enter
 * without modifiers becomes a two-click press and space a one-click popup-trigger press. Both are
 * placed 8 pixels inside the row's bounds and dispatched to the tree, so the tree's own mouse
 * listeners handle them.
 */
package qnext.gui;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeKeyListener implements KeyListener
{
	private JTree tree;
	private KeyListener delegate;

	public TreeKeyListener(JTree _tree,KeyListener aDelegate)
    {
    	tree = _tree;
    	delegate = aDelegate;
    }

    private MouseEvent createMouseEvent(int type, int clicks, int x, int y, boolean popupTrigger)
    {
        // Synthetic events carry the button-1 mask and the current time as their timestamp.
        MouseEvent evt = new MouseEvent(tree, type, System.currentTimeMillis(),
                            MouseEvent.BUTTON1_MASK, x, y, clicks, popupTrigger);
        return evt;
    }
    
	public void keyReleased(KeyEvent e)
    {
    	if(delegate != null)
    		delegate.keyReleased(e);
    }
    
    public void keyTyped(KeyEvent e)
	{
    	if(delegate != null)
    		delegate.keyTyped(e);
	}

    
	public void keyPressed(KeyEvent e)
    {
		if(delegate != null)
        {
            delegate.keyPressed(e);
            // If the delegate consumed the key, no mouse event is synthesized.
            if(e.isConsumed()) return;
        }
    	
        // Enter simulates a double click, space a popup-trigger press
		if(e.getKeyChar()=='\n' && e.getModifiers()==0)
        {
            // The key is consumed even when there is no selection or the row has no bounds.
            e.consume();
            TreePath path = tree.getSelectionPath();
            if(path!=null)
            {
            	Rectangle bounds = tree.getPathBounds(path);
            	if(bounds!=null)
                {
                    MouseEvent toDispatch = createMouseEvent(MouseEvent.MOUSE_PRESSED,2,bounds.x+8,bounds.y+8,false);
                    tree.dispatchEvent(toDispatch);
                }
            }
        }
        else
		if(e.getKeyChar()==' ' && e.getModifiers()==0)
        {
            e.consume();
            TreePath path = tree.getSelectionPath();
            if(path!=null)
            {
            	Rectangle bounds = tree.getPathBounds(path);
            	if(bounds!=null)
                {
                    MouseEvent toDispatch = createMouseEvent(MouseEvent.MOUSE_PRESSED,1,bounds.x+8,bounds.y+8,true);
                    tree.dispatchEvent(toDispatch);
                }
            }
        }
    }
 
}
