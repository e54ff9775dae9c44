package qnext.client.audience;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import qnext.client.user.PeerNode;
import qnext.gui.contacts.PeerTransferHandler;

/**
 * Drop target that accepts dragged peers and passes them to a listener.
 */
public class PeerDropTarget extends DropTarget {

    private PeerDropListener listener = null;

    public PeerDropTarget(PeerDropListener listener) {
        this.listener = listener;
    }

    /**
     * Flavors are matched by representation class identity, not by MIME type.
     */
    private boolean hasPeerFlavor(DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; ++i) {
            Class rep = flavors[i].getRepresentationClass();
            if (rep == PeerTransferHandler.PeerTransferData.class) return true;
        }
        return false;
    }

    /**
     * Returns true only after the listener has received a node. Any throwable, including one from
     * the listener, is logged and reported as false, and drop then completes the drop as failed.
     */
    private boolean importPeer(DropTargetDropEvent ev) {
        try {
            PeerNode node = null;

            // find the peer flavor and use it
            DataFlavor[] flavors = ev.getCurrentDataFlavors();
            for (int j = 0; j < flavors.length; ++j) {
                Class rep = flavors[j].getRepresentationClass();
                if (rep == PeerTransferHandler.PeerTransferData.class) {
                    // extract peer info from Object
                    Object obj = ev.getTransferable().getTransferData(
                            flavors[j]);
                    // If the data is not a PeerTransferData, the next flavor is tried.
                    if (obj instanceof PeerTransferHandler.PeerTransferData) {
                        PeerTransferHandler.PeerTransferData ptd = (PeerTransferHandler.PeerTransferData) obj;
                        node = ptd.getNode();

                        // notify listener
                        this.listener.onPeerDropped(node);
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public void dragOver(DropTargetDragEvent event) {
        // The superclass handles the event first. Drags without a peer flavor are then rejected,
        // and any exception leaves the drag as it is.
        super.dragOver(event);
        try {
            boolean isDrag = hasPeerFlavor(event.getCurrentDataFlavors());
            if (!isDrag) event.rejectDrag();
        }
        catch (Throwable e) {
        }
    }

    /**
     * A missing peer flavor or an exception falls through to rejectDrop; an accepted drop is
     * completed with the import result.
     */
    public void drop(DropTargetDropEvent event) {
        try {
            boolean isDrop = hasPeerFlavor(event.getCurrentDataFlavors());
            if (isDrop) {
                event.acceptDrop(event.getDropAction());
                event.dropComplete(importPeer(event));
                return;
            }
        }
        catch (Exception e) {
        }

        // failure
        event.rejectDrop();
    }
}
