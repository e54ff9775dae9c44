/*
 * Runs one frame's timeline. The triggers named by the Timeline are resolved against the theme and
 * copied. start walks them in order, waiting a random delay from each trigger's time range on a
 * one-shot Swing Timer before starting a Player. onPlayerFinished repeats the current trigger or
 * moves to the next one, and stop cancels both the timer and the player. The state-changing
 * methods are synchronized because timer events arrive on the Swing event thread.
 */
package com.zalrelix.skin.theme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class TimelineInstance implements ActionListener {

	private FrameInstance frameInstance;
	private Trigger[] triggers = new Trigger[0];
	
	private int triggerIndex = -1;
	private boolean finished = false;
	private Trigger currentTrigger = null;
	private int repeatCount = 0;
	private Timer timer = null;
	private Player player = null;

	protected TimelineInstance(Theme theme, Timeline timeline, FrameInstance frameInstance) {
		this.frameInstance = frameInstance;
		if(timeline != null) {
			String[] names = timeline.getTriggerNames();
			triggers = new Trigger[names.length];
			for(int i = 0; i < names.length; i++) {
				Trigger t = theme.getTrigger(names[i]);
				// Names the theme does not know become null slots, which nextTrigger skips.
				triggers[i] = (t != null) ? t.copy() : null;
			}
		}
	}
	
	private void reset() {
		triggerIndex = -1;
		finished = false;
		currentTrigger = null;
		repeatCount = 0;
		timer = null;
		player = null;
	}
	
	private Trigger nextTrigger() {
		for(int i = triggerIndex + 1; i < triggers.length; i++) {
			if(triggers[i] != null) {
				triggerIndex = i;
				return triggers[i];
			}
		}
		return null;
	}
	
	protected boolean isFinished() {
		return finished;
	}
	
	/**
	 * A null timer means stop ran after this event was queued, so a stale event starts no player;
	 * finished stays true while the player runs.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		if(timer != null) {
			finished = true;
			timer = null;
			player = new Player(frameInstance, this);
			player.start();
		}
	}

	private void scheduleTimer(long delay) {
		timer = new Timer((int)delay, this);
		timer.setRepeats(false);
		timer.start();
	}
	
	// random delay between the trigger's two times
	private int randomDelay() {
		// E.g. time1 500 and time2 200 give a delta of 300 and a delay from 200 to 499; equal
		// times give exactly that time.
		long delta = Math.max(currentTrigger.getTime2(), currentTrigger.getTime1()) - 
				Math.min(currentTrigger.getTime2(), currentTrigger.getTime1());
		long rand = (long)(Math.random() * (double)delta);
		return (int)(Math.min(currentTrigger.getTime2(), currentTrigger.getTime1()) + rand);
	}

	private void repaintFrame() {
		if(frameInstance.getDecoration().isAnimated()) {
			frameInstance.getQuery().getBaseComponent().repaint();
		}
	}

	private void advance() {
		currentTrigger = nextTrigger();
		repeatCount = 0;
		if(currentTrigger == null) {
			finished = true;
		} else {
			scheduleTimer(randomDelay());
		}
	}
	
	protected synchronized Player getPlayer() {
		return player;
	}
	
	protected synchronized void onPlayerFinished() {
		player = null;
		finished = false;
		repaintFrame();
		if(currentTrigger != null) {
			repeatCount++;
			// A trigger repeat count of 0 never advances, so that trigger replays indefinitely;
			// with 3, the trigger plays three times before the next one.
			if(currentTrigger.getRepeatCount() != 0 && 
					repeatCount >= currentTrigger.getRepeatCount()) {
				advance();
			} else {
				scheduleTimer(randomDelay());
			}
		}
	}
	
	protected boolean hasTriggers() {
		return (triggers.length > 0);
	}
	
	protected synchronized void start() {
		reset();
		advance();
	}

	protected synchronized void stop() {
		if(timer != null) {
			timer.stop();
		}
		if(player != null) {
			player.stop();
		}
		reset();
	}

}
