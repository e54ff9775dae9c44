/*
 * Draws the right-aligned child count and an open or closed icon shown next to a contact row.
 * configure clears both for each row and fills them only for client nodes that have children. The
 * icon shows closed when the row is selected. isOverIcon tests whether a point falls on the icon
 * area in the panel's bottom-right corner.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerNodeClient;

public class TreeNodeCountPanel extends JPanel
   {
   /**
    * Also used as the fixed preferred width set in the constructor.
    */
   public static final int PREFERRED_WIDTH = 46;

   private JLabel countLabel = new JLabel("3");
   private JLabel iconLabel = new JLabel();
   private ImageIcon openIcon = null;
   private ImageIcon closeIcon = null;

   public TreeNodeCountPanel()
      {
      setOpaque(false);
      setLayout(new FlowLayout(FlowLayout.RIGHT,2,0));
      setBorder(BorderFactory.createEmptyBorder(0,0,1,0));// leave one pixel at bottom for even spacing

      openIcon = Skin.findImage("Image.Friends.Node.Open");
      closeIcon = Skin.findImage("Image.Friends.Node.Close");

      add(countLabel);
      add(iconLabel);
      iconLabel.setIcon(openIcon);

      setPreferredSize(new Dimension(PREFERRED_WIDTH,15));
      }

   public void setFont(Font f)
      {
      // These overrides can be called from the JPanel constructor before countLabel is assigned,
      // hence the null checks.
      super.setFont(f);
      if(countLabel != null)
         countLabel.setFont(f);
      }

   public void setForeground(Color c)
      {
      super.setForeground(c);
      if(countLabel != null)
         countLabel.setForeground(c);
      }

   protected boolean isOverIcon(Rectangle r,int x,int y)
      {
      // The rectangle sits in r's bottom-right corner, so x and y are measured from the panel's
      // top-left. For example, a 46x15 area and a 9x9 icon give (35,3,11,12), which grows to
      // (33,1,15,16).
      int width = 2+openIcon.getIconWidth();
      int height = 3+openIcon.getIconHeight();
      Rectangle t = new Rectangle(r.width-width,r.height-height,width,height);

      t.grow(2,2);// leave some room for error

      return t.contains(x,y);
      }

   protected void configure(ContactTreePainter painter,DefaultMutableTreeNode node,boolean selected)
      {
      // Both are cleared first because one panel is reused for every row.
      iconLabel.setIcon(null);
      countLabel.setText("");

      // only clients with children show a count and an icon
      if(node.getUserObject() instanceof PeerNodeClient)
         {
         int count = node.getChildCount();
         if(count > 0)
            {
            countLabel.setText(" "+count);
            iconLabel.setIcon(selected ? closeIcon : openIcon);
            }
         }
      }
   }
