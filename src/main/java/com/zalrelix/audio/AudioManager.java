package com.zalrelix.audio;

/**
 * The audio of a skin: the clips its themes play.
 */
public final class AudioManager {
	public AudioFileManager audioFiles = new AudioFileManager();
}
