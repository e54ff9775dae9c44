/*
 * Builds a half-second WAV in memory and checks that AudioFileManager reports its duration and
 * hands back one cached AudioFile for the same bytes, and that playing, or looking up unreadable
 * data, never throws.
 */
package com.zalrelix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioFileTest {
	@Test
	public void clipHasItsLengthAndPlayingNeverFailsTheCaller() throws Exception {
		// Half a second of silence, 8000 frames a second.
		AudioFormat format = new AudioFormat(8000F, 16, 1, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// 8000 bytes of 16-bit mono are 4000 frames, and 4000 frames at 8000 a second give the 0.5
		// seconds checked below.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 4000),
				AudioFileFormat.Type.WAVE, wav);
		byte[] data = wav.toByteArray();
		AudioFileManager manager = new AudioManager().audioFiles;

		AudioFile audioFile = manager.getAudioFile(data);
		assertEquals(0.5F, audioFile.getDuration(), 0.001F);
		assertSame(audioFile, manager.getAudioFile(data));
		// With or without a sound device, and with bytes that are no sound, these return quietly.
		audioFile.start();
		// Bytes that are no sound give a duration of 0 instead of an exception.
		assertEquals(0F, manager.getAudioFile(new byte[] { 1, 2, 3 }).getDuration(), 0F);
		manager.getAudioFile(new byte[] { 1, 2, 3 }).start();
		SoundEffects.play("no such sound");
	}
}
