/*
 * Tree model for the shares list that listens to its own events. A node change whose first child
 * holds a String is turned into a rename on the owning ContactTree; the other event kinds are only
 * queued. onSelect starts a batch, and during it every incoming event is queued with a type code.
 * onToggle replays the queue in order and makes the tree read-only again. compareNodes gives the
 * sort order: ContactGroupType nodes come before other nodes, and the rest go by lower-cased text.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SortedContactTreeModel extends GenericTreeModel implements ContactCallback,GenericTreeModel.GenericTreeSort,TreeModelListener
   {
   private boolean batching = false;
   private ArrayList pendingEvents = new ArrayList();// tree events held during mass change
   private ContactTree owner;
   private InstanceTree tree;

   protected SortedContactTreeModel(ContactTree owner,InstanceTree tree,DefaultMutableTreeNode root)
      {
      super(root);
      this.owner = owner;
      this.tree = tree;
      // Because the model listens to itself, every event it fires reaches the handlers below.
      addTreeModelListener(this);
      }

   /**
    * Returns true when n1 sorts before n2. A group precedes a non-group, nothing precedes a group,
    * and otherwise the lower-cased text is compared, so "apple" comes before "Banana".
    */
   public boolean compareNodes(DefaultMutableTreeNode n1,DefaultMutableTreeNode n2)
      {
      if((n1.getUserObject() instanceof ContactGroupType) && !(n2.getUserObject() instanceof ContactGroupType))
         return true;
      if(n2.getUserObject() instanceof ContactGroupType)
         return false;
      return (n1.toString().toLowerCase().compareTo(n2.toString().toLowerCase()) < 0);
      }

   /**
    * A selection starts holding events, and they stay queued until onToggle flushes them.
    */
   public synchronized void onSelect(Object selectObject)
      { startBatch(); }

   public synchronized void onToggle(boolean toggle)
      {
      flushPending();
      tree.setEditable(false);
      }

   /**
    * Each node's change notice, and the recursion into its children, is posted through
    * Toolbox.invokeLater, so the subtree is refreshed level by level in later runs rather than in
    * one pass.
    */
   protected void refreshSubtree(DefaultMutableTreeNode node)
      {
      Toolbox.invokeLater(new Runnable()
         {
         public void run()
            {
            nodeChanged(node);
            for(int ii=0;ii<node.getChildCount();ii++)
               refreshSubtree((DefaultMutableTreeNode)node.getChildAt(ii));
            }
         });
      }

   protected void startBatch()
      { batching = true; }

   protected void flushPending()
      {
      if(batching)
         {
         // batching is cleared before the replay, so each handler processes its event instead of
         // queueing it again.
         batching = false;
         for(int ii=0;ii<pendingEvents.size();ii++)
            {
            ContactTreeEvent event = (ContactTreeEvent)pendingEvents.get(ii);
            // The codes match those passed to queueIfBatching: 0 changed, 1 structure, 2 inserted,
            // 3 removed.
            switch(event.type)
               {
               case 0: treeNodesChanged(event.event); break;
               case 1: treeStructureChanged(event.event); break;
               case 2: treeNodesInserted(event.event); break;
               case 3: treeNodesRemoved(event.event); break;
               default: break;
               }
            }
         pendingEvents.clear();
         }
      }

   /**
    * A true result means the event was queued and the caller must return without handling it.
    */
   protected boolean queueIfBatching(TreeModelEvent e,int type)
      {
      if(batching)
         pendingEvents.add(new ContactTreeEvent(e,type));
      return batching;
      }

   public synchronized void treeNodesChanged(TreeModelEvent e)
      {
      if(queueIfBatching(e,0))
         return;

      TreePath path = e.getTreePath();
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode)path.getLastPathComponent();
      if(parent == null)
         return;

      // Only the first changed child is examined. When its user object is a String, the owner is
      // asked to rename the parent's user object to that text.
      Object children[] = e.getChildren();
      if((children != null) && (children.length > 0)
            && (((DefaultMutableTreeNode)children[0]).getUserObject() instanceof String))
         {
         DefaultMutableTreeNode  node = (DefaultMutableTreeNode)children[0];
         String text = (String)node.getUserObject();
         owner.renameNode(parent.getUserObject(),text);
         }
      }

   public synchronized void treeNodesRemoved(TreeModelEvent e)
      {
      if(queueIfBatching(e,3))
         return;
      }

   public synchronized void treeNodesInserted(TreeModelEvent e)
      {
      if(queueIfBatching(e,2))
         return;
      }

   public synchronized void treeStructureChanged(TreeModelEvent e)
      {
      if(queueIfBatching(e,1))
         return;
      }
   }
