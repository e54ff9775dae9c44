package com.zalrelix.filescan;

import java.util.Arrays;

/**
 * What to scan: a folder, the name patterns of the files to take from it, whether to go into its
 * subfolders, and which of its parent folders to add to the collection too (includePath 0: none,
 * 1: the folder itself, any other value: the folder and all its parents up to the root).
 */
public final class BackgroundFilter {
   private String path;
   private String[] filter;
   private boolean recursive;
   private int includePath;

   /**
    * @param filter name patterns with * and ?, such as "*.mp3"; null takes every file
    */
   public BackgroundFilter(String path, String[] filter, boolean recursive, int includePath) {
      this.path = path;
      this.filter = filter;
      this.recursive = recursive;
      this.includePath = includePath;
   }

   public String getPath() {
      return path;
   }

   public String[] getFilter() {
      return filter;
   }

   public boolean isRecursive() {
      return recursive;
   }

   public int getIncludePath() {
      return includePath;
   }

   /**
    * Two filters with the same settings are equal, so a scanner takes each only once.
    */
   @Override
   public boolean equals(Object object) {
      if (!(object instanceof BackgroundFilter))
         return false;

      BackgroundFilter other = (BackgroundFilter) object;
      return path.equals(other.path) && Arrays.equals(filter, other.filter) && recursive == other.recursive
            && includePath == other.includePath;
   }

   @Override
   public int hashCode() {
      return path.hashCode();
   }
}
