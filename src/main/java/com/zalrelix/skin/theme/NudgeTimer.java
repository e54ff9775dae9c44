package com.zalrelix.skin.theme;

import com.zalrelix.skin.SkinFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Plays a window's nudge effects once the window has been raised: a one-shot timer that starts
 * itself and hands the frame to ThemeManager.refreshWindow on the event thread.
 */
public final class NudgeTimer implements ActionListener {
	/**
	 * Time given to the window to come to the front before the effects play.
	 */
	private static final int DELAY_MS = 100;

	private ThemeManager themeManager;
	private SkinFrame skinFrame;

	public NudgeTimer(ThemeManager themeManager, SkinFrame skinFrame) {
		this.themeManager = themeManager;
		this.skinFrame = skinFrame;
		Timer timer = new Timer(DELAY_MS, this);
		timer.setRepeats(false);
		timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		themeManager.refreshWindow(skinFrame);
	}
}
