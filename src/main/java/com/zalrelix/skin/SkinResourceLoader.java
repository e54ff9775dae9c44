package com.zalrelix.skin;

/**
 * Source of the resources (images and other data) that belong to a parsed skin file.
 */
public interface SkinResourceLoader
{
	/**
	 * Returns the bytes of a resource relative to the file's resource path, or null.
	 */
	public byte[] loadInstanceBytes(String path);
}
