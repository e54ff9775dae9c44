/*
 * Base decoration that draws nothing and plays nothing; subclasses override renderComponent to
 * paint or play to make sound or motion. Player uses isAnimated to choose between repainting and
 * playing, and getDelays to time each step.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;

import java.awt.Graphics;
import java.awt.Insets;

public class Decoration {
	private String name = "";
	private boolean transparent = false;
	/**
	 * One pass through the delays; Player finishes the timeline when its completed passes reach
	 * this value.
	 */
	private int repeatCount = 1;
	private Theme theme;

	protected Decoration(Theme theme) {
		this.theme = theme;
	}

	protected Theme getTheme() {
		return theme;
	}

	public void renderComponent(InstanceQuery instanceQuery, Graphics g, Insets margins, TimelineInstance playerInstance) {
		// do nothing
	}

	public void play(SkinFrame skinFrame) {
		// do nothing
	}

	protected void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	protected int getRepeatCount() {
		return repeatCount;
	}

	protected boolean isAnimated() {
		return false;
	}

	protected int[] getDelays() {
		return null;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected String getName() {
		return name;
	}

	protected void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	protected boolean isTransparent() {
		return transparent;
	}

}
