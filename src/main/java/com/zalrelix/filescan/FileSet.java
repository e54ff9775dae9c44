package com.zalrelix.filescan;

import java.io.File;

/**
 * The listing of one folder, read one file at a time.
 */
public final class FileSet {
   private File directory;
   private File[] files;
   private int position = 0;

   public FileSet(File aDirectory, File[] aFiles) {
      directory = aDirectory;
      files = aFiles;
   }

   public File getDirectory() {
      return directory;
   }

   /**
    * @return how many files were read so far
    */
   public int getPosition() {
      return position;
   }

   /**
    * @return the next file, or null once all were read
    */
   public File nextFile() {
      if (files == null || position >= files.length)
         return null;

      return files[position++];
   }

   public void dispose() {
      files = null;
   }
}
