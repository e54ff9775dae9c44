package qnext.gui.contacts;

import com.zalrelix.skin.InstanceTree;
import com.zalrelix.utility.DnDTools;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ExternalPeerNode;

/**
 *
 * Implementation of a target object for dragging and dropping items on the tree.
 */
public class TreeDropTarget extends DropTarget {
  /** Tree that listener applies to. */
  private InstanceTree tree = null;
  /** Server. */
  private QnextServer server = null;
  /** Node for hovering. */
  private static DefaultMutableTreeNode hoverNode = null;
  /** Node for dropping. */
  private static DefaultMutableTreeNode dropNode = null;
  /** Last drop action. */
  private static int dropAction = DnDConstants.ACTION_COPY;
  /** Flag indicating an internal peer transfer. */
  private static boolean peerTransfer = false;

  /**
   * Constructor.
   * @param server Server.
   * @param tree Tree.
   */
  public TreeDropTarget(QnextServer server, InstanceTree tree) {
    this.server = server;
    this.tree = tree;
  }

  /**
   * Get the hover node.
   * @return Node that is being hovered.
   */
  public static DefaultMutableTreeNode getHoverNode() {
    // The hover and drop nodes are static, so every TreeDropTarget instance shares them, and they
    // can be read without a reference to a target.
    return hoverNode;
  }

  /**
   * Get the drop node.
   * @return Node that will be dropped on.
   */
  public static DefaultMutableTreeNode getDropNode() {
    return dropNode;
  }

  /** @return Last used drop action.*/
  public static int getLastDropAction() {
    // Starts as ACTION_COPY and is then updated by every dragOver that reaches a new row or sees a
    // changed action.
    return dropAction;
  }

  /** @return True if an internal peer transfer has started.*/
  public static boolean isPeerTransfer() {
    // Recomputed on every dragOver and drop, so it reflects the most recent event rather than the
    // whole drag.
    return peerTransfer;
  }

  /** Repaint the tree. */
  private void repaintTree() {
    tree.repaint();
  }

  /**
   * Clear the drop target.
   * @param onlyHover True to keep the drop node and only clear the hover node.
   */
  private void clearDropTarget(boolean onlyHover) {
    // Only the old hover row is repainted here. Clearing the drop node repaints the whole tree
    // instead.
    if (hoverNode != null) {
      tree.repaint(tree.getPathBounds(new TreePath(hoverNode.getPath())));
      hoverNode = null;
    }
    // Every call in this class passes false, so both nodes are always cleared.
    if ((dropNode != null) && (!onlyHover)) {
      repaintTree();
      dropNode = null;
    }
  }

  /**
   * Check if one of the data flavors is for an internal peer transfer.
   * @param flavors Flavor array.
   * @return True if a flavor is internal node transfer.
   */
  private boolean hasPeerTransferFlavor(DataFlavor[] flavors) {
    // Flavors are matched by representation class identity. An empty array gives false.
    for (int z = 0; z < flavors.length; z++) {
      if (flavors[z].getRepresentationClass() == PeerTransferHandler.PeerTransferData.class) {
        return true;
      }
    }
    return false;
  }

  /**
   * Allows a drop if the drop or dragged node can incorporate the drop.
   * @param dropNode Potential drop node.
   * @param dragNode Dragged item.
   * @return True to allow drop.
   */
  private boolean canDropOn(DefaultMutableTreeNode dropNode, DefaultMutableTreeNode dragNode) {
    // These four user object types are accepted whatever the drop node is, even null, because they
    // are tested before the PeerNode rules.
    if (dragNode.getUserObject() instanceof EmailContact) {
      return true;
    }
    if (dragNode.getUserObject() instanceof PeerNodeClient) {
      return true;
    }
    if (dragNode.getUserObject() instanceof PeerHistoryEntry) {
      return true;
    }
    if (dragNode.getUserObject() instanceof ExternalPeerNode) {
      return true;
    }
    // A PeerNode drag is allowed only if it is a group and the drop node holds a PeerNode that is
    // a known peer.
    if (dragNode.getUserObject() instanceof PeerNode) {
      if (!((PeerNode) dragNode.getUserObject()).isGroup()) {
        return false;
      }
      if (dropNode == null) {
        return false;
      }
      if (dropNode.getUserObject() instanceof PeerNode) {
        return ((PeerNode) dropNode.getUserObject()).isKnownPeer();
      }
    }
    return false;
  }

  /**
   * Perform a drop.
   * @param dtde Drop target event.
   * @param target Drop node.
   * @param dragged Dragged item.
   * @return True to accept the drag.
   */
  private boolean performDrop(DropTargetDropEvent dtde, DefaultMutableTreeNode target, DefaultMutableTreeNode dragged) {
    // Any Throwable, including a cast failure when the tree is not a ContactTree, ends in false
    // and so rejects the drop.
    try {
      if (!canDropOn(target, dragged)) {
        return false;
      }
      // Check with the model if the peer can be added.
      ContactTreeModel model = (ContactTreeModel) ((ContactTree) tree).getModel();
      // The copy flag is true only for exactly ACTION_COPY. ACTION_MOVE and ACTION_COPY_OR_MOVE
      // both pass false.
      return model.canMoveNode(dragged, target, dtde.getDropAction() == DnDConstants.ACTION_COPY);
    } catch (Throwable t) {
    }
    return false;
  }

  /**
   * The dragging has exited the target area.
   * @param dte Target event.
   */
  @Override
  public void dragExit(DropTargetEvent dte) {
    super.dragExit(dte);
    // Leaving the tree clears both the hover and the drop node, so no highlight outlives the drag.
    clearDropTarget(false);
  }

  /**
   * Check if the drop target can receive files.
   * @param userObject Object to check.
   * @return True if files can be dropped.
   */
  private boolean isFileDropTarget(Object userObject) {
    // Files can go to a PeerNodeClient, or to an ExternalPeerNode only when its client has a
    // file handler for its UID.
    if (userObject instanceof PeerNodeClient) {
      return true;
    }
    if (userObject instanceof ExternalPeerNode) {
      ExternalPeerNode pnc = (ExternalPeerNode) userObject;
      return pnc.getSubscriber().getClient().getFileHandler(pnc.getUID()) != null;
    }
    return false;
  }

  /**
   * Dragging has moved over the target.
   * @param dtde Drop Target Event.
   */
  @Override
  public void dragOver(DropTargetDragEvent dtde) {
    super.dragOver(dtde);
    try {
      Point dragPoint = dtde.getLocation();

      peerTransfer = hasPeerTransferFlavor(dtde.getCurrentDataFlavors());
      TreePath path = tree.getPathForLocation(dragPoint.x, dragPoint.y);
      DefaultMutableTreeNode newDropNode, newHoverNode, hoverSource;
      hoverSource = newDropNode = null;

      // The pointer is outside every row.
      if (path == null) {
        clearDropTarget(false);
        return;
      }
      newHoverNode = (DefaultMutableTreeNode) path.getLastPathComponent();

      if (newHoverNode == null) {
        // No tree node found at the location.
        clearDropTarget(false);
        return;
      }

      Object userObject = newHoverNode.getUserObject();
      // Staying on the same row with the same action returns early, so plain mouse moves cause no
      // repaint. A changed action, for example from a modifier key, falls through and redraws.
      if ((hoverNode == newHoverNode) && (dropAction == dtde.getDropAction())) {
        // Node is being hovered over, and not the drop action changing.
        return;
      }
      // Recorded before the target checks, so even a rejected hover updates the last drop action.
      dropAction = dtde.getDropAction();
      if (peerTransfer) {
        ContactTree contactTree = (ContactTree) tree;
        ContactTreeModel model = (ContactTreeModel) contactTree.getModel();
        // Only peer transfers set newDropNode. File drags leave it null, so dropNode is null for
        // them.
        newDropNode = model.tryFindNode(newHoverNode);
        hoverSource = ((PeerTransferHandler) contactTree.getTransferHandler()).getDragNode();
        // The check uses the hovered node, not the node found by the model.
        if (!canDropOn(newHoverNode, hoverSource)) {
          clearDropTarget(false);
          return;
        }
      } else if (!isFileDropTarget(userObject)) {
        clearDropTarget(false);
        return;
      }
      // True when the drop node differs from the previous one, despite its name.
      boolean sameDrop = dropNode != newDropNode;
      Rectangle hoverBounds, dropBounds;
      hoverBounds = dropBounds = null;
      // The old row bounds are taken before hoverNode is overwritten below, so the old highlight
      // can still be erased.
      if (hoverNode != null) // Old node.
      {
        hoverBounds = tree.getPathBounds(new TreePath(hoverNode.getPath()));
      }
      if (newHoverNode != null) // New node.
      {
        dropBounds = tree.getPathBounds(new TreePath(newHoverNode.getPath()));
      }

      // Set the current new hover node.
      hoverNode = newHoverNode;
      dropNode = newDropNode;
      // A changed drop node repaints the whole tree. Otherwise only the old and new hover rows are
      // redrawn.
      if (sameDrop) {
        // Dropping on a new node, repaint the tree.
        repaintTree();
        return;
      }
      // Only redraw hovering and drop regions.
      if (hoverBounds != null) {
        tree.repaint(hoverBounds);
      }
      if (dropBounds != null) {
        tree.repaint(dropBounds);
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Drop of data.
   * @param dtde Drop Target Dropped Event.
   */
  @Override
  public void drop(DropTargetDropEvent dtde) {
    boolean accepted;
    boolean dropAccepted = false;
    // Autoscroll is stopped before any outcome, including the early rejects below.
    clearAutoscroll();
    try {
      // The hover and drop highlights are cleared first, so they are gone whether the drop is
      // accepted or rejected.
      clearDropTarget(false);
      peerTransfer = hasPeerTransferFlavor(dtde.getCurrentDataFlavors());
      Point dropPoint = dtde.getLocation();
      TreePath path = tree.getPathForLocation(dropPoint.x, dropPoint.y);

      if (path == null) {
        dtde.rejectDrop();
        return;
      }
      DefaultMutableTreeNode newDropNode = (DefaultMutableTreeNode) path.getLastPathComponent();
      if (newDropNode == null) {
        dtde.rejectDrop();
        return;
      }
      Object userObject = newDropNode.getUserObject();
      if (peerTransfer) {
        DefaultMutableTreeNode dragged = ((PeerTransferHandler) ((ContactTree) tree).getTransferHandler()).getDragNode();
        accepted = performDrop(dtde, newDropNode, dragged);
        if (!accepted) {
          dtde.rejectDrop();
          return;
        }
        // A peer transfer is only accepted and completed here. Moving the node is left to the transfer handler.
        dtde.acceptDrop(dtde.getDropAction());
        dtde.dropComplete(true);
        return;
      }
      if (!isFileDropTarget(userObject)) {
        dtde.rejectDrop();
        return;
      }
      // Reached only for PeerNodeClient or ExternalPeerNode user objects. A failing cast is
      // caught below and rejects the drop.
      PeerNode peer = (PeerNode) userObject;

      List droppedFiles = null;
      if (dtde.getCurrentDataFlavors().length > 0) {
        // AWT requires acceptDrop before the transfer data is read, so acceptance comes before
        // processDropFiles.
        dtde.acceptDrop(dtde.getDropAction());
        dropAccepted = true;
        droppedFiles = DnDTools.processDropFiles(dtde);
      }

      // With no flavors or no file list, the method returns without choosing a menu.
      if (droppedFiles == null) {
        return;
      }
      ServiceManager menus = server.getExternalNodeMenus();
      PeerNodeMenu menu = null;
      // Status 0 takes the menu at once. Status 1 keeps only the first such menu as a fallback.
      // Any other status is ignored. Example: statuses 2, 1, 1 pick the second menu, and statuses
      // 1, 0 pick the second.
      for (int z = 0; z < menus.size(); z++) {
        PeerNodeMenu check = (PeerNodeMenu) menus.get(z);
        int status = check.getDropStatus(droppedFiles);
        if (status == 0) {
          // Accept directly.
          menu = check;
          break;
        }
        if (status == 1) {
          // Keep the first optional menu in case none accepts directly.
          if (menu == null) {
            menu = check;
          }
        }
      }
      if (menu != null) {
        // The wait cursor is shown only while the chosen menu handles the files.
        server.qnextApp.setCursor(server.waitCursor);
        try {
          menu.dropData(peer.getUID(), droppedFiles);
        } finally {
          server.qnextApp.setCursor(server.defaultCursor);
        }
      }
    }
    catch (Exception e) {
      // Reject the drop, or complete it as failed if it was already accepted.
      if (dropAccepted) {
        dtde.dropComplete(false);
      } else {
        dtde.rejectDrop();
      }
    }
   return;
  }
}
