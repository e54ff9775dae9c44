/*
 * Renders group rows in the contact tree as a banner with an icon and a "name (count)" label, and
 * serves as the editor wrapper when a group is renamed. configureNode sets the text, colours,
 * icon, tooltip and any drag highlight for each row. paintBackground stretches the banner image
 * across the row. handleToggleClick decides whether a mouse press expands or collapses the group.
 * Layout and sizing rely on the owning ContactTreePainter for borders, tree access and width.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.PeerNode;

public class GroupNodeRenderer extends SkinnedPanel
   {
   private Icon openIcon = null, closedIcon = null, leafIcon = null;
   private ContactTreePainter parent;
   private JLabel label = new JLabel();
   private ImageIcon background;
   private InstanceLabel expandedTemplate;
   private InstanceLabel disabledTemplate;
   private Color dragColor;

   public GroupNodeRenderer(ContactTreePainter parent)
      {
      this.parent = parent;
      setSkin(parent.getClient().skin);

      expandedTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.group");
      disabledTemplate = parent.getClient().skin.utility.createTemplateLabel("MAIN.friends.template.group.disabled");

      // A renderer created after an earlier one takes over that renderer's open, closed and leaf
      // icons instead of starting with none.
      if(parent.groupRenderer != null)
         {
         openIcon = parent.groupRenderer.openIcon;
         closedIcon = parent.groupRenderer.closedIcon;
         leafIcon = parent.groupRenderer.leafIcon;
         }

      // The second argument is the colour used when the skin does not define this entry.
      dragColor = parent.getClient().skin.resolveColor("MLD.CONTACT.DRAG.BANNER.COLOR",new Color(221,246,232));

      label.setForeground(expandedTemplate.getForeground());
      label.setFont(expandedTemplate.getFont());
      label.setOpaque(false);
      setBorder(parent.getBorder(false));
      background = Skin.findImage("Image.Friends.Group.Banner");

      setLayout(new BorderLayout());
      setOpaque(false);

      JPanel spacing = new JPanel();
      spacing.setOpaque(false);
      // Makes the row at least as tall as the banner image, or 1 pixel tall when there is no
      // banner.
      spacing.setPreferredSize(new Dimension(4,(background == null) ? 1 : background.getIconHeight()));

      add(spacing,BorderLayout.WEST);
      add(label,BorderLayout.CENTER);
      }

   public Dimension getPreferredSize()
      { return parent.widenToVisible(super.getPreferredSize()); }

   protected void setOpenIcon(Icon icon)
      { this.openIcon = icon; }

   protected void setClosedIcon(Icon icon)
      { this.closedIcon = icon; }

   protected void setLeafIcon(Icon icon)
      { this.leafIcon = icon; }

   protected boolean handleToggleClick(TreePath path,MouseEvent e,boolean can_toggle)
      {
      int row = parent.getTree().getRowForPath(path);
      Rectangle n = parent.getTree().getRowBounds(row);

      // discover where the mouse lies in the tree
      int x = e.getX()-n.x;
      int y = e.getY()-n.y;

      // The hot area starts at the label's origin, takes the open icon's size, and grows by 2
      // pixels on each side. For example, a 9x9 icon with the label at (4,0) gives the rectangle
      // (2,-2,13,13).
      Rectangle sensitive = label.getBounds();
      sensitive.width = openIcon.getIconWidth();
      sensitive.height = openIcon.getIconHeight();
      sensitive.grow(2,2);

      // A press on the icon, or any left click, counts as handled. When can_toggle is false, it
      // still returns true but changes nothing. A shift press returns false and leaves the state
      // as it is.
      if(sensitive.contains(x,y) || ContactTree.isLeftClick(e))
         {
         if(can_toggle)
            {
            if(e.isShiftDown())
               {// shift-click does not toggle
               return false;
               }
            else if(parent.getTree().isCollapsed(path))
               parent.getTree().expandPath(path);
            else
               parent.getTree().collapsePath(path);
            }
         return true;
         }
      else
         return false;
      }

   protected Component wrapComponent(Object value,boolean isSelected,boolean expanded,Component editor)
      {
      installStopEditingListener(parent.getTree(),true);
      // The group is configured as unfocused and non-leaf before the label is taken out, so the
      // copied icon and the font match the current state.
      configureNode((DefaultMutableTreeNode)value,false,expanded,false);

      // replace the label with its icon followed by the editor
      Container parent_container = label.getParent();
      // The label is replaced in its container by a panel holding the label's icon and the editor,
      // so the editor appears where the text was.
      parent_container.remove(label);

      JPanel outer = new JPanel();
      outer.setOpaque(false);
      outer.setLayout(new BorderLayout());
      outer.add(new JLabel(label.getIcon()),BorderLayout.WEST);
      outer.add(editor,BorderLayout.CENTER);

      parent_container.add(outer,BorderLayout.CENTER);

      editor.setFont(label.getFont());// see that they are matching visually
      editor.setForeground(label.getForeground());

      return this;
      }

   private String tooltipFor(DefaultMutableTreeNode node)
      {
      String string;
      Object data = node.getUserObject();
      Skin skin = parent.getClient().skin;

      // The string table entry depends on whether the group holds a PeerNode. In both entries, %1
      // becomes the node text and %2 the child count, for example "Friends" and "3".
      if(data instanceof PeerNode)
         string = skin.findStringTableEntry("group.node.tooltip");
      else
         string = skin.findStringTableEntry("group.node.label.tooltip");

      string = Toolbox.replaceAll(string,"%1",node.toString());
      string = Toolbox.replaceAll(string,"%2",Integer.toString(node.getChildCount()));
      return string;
      }

   protected Component configureNode(DefaultMutableTreeNode node,boolean focus,boolean expanded,boolean leaf)
      {
      // Only a focused row is opaque, so other rows let the banner painted behind them show
      // through.
      setOpaque(focus);
      setBackground(parent.getTree().getSelectionBackground());
      setBorder(parent.getBorder(leaf));

      setToolTipText(tooltipFor(node));

      label.setText(node.toString()+" ("+node.getChildCount()+")");

      // An empty group gets the leaf icon and the disabled text colour. Other groups get the open
      // or closed icon, depending on expanded.
      if(node.getChildCount() == 0)
         {
         label.setIcon(leafIcon);
         label.setForeground(disabledTemplate.getForeground());
         }
      else
         {
         label.setForeground(expandedTemplate.getForeground());
         label.setIcon(expanded ? openIcon : closedIcon);
         }

      // The drop target row is filled with the drag colour unless it has focus, in which case it
      // keeps the selection background.
      if(TreeDropTarget.getDropNode() == node && focus == false)
         {
         setOpaque(true);
         setBackground(dragColor);
         }
      return this;
      }

   protected void paintBackground(Graphics g,Rectangle r,Rectangle n)
      {
      // The image uses the horizontal extent of r and the vertical extent of the row n, so it
      // fills the full width of the row.
      if(background != null)// stretch across the full row width
         g.drawImage(background.getImage(),r.x,n.y,r.width,n.height,null);
      }
   }
