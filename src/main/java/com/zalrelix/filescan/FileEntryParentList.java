package com.zalrelix.filescan;

import java.io.File;
import java.util.Comparator;
import java.util.TreeSet;

// FileEntryParents are stored in a TreeSet using the name as the primary key, and the absolute path as a secondary
// key in order to disambiguate identically named files which exist in different paths. A File may be used as a
// lookup probe against the set.

public final class FileEntryParentList implements Comparator {
    /**
     * compare is this set's ordering. Entries are keyed by name, then by absolute path.
     */
    private TreeSet entries = new TreeSet(this);
    private FileEntryParent probe = null;
    private String probeName;
    private String probePath;

    // Comparator method:
    public int compare(Object e1, Object e2) {
        int rc;

        if (e1 instanceof FileEntryParent) {
            if (e2 instanceof FileEntryParent) {
                rc = e1.toString().compareTo(e2.toString());
                if (rc == 0) {
                    StringBuffer buffer1 = new StringBuffer();
                    StringBuffer buffer2 = new StringBuffer();

                    ((FileEntryParent) e1).appendPath(buffer1);
                    ((FileEntryParent) e2).appendPath(buffer2);
                    rc = buffer1.toString().compareTo(buffer2.toString());
                }
            }
            else {
                probe = (FileEntryParent) e1;
                rc = probeName.compareTo(probe.getName());
                if (rc == 0) {
                    StringBuffer probeBuffer = new StringBuffer();
                    probe.appendPath(probeBuffer);
                    rc = probePath.compareTo(probeBuffer.toString());
                }
            }
        }
        else {
            probe = (FileEntryParent) e2;
            rc = probeName.compareTo(probe.getName());
            if (rc == 0) {
                StringBuffer probeBuffer = new StringBuffer();
                probe.appendPath(probeBuffer);
                rc = probePath.compareTo(probeBuffer.toString());
            }
        }
        return rc;
    }

    protected int size() {
        return entries.size();
    }

    protected FileEntryParent find(File aFile) {
        if (aFile == null)
            return null;

        // Must be set before contains, since compare reads them.
        probePath = aFile.getAbsolutePath();
        probeName = aFile.getName();
        // A root such as "/" has an empty name, so its absolute path stands in as the name.
        if (probeName.length() == 0)
            probeName = probePath;

        if (entries.contains(aFile))
            return probe;   // The compare will yield a FileEntryParent and store the probe field.

        return null;
    }

    protected FileEntryParent getOrAdd(File aFile) {
        if (aFile == null)
            return null;

        FileEntryParent entry = find(aFile);
        if (entry != null)  // It exists; return it.
            return entry;

        entry = new FileEntryParent(this, aFile);
        // False means an equal entry already exists; null is returned then.
        if (!entries.add(entry))
            return null;

        return entry;
    }

    protected void remove(FileEntryParent aFileEntryParent) {
        entries.remove(aFileEntryParent);
    }

    protected void disposeEntry(FileEntryParent entry) {
        if (entry != null)
            entry.dispose();
    }

    protected void unlinkEntry(FileEntryParent entry) {
        if (entry != null)
            entry.detach(this);
    }
}
