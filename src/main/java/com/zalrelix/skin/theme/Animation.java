/*
 * Plays a decoded GIF as a theme decoration. loadGif builds the decoder whose per-frame delays
 * drive the Player's timers; on each repaint renderComponent asks the timeline's Player for its
 * current frame index, fetches that frame and paints it through the background settings.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImage;
import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.utility.GIFDecoder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;

public class Animation extends Decoration {
	private BackgroundImageSettings backgroundSettings = new BackgroundImageSettings();
	private byte[] imageData = null;
	private GIFDecoder decoder = null;

	protected Animation(Theme theme) {
		super(theme);
	}

	@Override
	protected boolean isAnimated() {
		return true;
	}

	protected void loadGif(byte[] imageData) {
		this.decoder = new GIFDecoder(imageData, -1, -1);
	}

	protected BackgroundImageSettings getBackgroundSettings() {
		return backgroundSettings;
	}

	@Override
	protected int[] getDelays() {
		return (decoder == null) ? null : decoder.getDelays();
	}

	@Override
	public void renderComponent(InstanceQuery instanceQuery, Graphics g, Insets margins, TimelineInstance playerInstance) {
		// get the frame from the decoder based on the player's frame index
		if ((decoder != null) && (playerInstance != null)) {
			Player player = playerInstance.getPlayer();
			if (player != null) {
				// get the frame
				int frameIndex = player.getFrameIndex();
				Image img = decoder.getFrame(frameIndex);
				// setup a background image
				ImageIcon imgIcon = new ImageIcon(img);
				// The one settings object is overwritten on every paint, so it holds only the last
				// frame drawn.
				backgroundSettings.setBackgroundImage(imgIcon);
				// paint the image in the background
				BackgroundImage.paintComponent(backgroundSettings, instanceQuery.getBaseComponent(), g, margins, isTransparent());
			}
		}
	}
}
