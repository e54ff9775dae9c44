package com.zalrelix.filescan;

import java.io.File;

/**
 * One file or folder known to a FileEntryParentList. It keeps only its name and a link to the
 * entry of its parent folder, which it creates in the list when missing; the full path is built
 * along those links. A root ("/", "C:\") has its path as its name.
 */
public final class FileEntryParent {
   private String name;
   private FileEntryParent parent;
   private boolean listed = false;
   private boolean scanned = false;
   private int pass = 0;
   private long length = 0;
   private long lastModified = 0;
   private MetaReference metaReference = null;

   protected FileEntryParent(FileEntryParentList list, File aFile) {
      File absolute = aFile.getAbsoluteFile();

      name = absolute.getName();
      if (name.length() == 0)
         name = absolute.getPath();
      parent = list.getOrAdd(absolute.getParentFile());
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }

   /**
    * Appends the absolute path, as File.getAbsolutePath gives it.
    */
   protected void appendPath(StringBuffer buffer) {
      if (parent != null) {
         parent.appendPath(buffer);
         if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != File.separatorChar)
            buffer.append(File.separatorChar);
      }
      buffer.append(name);
   }

   public File getFile() {
      StringBuffer buffer = new StringBuffer();
      appendPath(buffer);
      return new File(buffer.toString());
   }

   /**
    * True once the entry was added to the collection itself, not only created as the parent of
    * another entry.
    */
   protected boolean isListed() {
      return listed;
   }

   /**
    * Records the file's length and time; the first call lists the entry.
    * @return true when a listed entry's length or time changed
    */
   protected boolean update(long aLength, long aLastModified) {
      boolean changed = listed && (length != aLength || lastModified != aLastModified);

      listed = true;
      length = aLength;
      lastModified = aLastModified;

      return changed;
   }

   protected boolean isScanned() {
      return scanned;
   }

   protected int getPass() {
      return pass;
   }

   /**
    * The scanner found the file in the given pass.
    */
   protected void markScanned(int aPass) {
      scanned = true;
      pass = aPass;
   }

   protected MetaReference getMetaReference() {
      return metaReference;
   }

   protected void setMetaReference(MetaReference aMetaReference) {
      metaReference = aMetaReference;
   }

   /**
    * Takes the entry out of the list; entries below it keep their link, so their paths stay right.
    */
   protected void detach(FileEntryParentList list) {
      list.remove(this);
   }

   protected void dispose() {
      listed = false;
      metaReference = null;
   }
}
