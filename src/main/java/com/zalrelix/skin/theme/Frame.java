package com.zalrelix.skin.theme;

/**
 * Ties a decoration and a timeline to the components whose theme window ID matches. A nudge frame
 * is an effect, played only when the window is nudged.
 */
public class Frame {
	private String name = "";
	private String id = "";
	private String decoration = null;
	private String timeline = null;
	private boolean nudge = false;

	protected void setName(String name) {
		this.name = name;
	}

	protected void setId(String id) {
		this.id = id;
	}

	/**
	 * The theme window ID this frame decorates.
	 */
	protected String getWindowID() {
		return id;
	}

	protected void setDecoration(String decoration) {
		this.decoration = decoration;
	}

	protected String getDecorationName() {
		return decoration;
	}

	protected void setTimeline(String timeline) {
		this.timeline = timeline;
	}

	protected String getTimelineName() {
		return timeline;
	}

	protected void setNudge(boolean nudge) {
		this.nudge = nudge;
	}

	protected boolean isEffect() {
		return nudge;
	}
}
