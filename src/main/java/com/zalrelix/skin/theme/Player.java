/*
 * Steps through a decoration's delay list with one-shot Swing timers, repainting animated
 * decorations or playing the others at each step. It tells its TimelineInstance when the
 * decoration's repeat count of passes is done.
 */
package com.zalrelix.skin.theme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class Player implements ActionListener {
	private FrameInstance frameInstance;
	private TimelineInstance timelineInstance;
	private int[] delays = null;
	private int frameIndex = 0;
	private Timer timer = null;
	private int repeatCount = 0;

	protected Player(FrameInstance frameInstance, TimelineInstance timelineInstance) {
		this.frameInstance = frameInstance;
		this.timelineInstance = timelineInstance;
	}

	private void reset() {
		this.timer = null;
		this.delays = null;
		this.frameIndex = 0;
	}

	synchronized public void actionPerformed(ActionEvent e) {
		// stop clears the timer, so a tick already queued after stop is ignored.
		if (timer != null) {
			frameIndex++;
			if (frameIndex < delays.length) {
				showFrame();
			}
			scheduleNext();
		}
	}
	
	private void finishTimeline() {
		this.timelineInstance.onPlayerFinished();
	}

	private void showFrame() {
		if (frameInstance.getDecoration().isAnimated()) {
			frameInstance.getQuery().getBaseComponent().repaint();
		} else {
			this.frameInstance.getDecoration().play(frameInstance.getFrame());
		}
	}

	private void scheduleNext() {
		// Example with delays of length 3 and repeat count 1: frames 0, 1 and 2 show, the third
		// tick moves the index to 3, the pass count reaches 1 and the timeline finishes. With
		// repeat count 2 the index returns to 0 and frame 0 shows again.
		if (frameIndex >= delays.length) {
			repeatCount++;
			if (frameInstance.getDecoration().getRepeatCount() == repeatCount) {
				finishTimeline();
				return;
			} else {
				frameIndex = 0;
				showFrame();
			}
		}
		timer = new Timer(delays[frameIndex], this);
		timer.setRepeats(false);
		timer.start();
	}

	protected int getFrameIndex() {
		return this.frameIndex;
	}

	synchronized protected void start() {
		this.delays = this.frameInstance.getDecoration().getDelays();
		showFrame();
		// A decoration without delays is shown once and finishes at once.
		if (delays == null) {
			finishTimeline();
		} else {
			scheduleNext();
		}
	}

	synchronized protected void stop() {
		if (timer != null) {
			timer.stop();
		}
		reset();
	}
}
