/*
 * A plain JLabel subclass; its paintComponent only calls JLabel's own painting.
 */
package qnext.gui.contacts;

import java.awt.Graphics;

import javax.swing.JLabel;

public class IconLabel extends JLabel {

    public IconLabel() {
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }
}
