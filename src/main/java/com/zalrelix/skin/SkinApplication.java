package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;

/**
 * Skinned top-level frame whose content pane is a SkinWindow: the JFrame counterpart of
 * SkinDialog. Every show or hide passes through the registered SkinFrameListeners, and any one of
 * them can veto it.
 */
public class SkinApplication extends JFrame implements SkinFrame {
	private SkinAction action = new SkinAction(this);
	private SkinWindow skinContentPane = null;
	private Hashtable stateTable = new Hashtable();
	private final List frameListeners = Collections.synchronizedList(new ArrayList());

	/**
	 * Defers building the window until initializeSkin.
	 */
	public SkinApplication() {
		super();
	}

	/**
	 * Builds the window from the frame template. With autoSize the template's auto-size
	 * expressions are applied; with center the frame is centred across and placed in the upper
	 * third of the screen.
	 */
	public void initializeSkin(Skin skin, ApplicationCallback parent, String templateID, boolean autoSize, boolean center) throws SkinException {
		Skin.validateThread();
		skinContentPane = new SkinWindow(this, skin, parent, templateID, null);
		setContentPane(skinContentPane);
		applyInsetSize();
		skinContentPane.initialize();
		getLayeredPane().setOpaque(false);
		getRootPane().setOpaque(false);
		SkinWindow.updateSizedWindow(this, false, false);
		SkinWindow.applyDefaultButton(getRootPane(), getContentPane().getComponents());
		if (autoSize && skinContentPane.applyAutoSize()) {
			applyInsetSize();
			SkinWindow.updateSizedWindow(this, true, false);
		}
		if (center) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 3 + 20);
		}
		new GlobalKeyHandler(skinContentPane, false);
		skin.getThemeManager().registerWindow(this);
	}

	/**
	 * Sets the frame to the pane size plus its clip margins.
	 */
	private void applyInsetSize() {
		Dimension size = skinContentPane.getSize();
		int[] insets = skinContentPane.getClipMargins();
		size.width += insets[0] + insets[2];
		size.height += insets[1] + insets[3];
		setSize(size);
	}

	/**
	 * The application window is never a popup of another frame.
	 */
	public SkinFrame getPopupParent() {
		return null;
	}

	public Hashtable getStateTable() {
		return stateTable;
	}

	public void performAction(InstanceQuery windowQuery, String actionString) {
		performAction(windowQuery, actionString, null, false);
	}

	public void performAction(InstanceQuery windowQuery, String actionString, MouseEvent event) {
		performAction(windowQuery, actionString, event, false);
	}

	public void performAction(InstanceQuery windowQuery, String actionString, MouseEvent event, boolean animate) {
		if (actionString != null) {
			action.setMouseEvent(event);
			action.parseAction(windowQuery, actionString, animate);
		}
	}

	public SkinWindow getSkinContentPane() {
		return skinContentPane;
	}

	public Skin getSkin() {
		return skinContentPane.skin;
	}

	public JFrame getFrame() {
		return this;
	}

	public Window getWindow() {
		return this;
	}

	public void setTitle(String title) {
		Skin.validateThread();
		super.setTitle(title);
	}

	/**
	 * WINDOW_CLOSE hides the frame (listeners may veto), WINDOW_MINIMIZE iconifies it,
	 * WINDOW_MAXIMIZE fills the area the bridge gives for maximized windows, WINDOW_NORMAL
	 * restores it.
	 */
	public void setWindowState(int state) {
		Skin.validateThread();
		switch (state) {
		case SkinFrame.WINDOW_CLOSE:
			setVisible(false);
			break;
		case SkinFrame.WINDOW_MINIMIZE:
			setExtendedState(Frame.ICONIFIED);
			break;
		case SkinFrame.WINDOW_MAXIMIZE:
			// The bridge fills in the work area when it knows it; else the whole screen is used.
			Rectangle area = new Rectangle(getGraphicsConfiguration().getBounds());
			if (!getSkin().getBridge().getMaximizeRect(area))
				area = getGraphicsConfiguration().getBounds();
			setMaximizedBounds(area);
			setExtendedState(Frame.MAXIMIZED_BOTH);
			break;
		case SkinFrame.WINDOW_NORMAL:
			setExtendedState(Frame.NORMAL);
			break;
		}
	}

	public int getWindowState() {
		int state = getExtendedState();
		if ((state & Frame.ICONIFIED) != 0)
			return SkinFrame.WINDOW_MINIMIZE;
		if ((state & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
			return SkinFrame.WINDOW_MAXIMIZE;
		return SkinFrame.WINDOW_NORMAL;
	}

	public void setVisible(boolean flag) {
		Skin.validateThread();
		if (flag) {
			if (canShow()) {
				SkinWindow.updateSizedWindow(this, false, false);
				super.setVisible(true);
				notifyShown();
			}
		} else if (canHide()) {
			super.setVisible(false);
			notifyHidden();
		}
	}

	/**
	 * Listeners are cleared first, so none is consulted during teardown.
	 */
	public void dispose() {
		Skin.validateThread();
		frameListeners.clear();
		if (skinContentPane != null) {
			if (skinContentPane.skin != null)
				skinContentPane.skin.getThemeManager().unregisterWindow(this);
			skinContentPane.dispose();
		}
		super.dispose();
	}

	private boolean canShow() {
		synchronized (frameListeners) {
			for (int i = 0; i < frameListeners.size(); i++) {
				if (!((SkinFrameListener)frameListeners.get(i)).windowShow())
					return false;
			}
			return true;
		}
	}

	private void notifyShown() {
		synchronized (frameListeners) {
			for (int i = 0; i < frameListeners.size(); i++)
				((SkinFrameListener)frameListeners.get(i)).windowShown();
		}
	}

	private boolean canHide() {
		synchronized (frameListeners) {
			for (int i = 0; i < frameListeners.size(); i++) {
				if (!((SkinFrameListener)frameListeners.get(i)).windowHide())
					return false;
			}
			return true;
		}
	}

	private void notifyHidden() {
		synchronized (frameListeners) {
			for (int i = 0; i < frameListeners.size(); i++)
				((SkinFrameListener)frameListeners.get(i)).windowHidden();
		}
	}

	public void addSkinFrameListener(SkinFrameListener listener) {
		if (!frameListeners.contains(listener))
			frameListeners.add(listener);
	}

	public void removeSkinFrameListener(SkinFrameListener listener) {
		if (frameListeners.contains(listener))
			frameListeners.remove(listener);
	}
}
