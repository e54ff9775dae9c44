/*
 * Shows a one-item popup menu when the avatar is pressed once, and handles the choice from that
 * menu. buildMenu creates the popup through the skin's menu helper and registers this controller
 * as the item's listener. A selected item comes back to actionPerformed, which turns it into its
 * id and passes that id to dispatchAction. For REMOVE_AVATAR_ID, dispatchAction asks the user tree
 * to save and refresh the local client's node.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.client.server.QnextServer;

final public class AvatarMenuController extends MouseAdapter implements ActionListener
   {
   /**
    * Used both when the item is built and in dispatchAction, so both must use the same value.
    */
   public static final int REMOVE_AVATAR_ID = 101;

   private QnextServer client;

   public AvatarMenuController(QnextServer client)
      { this.client = client; }

   public void mousePressed(MouseEvent e)
      {
      // Only the first press of a click opens the menu, so the second press of a double click does
      // not open it again.
      if(e.getClickCount() == 1)
         showMenu(e);
      }

   /**
    * Passing this as the listener is what routes a chosen item to actionPerformed.
    */
   private InstanceMenuItem createMenuItem(SkinPopupMenu popup,String name,int id)
      { return client.skin.skinMenu.constructMenuItem(name,"???",this,popup,id); }

   private SkinPopupMenu buildMenu()
      {
      SkinPopupMenu popup_menu = new SkinPopupMenu();
      client.skin.skinMenu.initializePopup(popup_menu);

      PeerDescription disc = PeerDescriptionCache.getDescription(client.getActiveAccountId());

      boolean has_animation = true;

      // With no cached description, the item stays enabled; with one, it is enabled only if an
      // avatar or an avatar animation is set.
      if(disc == null)
         has_animation = true;
      else
         has_animation = (disc.avatar != null || disc.avatar_animation != null);

      InstanceMenuItem menu_item = createMenuItem(popup_menu,"Menu.Account.Remove.Avatar",REMOVE_AVATAR_ID);
      menu_item.setEnabled(has_animation);
      popup_menu.add(menu_item);

      return popup_menu;
      }

   protected void showMenu(MouseEvent e)
      {
      // Any failure while building or showing the menu is printed and not passed back to the event
      // thread.
      try
         {
         SkinPopupMenu popup = buildMenu();
         // The menu is shown only if the pressed component is still visible.
         if(popup != null)
            if(e.getComponent().isVisible())
               popup.show(e.getComponent(),e.getX(),e.getY());
         }
      catch(Exception ee)
         { ee.printStackTrace(); }
      }

   public void actionPerformed(ActionEvent e)
      { dispatchAction(client.skin.skinMenu.getMenuItemID((InstanceMenuItem)e.getSource()),e); }

   public void dispatchAction(int id,ActionEvent ev)
      {
      switch(id)
         {
         case REMOVE_AVATAR_ID:
            client.qnextApp.getUserTree().saveAndRefreshNode(client.getLocalClient());
            break;
         }
      }
   }
