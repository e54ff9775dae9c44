/*
 * Attaches a mouse listener to a skinned component so that a click opens a popup menu chosen by a
 * menu type code at the click position. Only type 0 is mapped to a menu, built by the server's
 * live dialog.
 */
package qnext.client.server;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class PopupMenuAttacher {
   public static final int POPUP_MENU_TYPE = 0;
   
   public static void attachPopupMenu(final QnextServer server, InstanceQuery target, final int menuType) {      
      target.getBaseComponent().addMouseListener(new MouseListener() {
         public void mouseExited(MouseEvent e) {}
         public void mouseEntered(MouseEvent e) {}
         public void mouseReleased(MouseEvent e) {}
         public void mousePressed(MouseEvent e) {}
         // Only clicks react; presses and releases alone do nothing.
         public void mouseClicked(MouseEvent e) {showPopupMenu(server, e, menuType);}
      });
   }
   
   private static void showPopupMenu(QnextServer server, MouseEvent e, int menuType) {
      SkinPopupMenu menu = null;
      
      switch (menuType) {
         case POPUP_MENU_TYPE:
            menu = server.getLiveDialog().buildPopupMenu();
            break;
      }
      
      // Unknown menu types, or a dialog that builds no menu, show nothing.
      if (menu == null) return;
      
      menu.show(e.getComponent(), e.getX(), e.getY());
   }
}
