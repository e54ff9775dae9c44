package com.zalrelix.skin;

/**
 * Source of the resources (images and other data) that belong to a parsed skin file: a skin
 * parser, or the class loader of a zone whose skin files it reads.
 */
public interface SkinResourceLoader
{
	/**
	 * Full path of a resource named in the skin file.
	 */
	public String resolveResource(String name);

	/**
	 * Returns the bytes of a resource named in the skin file (resolved as by resolveResource), or
	 * null.
	 */
	public byte[] loadInstanceBytes(String path);
}
