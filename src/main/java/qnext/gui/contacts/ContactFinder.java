/*
 * Turns a skinned text field into a quick search that opens the contact whose name starts with the
 * typed text. While the field lacks focus, it shows help text in the disabled text colour. On
 * focus it clears the field and restores the normal colour. Pressing Enter trims and lowercases
 * the text, picks the best matching peer node and runs the first default external node menu on it.
 * If nothing matches, it plays a notify sound.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinWindow;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;

public class ContactFinder implements FocusListener,ActionListener
   {
   private QnextServer client;
   private InstanceTextField findField;
   /**
    * Replaced by the field's own foreground at construction and restored on focus gain, so typed
    * text does not keep the greyed help look.
    */
   private Color defaultColor = Color.BLACK;

   public ContactFinder(QnextServer client,SkinWindow skinWindow)
      {
      this.client = client;
      findField = (InstanceTextField)skinWindow.findComponent("MAIN.contact.find",InstanceTextField.class);
      // If the skin has no such field, no listeners are attached and the finder stays inactive.
      if(findField != null)
         {
         defaultColor = findField.getForeground();
         findField.setForeground(findField.getDisabledTextColor());
         findField.addFocusListener(this);
         findField.addKeyListener(new EscapeFocusListener());
         findField.addActionListener(this);
         }
      }

   public void focusGained(FocusEvent e)
      {
      findField.setForeground(defaultColor);
      findField.setText("");
      }

   public void focusLost(FocusEvent e)
      {
      findField.setForeground(findField.getDisabledTextColor());
      findField.setText(client.skin.findStringTableEntry("contact.find.help"));
      }

   /**
    * The caller has already lowercased find; only the node names are lowercased here, so a
    * mixed-case argument would never match. Empty input returns without playing a sound.
    */
   private void searchContacts(String find)
      {
      if(find.length() == 0)
         return;

      Account account = client.getAccountManager().getAccount();
      ArrayList nodes = account.getPeerTree().collectNodes(true,true,true,false,true,false,false);

      PeerNode closest_node = null;

      // Among prefix matches, a shorter name wins, and a case-insensitive equal name replaces an
      // email client. For example, with "jo" the nodes John, then Jo, then an email client named
      // jo and a contact named JO leave JO chosen. Equal-length names that differ keep the first
      // one.
      for(int ii=0;ii<nodes.size();ii++)
         {
         PeerNode node = (PeerNode)nodes.get(ii);
         if(node.getName().toLowerCase().startsWith(find))
            {
            if(closest_node != null)
               {
               if(node.getName().length() < closest_node.getName().length())
                  {// short string always preferred
                  closest_node = node;
                  }
               else if(node.getName().equalsIgnoreCase(closest_node.getName()))
                  {// equal names replace an email client
                  if(closest_node.isEmailClient())
                     closest_node = node;
                  }
               }
            else
               closest_node = node;
            }
         }

      if(closest_node != null)
         {
         ServiceManager external_node_menu = client.getExternalNodeMenus();
         // Only the first menu flagged as default is run. If no menu is flagged, nothing happens.
         for(int ii=0;ii<external_node_menu.size();ii++)
            {
            PeerNodeMenu menu = (PeerNodeMenu)external_node_menu.get(ii);
            if(menu.isDefault())
               {
               menu.actionPerformed(closest_node.getUID(),"perform");
               break;
               }
            }
         }
      else
         SoundEffects.play("notify");
      }

   public void actionPerformed(ActionEvent e)
      {
      searchContacts(findField.getText().trim().toLowerCase());
      // Clearing the field after every search leaves it empty for the next search.
      findField.setText("");
      }
   }
