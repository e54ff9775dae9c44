/*
 * A Swing tree cell editor for the contact tree. It tells the tree model, cast to ContactCallback,
 * when editing stops, is cancelled or a node is chosen for editing. It cancels the edit when the
 * editor field loses focus. It rebuilds the editor component with a renderer picked by the type of
 * the node's user object. The tree model must implement ContactCallback, and the tree must be an
 * InstanceTree, because both are cast without checks.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceTree;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;

import qnext.client.user.EmailContact;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;

public final class ContactTreeCellEditor extends DefaultTreeCellEditor implements CellEditorListener, FocusListener {
    /**
     * Its inner renderer field seeds the per-type renderers built for each edit.
     */
    private ContactTreeCellRenderer renderer;

    /**
     * Creates a tree cell editor that uses the passed in renderer
     * to acquire an appropriate <code>Font</code>, and icons for leaf, and closed
     * and open nodes.
     */
    public ContactTreeCellEditor(JTree ptree, ContactTreeCellRenderer pr) {
        super(ptree, pr);
        renderer = pr;
        // Registers as its own listener so that editingStopped and editingCanceled report to the
        // model.
        addCellEditorListener(this);
    }

    /**
     * A cancelled edit reports onToggle(true); a stopped edit, below, reports onToggle(false).
     */
    public void editingCanceled(ChangeEvent e) {
        ((ContactCallback) tree.getModel()).onToggle(true);
    }

    public void editingStopped(ChangeEvent e) {
        ((ContactCallback) tree.getModel()).onToggle(false);
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Leaving the field cancels the edit, so typed text is discarded rather than committed.
     */
    public void focusLost(FocusEvent e) {
        tree.cancelEditing();
    }

    public Component getTreeCellEditorComponent(final JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, final int row) {
        try {
            Component c = super.getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);

            // Values that are not DefaultMutableTreeNode get the default component, with no focus
            // listener and no custom renderer.
            if (!(value instanceof DefaultMutableTreeNode)) {
                return c;
            }
            // Removing before adding keeps exactly one registration, even though the same editing
            // component is reused across edits.
            editingComponent.removeFocusListener(this);
            editingComponent.addFocusListener(this);

            if (editingComponent instanceof JTextField) {
                // Matches the field's background and selection color to the tree's.
                editingComponent.setBackground(((InstanceTree) tree).getBackground());
                ((JTextField) editingComponent).setSelectionColor(((InstanceTree) tree).getSelectionBackground());
            }

            Object obj = ((DefaultMutableTreeNode) value).getUserObject();

            // PeerNode is tested last, so any user object that matches an earlier branch uses that
            // branch's renderer. Only PeerNodeClient and PeerNode pass the real expanded flag; the
            // others pass false.
            if (obj instanceof PeerNodeClient) {
                c = new ContactTreeNodeRenderer(renderer.renderer).configureEditor((DefaultMutableTreeNode) value, selected, expanded, editingComponent);
            } else if (obj instanceof PeerZone) {
                c = new ZoneAndEntryNodeRenderer(renderer.renderer).renderWithComponent(tree, value, selected, editingComponent);
            } else if (obj instanceof PeerNodeEntry) {
                c = new ZoneAndEntryNodeRenderer(renderer.renderer).renderWithComponent(tree, value, selected, editingComponent);
            } else if (obj instanceof ExternalPeerNode) {
                c = new ContactTreeNodeRenderer(renderer.renderer).configureEditor((DefaultMutableTreeNode) value, selected, false, editingComponent);
            } else if (obj instanceof EmailContact) {
                c = new ContactTreeNodeRenderer(renderer.renderer).configureEditor((DefaultMutableTreeNode) value, selected, false, editingComponent);
            } else if (obj instanceof PeerHistoryEntry) {
                c = new ContactTreeNodeRenderer(renderer.renderer).configureEditor((DefaultMutableTreeNode) value, selected, false, editingComponent);
            } else if (obj instanceof PeerNode) {
                c = new GroupNodeRenderer(renderer.renderer).wrapComponent(value, selected, expanded, editingComponent);
            }

            // Runs after the renderer may have changed the foreground, so selected text keeps the
            // current text color.
            if (editingComponent instanceof JTextField) {
                ((JTextField) editingComponent).setSelectedTextColor(editingComponent.getForeground());
            }

            // The finally block calls onSelect(value) even if the superclass or a renderer throws.
            return c;
        } finally {
            ((ContactCallback) tree.getModel()).onSelect(value);
        }
    }

    public void selectAllText() {
        if (editingComponent instanceof JTextField) {
            ((JTextField) editingComponent).selectAll();
        }
    }

}
