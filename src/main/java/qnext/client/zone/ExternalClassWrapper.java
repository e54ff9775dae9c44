package qnext.client.zone;

import java.io.Serializable;

/**
 * A class or resource of a remote zone's client, sent by the host over the peer stream in answer
 * to a code (105) or resource (106) request. The receiving ZoneLoader checks the data against
 * the digest and against the CRC table of the named jar and version.
 */
public class ExternalClassWrapper implements Serializable
{
	private String jar;
	private String version;
	private String clientName;
	private String digest;
	/**
	 * The loader replaces these with one class of a codebase blob it has unpacked.
	 */
	String className;
	byte[] classData;

	/**
	 * @param dir the jar's path relative to the host's services folder
	 * @param jarName the jar's file name, which versions the code
	 * @param clientKey the key of the client the code belongs to
	 * @param digest the SHA1 digest of the data, or the codebase tag for a whole codebase
	 * @param className the requested class or resource name
	 * @param data the class or resource bytes, or null when the host has none
	 */
	public ExternalClassWrapper(String dir, String jarName, String clientKey, String digest, String className, byte[] data)
	{
		this.jar = dir;
		this.version = jarName;
		this.clientName = clientKey;
		this.digest = digest;
		this.className = className;
		this.classData = data;
	}

	public String getJar()
	{
		return jar;
	}

	public String getVersion()
	{
		return version;
	}

	public String getClientName()
	{
		return clientName;
	}

	public String getDigest()
	{
		return digest;
	}

	public String getClassName()
	{
		return className;
	}

	public byte[] getClassData()
	{
		return classData;
	}
}
