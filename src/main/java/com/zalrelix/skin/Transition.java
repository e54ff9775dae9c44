package com.zalrelix.skin;

/**
 * Hover transition of a button: the look fades between the normal and the rollover state in a
 * number of steps, one every delay milliseconds.
 */
public class Transition {
	private int frames = 4;
	private int delay = 40;

	public int getFrames() {
		return frames;
	}

	/**
	 * At least one step is kept.
	 */
	protected void setFrames(int frames) {
		this.frames = Math.max(1, frames);
	}

	public int getDelay() {
		return delay;
	}

	protected void setDelay(int delay) {
		this.delay = Math.max(0, delay);
	}
}
