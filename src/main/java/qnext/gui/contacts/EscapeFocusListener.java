/*
 * Moves keyboard focus to the next component when Escape is pressed in the component this listener
 * is attached to.
 */
package qnext.gui.contacts;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

final public class EscapeFocusListener extends KeyAdapter
   {
   public void keyPressed(KeyEvent e)
      {
      if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
         {
         // The cast assumes the listener is only attached to Swing components.
         JComponent component = (JComponent)e.getComponent();
         component.transferFocus();
         }
      }
   }
