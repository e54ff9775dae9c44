package qnext.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import qnext.client.server.QnextServer;

/**
 * Loads the classes and resources of one plug-in jar, and of any jar packages the plug-in adds.
 * Its code is trusted only once the jar verified against the client's jar keys.
 */
public class JarClassLoader extends ClassLoader
{
	private QnextServer server;
	private String jarPath;

	/**
	 * Further jar files searched after the plug-in jar, in the order added.
	 */
	private ArrayList packages = new ArrayList();

	/**
	 * Set when the jar is listed in the server's file index.
	 */
	private boolean validated = false;

	/**
	 * Verification state of the jar; 1 when its signatures verified.
	 */
	private int verification = 0;

	/**
	 * Set while the verifier loads the classes of the jar it has just verified.
	 */
	private boolean verifying = false;

	/**
	 * Throws when the jar cannot be opened.
	 */
	public JarClassLoader(QnextServer server, String jarPath) throws IOException
	{
		super(JarClassLoader.class.getClassLoader());
		this.server = server;
		this.jarPath = jarPath;
		new JarFile(jarPath, false).close();
	}

	public String getJarPath()
	{
		return jarPath;
	}

	/**
	 * Returns the file name of the jar, without its folder.
	 */
	public String getJarName()
	{
		return new File(jarPath).getName();
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	/**
	 * Sets the verification state; announce reports a jar that has just verified for the first time.
	 */
	public void setVerification(int state, boolean announce)
	{
		this.verification = state;

		if (announce && server.hasDebugToken("service"))
		{
			System.out.println("Plug-in verified: " + jarPath + (validated ? "" : " (not in the file index)"));
		}
	}

	public void setVerifying(boolean verifying)
	{
		this.verifying = verifying;
	}

	/**
	 * Returns true if the code of this jar may use the client's protected operations.
	 */
	public boolean isTrusted()
	{
		return verification == 1 || verifying;
	}

	public synchronized void addPackage(String absoluteJarPath)
	{
		if (!packages.contains(absoluteJarPath))
		{
			packages.add(absoluteJarPath);
		}
	}

	/**
	 * Loads a class by name, as loadClass does.
	 */
	public Class lookupClass(String name, boolean resolve) throws ClassNotFoundException
	{
		return loadClass(name, resolve);
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException
	{
		byte[] bytes = getEntryBytes(name, true);

		if (bytes == null)
		{
			throw new ClassNotFoundException(name);
		}

		return defineClass(name, bytes, 0, bytes.length);
	}

	/**
	 * Returns the path of the entry; a class name is turned into the path of its class file.
	 */
	private String toEntryName(String name, boolean isClass)
	{
		return isClass ? name.replace('.', '/') + ".class" : name;
	}

	/**
	 * Returns the jar files searched, the plug-in jar first.
	 */
	private synchronized String[] getSearchPath()
	{
		String[] result = new String[packages.size() + 1];

		result[0] = jarPath;

		for (int index = 0; index < packages.size(); index++)
		{
			result[index + 1] = (String) packages.get(index);
		}

		return result;
	}

	/**
	 * Returns the contents of the entry, or null when no jar holds it.
	 */
	public byte[] getEntryBytes(String name, boolean isClass)
	{
		String entryName = toEntryName(name, isClass);
		String[] searchPath = getSearchPath();

		for (int index = 0; index < searchPath.length; index++)
		{
			try
			{
				JarFile jar = new JarFile(searchPath[index], false);

				try
				{
					JarEntry entry = jar.getJarEntry(entryName);

					if (entry != null)
					{
						InputStream input = jar.getInputStream(entry);

						try
						{
							return input.readAllBytes();
						}
						finally
						{
							input.close();
						}
					}
				}
				finally
				{
					jar.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return null;
	}

	/**
	 * Returns the contents of a resource of the jar, or null.
	 */
	public byte[] getResource(String name, boolean isClass)
	{
		return getEntryBytes(name, isClass);
	}

	/**
	 * Returns the modification time of a resource of the jar, or -1 when it is not there.
	 */
	public long getResourceTime(String name, boolean isClass)
	{
		String entryName = toEntryName(name, isClass);
		String[] searchPath = getSearchPath();

		for (int index = 0; index < searchPath.length; index++)
		{
			try
			{
				JarFile jar = new JarFile(searchPath[index], false);

				try
				{
					JarEntry entry = jar.getJarEntry(entryName);

					if (entry != null)
					{
						return entry.getTime();
					}
				}
				finally
				{
					jar.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return -1;
	}

	/**
	 * Returns an attribute of the entry's section in the plug-in jar's manifest, such as its
	 * digest, or null.
	 */
	public String getEntryAttribute(String name, boolean isClass, String attribute)
	{
		try
		{
			JarFile jar = new JarFile(jarPath, false);

			try
			{
				Manifest manifest = jar.getManifest();
				Attributes attributes = manifest == null ? null : manifest.getAttributes(toEntryName(name, isClass));

				return attributes == null ? null : attributes.getValue(attribute);
			}
			finally
			{
				jar.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
