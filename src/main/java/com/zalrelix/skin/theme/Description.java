package com.zalrelix.skin.theme;

/**
 * The header of a theme: name, version, author, description and the preview and icon image data.
 */
public class Description {
	private String name = "";
	private String version = "";
	private String author = "";
	private String description = "";
	private byte[] preview = null;
	private byte[] icon = null;

	protected void setName(String name) {
		this.name = name;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	protected void setAuthor(String author) {
		this.author = author;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	protected void setPreview(byte[] preview) {
		this.preview = preview;
	}

	protected void setIcon(byte[] icon) {
		this.icon = icon;
	}
}
