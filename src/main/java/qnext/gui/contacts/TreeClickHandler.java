/*
 * Sends mouse presses and releases on contact tree rows to the cell renderer's handleMouse and
 * consumes the events the renderer handles.
 */
package qnext.gui.contacts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public class TreeClickHandler extends MouseAdapter {

    private ContactTree owner = null;
    /**
     * True when the renderer used the last press, so the matching release is consumed too.
     */
    private boolean pressed = false;

    public TreeClickHandler(ContactTree owner) {
        this.owner = owner;
    }

    private boolean dispatchToRenderer(TreePath path, MouseEvent evt, boolean pressed) {
        return ((ContactTreeCellRenderer) owner.getCellRenderer()).renderer.handleMouse(path, evt, pressed);
    }

    public void mousePressed(MouseEvent e) {
        pressed = false;

        if (e.isConsumed()) {
            return;
        }

        TreePath path = owner.getPathForLocation(e.getX(), e.getY());
        if (path != null) {
            if (dispatchToRenderer(path, e, true)) {
                pressed = true;
                e.consume();
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        // A consumed release returns right away, so after a handled press the renderer never
        // receives the release.
        if (pressed) {
            e.consume();
        }

        if (e.isConsumed()) {
            return;
        }

        // Releases over no row, where the row is -1, are ignored.
        int row = owner.getRowForLocation(e.getX(), e.getY());
        if (row != -1) {

            TreePath path = owner.getPathForLocation(e.getX(), e.getY());

            if (dispatchToRenderer(path, e, false)) {
                e.consume();
            }
        }
    }
}
