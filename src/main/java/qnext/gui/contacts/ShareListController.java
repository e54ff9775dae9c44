/*
 * Drives the collapsible shares panel below the user tree. It sets up an InstanceTree with the
 * main contact tree's renderer and an editor, fills it with the account's zones sorted by name
 * without regard to case, and animates the panel open or closed when the toggle icon is pressed.
 * refreshShares updates the count label and toggle icon and, when forced, rebuilds the model.
 * rebuildTree re-expands the panel if it was already open, so its height follows the new zone
 * count. The panel's visibility serves as the open/closed state that computeHeight, expandShares,
 * collapseShares and updateToggleIcon all read.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.AnimateComponentEvent;
import com.zalrelix.skin.AnimateComponentListener;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.properties.ComponentHandler;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.gui.TreeKeyListener;

final public class ShareListController implements PeerEventListener,FocusListener,ComponentListener,AnimateComponentListener,ComponentHandler,Comparator
   {
   private QnextServer client;
   private InstanceTree tree;
   private InstanceImage toggleIcon;
   private InstanceLabel countLabel;
   private InstanceQuery sharesPanel;
   private InstanceLabel headerLabel;
   private ImageIcon openIcon,closeIcon;
   /**
    * Height of one contact row, read from the main user tree's renderer; computeHeight multiplies
    * it by the zone count.
    */
   private int rowHeight;
   /**
    * Height of the toolbar image, added once to the panel height in computeHeight.
    */
   private int toolbarIconHeight;

   public ShareListController(QnextServer client,InstanceQuery sharesPanel,InstanceTree tree,InstanceImage toggleIcon,InstanceLabel countLabel,InstanceLabel headerLabel)
      {
      this.client = client;
      this.sharesPanel = sharesPanel;
      this.tree = tree;
      this.toggleIcon = toggleIcon;
      this.countLabel = countLabel;
      this.headerLabel = headerLabel;

      toggleIcon.getBaseComponent().addMouseListener(new MouseAdapter()
         {
         public void mousePressed(MouseEvent e)
            { toggleShares(); }
         });

      closeIcon = Skin.findImage("Image.Friends.Node.Close");
      openIcon = Skin.findImage("Image.Friends.Node.Open");

      // The shares tree borrows the main user tree's renderer, so this cast requires that tree to
      // use a ContactTreeCellRenderer; its painter and row height are reused below.
      ContactTreeCellRenderer renderer = (ContactTreeCellRenderer)client.qnextApp.getUserTree().getCellRenderer();
      ContactRendererWrapper rendererWrapper = new ContactRendererWrapper(client);
      rowHeight = renderer.renderer.textRenderer.getRowHeight();
      toolbarIconHeight = Skin.findImage("MLD.Toolbar.Image").getIconHeight();

      ContactTreeCellEditor editor = new ContactTreeCellEditor(tree,renderer);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.setRootVisible(false);
      tree.setShowsRootHandles(false);
      tree.setCellRenderer(rendererWrapper);
      tree.setCellEditor(editor);
      tree.setInvokesStopCellEditing(true);
      // The tree starts read-only; only startEditing switches editing on.
      tree.setEditable(false);
      tree.setPainter(renderer.renderer);
      tree.setConstantWidth(true);
      // With a constant width and a 1x1 preferred size, the tree does not size the panel;
      // expandShares and collapseShares set the panel height themselves.
      tree.setPreferredSize(new Dimension(1,1));

      // One ShareListListener handles mouse input and is also handed to TreeKeyListener for
      // keyboard input.
      ShareListListener l = new ShareListListener(client,this,tree);
      tree.addMouseListener(l);
      tree.addKeyListener(new TreeKeyListener(tree,l));
      tree.addFocusListener(this);
      tree.addComponentListener(this);
      PropertyRegister.add(tree,this);
      client.peerEvents.addListener(this);
      }

   public void componentMoved(ComponentEvent e)
      {// does not matter
      }

   public void componentHidden(ComponentEvent e)
      {// does not matter
      }

   public void componentShown(ComponentEvent e)
      {// does not matter
      }

   public void componentResized(ComponentEvent e)
      { tree.cancelEditing(); }

   public void focusGained(FocusEvent e)
      { tree.repaint(); }

   public void focusLost(FocusEvent e)
      { tree.repaint(); }

   /**
    * Other event types are ignored; for a LocalZoneEvent, setSharesVisible receives false when the
    * reason is LOCAL_ZONE_RENAMED and true for any other reason.
    */
   public void updateEvent(PeerEvent event)
      {
      // A rename (reason 2) only refreshes the list; every other reason rebuilds it.
      if(event instanceof LocalZoneEvent)
         client.qnextApp.getAccountPanel().setSharesVisible(((LocalZoneEvent)event).getReason() != LocalZoneEvent.LOCAL_ZONE_RENAMED);
      }

   protected PeerZone selectedAccount()
      {
      DefaultMutableTreeNode node = selectedNode();
      return (node == null) ? null : (PeerZone)node.getUserObject();
      }

   /**
    * Returns a node only when its user object is a PeerZone, so the root group or any other node
    * yields null, the same as an empty selection; selectedAccount and canClose rely on this.
    */
   protected DefaultMutableTreeNode selectedNode()
      {
      TreePath path = tree.getSelectionPath();
      if(path == null)
         return null;
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      if(node == null)
         return null;
      return (node.getUserObject() instanceof PeerZone) ? node : null;
      }

   /**
    * With a zone selected, finds the local peer node for the current account's uid, looks up its
    * external entry for the selected zone's uid, and reports that entry's tree node as moved to
    * the user tree. The clientOld argument is not read.
    */
   public void setContent(Component clientOld)
      {
      DefaultMutableTreeNode node = selectedNode();
      if(node != null)
         {
         PeerZone selectedAccount = (PeerZone)node.getUserObject();
         Account account = client.getAccountManager().getAccount();
         PeerNodeClient local = (PeerNodeClient)account.getPeerTree().getNode(account.getUid());
         PeerNodeEntry entry = local.getExternalNode(selectedAccount.getUid());
         client.qnextApp.getUserTree().onNodeMoved(entry.getTreeNode());
         }
      }

   /**
    * Closing is allowed only while a zone node is selected.
    */
   public boolean canClose(Component client)
      { return (selectedNode() != null); }

   /**
    * Editable is switched on before editing starts, and SortedContactTreeModel.onToggle switches
    * it off again. All of the editor's text is selected, so typing replaces the whole name.
    */
   public void startEditing(TreePath path)
      {
      tree.setEditable(true);
      tree.startEditingAtPath(path);
      ContactTreeCellEditor editor = (ContactTreeCellEditor)tree.getCellEditor();
      editor.selectAllText();
      tree.repaint();
      }

   /**
    * Does nothing when no count label was given. Otherwise it shows the zone count, updates the
    * toggle icon and re-lays out the label's parent in its skin frame. It then rebuilds the model
    * when force is set and only repaints when it is not.
    */
   protected void refreshShares(boolean force)
      {
      if(countLabel != null)
         {
         Account account = client.getAccountManager().getAccount();
         countLabel.setText(""+account.getZones().getCount());

         updateToggleIcon();

         SkinWindow.getSkinFrame(countLabel).getSkinContentPane().resizeComponents(countLabel.getParent());

         if(force)
            rebuildTree();
         else
            tree.repaint();
         }
      }

   /**
    * Adds rowHeight per zone, one toolbar icon height and the top and bottom insets of the panel
    * border, plus the tree border's insets when there is at least one zone. Example: rowHeight 18,
    * 3 zones, toolbar 16 and 2-pixel insets on both borders gives 54 + 16 + 4 + 4 = 78.
    */
   private int computeHeight()
      {
      int height;
      Account account = client.getAccountManager().getAccount();

      height = rowHeight * account.getZones().getCount();
      height += toolbarIconHeight;

      // include the border of the shares panel
      if(sharesPanel.getBaseComponent().getBorder() != null)
         {
         Insets insets = sharesPanel.getBaseComponent().getBorder().getBorderInsets(tree);
         height += insets.top;
         height += insets.bottom;
         }

      // Side effect: with no zones the tree is hidden, which is why its border is only counted
      // when zones exist.
      tree.setVisible(account.getZones().getCount() > 0);

      // need to account for border of the tree as well
      if(account.getZones().getCount() > 0)
         {
         if(tree.getBorder() != null)
            {
            Insets insets = tree.getBorder().getBorderInsets(tree);
            height += insets.top;
            height += insets.bottom;
            }
         }

      return height;
      }

   /**
    * The close image shows while the panel is open, and the open image while it is closed.
    */
   private void updateToggleIcon()
      { toggleIcon.setIcon((sharesPanel.getBaseComponent().isVisible()) ? closeIcon : openIcon); }

   /**
    * Clicks do nothing until rebuildTree has installed a SortedContactTreeModel, which happens on
    * the first forced refresh.
    */
   private void toggleShares()
      {
      if(tree.getModel() instanceof SortedContactTreeModel)
         {
         if(sharesPanel.getBaseComponent().isVisible())
            collapseShares();
         else
            expandShares();
         }
      }

   /**
    * If either zone is null they count as equal. Otherwise order is by getName, ignoring case.
    */
   public int compareAccounts(PeerZone a1,PeerZone a2)
      {
      if((a1 != null) && (a2 != null))
         {
         String n1 = a1.getName();
         String n2 = a2.getName();
         return n1.compareToIgnoreCase(n2);
         }
      return 0;
      }

   /**
    * Used by Arrays.sort in rebuildTree; the casts require every element compared to be a
    * PeerZone.
    */
   public int compare(Object oo1,Object oo2)
      { return compareAccounts((PeerZone)oo1,(PeerZone)oo2); }

   /**
    * Replaces the model with a new one: a root holding a ContactGroupType, with one child per zone
    * in name order. The header gets the string-table text, with " (3)" appended for three zones
    * and nothing appended for none.
    */
   private void rebuildTree()
      {
      Account account = client.getAccountManager().getAccount();
      PeerZone[] tree_list = account.getZones().toArray();
      Arrays.sort(tree_list,this);

      DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ContactGroupType("Root",2));
      for(int ii=0;ii<tree_list.length;ii++)
         {
         DefaultMutableTreeNode node = new DefaultMutableTreeNode(tree_list[ii]);
         root.insert(node,ii);
         }

      SortedContactTreeModel model = new SortedContactTreeModel(client.qnextApp.getUserTree(),tree,root);
      tree.setModel(model);

      String text = client.skin.findStringTableEntry("contact.account.shares.header");
      if(tree_list.length > 0)
         text += " ("+tree_list.length+")";
      headerLabel.setText(text);

      // When the panel is already open, expandShares skips the animation but still resets the
      // height to fit the new zone count.
      if(sharesPanel.getBaseComponent().isVisible())
         expandShares();
      }

   /**
    * Runs on each animation step. It copies the animated height into the panel's skin bounds and
    * repaints the user tree's splitter.
    */
   public boolean animationPerformed(AnimateComponentEvent e)
      {
      sharesPanel.getComponentBounds().setHeight(""+e.getBounds().height);
      client.qnextApp.getUserTree().repaintSplitter();
      return false;
      }

   /**
    * Clears the selection, then sizes the panel. The slide animation runs only when the panel was
    * hidden (force). The final height is written to the panel bounds in either case, and then the
    * ads layout and the toggle icon are refreshed.
    */
   private void expandShares()
      {
      tree.clearSelection();

      boolean force = sharesPanel.getBaseComponent().isVisible() == false;
      // The height is computed before the panel is shown; computeHeight also sets whether the tree
      // itself is visible.
      int desired_height = computeHeight();
      sharesPanel.getBaseComponent().setVisible(true);

      if(force)
         {
         Rectangle bounds = new Rectangle(sharesPanel.getBaseComponent().getBounds());
         bounds.height = desired_height;
         client.skin.utility.animateComponentBounds(this,(JComponent)sharesPanel,bounds,100,8);
         }

      sharesPanel.getComponentBounds().setHeight(""+desired_height);
      client.qnextApp.getUserTree().layoutAds();

      updateToggleIcon();
      }

   /**
    * Does nothing when the panel is already hidden. Otherwise it animates the panel down to 1
    * pixel, hides it and stores a matching height of 1.
    */
   private void collapseShares()
      {
      if(sharesPanel.getBaseComponent().isVisible())
         {
         Rectangle bounds = new Rectangle(sharesPanel.getBaseComponent().getBounds());
         bounds.height = 1;
         client.skin.utility.animateComponentBounds(this,(JComponent)sharesPanel,bounds,100,8);
         sharesPanel.getBaseComponent().setVisible(false);
         sharesPanel.getComponentBounds().setHeight("1");
         client.qnextApp.getUserTree().layoutAds();
         updateToggleIcon();
         }
      }
   }
