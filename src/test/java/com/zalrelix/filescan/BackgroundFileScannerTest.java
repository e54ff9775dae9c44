/*
 * Tests the background scanner three ways: its main program run as a child JVM over a temporary
 * folder, FileCollection passes reported through a listener, and MetaBankManager storing and
 * loading objects.
 */
package com.zalrelix.filescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackgroundFileScannerTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void programReportsTheFilesOfTheWorkingDirectory() throws Exception {
      File dir = folder.getRoot();
      Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
      new File(dir, "sub").mkdir();
      Files.write(new File(dir, "sub/b.dat").toPath(), "b".getBytes());
      Files.write(new File(dir, ".hidden").toPath(), "h".getBytes());
      // The log sits beside the scanned folder, not inside it, so it is not itself found and
      // counted.
      File log = new File(dir.getParentFile(), dir.getName() + ".log");

      Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), BackgroundFileScanner.class.getName()).directory(dir)
            .redirectErrorStream(true).redirectOutput(log).start();
      String output = "";
      try {
         // Rereads the whole log every 100 ms for up to 20 seconds until the pass completes.
         for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
               && !output.contains("Pass complete"); Thread.sleep(100))
            output = new String(Files.readAllBytes(log.toPath()));
      } finally {
         // The child is killed whether or not the pass was seen, so it never outlives the test.
         process.destroyForcibly();
         log.delete();
      }

      assertTrue(output, output.contains("Found " + new File(dir, "a.txt").getAbsolutePath()));
      assertTrue(output, output.contains("Found " + new File(dir, "sub").getAbsolutePath()));
      assertTrue(output, output.contains("Found " + new File(dir, "sub/b.dat").getAbsolutePath()));
      assertFalse(output, output.contains(".hidden"));
      // Three files: a.txt, the sub folder and sub/b.dat; .hidden is skipped.
      assertTrue(output, output.contains("Pass complete: 3 files"));
   }

   @Test
   public void passDropsScannedFilesNotFoundAgainButKeepsAddedOnes() throws Exception {
      final List events = new ArrayList();
      BackgroundFileListener listener = new BackgroundFileListener() {
         public void scanReset() {}
         public void fileSetStarting(String directory) {}
         public void fileSetEnding(String directory) {}
         public void fileAdded(File file) { events.add("added " + file.getName()); }
         public void fileChanged(File file) { events.add("changed " + file.getName()); }
         public void fileRemoved(File file) { events.add("removed " + file.getName()); }
         public void passComplete(int count) { events.add("count " + count); }
      };
      BackgroundFileScanner scanner = new BackgroundFileScanner(listener, "test");
      FileCollection collection = new FileCollection(scanner);
      File kept = folder.newFile("kept"), gone = folder.newFile("gone"), added = folder.newFile("added");

      collection.beginPass();
      // kept and gone are added with true as the fourth argument, added with false; the second
      // pass removes gone, which was added with true and not added again, but keeps added, leaving
      // a count of 2.
      collection.addFile(kept, null, null, true, null);
      collection.addFile(gone, "meta", null, true, null);
      collection.addFile(added, null, null, false, null);
      collection.endPass();
      // kept grows from empty to six bytes between passes, which the second pass reports as
      // changed.
      Files.write(kept.toPath(), "longer".getBytes());
      collection.beginPass();
      collection.addFile(kept, null, null, true, null);
      collection.endPass();
      scanner.close();

      assertEquals("[added kept, added gone, added added, count 3, changed kept, removed gone, count 2]",
            events.toString());
   }

   @Test
   public void metaBankManagerReadsBackObjectsFromWrittenBanks() throws Exception {
      MetaBankManager manager = new MetaBankManager();
      MetaReference[] references = new MetaReference[200];

      for (int i = 0; i < references.length; i++)
         references[i] = manager.store(Integer.valueOf(i));
      for (int i = references.length - 1; i >= 0; i--)
         assertEquals(Integer.valueOf(i), manager.load(references[i]));
      // The last of 200 objects lands in bank 3, so they span several banks.
      assertEquals(3, references[199].getBankIndex());
      manager.dispose();
   }
}
