/*
 * Builds and shows a skinned alert with an icon, a message and up to five buttons, and reports
 * which button was pressed. The constructor runs initialize, which looks up the skin's alert
 * components and right-aligns the button labels into the last slots. It then binary-searches the
 * message width until the dialog's width-to-height ratio nears 2.0, and each probe resizes the
 * live dialog through fitToAspectRatio. doAlert builds a modal dialog inside
 * Toolbox.invokeAndWait, shows it, reads selectedIndex and disposes it. createAlert hands the
 * instance back, so the caller drives show, hide, dispose and getStatus.
 */
package qnext.client.dialog;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.server.QnextServer;

public final class AlertDialog {

    /**
     * Number of button slots, looked up in the skin as alert.b1 to alert.b5; buttonLabels may hold
     * at most this many entries, because labels fill the last slots.
     */
    private static final int MAX_BUTTONS = 5;

    /**
     * Bounds of the width search; initialize compares them with the whole dialog width
     * (dialogWidth), not the message width, and subtracts the fixed overhead to turn them into
     * message widths.
     */
    private static final int MIN_CONTENT_WIDTH = 160;

    private static final int MAX_CONTENT_WIDTH = 500;


    private SkinDialog dialog = null;
    private InstanceQuery focusQuery = null;
    /**
     * Label index of the pressed button, or -1 while none has been pressed, so a dialog closed any
     * other way reports -1.
     */
    private int selectedIndex = -1;

    private InstanceLabel messageLabel = null;
    private InstancePanel container = null;
    private InstanceButton[] buttons = new InstanceButton[MAX_BUTTONS];

    /**
     * Last status stored through setResult. runAlert keeps its pressed index in a local array
     * instead. It is shared by every instance.
     */
    private static int result = 0;


    private static final double TARGET_ASPECT_RATIO = 2.0;


    /**
     * Exceptions from initialize are printed and swallowed, so the instance can come back with
     * dialog null or half laid out; the null checks in show, hide and dispose cover the null case.
     */
    private AlertDialog(QnextServer host, ImageIcon icon, String sound, JFrame owner, JDialog modalOwner, String message, String title, String[] buttonLabels, int defaultIndex, boolean buildModal) {
        Skin.validateThread();

        try {
            initialize(host, icon, sound, owner, modalOwner, message, title, buttonLabels, defaultIndex, buildModal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void show() {
        Skin.validateThread();

        if (this.dialog != null) {
            if (this.focusQuery != null) {
                // The policy is installed just before showing so the default button gets the first
                // focus; when defaultIndex matched no label, the dialog keeps its own policy.
                dialog.setFocusTraversalPolicy(new ButtonFocusPolicy(this.focusQuery));
            }

            // runAlert reads selectedIndex right after this returns, so for a modal dialog it
            // depends on setVisible returning only once a button has hidden the dialog.
            this.dialog.setVisible(true);
        }
    }


    public void hide() {
        Skin.validateThread();

        if (this.dialog != null) {
            this.dialog.setVisible(false);
        }
    }


    public void dispose() {
        Skin.validateThread();

        if (this.dialog != null) {
            this.dialog.dispose();
        }
    }


    public void addSkinFrameListener(SkinFrameListener listener) {
        if (this.dialog != null) {
            this.dialog.addSkinFrameListener(listener);
        }
    }


    public void removeSkinFrameListener(SkinFrameListener listener) {
        if (this.dialog != null) {
            this.dialog.removeSkinFrameListener(listener);
        }
    }


    public int getStatus() {
        return this.selectedIndex;
    }


    /**
     * buttonIndex is the slot and value is the caller's label index: with two labels, slots 3 and
     * 4 report 0 and 1. The listener records the value before hiding, so the index is set by the
     * time a modal show() returns.
     */
    private void bindButtonAction(final int buttonIndex, final int value) {
        this.buttons[buttonIndex].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                AlertDialog.this.selectedIndex = value;
                AlertDialog.this.hide();
            }
        });

    }


    /**
     * Sums the preferred widths of the visible buttons, then adds the left margin, the right
     * button margin and one gap between each pair: two 80 px buttons with margins 10 and 12 and a
     * gap of 6 give 160 + 10 + 12 + 6 = 188. It must run after initialize has hidden the unused
     * slots.
     */
    private int measureButtonRow(QnextServer host) {
        String b, bm, bh;
        int count = 0;
        int width = 0;

        for (int i = 0; i < this.buttons.length; ++i) {
            if (this.buttons[i].isVisible()) {
                width += this.buttons[i].getPreferredSize().width;
                ++count;
            }
        }

        b = host.skin.findConstant("Style.Left.Margin");
        bm = host.skin.findConstant("Style.Right.Button.Margin");
        bh = host.skin.findConstant("Style.Button.Horizontal.Gap");
        width += Integer.parseInt(b) + Integer.parseInt(bm) + (count - 1) * Integer.parseInt(bh);

        return width;
    }


    private int measureMessageWidth() {
        return this.messageLabel.calculateMinimumWidth(1).width;
    }


    /**
     * Adds the skin's horizontal margins around the message and icon columns to give the dialog
     * width needed for a message of messageWidth pixels.
     */
    private int computeDialogWidth(QnextServer host, int messageWidth, int iconWidth) {
        String l, r, cl, cr;

        l = host.skin.findConstant("Style.Left.Margin");
        r = host.skin.findConstant("Style.Right.Margin");
        cl = host.skin.findConstant("Style.Container.Left.Margin");
        cr = host.skin.findConstant("Style.Container.Right.Margin");
        return (Integer.parseInt(l) + Integer.parseInt(cl) + messageWidth + Integer.parseInt(cl) + iconWidth + Integer.parseInt(cr) + Integer.parseInt(r));
    }


    /**
     * Probes one candidate width. It widens or narrows the dialog by the gap between contentWidth
     * and the label's current width and lays it out again. It then sets the height so the
     * container holds the taller of icon and message, at least 50 px, plus the container's top and
     * bottom margins. It returns width divided by height.
     */
    private double fitToAspectRatio(QnextServer host, ImageIcon icon, int contentWidth) {
        double ratio;
        String ct, cb;
        int reservedHeight;
        int contentHeight;
        int dialogHeight;
        int goalDelta;
        int iconHeight;
        int currentDialogHeight;

        // First adjust the width to the given width:
        goalDelta = contentWidth - this.messageLabel.getWidth();
        Dimension dim = this.dialog.getSize();
        dim.width += goalDelta;
        this.dialog.setSize(dim);

        // Then check what height we have at that width:
        this.dialog.getSkinContentPane();
        SkinWindow.updateSizedWindow(dialog, true, false);
        // Measured on the container because the target below is a container height; the difference
        // between the two is then added to the dialog's own size.
        currentDialogHeight = container.getHeight();
        ct = host.skin.findConstant("Style.Container.Top.Margin");
        cb = host.skin.findConstant("Style.Container.Bottom.Margin");
        reservedHeight = Integer.parseInt(ct) + Integer.parseInt(cb);

        // The message height wins when there is no icon or the icon is shorter, so iconHeight ends
        // up holding the taller of the two.
        if (icon == null || icon.getIconHeight() < this.messageLabel.getHeight()) {
            iconHeight = this.messageLabel.getHeight();
        } else {
            iconHeight = icon.getIconHeight();
        }

        contentHeight = Math.max(iconHeight, 50);
        dialogHeight = contentHeight + reservedHeight;

        // Then set the dialog to that height:
        goalDelta = dialogHeight - currentDialogHeight;
        // dim still carries the width set above, so this second setSize keeps that width.
        dim.height += goalDelta;
        this.dialog.setSize(dim);

        // Finally, report the resulting aspect ratio:
        ratio = dim.getWidth() / dim.getHeight();
        return ratio;
    }


    private void initialize(QnextServer host, ImageIcon icon, String sound, JFrame owner, JDialog modalOwner, String message, String title, String[] buttonLabels, int defaultIndex, boolean buildModal) throws Exception {
        InstanceImage iconImage;
        int buttonRowWidth;
        int messageWidth;
        int dialogWidth;
        int diff;
        int lowBound, highBound;
        int lowMessageWidth, highMessageWidth, centerMessageWidth;

        double ratio;
        double ratioDelta;

        // A JFrame owner takes precedence over a JDialog owner; with neither, the dialog is built
        // without an owner argument.
        if (owner != null)
            this.dialog = new SkinDialog(host.skin, null, owner, "ALERT", buildModal, null);
        else if (modalOwner != null)
            this.dialog = new SkinDialog(host.skin, null, modalOwner, "ALERT", null, buildModal, null);
        else
            this.dialog = new SkinDialog(host.skin, null, "ALERT", buildModal, null);

        iconImage = (InstanceImage) this.dialog.getSkinContentPane().findComponent("alert.icon", InstanceImage.class);
        this.messageLabel = (InstanceLabel) this.dialog.getSkinContentPane().findComponent("alert.body", InstanceLabel.class);
        this.container = (InstancePanel) this.dialog.getSkinContentPane().findComponent("alert.container", InstancePanel.class);

        for (int i = 0; i < this.buttons.length; ++i) {
            this.buttons[i] = (InstanceButton) this.dialog.getSkinContentPane().findComponent("alert.b" + (i + 1), InstanceButton.class);
        }

        this.dialog.getSkinContentPane().setTitle(title);
        iconImage.setIcon(icon);
        this.messageLabel.setText(message);

        for (int i = 0; i < buttonLabels.length; ++i) {
            int buttonIndex;
            // Labels fill the right-most slots: three labels take slots 2, 3 and 4, and the loop
            // below hides slots 0 and 1.
            buttonIndex = (MAX_BUTTONS - buttonLabels.length) + i;
            this.buttons[buttonIndex].setText(buttonLabels[i]);

            // focusQuery stays null when defaultIndex matches no label, for example -1, and show()
            // then installs no focus policy.
            if (defaultIndex == i) {
                this.focusQuery = this.buttons[buttonIndex];
            }

            bindButtonAction(buttonIndex, i);
        }

        for (int i = 0; i < (MAX_BUTTONS - buttonLabels.length); ++i) {
            this.buttons[i].setVisible(false);
        }

        // Measure the buttons.. then the message:
        buttonRowWidth = measureButtonRow(host);
        messageWidth = measureMessageWidth();
        dialogWidth = computeDialogWidth(host, messageWidth, (icon == null ? 0 : icon.getIconWidth()));
        // When the buttons need more room than the message, the message column takes the excess,
        // so both widths grow by the same amount.
        if (buttonRowWidth > dialogWidth) {
            messageWidth += (buttonRowWidth - dialogWidth);
            dialogWidth += (buttonRowWidth - dialogWidth);
        }

        // Compute the spread:
        diff = dialogWidth - messageWidth;
        lowBound = MIN_CONTENT_WIDTH;
        highBound = MAX_CONTENT_WIDTH;

        // Fix bounds to allow content wide enough for the buttons:
        if (dialogWidth > lowBound) {
            // Raising the low bound to the current width stops the search from going narrower than
            // the buttons and the first measured message. If that width exceeds 500, both bounds
            // become equal and the loop below never runs.
            lowBound = dialogWidth;
            if (lowBound > highBound)
                highBound = lowBound;
        }

        // Run a binary search against the desired ratio:
        lowMessageWidth = lowBound - diff;
        highMessageWidth = highBound - diff;
        centerMessageWidth = (highMessageWidth + lowMessageWidth) / 2;
        ratio = fitToAspectRatio(host, icon, centerMessageWidth);
        // The loop stops when the range is under 6 px or the ratio is within 0.05 of
        // TARGET_ASPECT_RATIO. A ratio above target gives a negative delta, meaning too wide, so
        // the upper bound drops to the center; otherwise the lower bound rises. The dialog keeps
        // the size of the last probe.
        while ((highMessageWidth - lowMessageWidth) >= 6) {
            ratioDelta = TARGET_ASPECT_RATIO - ratio;
            if (Math.abs(ratioDelta) < 0.05)
                break;

            if (ratioDelta < 0.0)
                highMessageWidth = centerMessageWidth;
            else
                lowMessageWidth = centerMessageWidth;

            centerMessageWidth = (highMessageWidth + lowMessageWidth) / 2;
            ratio = fitToAspectRatio(host, icon, centerMessageWidth);
        }

        // Reposition:
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred horizontally, and placed vertically at a third of the free space plus 20 px: a
        // 400x200 dialog on a 1280x1024 screen lands at 440, 294.
        this.dialog.setLocation(((screenSize.width - dialog.getSize().width) / 2), ((screenSize.height - dialog.getSize().height) / 3) + 20);

        if (sound != null) {
            // The sound plays when the dialog is built, before show(), so a dialog from
            // createAlert sounds even if it is never shown.
            SoundEffects.play(sound);
        }
    }


    private static void setResult(int status) {
        AlertDialog.result = status;
    }


    private static int runAlert(final QnextServer host, final ImageIcon icon, final String sound, final JFrame owner, final JDialog modalOwner, final String message, final String title, final String[] buttonText, final int defaultIndex) {
        // The one-element array lets the anonymous Runnable hand the status back, since it can
        // capture only final locals.
        final int[] status = new int[1];
        Toolbox.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Built and shown inside Toolbox.invokeAndWait because the constructor and show()
                // both call Skin.validateThread; modal is forced to true here.
                AlertDialog dialog = new AlertDialog(host, icon, sound, owner, modalOwner, message, title, buttonText, defaultIndex, true);
                dialog.show();
                status[0] = dialog.selectedIndex;
                dialog.dispose();
            }
        });

        return status[0];
    }


    /**
     * Blocking overloads that return the pressed label's index, or -1 when the dialog closed
     * without a button press; they differ only in the owner type.
     */
    public static int doAlert(QnextServer host, ImageIcon icon, String sound, JFrame owner, String message, String title, String[] buttonText, int defaultIndex) {
        return runAlert(host, icon, sound, owner, null, message, title, buttonText, defaultIndex);
    }


    public static int doAlert(QnextServer host, ImageIcon icon, String sound, JDialog owner, String message, String title, String[] buttonText, int defaultIndex) {
        return runAlert(host, icon, sound, null, owner, message, title, buttonText, defaultIndex);
    }


    /**
     * Non-blocking factories: the caller gets the instance, shows it, reads getStatus after a
     * button has hidden it, and disposes it; modal is the caller's choice.
     */
    public static AlertDialog createAlert(QnextServer host, ImageIcon icon, String sound, JDialog owner, String message, String title, String[] buttonText, int defaultIndex, boolean modal) {
        return new AlertDialog(host, icon, sound, null, owner, message, title, buttonText, defaultIndex, modal);
    }


    public static AlertDialog createAlert(QnextServer host, ImageIcon icon, String sound, JFrame owner, String message, String title, String[] buttonText, int defaultIndex, boolean modal) {
        return new AlertDialog(host, icon, sound, owner, null, message, title, buttonText, defaultIndex, modal);
    }


    /**
     * Makes the default button the component that gets focus when the dialog opens; all other
     * traversal comes from DefaultFocusTraversalPolicy.
     */
    private class ButtonFocusPolicy extends DefaultFocusTraversalPolicy {

        InstanceQuery query = null;

        public ButtonFocusPolicy(InstanceQuery querie) {
            this.query = querie;
        }

        @Override
        public Component getDefaultComponent(Container container) {
            return this.query.getBaseComponent();
        }
    }

}
