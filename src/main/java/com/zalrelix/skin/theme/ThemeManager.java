/*
 * Caches loaded themes by directory, holds one active theme and the registered windows, and maps
 * each window to frame instances built from its component tree. Show and resize events rebuild a
 * window's instances, hide releases them, and changing the theme releases and reapplies every
 * window. prepareComponent lets the instances bound to a component paint. refreshWindow plays the
 * theme's effect frames, or a default sound and shake, and nudge raises a frame under a per-frame
 * rate limit.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.QnextPermission;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JViewport;

import org.xml.sax.SAXException;

public final class ThemeManager implements ComponentListener {
	private static final long NUDGE_INTERVAL_MS = 15 * 1000; // 15 seconds
	private static final String NUDGE_EFFECT = "nudge";

	/**
	 * Keyed by directory path, so each path is parsed only once.
	 */
	private Hashtable themes = new Hashtable();
	private Theme activeTheme = null;
	private ArrayList windows = new ArrayList();
	/**
	 * Maps each window to its current list of non-effect frame instances; the entry is removed
	 * when the window is released.
	 */
	private Hashtable frameInstances = new Hashtable();
	/**
	 * Maps each skin frame to the time of its last rate-limited nudge.
	 */
	private Hashtable nudgeTimes = new Hashtable();

	private Skin skin;

	public ThemeManager(Skin skin) {
		System.getSecurityManager().checkPermission(new QnextPermission("ThemeManager new"));
		this.skin = skin;
	}

	/**
	 * A parse failure throws before anything is cached, so a later call retries the load.
	 */
	synchronized public Theme loadTheme(String dirPath) throws SAXException {
		Theme theme = (Theme) themes.get(dirPath);
		if (theme == null) {
			theme = new Theme(skin, dirPath);
			themes.put(dirPath, theme);
		}
		return theme;
	}

	/**
	 * The active theme and window list are kept, so the windows can be themed again afterwards.
	 */
	synchronized public void clearActiveTheme() {
		for (int i = 0; i < windows.size(); i++) {
			Window window = (Window) windows.get(i);
			releaseWindow(window);
		}
	}

	synchronized public void setActiveTheme(Theme activeTheme) {
		if (activeTheme == this.activeTheme) {
			return;
		}
		// Old instances are released, restoring opacity, before the new theme is applied.
		clearActiveTheme();
		this.activeTheme = activeTheme;
		for (int i = 0; i < windows.size(); i++) {
			Window window = (Window) windows.get(i);
			applyTheme(window, false);
		}
	}

	synchronized public Theme getActiveTheme() {
		return this.activeTheme;
	}

	/**
	 * Returns null without an active theme, frame, theme ID or instance list, or when no instance
	 * is bound to this query; otherwise the result records the component's original opacity.
	 */
	public ThemeGraphics prepareComponent(SkinFrame skinFrame, InstanceQuery instanceQuery, Graphics g, Insets margins) {
		if (activeTheme == null) {
			return null;
		}

		if (skinFrame == null) {
			return null;
		}

		if (instanceQuery.getThemeWindowID() == null) {
			return null;
		}

		ArrayList frameInstances = (ArrayList) this.frameInstances.get(skinFrame.getWindow());
		if (frameInstances == null) {
			return null;
		}

		ThemeGraphics themeGraphics = null;
		boolean initGraphics = true;
		for (int loop = 0; loop < frameInstances.size(); loop++) {
			FrameInstance frameInstance = (FrameInstance) frameInstances.get(loop);
			// Queries match by identity; the component is made transparent only once so the
			// recorded opacity is the original one.
			if (frameInstance.getQuery() == instanceQuery) {
				if (initGraphics == true) {
					initGraphics = false;
					themeGraphics = new ThemeGraphics();
					themeGraphics.opaque = instanceQuery.getBaseComponent().isOpaque();
					instanceQuery.getBaseComponent().setOpaque(false);
				}
				frameInstance.paint(skinFrame, g, margins);
			}
		}

		return themeGraphics;
	}

	public void restoreComponent(InstanceQuery instanceQuery, Object themeGraphics) {
	}
	
	/**
	 * Moves a table's theme ID to its enclosing InstanceScrollPane and makes table and viewport
	 * transparent, so the frame covers the whole pane; other queries return unchanged.
	 */
	private InstanceQuery resolveQuery(InstanceQuery instanceQuery) {
		if ((instanceQuery instanceof InstanceTable) && (instanceQuery.getBaseComponent().getParent() instanceof JViewport) && (instanceQuery.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane)) {
			InstanceScrollPane scrollPane = (InstanceScrollPane) instanceQuery.getBaseComponent().getParent().getParent();
			instanceQuery.getBaseComponent().setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			scrollPane.setThemeWindowID(instanceQuery.getThemeWindowID());
			instanceQuery.setThemeWindowID(null);
			return scrollPane;
		} else {
			return instanceQuery;
		}
	}

	/**
	 * Reverses resolveQuery, restoring opacity from the table's template and handing the ID back.
	 */
	private void syncScrollPaneTable(InstanceQuery instanceQuery) {
		if (instanceQuery instanceof InstanceScrollPane) {
			InstanceScrollPane scrollPane = (InstanceScrollPane) instanceQuery;
			// Several frame instances may share the scroll pane; only the first hands the ID back.
			if ((scrollPane.getViewport() != null) && (scrollPane.getViewport().getView() instanceof InstanceTable)
					&& (scrollPane.getThemeWindowID() != null)) {
				InstanceTable table = (InstanceTable) scrollPane.getViewport().getView();
				table.setOpaque(table.getComponentTemplate().getAttributes().getOpaque());
				scrollPane.getViewport().setOpaque(table.getComponentTemplate().getAttributes().getOpaque());
				table.setThemeWindowID(scrollPane.getThemeWindowID());
				scrollPane.setThemeWindowID(null);
			}
		}
	}

	/**
	 * Depth-first walk making one instance per theme frame whose effect flag equals forEffect;
	 * containers are searched even when they matched. A component with three frames, two of them
	 * effects, yields two instances when forEffect is true.
	 */
	private void collectInstances(SkinFrame skinFrame, ArrayList instances, Component[] components, boolean forEffect) {
		if (activeTheme == null) {
			return;
		}
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof InstanceQuery) {
				InstanceQuery instanceQuery = (InstanceQuery) components[i];
				Frame[] themeFrames = activeTheme.getFrames(instanceQuery.getThemeWindowID());
				if (themeFrames != null) {
					InstanceQuery resolvedQuery = null;
					for (int j = 0; j < themeFrames.length; j++) {
						Frame themeFrame = themeFrames[j];
						
						if (forEffect == themeFrame.isEffect()) {
							if (instanceQuery instanceof InstanceTable) {
								// resolveQuery clears the table's ID, so a second call would pass
								// null to the scroll pane.
								if (resolvedQuery == null) {
									resolvedQuery = resolveQuery(instanceQuery);
								}
								FrameInstance frameInstance = new FrameInstance(skinFrame, activeTheme, themeFrame, resolvedQuery);
								instances.add(frameInstance);
							} else {
								FrameInstance frameInstance = new FrameInstance(skinFrame, activeTheme, themeFrame, instanceQuery);
								instances.add(frameInstance);
							}
						}
					}
				}
			}
			if (components[i] instanceof Container) {
				collectInstances(skinFrame, instances, ((Container) components[i]).getComponents(), forEffect);
			}
		}
	}

	/**
	 * Stops each timeline and restores component opacity from its template before the window's
	 * list is dropped.
	 */
	private void releaseWindow(Window window) {
		ArrayList frameInstances = (ArrayList) this.frameInstances.get(window);
		if (frameInstances != null) {
			for (int i = 0; i < frameInstances.size(); i++) {
				FrameInstance frameInstance = (FrameInstance) frameInstances.get(i);
				frameInstance.stop();
				frameInstance.getQuery().getBaseComponent()
						.setOpaque(frameInstance.getQuery().getComponentTemplate().getAttributes().getOpaque());
				if (frameInstance.getQuery().getBaseComponent() instanceof InstanceScrollPane) {
					syncScrollPaneTable(frameInstance.getQuery());
				}
			}
			this.frameInstances.remove(window);
		}
	}

	/**
	 * Regular instances replace the stored list; effect instances are started but not stored. When
	 * effects are requested and none exist, a default nudge sound and shake play instead.
	 */
	private void applyTheme(Window window, boolean forEffect) {
		if (!forEffect) {
			releaseWindow(window);
		}
		SkinFrame skinFrame = (SkinFrame) window;
		SkinWindow skinWindow = skinFrame.getSkinContentPane();
		ArrayList frameInstances = new ArrayList();
		collectInstances(skinFrame, frameInstances, skinWindow.getComponents(), forEffect);
		if (!forEffect) {
			this.frameInstances.put(window, frameInstances);
		} else if (frameInstances.size() == 0) {
			Effect effect = new Effect(activeTheme);
			effect.setType(Effect.AUDIO_EFFECT);
			effect.setSoundName(NUDGE_EFFECT);
			effect.play(skinFrame);

			effect = new Effect(activeTheme);
			effect.setType(Effect.SHAKE_EFFECT);
			effect.play(skinFrame);
			return;
		}
		// init the effect playback via the timeline
		for (int i = 0; i < frameInstances.size(); i++) {
			FrameInstance frameInstance = (FrameInstance) frameInstances.get(i);
			frameInstance.update();
		}
	}

	synchronized public void componentMoved(ComponentEvent e) {
	}

	synchronized public void componentHidden(ComponentEvent e) {
		releaseWindow((Window) e.getComponent());
	}

	/**
	 * Release happens first inside applyTheme, so a resize rebuilds instances from scratch.
	 */
	synchronized public void componentResized(ComponentEvent e) {
		applyTheme((Window) e.getComponent(), false);
	}

	synchronized public void componentShown(ComponentEvent e) {
		applyTheme((Window) e.getComponent(), false);
		e.getComponent().repaint();
	}

	/**
	 * Registering does not apply the theme; that waits for a show, resize or theme change.
	 */
	synchronized public void registerWindow(Window window) {
		if (!windows.contains(window)) {
			windows.add(window);
			window.addComponentListener(this);
		}
	}

	synchronized public void unregisterWindow(Window window) {
		if (windows.contains(window)) {
			releaseWindow(window);
			windows.remove(window);
			window.removeComponentListener(this);
		}
	}

	protected synchronized void refreshWindow(SkinFrame skinFrame) {
		applyTheme(skinFrame.getWindow(), true);
	}

	/**
	 * A nudge at time t blocks further nudges of that frame until t plus 15000 ms.
	 */
	synchronized public boolean canNudge(SkinFrame skinFrame) {
		Long nudgeTime = (Long) nudgeTimes.get(skinFrame);
		if (nudgeTime != null && System.currentTimeMillis() - nudgeTime.longValue() < NUDGE_INTERVAL_MS) {
			return false;
		} else {
			return true;
		}
	}

	synchronized public boolean nudge(SkinFrame skinFrame, boolean override) {
		Skin.validateThread();

		// With override, the limit is skipped and no time is recorded, so later nudges are not
		// delayed.
		if (!override) {
			if (canNudge(skinFrame)) {
				Long currentTime = Long.valueOf(System.currentTimeMillis());
				nudgeTimes.put(skinFrame, currentTime);
			} else {
				return false;
			}
		}

		if (skinFrame.getFrame().isVisible() == false) {
			skinFrame.getWindow().setVisible(true);
		}

		if (skinFrame.getWindowState() == SkinFrame.WINDOW_MINIMIZE) {
			skinFrame.setWindowState(SkinFrame.WINDOW_NORMAL);
		}

		skinFrame.getWindow().toFront();

		// Focus is requested only when the window is not already active.
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		if (manager.getActiveWindow() != skinFrame.getWindow()) {
			Component comp = skinFrame.getWindow().getMostRecentFocusOwner();
			if (comp != null) {
				comp.requestFocusInWindow();
			}
		}

		new NudgeTimer(ThemeManager.this, skinFrame);
		return true;
	}
}
