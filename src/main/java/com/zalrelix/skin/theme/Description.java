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

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	public String getAuthor() {
		return author;
	}

	protected void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	public byte[] getPreview() {
		return preview;
	}

	protected void setPreview(byte[] preview) {
		this.preview = preview;
	}

	public byte[] getIcon() {
		return icon;
	}

	protected void setIcon(byte[] icon) {
		this.icon = icon;
	}
}
