package com.zalrelix.audio;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Plays the named sounds ("error", "notify", "question", "nudge", "Online Hilite", ...). Each is
 * the file sounds/&lt;name&gt;.wav under the working directory, the install directory; a name
 * without a file plays nothing.
 */
public final class SoundEffects {
	private static final String SOUND_DIR = "sounds";
	private static final Hashtable sounds = new Hashtable();

	private SoundEffects() {
	}

	public static void play(String name) {
		AudioFile audioFile = getSound(name);
		if (audioFile != null)
			audioFile.start();
	}

	private static synchronized AudioFile getSound(String name) {
		if (name == null)
			return null;
		AudioFile audioFile = (AudioFile) sounds.get(name);
		if (audioFile == null) {
			File file = new File(SOUND_DIR, name + ".wav");
			if (!file.isFile())
				return null;
			try {
				audioFile = new AudioFile(Files.readAllBytes(file.toPath()));
			} catch (Exception e) {
				return null;
			}
			sounds.put(name, audioFile);
		}
		return audioFile;
	}
}
