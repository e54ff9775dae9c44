package com.zalrelix.filescan;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Picks the entries of a folder listing: files whose names match one of the patterns (* for any
 * text, ? for one character, case ignored; no pattern takes every file), and folders when the scan
 * is recursive.
 */
public final class FileFilter implements java.io.FileFilter {
   private Pattern[] patterns = null;
   private boolean recursive = false;

   public void configure(String[] filters, boolean aRecursive) {
      recursive = aRecursive;
      patterns = null;
      if (filters == null || filters.length == 0)
         return;

      patterns = new Pattern[filters.length];
      for (int i = 0; i < filters.length; i++) {
         StringBuffer regex = new StringBuffer();
         String filter = filters[i];

         for (int j = 0; j < filter.length(); j++) {
            char c = filter.charAt(j);
            if (c == '*')
               regex.append(".*");
            else if (c == '?')
               regex.append('.');
            else
               regex.append(Pattern.quote(String.valueOf(c)));
         }
         patterns[i] = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
      }
   }

   public boolean accept(File aFile) {
      if (aFile.isDirectory())
         return recursive;
      if (patterns == null)
         return true;

      for (int i = 0; i < patterns.length; i++)
         if (patterns[i].matcher(aFile.getName()).matches())
            return true;

      return false;
   }
}
