/*
 * Runs a BackgroundFileScanner with this object as its own listener; each listener callback just
 * prints one line to standard output.
 */
package com.zalrelix.filescan;

import java.io.File;

/**
 * The scanner as a program of its own (BackgroundFileScanner.main): scans the working directory
 * and its subfolders and prints what it finds, again every pass.
 */
public final class FileScannerTest extends Thread implements BackgroundFileListener {
   public FileScannerTest() {
      super("File Scanner Test");
   }

   @Override
   public void run() {
      BackgroundFileScanner scanner = new BackgroundFileScanner(this, "Background File Scanner");

      // The empty path resolves to the working directory. A null pattern list takes every file,
      // true goes into subfolders, and includePath 0 adds none of the parent folders.
      scanner.addFileFilter(new BackgroundFilter(new File("").getAbsolutePath(), null, true, 0));
      scanner.start();
   }

   public void scanReset() {
      System.out.println("Scan reset");
   }

   public void fileSetStarting(String directory) {
      System.out.println("Scanning " + directory);
   }

   public void fileSetEnding(String directory) {
      System.out.println("Scanned " + directory);
   }

   public void fileAdded(File file) {
      System.out.println("Found " + file.getPath());
   }

   public void fileChanged(File file) {
      System.out.println("Changed " + file.getPath());
   }

   /**
    * Reported only once a whole pass ends without finding the file again.
    */
   public void fileRemoved(File file) {
      System.out.println("Removed " + file.getPath());
   }

   public void passComplete(int count) {
      // The count is every entry the collection holds, which may include folders.
      System.out.println("Pass complete: " + count + " files");
   }
}
