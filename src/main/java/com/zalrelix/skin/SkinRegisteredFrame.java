package com.zalrelix.skin;

/**
 * A frame file registered with the skin but not yet parsed. The file is read from the jar when the
 * template is first asked for, or at start-up for preloaded and "postload" entries.
 */
public class SkinRegisteredFrame
{
	public String templateName;
	public boolean controlPane;
	public String controlPath;
	public String jarFile;
	public String fileName;
	public String resourcePath;
	public boolean preload;

	public SkinRegisteredFrame(String templateName, boolean controlPane, String controlPath, String jarFile, String fileName, String resourcePath, boolean preload)
	{
		this.templateName = templateName;
		this.controlPane = controlPane;
		this.controlPath = controlPath;
		this.jarFile = jarFile;
		this.fileName = fileName;
		this.resourcePath = resourcePath;
		this.preload = preload;
	}
}
