package com.zalrelix.filescan;

import java.io.File;

/**
 * Told what a BackgroundFileScanner finds. Calls come on the scanner's thread.
 */
public interface BackgroundFileListener {
   /** The filters changed; the scan starts again from the first filter. */
   public void scanReset();

   public void fileSetStarting(String directory);

   public void fileSetEnding(String directory);

   /** A file or folder new to the collection. */
   public void fileAdded(File file);

   /** A known file whose length or modification time changed. */
   public void fileChanged(File file);

   /** A scanned file that a whole pass did not find again. */
   public void fileRemoved(File file);

   /** A pass ended; count is the number of entries the collection now holds. */
   public void passComplete(int count);
}
