package com.zalrelix.filescan;

import java.io.File;
import java.io.Serializable;

/**
 * What users of a BackgroundFileScanner may do with its collection.
 */
public final class FileScannerAPI {
   private FileCollection collection;

   public FileScannerAPI(FileCollection aCollection) {
      collection = aCollection;
   }

   /**
    * Adds a file the scanner need not find; passes do not drop it. Its listener is the scanner's.
    * @param metaData kept with the file, or null
    * @param metaReference data stored before, attached when metaData is null; or null
    */
   public void add(File aFile, Serializable metaData, MetaReference metaReference) {
      collection.addFile(aFile, metaData, metaReference, false, null);
   }
}
