/*
 * Paints a fixed background image, taken from a named entry in the theme's static library when one
 * exists and from its own settings otherwise.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImage;
import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceQuery;

import java.awt.Graphics;
import java.awt.Insets;

public class StaticImage extends Decoration {
	private BackgroundImageSettings settings = new BackgroundImageSettings();
	private String libraryName = null;
	
	protected StaticImage(Theme theme) {
		super(theme);
	}
	
	protected String getLibraryName() {
		return this.libraryName;
	}

	protected void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	@Override
	protected boolean isAnimated() {
		return true;
	}

	protected BackgroundImageSettings getSettings() {
		return settings;
	}
	
	@Override
	public void renderComponent(InstanceQuery instanceQuery, Graphics g, Insets margins, TimelineInstance playerInstance) {
		BackgroundImageSettings useSettings = settings;
		
		// A missing library entry falls back to the local settings instead of painting nothing.
		if (libraryName != null) {
			BackgroundImageSettings libraryBgSettings = getTheme().getStaticLibrary().get(libraryName);
			if (libraryBgSettings != null) {
				useSettings = libraryBgSettings;
			}
		}
		
		BackgroundImage.paintComponent(useSettings, instanceQuery.getBaseComponent(), g, margins, isTransparent());
	}

}
