/*
 * Keeps serializable objects in numbered banks: the newest bank stays in memory, and each full
 * bank is written to a temporary file as a length-prefixed record whose offset is kept in offsets
 * at the bank's index. Loading serves the in-memory bank or the one last read, and otherwise reads
 * and deserializes one record. If the temporary file cannot be opened, store hands back empty
 * references and load returns null.
 */
package com.zalrelix.filescan;

import com.zalrelix.utility.TempFile;
import com.zalrelix.utility.TempFileManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;

public class MetaBankManager {
	private RandomAccessFile file = null;
	private TempFile tempFile = null;
	private MetaBank currentBank = new MetaBank(0);
	private MetaBank loadedBank = null;
	private ArrayList offsets = new ArrayList();
	private ClassLoader classLoader = null;

	public MetaBankManager() {
		try {
			tempFile = TempFileManager.getInstance().createTemporaryFile(); 
			file = tempFile.getRandomAccess("rw");
		}
		catch (IOException e) {}		
	}

	protected synchronized void dispose() {
		if (tempFile != null)
			tempFile.dispose();
	}

	protected synchronized void reset() {
		if (file == null)
			return;

		try {
			file.setLength(0);
			offsets.clear();
			currentBank = new MetaBank(0);
			loadedBank = null;
		}
		catch (Exception e) {}
	}

/**
* Creates a new access to the storage by a "MetaReference", and stores the "serializableObject"
* in said reference.
* @param serializableObject - the object to be stored
* @return the reference to our storage
*/
	protected synchronized MetaReference store(Serializable serializableObject) throws IOException {
		if (file == null)
			return new MetaReference();	// Empty 

		// Deserialization later uses the class loader of the first stored object.
		if (classLoader == null)
			classLoader = serializableObject.getClass().getClassLoader();

		// For example, the full bank 0 goes at offset 0, offsets becomes [0], and the new bank
		// gets index 1, so bank k's record is always at offsets[k].
		if (currentBank.isFull()) {
			byte[] bytes = currentBank.toBytes();
			long offset = file.length();
			file.seek(offset);
			offsets.add(Long.valueOf(offset));
			file.writeInt(bytes.length);
			file.write(bytes);
			currentBank = new MetaBank(offsets.size());                 
		}

		return currentBank.add(serializableObject); 
	}

	protected synchronized Object load(MetaReference metaReference) throws IOException {
		if (file == null)
			return null;

		if (metaReference.getEntryIndex() < 0)
			return null;

		// Only one bank read back from the file is cached, so moving between older banks rereads
		// the file each time.
		if (loadedBank != null)
			if (metaReference.getBankIndex() == loadedBank.getIndex())
				return loadedBank.get(metaReference);

		if (metaReference.getBankIndex() == currentBank.getIndex())
			return currentBank.get(metaReference);

		file.seek(((Long)offsets.get(metaReference.getBankIndex())).longValue());

		byte[] bytes = new byte[file.readInt()];
		file.read(bytes);

		loadedBank = MetaBank.fromBytes(bytes, classLoader, metaReference.getBankIndex());

		return loadedBank.get(metaReference);
	}
}
