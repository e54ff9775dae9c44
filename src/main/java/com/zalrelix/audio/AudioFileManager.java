package com.zalrelix.audio;

import java.util.HashMap;

/**
 * Keeps one AudioFile per byte array, so the same bytes give the same clip each time.
 */
public final class AudioFileManager {
	private HashMap audioFiles = new HashMap();

	public synchronized AudioFile getAudioFile(byte[] data) {
		// Arrays hash by identity: the key is the array object itself, not its content.
		AudioFile audioFile = (AudioFile) audioFiles.get(data);
		if (audioFile == null) {
			audioFile = new AudioFile(data);
			audioFiles.put(data, audioFile);
		}
		return audioFile;
	}
}
