package com.zalrelix.skin.theme;

/**
 * One step of a timeline: wait a random time between time1 and time2 (ms), play the decoration,
 * and repeat repeatCount times (0 repeats forever).
 */
public class Trigger {
	private String name = "";
	private long time1 = 0;
	private long time2 = 0;
	private int repeatCount = 1;

	protected void setName(String name) {
		this.name = name;
	}

	protected String getName() {
		return name;
	}

	protected void setTime1(long time1) {
		this.time1 = time1;
	}

	protected long getTime1() {
		return time1;
	}

	protected void setTime2(long time2) {
		this.time2 = time2;
	}

	protected long getTime2() {
		return time2;
	}

	protected void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	protected int getRepeatCount() {
		return repeatCount;
	}

	protected Trigger copy() {
		Trigger trigger = new Trigger();
		trigger.name = name;
		trigger.time1 = time1;
		trigger.time2 = time2;
		trigger.repeatCount = repeatCount;
		return trigger;
	}
}
