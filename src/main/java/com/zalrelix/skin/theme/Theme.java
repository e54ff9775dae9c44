/*
 * Holds one theme read from theme.xml in a directory: its description, frames, static image
 * library, and decorations, timelines and triggers registered by name. The constructor checks a
 * permission and then hands this theme to ThemeParser for that file. Other classes later look up
 * decorations, timelines and triggers by name, and frames by window ID.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.QnextPermission;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public final class Theme {
	private Description description = new Description();
	private ArrayList frames = new ArrayList();
	private Hashtable decorations = new Hashtable();
	private Hashtable timelines = new Hashtable();
	private Hashtable triggers = new Hashtable();
	private StaticLibrary staticLibrary = new StaticLibrary();

	private Skin skin;

	protected Theme(Skin skin, String dirPath) throws SAXException {
		System.getSecurityManager().checkPermission(new QnextPermission("Theme new"));
		this.skin = skin;
		new ThemeParser(this, dirPath, "theme.xml");
	}

	protected Skin getSkin() {
		return skin;
	}

	public Description getDescription() {
		return this.description;
	}
	
	public StaticLibrary getStaticLibrary() {
		return this.staticLibrary;
	}

	protected void addFrame(Frame frame) {
		frames.add(frame);
	}

	protected void addDecoration(Decoration decoration) {
		// Names are keys, so a later decoration with the same name replaces the earlier one; the
		// same holds for timelines and triggers.
		decorations.put(decoration.getName(), decoration);
	}

	protected Decoration getDecoration(String name) {
		// A null name gives null instead of reaching Hashtable, which rejects null keys.
		return (name == null) ? null : (Decoration) decorations.get(name);
	}

	protected void addTimeline(Timeline timeline) {
		timelines.put(timeline.getName(), timeline);
	}

	protected Timeline getTimeline(String name) {
		return (name == null) ? null : (Timeline) timelines.get(name);
	}

	protected void addTrigger(Trigger trigger) {
		triggers.put(trigger.getName(), trigger);
	}

	protected Trigger getTrigger(String name) {
		return (name == null) ? null : (Trigger) triggers.get(name);
	}

	protected Frame[] getFrames(String windowID) {
		if (windowID == null) {
			return null;
		}
		ArrayList foundFrames = null;
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = (Frame) frames.get(i);
			// Matching ignores case and keeps the order in which frames were added.
			if (frame.getWindowID().equalsIgnoreCase(windowID)) {
				if (foundFrames == null) {
					foundFrames = new ArrayList();
				}
				foundFrames.add(frame);
			}
		}
		// No match gives null, not an empty array, so callers test for null.
		if (foundFrames != null) {
			Frame[] themeFrames = new Frame[foundFrames.size()];
			foundFrames.toArray(themeFrames);
			return themeFrames;
		} else {
			return null;
		}
	}

}
