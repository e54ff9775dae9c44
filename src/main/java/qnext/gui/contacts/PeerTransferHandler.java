/*
 * Drag support for the contact tree. startDrag records the node and calls exportAsDrag. Swing then
 * calls getSourceActions and createTransferable, and both read that node, so startDrag must come
 * first. The transferable offers two flavors: a PeerTransferData holding the dragged PeerNode, and
 * a PeerNodeDataFlavor object built from the server and the node's uid.
 */
package qnext.gui.contacts;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.peernode.PeerNodeDataFlavor;

public final class PeerTransferHandler extends TransferHandler {
    private ContactTree owner;
    /**
     * Set by startDrag and read by the action and transferable methods for the current drag.
     */
    private DefaultMutableTreeNode dragNode;

    public PeerTransferHandler(ContactTree peerTree) {
        owner = peerTree;
    }

    public void startDrag(DefaultMutableTreeNode aNode, JComponent c, InputEvent inputEvent, int action) {
        dragNode = aNode;
        exportAsDrag(c, inputEvent, action);
    }

    protected DefaultMutableTreeNode getDragNode() {
        return dragNode;
    }

    protected Transferable createTransferable(JComponent c) {
        return new PeerTransferable();
    }

    /**
     * PeerNodeClient and EmailContact nodes can be moved or copied; every other node can only be
     * moved.
     */
    public int getSourceActions(JComponent c) {
        if (dragNode.getUserObject() instanceof PeerNodeClient) {
            return TransferHandler.MOVE | TransferHandler.COPY;
        } else if (dragNode.getUserObject() instanceof EmailContact) {
            return TransferHandler.MOVE | TransferHandler.COPY;
        } else {
            return TransferHandler.MOVE;
        }
    }

    public static class PeerTransferData {
        private PeerNode node;

        /**
         * Private, so only code within the enclosing handler can set the node.
         */
        private void setNode(PeerNode node) {
            this.node = node;
        }

        public PeerNode getNode() {
            return node;
        }
    }

    public class PeerTransferable implements Transferable {
        private PeerTransferData transferData;
        private PeerNodeDataFlavor nodeFlavor;
        private DataFlavor[] supportedFlavors;

        public PeerTransferable() {
            transferData = null;
            nodeFlavor = null;
            supportedFlavors = new DataFlavor[]{new DataFlavor(PeerTransferData.class, "Qnext Contact"), PeerNodeDataFlavor.getDataFlavor()};

            // transferData always exists, but its node and nodeFlavor stay null when the user
            // object is not a PeerNode.
            transferData = new PeerTransferData();
            if (dragNode.getUserObject() instanceof PeerNode) {
                PeerNode peerNode = (PeerNode) dragNode.getUserObject();
                transferData.setNode(peerNode);
                nodeFlavor = new PeerNodeDataFlavor(owner.getServer(), peerNode.getUID());
            }
        }

        /**
         * Matches on the flavor's representation class; any other flavor returns null.
         */
        public Object getTransferData(DataFlavor flavor) {
            if (flavor.getRepresentationClass() == PeerTransferData.class)
                return transferData;
            if (flavor.getRepresentationClass() == PeerNodeDataFlavor.class)
                return nodeFlavor;
            return null;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return supportedFlavors;
        }

        /**
         * Support is decided by representation class, not by comparing against supportedFlavors.
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (flavor.getRepresentationClass() == PeerTransferData.class ||
                    flavor.getRepresentationClass() == PeerNodeDataFlavor.class);
        }
    }
}
