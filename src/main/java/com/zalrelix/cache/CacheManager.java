package com.zalrelix.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import com.zalrelix.utility.DigestTool;
import com.zalrelix.utility.FileTools;

/**
 * A disk cache of byte assets under string keys. Each asset is a file in the folder of the index
 * file; the index keeps key, size and times. The cache holds at most <code>maxSize</code> bytes,
 * dropping the least recently used assets first, and drops assets older than <code>maxAge</code>
 * milliseconds or past their own expiry time.
 */
public class CacheManager
	{
	private static final int INDEX_VERSION = 1;
	private static final String ASSET_SUFFIX = ".asset";

	private final File indexFile;
	private final File folder;
	private final long maxSize;
	private final long maxAge;
	private final boolean debug;

	private Hashtable entries = new Hashtable();
	private long totalSize = 0;

	private static final class Entry
		{
		String key;
		String fileName;
		long size;
		long stored;
		long lastUsed;
		long expires;
		}

	public CacheManager(File indexFile, long maxSize, long maxAge, boolean debug)
		{
		this.indexFile = indexFile;
		this.folder = indexFile.getAbsoluteFile().getParentFile();
		this.maxSize = maxSize;
		this.maxAge = maxAge;
		this.debug = debug;

		folder.mkdirs();
		loadIndex();
		}

	/**
	 * The asset stored under the key; null when there is none or it is too old.
	 */
	public synchronized byte[] getAsset(String key)
		{
		Entry entry = (Entry) entries.get(key);
		if (entry == null)
			{
			return (null);
			}
		long now = System.currentTimeMillis();
		if (isExpired(entry, now))
			{
			removeEntry(entry);
			saveIndex();
			return (null);
			}

		byte[] data = FileTools.readFile(new File(folder, entry.fileName).getPath());
		if (data == null || data.length != entry.size)
			{
			log("damaged asset dropped: " + key);
			removeEntry(entry);
			saveIndex();
			return (null);
			}
		entry.lastUsed = now;
		return (data);
		}

	/**
	 * Stores the asset, replacing any under the same key.
	 *
	 * @param expires time (ms since 1970) after which the asset is dropped, or -1 for none; the age
	 *                limit applies either way
	 */
	public synchronized void putAsset(String key, byte[] data, long expires)
		{
		Entry old = (Entry) entries.get(key);
		if (old != null)
			{
			removeEntry(old);
			}
		if (data.length > maxSize)
			{
			log("asset larger than the cache: " + key);
			saveIndex();
			return;
			}

		long now = System.currentTimeMillis();
		dropExpired(now);
		while (totalSize + data.length > maxSize)
			{
			removeEntry(leastRecentlyUsed());
			}

		Entry entry = new Entry();
		entry.key = key;
		entry.fileName = DigestTool.getHashValue("SHA-1", key.getBytes(StandardCharsets.UTF_8)) + ASSET_SUFFIX;
		entry.size = data.length;
		entry.stored = now;
		entry.lastUsed = now;
		entry.expires = expires;
		try
			{
			FileTools.createFile(new File(folder, entry.fileName).getPath(), data);
			entries.put(key, entry);
			totalSize += entry.size;
			log("stored " + key + " (" + data.length + " bytes)");
			}
		catch (IOException e)
			{
			log("unable to store " + key + ": " + e);
			new File(folder, entry.fileName).delete();
			}
		saveIndex();
		}

	public synchronized void removeAsset(String key)
		{
		Entry entry = (Entry) entries.get(key);
		if (entry != null)
			{
			removeEntry(entry);
			saveIndex();
			}
		}

	/**
	 * Empties the cache.
	 */
	public synchronized void purge()
		{
		Object[] all = entries.values().toArray();
		for (int i = 0; i < all.length; i++)
			{
			removeEntry((Entry) all[i]);
			}
		deleteStrayFiles();
		saveIndex();
		log("purged");
		}

	private boolean isExpired(Entry entry, long now)
		{
		return (now - entry.stored > maxAge || (entry.expires >= 0 && now > entry.expires));
		}

	private void dropExpired(long now)
		{
		Object[] all = entries.values().toArray();
		for (int i = 0; i < all.length; i++)
			{
			if (isExpired((Entry) all[i], now))
				{
				removeEntry((Entry) all[i]);
				}
			}
		}

	private Entry leastRecentlyUsed()
		{
		Entry oldest = null;
		for (Iterator it = entries.values().iterator(); it.hasNext(); )
			{
			Entry entry = (Entry) it.next();
			if (oldest == null || entry.lastUsed < oldest.lastUsed)
				{
				oldest = entry;
				}
			}
		return (oldest);
		}

	private void removeEntry(Entry entry)
		{
		entries.remove(entry.key);
		totalSize -= entry.size;
		new File(folder, entry.fileName).delete();
		log("dropped " + entry.key);
		}

	/**
	 * Reads the index, keeping the entries whose files are intact and within the limits, and deletes
	 * asset files the index does not name. A missing or damaged index gives an empty cache.
	 */
	private void loadIndex()
		{
		Hashtable loaded = new Hashtable();
		if (indexFile.exists())
			{
			try
				{
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
				try
					{
					if (in.readInt() != INDEX_VERSION)
						{
						throw new IOException("unknown index version");
						}
					int count = in.readInt();
					for (int i = 0; i < count; i++)
						{
						Entry entry = new Entry();
						entry.key = in.readUTF();
						entry.fileName = in.readUTF();
						entry.size = in.readLong();
						entry.stored = in.readLong();
						entry.lastUsed = in.readLong();
						entry.expires = in.readLong();
						loaded.put(entry.key, entry);
						}
					}
				finally
					{
					in.close();
					}
				}
			catch (IOException e)
				{
				log("index unreadable, cache emptied: " + e);
				loaded.clear();
				}
			}

		long now = System.currentTimeMillis();
		for (Iterator it = loaded.values().iterator(); it.hasNext(); )
			{
			Entry entry = (Entry) it.next();
			File file = new File(folder, entry.fileName);
			if (file.length() == entry.size && file.isFile() && entry.fileName.endsWith(ASSET_SUFFIX))
				{
				entries.put(entry.key, entry);
				totalSize += entry.size;
				}
			}
		deleteStrayFiles();
		dropExpired(now);
		while (totalSize > maxSize)
			{
			removeEntry(leastRecentlyUsed());
			}
		saveIndex();
		}

	private void deleteStrayFiles()
		{
		ArrayList known = new ArrayList();
		for (Iterator it = entries.values().iterator(); it.hasNext(); )
			{
			known.add(((Entry) it.next()).fileName);
			}
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			{
			String name = files[i].getName();
			if (name.endsWith(ASSET_SUFFIX) && !known.contains(name))
				{
				files[i].delete();
				}
			}
		}

	/**
	 * Writes the index to a new file and puts it in place of the old one.
	 */
	private void saveIndex()
		{
		File temp = new File(indexFile.getPath() + ".new");
		try
			{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try
				{
				out.writeInt(INDEX_VERSION);
				out.writeInt(entries.size());
				for (Iterator it = entries.values().iterator(); it.hasNext(); )
					{
					Entry entry = (Entry) it.next();
					out.writeUTF(entry.key);
					out.writeUTF(entry.fileName);
					out.writeLong(entry.size);
					out.writeLong(entry.stored);
					out.writeLong(entry.lastUsed);
					out.writeLong(entry.expires);
					}
				}
			finally
				{
				out.close();
				}
			Files.move(temp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		catch (IOException e)
			{
			log("unable to write index: " + e);
			}
		}

	private void log(String message)
		{
		if (debug)
			{
			System.out.println("Cache " + folder + ": " + message);
			}
		}
	}
