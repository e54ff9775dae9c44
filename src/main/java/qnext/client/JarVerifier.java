package qnext.client;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import qnext.client.url.QNURL;

/**
 * Utility class for verifying the integrity and signatures of a jar file.
 *
 */
public final class JarVerifier
{
	private static final String JAR_FILE_PREFIX = "jar:file:/";

	//
	// Verification is based on the full path to the local jar file on disk.
	//
	public static void verifyJar(String jarFileName, PublicKey[] keys, JarClassLoader loader, 
		boolean preload, boolean verifySignatures, boolean noVerify) throws Exception
	{
		// Skips all checks and leaves the loader's verifying flag off.
		if (noVerify)
		{
			if (loader != null)
			{
				loader.setVerifying(false);
			}
			return;
		}

		boolean loadOk = false;
		try
		{
			//
			// List of classes we will write out.
			//
			ArrayList classes = new ArrayList();

			//
			// Verification step 1: check the integrity of the jar.
			//
			if (jarFileName == null)
				throw new Exception("Application requires a digitally signed jar to execute");
			
			// With verification on, JarFile checks each entry's signature while it is read.
			// Certificates are available only after the entry is fully read, which is why every
			// byte is read below.
			JarFile jarFile = new JarFile(new File(jarFileName), verifySignatures);
			InputStream inputStream = null;
			try
			{
				int keysetIndex = -1;
				for(Enumeration e = jarFile.entries(); e.hasMoreElements();)
				{
					JarEntry entry = (JarEntry)e.nextElement();
					// META-INF files and zero-size entries, such as directories, are not read or
					// checked.
					if (!entry.getName().toUpperCase().startsWith("META-INF") && entry.getSize() != 0)
					{
						byte[] bytes;
						int size = (int)entry.getSize();
						if (preload)
						{
							bytes = new byte[size];
						}
						else
						{
							// Without preload, one 8192-byte buffer is reused and its contents are
							// discarded.
							bytes = new byte[8192];
						}
						inputStream = jarFile.getInputStream(entry);

						int offset = 0;
						while (offset != size)
						{
							if (preload)
							{
								offset += inputStream.read(bytes, offset, bytes.length - offset);
							}
							else
							{
								offset += inputStream.read(bytes, 0, bytes.length);
							}
						}

						if (verifySignatures)
						{
							Certificate[] certs = entry.getCertificates();
							if (certs == null)
							{
								throw new Exception("Jar entry does not contain a valid signature: " + entry.getName());
							}
							boolean matched = false;
							// The first key that verifies an entry is fixed for the rest of the
							// jar. Later entries signed with a different listed key fail. Only the
							// first certificate is checked.
							if (keysetIndex < 0)
							{
								for (int i = 0; i < keys.length; ++i)
								{
									try
									{
										certs[0].verify(keys[i]);

										matched = true;
										keysetIndex = i;

										break;
									}
									catch (Exception x)
									{
									}
								}
							}
							else
							{
								try
								{
									certs[0].verify(keys[keysetIndex]);

									matched = true;
								}
								catch (Exception x)
								{
								}
							}

							if (!matched)
							{							
								throw new Exception("Jar entry does not contain a known signature: " + entry.getName());
							}
						}
						inputStream.close();
						inputStream = null;
						String entryName = entry.getName();
						if (entryName.endsWith(".class"))
						{
							// "qnext/client/Foo.class" becomes "qnext.client.Foo". The last 6
							// characters, ".class", are dropped.
							classes.add(entryName.replace('/', '.').substring(0, entryName.length() - 6));
						}
					}
				}

				if (loader != null)
				{
					// Set only after every entry has passed. Preloading in the finally block below
					// runs while the flag is still on. The outer finally always turns it off.
					loader.setVerifying(true);
				}

				loadOk = true;
			}
			finally
			{
				try
				{
					if (jarFile != null)
					{
						jarFile.close();
					}
					if (inputStream != null)
					{
						inputStream.close();
					}
				}
				catch (IOException x)
				{
				}

				// Classes are loaded only after the jar is closed and fully verified. Individual
				// load failures are ignored.
				if (preload && loadOk)
				{
					ClassLoader classLoader = loader != null ? loader : ClassLoader.getSystemClassLoader();

					int n = classes.size();
					for (int i = 0; i < n; ++i)
					{
						try
						{
							classLoader.loadClass((String)classes.get(i));
						}
						catch (Throwable t)
						{
						}
					}
				}
			}
		}
		finally
		{
			if (loader != null)
			{
				loader.setVerifying(false);
			}
		}
	}

	/**
	* Finds the base dir for the specified class.
	*/
	public static String getClassBaseDir(Class clazz) throws Exception
	{
		String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
		URL classURL = clazz.getResource(classFileName);
		if (classURL == null)
		{
			throw new Exception("Resource not found: " + classFileName);
		}
		String clusUrl = classURL.toExternalForm();
		boolean isJar = clusUrl.startsWith(JAR_FILE_PREFIX);

		// For "jar:file:/C:/x/app.jar!/a/B.class" this leaves "/C:/x/app.jar!/a/B.class". Cutting
		// the class path then gives "/C:/x/app.jar!", and the last '/' gives "/C:/x".
		int index = clusUrl.indexOf("/");
		clusUrl = clusUrl.substring(index);

		int n = classFileName.length();
		String jarUrl = clusUrl.substring(0, clusUrl.length() - n);
		String basePath;
		if (isJar)
		{
			int p = jarUrl.lastIndexOf("/");
			basePath = jarUrl.substring(0, p);
		}
		else
		{
			// Outside a jar, the base is the working directory with backslashes turned into '/'.
			basePath = System.getProperty("user.dir").replace('\\', '/');
		}
		if (!basePath.endsWith("/"))
		{
			basePath += "/";
		}
		String paramDecode = QNURL.paramDecode(basePath);
		
		//
		// On OS type 1, drop the leading slash of the decoded path.
		//
		if(Toolbox.getOS()==1)
			if(paramDecode.startsWith("/"))
				paramDecode=paramDecode.substring(1);
		return paramDecode;
	}

	/**
	* Gets the jar path from the specified class.  If the class is not running
	* out of a jar file, then a null value is returned if "nullIfNotJar" is true, 
	* otherwise the result is the same as calling "getClassBaseDir(clazz) + appdirname".
	*/
	public static String getJarPath(Class clazz, boolean nullIfNotJar, String appdirname) throws Exception
	{
		//
		// First check if the client is running from the local file.
		//
		String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
		URL classURL = clazz.getResource(classFileName);
		if (classURL == null)
		{
			throw new Exception("Resource not found: " + classFileName);
		}
		String clusUrl = classURL.toExternalForm();
		if (!clusUrl.startsWith(JAR_FILE_PREFIX))
		{
			if (nullIfNotJar)
			{
				return null;
			}
			else
			{
				return getClassBaseDir(clazz) + appdirname;
			}
		}

		//
		// Find the jar path (a simpler method of using strtok ...).
		//
		String jarUrl = clusUrl.substring(JAR_FILE_PREFIX.length() - 1);

		String result = QNURL.paramDecode(jarUrl.substring(0, jarUrl.length() - classFileName.length() - 1));
		if(Toolbox.getOS()==1)
			if(result.startsWith("/"))
				result=result.substring(1);
				
		System.out.println("Base jar: " + result);
		return result;
	}
}
