package com.zalrelix.skin.theme;

/**
 * State saved by ThemeManager.prepareComponent while a themed component paints: the opaque flag
 * the component had before the theme made it see-through.
 */
public class ThemeGraphics {
	public boolean opaque = false;
}
