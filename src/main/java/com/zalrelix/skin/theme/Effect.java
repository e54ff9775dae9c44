/*
 * Plays a one-shot effect on a skin frame, either a named sound or a shake of the frame's window,
 * chosen by a type string set after construction. It reports itself as not animated and has a
 * single zero delay, so callers that check this play it directly.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.SkinFrame;

import java.awt.Point;

public class Effect extends Decoration {
	private static final int SHAKE_CYCLES = 7;
	private static final int SHAKE_DELAY_MS = 16;
	/**
	 * One cycle moves the window up, right, down and left by 5 pixels from its start, so 7 cycles
	 * of 4 steps at 16 ms each take about 448 ms.
	 */
	private static final int[][] SHAKE_OFFSETS = { { 0, -5 }, { 5, 0 }, { 0, 5 }, { -5, 0 } };
	
	protected static final String AUDIO_EFFECT = "audio";
	protected static final String SHAKE_EFFECT = "shake";
	
	private int[] delays = { 0 };
	private String type = null;
	private String soundName = null;
	private String tag = null;

	protected Effect(Theme theme) {
		super(theme);
	}

	protected void setType(String type) {
		this.type = type;
	}
	
	protected void setSoundName(String soundName) {
		this.soundName = soundName;
	}
	
	protected void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	protected int[] getDelays() {
		return delays;
	}

	@Override
	protected boolean isAnimated() {
		return false;
	}

	private void shakeWindow(SkinFrame skinFrame) {
		if (skinFrame.getWindowState() == SkinFrame.WINDOW_MAXIMIZE) {
			return;
		}
		Point startingPoint = skinFrame.getWindow().getLocation();
		for (int loop = 0; loop < SHAKE_CYCLES; loop++) {
			for (int i = 0; i < Effect.SHAKE_OFFSETS.length; i++) {
				int x = startingPoint.x + Effect.SHAKE_OFFSETS[i][0];
				int y = startingPoint.y + Effect.SHAKE_OFFSETS[i][1];
				skinFrame.getWindow().setLocation(x, y);
				try {
					Thread.currentThread(); 
					Thread.sleep(Effect.SHAKE_DELAY_MS);
				} catch (Exception e) {
				}
			}
		}
		// Returning to the saved start point keeps the offsets from adding up.
		skinFrame.getWindow().setLocation(startingPoint);
	}

	@Override
	public void play(SkinFrame skinFrame) {
		if (this.type.equals(AUDIO_EFFECT)) {
			SoundEffects.play(this.soundName);
		} else if (this.type.equals(SHAKE_EFFECT)) {
			shakeWindow(skinFrame);
		}
	}

}
