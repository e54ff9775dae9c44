/*
 * Holds one static, process-wide registry of PeerDataRegistryEntry objects, each exposing an array
 * of data classes and an owner callback. Entries are added once and removed by equality. Both
 * lookups scan entries in registration order and return the first match: the ClassLoader of a
 * class found by name, or the owner of an entry listing a given Class. Either lookup returns null
 * when nothing matches.
 */
package qnext.services.peernode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** This class keeps track of the data classes passed around by the modules
*/
public final class PeerDataRegistry
{
	private static final List entries;

	static
	{
		entries = Collections.synchronizedList(new ArrayList());
	}

	public PeerDataRegistry()
	{
	}

	public static void addPeerDataRegistryEntry(PeerDataRegistryEntry entry)
	{
		if (!entries.contains(entry))
		{
			entries.add(entry);
		}
	}

	public static void removePeerDataRegistryEntry(PeerDataRegistryEntry entry)
	{
		if (entries.contains(entry))
		{
			entries.remove(entry);
		}
	}

	public static ClassLoader findPeerDataRegistryEntry(String classname)
	{
		// The lock covers the whole scan so index-based access stays valid; if two entries list
		// the same class name, the one registered earlier wins.
		synchronized (entries)
		{
			for (int x = 0; x < entries.size(); x++)
			{
				PeerDataRegistryEntry entry = (PeerDataRegistryEntry) entries.get(x);

				for (int y = 0, length = entry.getDataList().length; y < length; y++)
				{
					if (entry.getDataList()[y].getName().equals(classname))
					{
						return entry.getDataList()[y].getClassLoader();
					}
				}
			}

			return null;
		}
	}

	public static PeerDataCallback findPeerDataRegistryEntry(Class classtype)
	{
		synchronized (entries)
		{
			for (int x = 0; x < entries.size(); x++)
			{
				PeerDataRegistryEntry entry = (PeerDataRegistryEntry) entries.get(x);

				for (int y = 0; y < entry.getDataList().length; y++)
				{
					// Class equality is identity, so a same-named class loaded by another
					// ClassLoader does not match here, unlike the name-based lookup above.
					if (entry.getDataList()[y].equals(classtype))
					{
						return entry.getOwner();
					}
				}
			}

			return null;
		}
	}
}
