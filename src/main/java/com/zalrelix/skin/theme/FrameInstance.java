/*
 * Binds one theme frame to one component query on a skin frame. The constructor looks up the
 * decoration and timeline by the frame's names and builds a timeline instance that refers back to
 * this object. update starts that timeline and, when it has no triggers, plays a non-animated
 * decoration at once. paint draws the decoration only after the timeline reports finished.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;

import java.awt.Graphics;
import java.awt.Insets;

public class FrameInstance {
	private InstanceQuery query;
	private Decoration decoration;
	private TimelineInstance timelineInstance;
	private SkinFrame frame;
	
	public FrameInstance(SkinFrame skinFrame, Theme theme, Frame themeFrame, InstanceQuery query) {
		this.frame = skinFrame;
		this.query = query;
		this.decoration = theme.getDecoration(themeFrame.getDecorationName());
		Timeline timeline = theme.getTimeline(themeFrame.getTimelineName());
		this.timelineInstance = new TimelineInstance(theme, timeline, this);
	}
	
	protected SkinFrame getFrame() {
		return frame;
	}
	
	protected InstanceQuery getQuery() {
		return this.query;
	}

	protected Decoration getDecoration() {
		return this.decoration;
	}

	protected void update() {
		timelineInstance.start();
		if (!timelineInstance.hasTriggers() && getDecoration() != null) {
			if (!getDecoration().isAnimated()) {
				getDecoration().play(frame);
			}
		}
	}

	protected void stop() {
		timelineInstance.stop();
	}
	
	protected void paint(SkinFrame skinFrame, Graphics g, Insets margins) {
		if (decoration != null && timelineInstance.isFinished()) {    // control whether a frame is painted based on the timeline
			decoration.renderComponent(query, g, margins, timelineInstance);
		}
	}

}
