package com.zalrelix.filescan;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The files a BackgroundFileScanner found, with their stored meta data. Each pass through the
 * filters stamps the files it finds; at the end of the pass the scanned files it did not find are
 * dropped. Files added through FileScannerAPI are not scanned and stay.
 */
public final class FileCollection {
   private BackgroundFileScanner scanner;
   private FileEntryParentList entryList = new FileEntryParentList();
   private ArrayList entries = new ArrayList();
   private int pass = 0;

   public FileCollection(BackgroundFileScanner aScanner) {
      scanner = aScanner;
   }

   protected synchronized void beginPass() {
      pass++;
   }

   protected synchronized void endPass() {
      BackgroundFileListener listener = scanner.getListener();

      for (int i = entries.size() - 1; i >= 0; i--) {
         FileEntryParent entry = (FileEntryParent) entries.get(i);

         if (entry.isScanned() && entry.getPass() != pass) {
            File file = entry.getFile();

            entries.remove(i);
            entryList.unlinkEntry(entry);
            entryList.disposeEntry(entry);
            if (listener != null)
               listener.fileRemoved(file);
         }
      }

      if (listener != null)
         listener.passComplete(entries.size());
   }

   /**
    * Adds aFile, or notes a change of its length or time when it is known.
    * @param metaData stored with the entry (in the scanner's meta bank), or null
    * @param metaReference data stored before, attached when metaData is null; or null
    * @param scanned true when the scanner found the file in the current pass
    * @param aListener told of the change instead of the scanner's listener, or null
    */
   protected synchronized void addFile(File aFile, Serializable metaData, MetaReference metaReference,
         boolean scanned, BackgroundFileListener aListener) {
      FileEntryParent entry = entryList.getOrAdd(aFile);

      if (entry == null)
         return;
      if (aListener == null)
         aListener = scanner.getListener();
      if (scanned)
         entry.markScanned(pass);

      if (metaData != null) {
         try {
            metaReference = scanner.getMetaBankManager().store(metaData);
         }
         catch (IOException e) {
            metaReference = null;
         }
      }
      if (metaReference != null)
         entry.setMetaReference(metaReference);

      boolean known = entry.isListed();
      boolean changed = entry.update(aFile.length(), aFile.lastModified());

      if (!known)
         entries.add(entry);
      if (aListener != null) {
         if (!known)
            aListener.fileAdded(aFile);
         else if (changed)
            aListener.fileChanged(aFile);
      }
   }

   protected synchronized void dispose() {
      for (int i = 0; i < entries.size(); i++)
         entryList.disposeEntry((FileEntryParent) entries.get(i));
      entries.clear();
   }
}
