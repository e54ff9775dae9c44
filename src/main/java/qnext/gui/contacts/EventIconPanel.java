/*
 * Shows a tree row's title with a strip of event icons to its right and tracks which icon the
 * pointer is over. updateHover maps the pointer to an icon index, and setHover stores the hovered
 * node, event and index and asks the tree model to repaint that node. rebuildIcons then draws the
 * hovered icon's second sprite frame, handleClick runs the hovered event's perform command on a
 * left click, and getToolTipText describes that event. The events array is a buffer refilled by
 * each updateHover and rebuildIcons call.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;

public class EventIconPanel extends JPanel {

    private static final int ICON_SPACING = 10;
    private ContactTreePainter parent = null;
    protected JLabel iconsLabel = new JLabel();
    private ImageIcon emptyIcon = null;
    /**
     * Filled by PeerNode.event.getEvents, whose return value is the count of valid slots; only
     * slots below that count are read.
     */
    private NodeEvent[] events = new NodeEvent[100];
    private int hoverIndex = -1;
    private DefaultMutableTreeNode hoverNode = null;
    private NodeEvent hoverEvent = null;

    public EventIconPanel(ContactTreePainter parent, InstanceLabel titleLabel) {
        this.parent = parent;
        setOpaque(false);
        setLayout(new BorderLayout());
        emptyIcon = Skin.findImage("Image.Event.Empty");

        iconsLabel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        iconsLabel.setOpaque(false);
        add(titleLabel, BorderLayout.CENTER);
        add(iconsLabel, BorderLayout.EAST);
    }

    public String getToolTipText() {
        return hoverEvent == null ? null : parent.getClient().peerTracker.describeEvent(hoverEvent);
    }

    protected void onExit() {
        clearHover();
    }

    /**
     * The event is cleared first, so it is null even when the index is already -1 and setHover
     * returns early.
     */
    protected void clearHover() {
        hoverEvent = null;
        if (hoverNode != null) {
            setHover(hoverNode, null, -1);
        }
    }

    private void setHover(DefaultMutableTreeNode node, NodeEvent event, int index) {
        // Only the index is compared, so moving to the same index on another node does not update
        // hoverNode.
        if (hoverIndex == index) {
            return;
        }

        hoverIndex = index;
        hoverNode = node;
        hoverEvent = event;
        ((GenericTreeModel) parent.getTree().getModel()).nodeChanged(node);
    }

    protected boolean handleClick(DefaultMutableTreeNode node, MouseEvent evt) {

        if (ContactTree.isLeftClick(evt)) {

            if (hoverEvent != null) {

                // Uses the row's peer UID both to pick the handler's perform command and to run
                // it; returning true tells the caller the click was used.
                int guid = ((PeerNode) node.getUserObject()).getUID();
                String performMenu = hoverEvent.getHandler().getPerformCommand(guid, hoverEvent);

                hoverEvent.getHandler().actionPerformed(guid, performMenu);

                return true;
            }
        }

        return false;
    }

    protected void updateHover(DefaultMutableTreeNode node, Rectangle rowBounds, int defaultCheckBoxWidth, int x, int y) {
        // find the event icon under the pointer
        int nevents = ((PeerNode) node.getUserObject()).event.getEvents(events);
        // Icons are laid out from the right edge: with 16-pixel icons, 3 events, a 300-pixel row
        // and a 20-pixel checkbox, the strip starts at 300-46-58-20 = 176, or at 112 with details
        // shown, and x is made relative to that start.
        int totalIconWidth = emptyIcon.getIconWidth() * nevents + ICON_SPACING;

        int overflow = rowBounds.width - 46 - totalIconWidth - defaultCheckBoxWidth;
        if (parent.getClient().getAccountManager().getUserStore().displayOptions.isShowDetails()) {
            overflow -= 64;
        }
        x -= overflow;

        int overIndex = -1;

        if (x > 0 && y > 0) {
            // Continuing the example, x = 200 becomes 24 and picks icon 24/16 = 1; a y past half
            // the icon height, the height of one sprite frame, gives no hover.
            overIndex = x / emptyIcon.getIconWidth();

            if (y > emptyIcon.getIconHeight() / 2) {
                overIndex = -1;
            }
        }

        // Indices outside the current event count are treated as no hover.
        if (overIndex < 0 || overIndex >= nevents) {
            overIndex = -1;
        }

        NodeEvent hover = null;
        if (overIndex >= 0) {
            hover = events[overIndex];
        }

        setHover(node, hover, overIndex);
    }

    protected void rebuildIcons(DefaultMutableTreeNode node, PeerNode peer) {
        int evtWidth = 0;
        int evtHeight = 0;

        iconsLabel.removeAll();

        int tot = peer.event.getEvents(events);
        for (int i = 0; i < tot; i++) {

            boolean hovered = hoverNode == node && hoverIndex == i;
            // Maps i%3 values 0, 1, 2 to 0, 2, 1. An icon shows its event image when the phase
            // lies in index to index+2, so phase 1 lights slots mapped to 0 and 1 but not 2; other
            // icons show the empty image unless hovered.
            int index = i % 3;

            if (index == 1 || index == 2) {
                index = 3 - index;
            }

            boolean remote = peer.event.getPhase() >= index && peer.event.getPhase() < index + 3;

            ImageIcon icon = remote || hovered ? (ImageIcon) events[i].getHandler().getTreeNodeImage(peer.getUID(), events[i]) : emptyIcon;
            iconsLabel.add(new SpriteFrameLabel(icon, 2, hovered));

            evtWidth += icon.getIconWidth();
            evtHeight = Math.max(evtHeight, icon.getIconHeight() / 2);
        }

        // The height is half the tallest icon, matching the two-frame sprites drawn by
        // SpriteFrameLabel.
        iconsLabel.setPreferredSize(new Dimension(evtWidth + ICON_SPACING, evtHeight));
    }

}
