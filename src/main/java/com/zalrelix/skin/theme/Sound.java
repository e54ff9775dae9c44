/*
 * Plays an audio clip as a decoration; its one delay is the clip's length, so a Player waits that
 * long before finishing the pass.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.audio.AudioFile;
import com.zalrelix.skin.SkinFrame;

public class Sound extends Decoration {
	private byte[] audioData = null;
	private int[] duration = { 0 };

	protected Sound(Theme theme) {
		super(theme);
	}

	protected void setAudioData(byte[] audioData) {
		this.audioData = audioData;
		if (audioData != null) {
			AudioFile audioFile = getTheme().getSkin().audio.audioFiles.getAudioFile(audioData);
			// Seconds to milliseconds: a 2.5 s clip gives 2500.
			this.duration[0] = (int) (audioFile.getDuration() * 1000.0F);
		}
	}

	@Override
	protected int[] getDelays() {
		return duration;
	}

	@Override
	protected boolean isAnimated() {
		return false;
	}

	@Override
	public void play(SkinFrame skinFrame) {
		getTheme().getSkin().audio.audioFiles.getAudioFile(audioData).start();
	}

}
