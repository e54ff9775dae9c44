/*
 * Synchronized map from library names to background image settings, which static image decorations
 * look up at paint time.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImageSettings;

import java.util.Hashtable;

public final class StaticLibrary {
	/**
	 * Hashtable rejects null keys and values, so put and get need a non-null name.
	 */
	private Hashtable entries = new Hashtable();
	
	protected StaticLibrary() {
	}
	
	synchronized public BackgroundImageSettings get(String libraryName) {
		return (BackgroundImageSettings) entries.get(libraryName);
	}

	synchronized public void remove(String libraryName) {
		entries.remove(libraryName);
	}

	synchronized public void put(String libraryName, BackgroundImageSettings settings) {
		entries.put(libraryName, settings);
	}
}
