/*
 * A JPanel that can end contact tree editing on any mouse press and builds skinned tooltips once a
 * skin is set.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.Skin;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JToolTip;

public class SkinnedPanel extends JPanel {
    private Skin skin = null;

    protected void setSkin(Skin pSkin) {
        skin = pSkin;
    }

    /**
     * Nothing is added when add is false; each call with true adds one more listener.
     */
    public void installStopEditingListener(final ContactTree tree, boolean add) {
        if (add) {
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    tree.stopEditing();
                }
            });
        }
    }

    /**
     * Without a skin, falls back to JPanel's default tooltip.
     */
    public JToolTip createToolTip() {
        return skin != null ? InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this)) : super.createToolTip();
    }
}
