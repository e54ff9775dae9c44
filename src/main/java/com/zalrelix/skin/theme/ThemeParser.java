/*
 * Builds a Theme from theme XML by handling element events. Element names are mapped to the
 * integer tag constants. startElement creates the object for a decoration, frame, timeline or
 * trigger, and characters fills that object from text chosen by the element path. endElement hands
 * the finished object to the theme and clears the field. Only one object of each kind is under
 * construction at a time. Text that names an image, icon, GIF or sound is looked up as an entry in
 * the archive at filePath and loaded as bytes.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.SAXException;

public class ThemeParser extends SAXHandler {

	/**
	 * Each constant is the index of its element name in tagNames, so a new tag needs a constant
	 * and a name at the same position.
	 */
	private static final int TAG_THEME = 0;
	private static final int TAG_HEADER = 1;
	private static final int TAG_NAME = 2;
	private static final int TAG_AUTHOR = 3;
	private static final int TAG_DESCRIPTION = 4;
	private static final int TAG_DECORATION = 5;
	private static final int TAG_TYPE = 6;
	private static final int TAG_FILE = 7;
	private static final int TAG_ID = 8;
	private static final int TAG_FRAME = 9;
	private static final int TAG_PREVIEW = 10;
	private static final int TAG_ICON = 11;
	private static final int TAG_VERSION = 12;
	private static final int TAG_STATIC = 13;
	private static final int TAG_ANIMATION = 14;
	private static final int TAG_SOUND = 15;
	private static final int TAG_TIMELINE = 16;
	private static final int TAG_OPAQUE = 17;
	private static final int TAG_MODE = 18;
	private static final int TAG_VERTICAL = 19;
	private static final int TAG_HORIZONTAL = 20;
	private static final int TAG_TRIGGER = 21;
	private static final int TAG_TIME1 = 22;
	private static final int TAG_TIME2 = 23;
	private static final int TAG_REPEAT = 24;
	private static final int TAG_REFERENCE = 25;
	private static final int TAG_NUDGE = 26;
	private static final int TAG_EFFECT = 27;
	private static final int TAG_PARAM1 = 28;
	private static final int TAG_PARAM2 = 29;

	/**
	 * Receives the parsed header fields and every completed object; it is only assigned in the
	 * constructor.
	 */
	private Theme theme;
	/**
	 * Used both as the source name given to the parser and as the archive that readJarEntry loads
	 * media from.
	 */
	private String filePath;
	
	/**
	 * Objects under construction, each non-null only between its start and end element; endElement
	 * adds them to the theme and resets them to null.
	 */
	private Decoration decoration = null;
	private Frame frame = null;
	private Trigger trigger = null;
	private Timeline timeline = null;
	
	/**
	 * Position i holds the name for tag constant i, e.g. "frame" sits at index 9, which is
	 * TAG_FRAME.
	 */
	private String[] tagNames = {"theme", "header", "name", "author", 
			"description", "decoration", "type", "file", "id",
			"frame", "preview", "icon", "version", "static",
			"animation", "sound", "timeline", "opaque", "mode",
			"vertical", "horizontal", "trigger", "time1", "time2",
			"repeat", "reference", "nudge", "effect",
			"param1", "param2"};
	
	/**
	 * Parsing runs entirely inside the constructor, so the theme is filled in, or a SAXException
	 * is thrown, by the time it returns; I/O failures are wrapped as SAXException.
	 */
	public ThemeParser(Theme theme, String filePath, String xmlContent) throws SAXException {
		this.theme = theme;
		this.filePath = filePath;
		try {
			new Parser(this, tagNames).parse(filePath, xmlContent);
		} catch(IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Opens the archive at filePath without signature verification and reads the named entry into
	 * an array sized from the entry's recorded size. It returns null when the entry is absent or
	 * anything is thrown, so callers get null rather than an exception for missing media. The
	 * archive is reopened on each call, and both the stream and the archive are closed in finally.
	 */
	private byte[] readJarEntry(String name) {
		JarFile jarFile = null;
		InputStream is = null;
		try {
			jarFile = new JarFile(new File(filePath), false);
			JarEntry je = jarFile.getJarEntry(name);
			if(je != null) {
				byte[] data = new byte[(int)je.getSize()];
				is = jarFile.getInputStream(je);
				// read until the buffer is full
				for(int o = 0; o != data.length; o += is.read(data, o, data.length - o)) {}
				return data;
			} else {
				return null;
			}
		} catch(Throwable t) {
			return null;
		} finally {
			try {
				if(is != null) {
					is.close();
				}
				if(jarFile != null) {
					jarFile.close();
				}
			} catch(IOException e) {}
		}
	}

	@Override
	public void startElement(int topic) throws SAXException {
		// Only container elements create objects here; leaf elements are handled entirely in
		// characters.
		switch(topic) {
			case TAG_ANIMATION:
				decoration = new Animation(theme);
				break;
			case TAG_EFFECT:
				decoration = new Effect(theme);
				break;
			// Frame and nudge share the Frame type, and the flag records which element opened it.
			case TAG_FRAME:
			case TAG_NUDGE:
				frame = new Frame();
				frame.setNudge(topic == TAG_NUDGE);
				break;
			case TAG_SOUND:
				decoration = new Sound(theme);
				break;
			case TAG_STATIC:
				decoration = new StaticImage(theme);
				break;
			case TAG_TIMELINE:
				// Inside a frame or nudge this element is only a reference by name.
				if(frame == null) {
					timeline = new Timeline();
				}
				break;
			case TAG_TRIGGER:
				// Inside a timeline this element is only a reference by name.
				if(timeline == null) {
					trigger = new Trigger();
				}
				break;
		}
	}

	@Override
	public void endElement(int topic) throws SAXException {
		// Each closing container checks that its object was started, adds it to the theme and
		// clears the field so the next element of that kind starts fresh.
		switch(topic) {
			case TAG_THEME:
				break;
			case TAG_ANIMATION:
			case TAG_EFFECT:
			case TAG_SOUND:
			case TAG_STATIC:
				if(decoration == null) {
					throw new SAXException("Decoration not initialized");
				}
				theme.addDecoration(decoration);
				decoration = null;
				break;
			case TAG_FRAME:
			case TAG_NUDGE:
				if(frame == null) {
					throw new SAXException("Frame not initialized");
				}
				theme.addFrame(frame);
				frame = null;
				break;
			case TAG_TIMELINE:
				// A timeline closing inside a frame or nudge was only a name reference, so nothing
				// is added and the frame stays open.
				if(frame != null) {
					break;
				}
				if(timeline == null) {
					throw new SAXException("Timeline not initialized");
				}
				theme.addTimeline(timeline);
				timeline = null;
				break;
			case TAG_TRIGGER:
				// Likewise, a trigger inside a timeline was only a reference, so the open timeline
				// is left alone.
				if(timeline != null) {
					break;
				}
				if(trigger == null) {
					throw new SAXException("Trigger not initialized");
				}
				theme.addTrigger(trigger);
				trigger = null;
				break;
		}
	}

	@Override
	public void characters(String data) throws SAXException {
		// Branches are chosen by the exact element path from the root, so a leaf name means
		// different things under different parents: name under header sets the theme name, while
		// name under static sets the decoration name. Text is passed on as received; only numeric
		// values are trimmed, and a non-numeric value makes the parse call throw
		// NumberFormatException out of this method.
		if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_NAME})) {
			theme.getDescription().setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_VERSION})) {
			theme.getDescription().setVersion(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_PREVIEW})) {
			// Preview and icon text is an archive entry name, and the stored bytes are null if
			// readJarEntry finds nothing.
			theme.getDescription().setPreview(readJarEntry(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_ICON})) {
			theme.getDescription().setIcon(readJarEntry(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_AUTHOR})) {
			theme.getDescription().setAuthor(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_HEADER, TAG_DESCRIPTION})) {
			theme.getDescription().setDescription(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_NAME})) {
			decoration.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_FILE})) {
			// The cast holds because the enclosing static element's startElement put a StaticImage
			// in decoration.
			StaticImage i = (StaticImage)decoration;
			i.getSettings().setBackgroundImage(readJarEntry(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_REFERENCE})) {
			((StaticImage)decoration).setLibraryName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_OPAQUE})) {
			decoration.setTransparent(parseBoolean(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_MODE})) {
			((StaticImage)decoration).getSettings().setBackgroundMode(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_VERTICAL})) {
			((StaticImage)decoration).getSettings().setBackgroundVJustify(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_STATIC, TAG_HORIZONTAL})) {
			((StaticImage)decoration).getSettings().setBackgroundHJustify(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_NAME})) {
			decoration.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_FILE})) {
			((Animation)decoration).loadGif(readJarEntry(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_OPAQUE})) {
			decoration.setTransparent(parseBoolean(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_MODE})) {
			((Animation)decoration).getBackgroundSettings().setBackgroundMode(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_VERTICAL})) {
			((Animation)decoration).getBackgroundSettings().setBackgroundVJustify(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_HORIZONTAL})) {
			((Animation)decoration).getBackgroundSettings().setBackgroundHJustify(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_ANIMATION, TAG_REPEAT})) {
			// Animation and sound both use a repeat count; both are trimmed and parsed the same
			// way.
			decoration.setRepeatCount(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_SOUND, TAG_NAME})) {
			decoration.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_SOUND, TAG_FILE})) {
			((Sound)decoration).setAudioData(readJarEntry(data));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_SOUND, TAG_REPEAT})) {
			decoration.setRepeatCount(Integer.parseInt(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_EFFECT, TAG_NAME})) {
			decoration.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_EFFECT, TAG_TYPE})) {
			((Effect)decoration).setType(data.trim());
		} else if(tokenPath(new int[] {TAG_THEME, TAG_EFFECT, TAG_PARAM1})) {
			((Effect)decoration).setSoundName(data.trim());
		} else if(tokenPath(new int[] {TAG_THEME, TAG_EFFECT, TAG_PARAM2})) {
			((Effect)decoration).setTag(data.trim());
		} else if(tokenPath(new int[] {TAG_THEME, TAG_FRAME, TAG_NAME})) {
			frame.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_FRAME, TAG_ID})) {
			frame.setId(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_FRAME, TAG_DECORATION})) {
			frame.setDecoration(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_FRAME, TAG_TIMELINE})) {
			// This is the text of a timeline element nested in a frame, which startElement left as
			// a reference, so only the timeline's name is stored.
			frame.setTimeline(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_NUDGE, TAG_NAME})) {
			frame.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_NUDGE, TAG_ID})) {
			frame.setId(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_NUDGE, TAG_DECORATION})) {
			frame.setDecoration(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_NUDGE, TAG_TIMELINE})) {
			frame.setTimeline(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TIMELINE, TAG_NAME})) {
			timeline.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TIMELINE, TAG_TRIGGER})) {
			// Trigger text nested in a timeline is kept as a name rather than a Trigger object.
			timeline.addTrigger(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TRIGGER, TAG_NAME})) {
			trigger.setName(data);
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TRIGGER, TAG_TIME1})) {
			// Times are parsed as long values, and TimelineInstance picks a delay between time1
			// and time2 in either order.
			trigger.setTime1(Long.parseLong(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TRIGGER, TAG_TIME2})) {
			trigger.setTime2(Long.parseLong(data.trim()));
		} else if(tokenPath(new int[] {TAG_THEME, TAG_TRIGGER, TAG_REPEAT})) {
			trigger.setRepeatCount(Integer.parseInt(data.trim()));
		}
	}

}
