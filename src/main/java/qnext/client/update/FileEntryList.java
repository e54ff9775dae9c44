package qnext.client.update;

import java.io.File;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import qnext.client.server.QnextServer;

/**
 * A list of client jars: the server's version list, or the jars installed in the install
 * directory and its subdirectories.
 */
public class FileEntryList
{
	private ArrayList entries = new ArrayList();

	/**
	 * An empty list, filled through addEntry.
	 */
	public FileEntryList(QnextServer server)
	{
	}

	/**
	 * The jars installed below installDir. A jar's revision is its manifest's Update-Modified
	 * value and its version text the Jar-Version value; a jar without them has revision 0.
	 */
	public FileEntryList(QnextServer server, String installDir)
	{
		this(server);
		File base = new File((installDir == null || installDir.length() == 0) ? "." : installDir);
		addInstalled(base, "");
	}

	private void addInstalled(File dir, String prefix)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			String path = prefix + files[i].getName();
			if (files[i].isDirectory())
				addInstalled(files[i], path + "/");
			else if (files[i].getName().toLowerCase().endsWith(".jar"))
				addEntry(readJar(files[i], path));
		}
	}

	private ClientJar readJar(File file, String path)
	{
		long number = 0;
		String version = null;
		try {
			JarFile jar = new JarFile(file, false);
			try {
				if (jar.getManifest() != null)
				{
					Attributes attributes = jar.getManifest().getMainAttributes();
					version = attributes.getValue("Jar-Version");
					String modified = attributes.getValue("Update-Modified");
					if (modified != null)
						number = Long.parseLong(modified.trim());
				}
			} finally {
				jar.close();
			}
		} catch (Exception e) {
			// An unreadable jar or a revision that is not a number counts as revision 0.
		}
		ClientJar entry = new ClientJar(file.getName(), number, path, file, null);
		entry.version = version;
		return entry;
	}

	public synchronized void addEntry(ClientJar jar)
	{
		entries.add(jar);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized ClientJar getEntry(int index)
	{
		return (ClientJar)entries.get(index);
	}

	/**
	 * The jar with this name, ignoring case, or null.
	 */
	public synchronized ClientJar findJar(String name)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			ClientJar jar = (ClientJar)entries.get(i);
			if (jar.getName().equalsIgnoreCase(name))
				return jar;
		}
		return null;
	}

	/**
	 * The jar at this path below the install directory, ignoring case, or null.
	 */
	public synchronized ClientJar findEntry(String path)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			ClientJar jar = (ClientJar)entries.get(i);
			if (jar.getPath().equalsIgnoreCase(path))
				return jar;
		}
		return null;
	}
}
