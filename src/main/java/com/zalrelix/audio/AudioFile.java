package com.zalrelix.audio;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * One sound clip held as the bytes of its file (WAV, AU or AIFF, whatever javax.sound reads).
 * Data javax.sound cannot read has no duration and plays nothing.
 */
public final class AudioFile {
	private byte[] data;
	private float duration = 0.0F;

	protected AudioFile(byte[] data) {
		this.data = data;
		try {
			AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			AudioFormat format = stream.getFormat();
			if (stream.getFrameLength() != AudioSystem.NOT_SPECIFIED && format.getFrameRate() > 0)
				duration = stream.getFrameLength() / format.getFrameRate();
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * @return the length of the clip in seconds, 0 when it cannot be read
	 */
	public float getDuration() {
		return duration;
	}

	/**
	 * Starts playing the clip and returns at once; the line closes when the clip ends. Without a
	 * sound device, or with data that cannot be played, nothing plays and the caller goes on.
	 */
	public void start() {
		try {
			AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			final Clip clip = AudioSystem.getClip();
			clip.addLineListener(new LineListener() {
				public void update(LineEvent event) {
					if (event.getType() == LineEvent.Type.STOP)
						clip.close();
				}
			});
			clip.open(stream);
			clip.start();
		} catch (Throwable t) {
		}
	}
}
