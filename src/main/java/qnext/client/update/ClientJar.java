package qnext.client.update;

import java.io.File;

/**
 * One jar of the client: an entry of the server's version list, or a jar installed on this
 * machine. The version number decides updates; the version text is only shown.
 */
public class ClientJar
{
	private String name;
	private long versionNumber;
	private String path;
	private File file;
	private boolean updateOnly;
	/** The manifest's Jar-Version of an installed jar; null for server entries. */
	String version = null;

	/**
	 * @param name the jar's name, e.g. "qnext.jar"
	 * @param versionNumber the jar's revision
	 * @param path the jar's path below the install directory, with '/' separators
	 * @param file the installed file, or null for an entry of the server's list
	 * @param updateOnly "1" when the jar is only updated where it is installed, never added
	 */
	public ClientJar(String name, long versionNumber, String path, File file, String updateOnly)
	{
		this.name = name;
		this.versionNumber = versionNumber;
		this.path = path;
		this.file = file;
		this.updateOnly = "1".equals(updateOnly);
	}

	public String getName()
	{
		return name;
	}

	public long getVersionNumber()
	{
		return versionNumber;
	}

	/**
	 * The version text, or the revision when the jar names none.
	 */
	public String getVersion()
	{
		return (version != null) ? version : Long.toString(versionNumber);
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Size in bytes of the installed file; 0 for a server entry.
	 */
	public long getSize()
	{
		return (file != null) ? file.length() : 0;
	}

	public boolean isUpdateOnly()
	{
		return updateOnly;
	}

	/**
	 * Whether this (server) jar should replace the installed one: it is not installed, or the
	 * installed revision is older.
	 */
	public boolean needsUpdate(ClientJar installed)
	{
		return installed == null || versionNumber > installed.versionNumber;
	}

	public String toString()
	{
		return name + " " + getVersion();
	}
}
