/*
 * Menu item element holding icon, alternate and selection images, a check-box flag, a Mnemonic and
 * key stroke codes. realize adds no Swing component, so the item is read through its getters.
 * Image setters decode byte data through Skin.findImage.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class FrameMenuItem extends FrameComponent {

    private ImageIcon               iconImage = null;
    private ImageIcon               alternateImage = null;
    private ImageIcon               selectionImage = null;
    private boolean                 checkBox = false;
    private Mnemonic                mnemonic = new Mnemonic();
    /**
     * A key code of 0 means no accelerator; see getKeyStroke.
     */
    private int                     keystrokeKey = 0;
    private int                     keystrokeModifier = 0;

    // ----------------------------------------------------

    @Override
    public void output() {
        super.output();
        System.out.println("\tIcon Image: " + iconImage);
        if (iconImage != null) {
            System.out.println("\tIcon Image width: " + iconImage.getIconWidth());
            System.out.println("\tIcon Image height: " + iconImage.getIconHeight());
            System.out.println("\tIcon Image height: " + iconImage.getIconHeight());
        }
        System.out.println("");
    }

    /**
     * Menu items are not attached to a parent by this method.
     */
    @Override
    protected void realize(SkinFrame frame, JComponent baseComponent) throws SkinException {
        // Nothing to do here
    }

    public Mnemonic getMnemonic() {
        return mnemonic;
    }

    /**
     * Null when no key code is set; otherwise a KeyStroke from the key code and modifier mask,
     * such as KeyEvent.VK_S with InputEvent.CTRL_DOWN_MASK.
     */
    public KeyStroke getKeyStroke() {
        if (getKeystrokeKey() == 0) return null;
        return KeyStroke.getKeyStroke(getKeystrokeKey(), getKeystrokeModifier());
    }

    public int getKeystrokeKey() {
        return keystrokeKey;
    }

    protected void setKeystrokeKey(int keystrokeKey) {
        this.keystrokeKey = keystrokeKey;
    }

    public int getKeystrokeModifier() {
        return keystrokeModifier;
    }

    protected void setKeystrokeModifier(int keystrokeModifier) {
        this.keystrokeModifier = keystrokeModifier;
    }

    /**
     * Without a set icon, looks one up by the item's ID and caches it; a null result is retried on
     * the next call.
     */
    public ImageIcon getIconImage() {
    	if (iconImage == null)
    		iconImage = Skin.findImage(getID(), true);
        return iconImage;
    }

    /**
     * Null data is ignored, keeping any icon already set.
     */
    protected void setIconImage(byte[] iconImageData) {
        if (iconImageData == null) return;
        iconImage = Skin.findImage(iconImageData);
    }

    public ImageIcon getAlternateImage() {
        return alternateImage;
    }

    protected void setAlternateImage(byte[] alternateImageData) {
        if (alternateImageData == null) return;
        alternateImage = Skin.findImage(alternateImageData);
    }

    public ImageIcon getSelectionImage() {
        return selectionImage;
    }

    protected void setSelectionImage(byte[] selectionImageData) {
        if (selectionImageData == null) return;
        selectionImage = Skin.findImage(selectionImageData);
    }

    public boolean getCheckBox() {
        return checkBox;
    }

    protected void setCheckBox(boolean checkBox) {
        this.checkBox = checkBox;
    }

}
