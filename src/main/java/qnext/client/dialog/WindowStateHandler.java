package qnext.client.dialog;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;

import qnext.client.Qnext;
import qnext.client.server.QnextServer;

//
// Tracks and applies the minimized, maximized and restored states of a window.

public class WindowStateHandler implements WindowStateListener
{
    //
    // The client.

    private QnextServer     client      = null;

    //
    // The window we're handling.

    private Qnext           window      = null;
    private String          stateKey    = null;


    /**
     * Constructs a new state handler.
     *
     * @param window
     *        The window we're handling.
     */

    public WindowStateHandler(final Qnext window, final QnextServer client, final String stateKey)
    {
        this.window = window;
        this.client = client;
        this.stateKey = stateKey;
        // The handler registers itself, so constructing one is enough to track state changes.
        window.getFrame().addWindowStateListener(this);
    } // WindowStateHandler


    /**
     * Invoked when the window state changes.
     */

    @Override
    public void windowStateChanged(final WindowEvent e)
    {
        //
        // When leaving the maximized or normal state, make sure the window is visible.

        if (e.getOldState() == Frame.MAXIMIZED_BOTH) {
            // Leaving maximized or normal triggers a resize. The window is shown again because
            // applyState(1) hides it rather than iconifying.
            SkinWindow.updateSizedWindow(window, true, true);
            if (!window.getWindow().isVisible()) window.getWindow().setVisible(true);
        } else if (e.getOldState() == Frame.NORMAL) {
            SkinWindow.updateSizedWindow(window, true, true);
            if (!window.getWindow().isVisible()) window.getWindow().setVisible(true);
        }
    } // windowStateChanged


    /**
     * Focus actions are sent only after this is called. Each is stateKey plus "=focus.gain" or
     * "=focus.lose", e.g. "main=focus.gain".
     */
    public void addFocusListener()
    {
        window.getWindow().addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(final WindowEvent e)
            {
                client.skin.performStateAction(stateKey + "=focus.gain");
            }
            @Override
            public void windowLostFocus(final WindowEvent e)
            {
                client.skin.performStateAction(stateKey + "=focus.lose");
            }
        });
    } // addFocusListener


    /**
     * Applies a state to a window: 1 minimized, 2 maximized, 3 restored.
     *
     * @param state
     *        The state we're applying.
     */

    public void applyState(final int state)
    {
        Skin.validateThread();
        switch (state) {
        case 1:
            window.getWindow().setVisible(false);
            break;
        case 2:
            // This is skipped when the window is already maximized, so the bounds are not
            // recomputed.
            if (getState() != 2) {
                final Rectangle bounds = new Rectangle();
                // Custom maximized bounds are set only when the screen manager supplies a
                // rectangle.
                if (client.clientHandler.getMaximizeRect(bounds)) window.getFrame().setMaximizedBounds(bounds);
                window.getFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
                if (!window.getWindow().isVisible()) window.getWindow().setVisible(true);
            }
            break;
        case 3:
            window.getFrame().setExtendedState(Frame.NORMAL);
            if (!window.getWindow().isVisible()) window.getWindow().setVisible(true);
            break;
        }
    } // applyState


    /**
     * Returns the state of a window: 1 minimized, 2 maximized, 3 restored.
     *
     * @return
     *        The window state.
     */

    public int getState()
    {
        // A null window counts as minimized, and getFrame() is not touched then.
        if (window.getWindow() == null) return 1;
        // Iconified is tested before maximized because both bits can be set at once. A hidden
        // window is also reported as minimized, matching applyState(1).
        if ((window.getFrame().getExtendedState() & Frame.ICONIFIED) != 0) return 1;
        if (!window.getWindow().isVisible()) return 1;
        if ((window.getFrame().getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) return 2;
        return 3;
    } // getState


    /**
     * Describes a skin action state.
     */

    public static String describeState(final int state)
    {
        switch (state) {
        case 1:
            return "minimized";
        case 2:
            return "maximized";
        // Any value other than 1 or 2, including 3, is described as "restored".
        default:
            return "restored";
        }
    } // describeState
} // WindowStateHandler
