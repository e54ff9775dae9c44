/*
 * Walks the directories named by a list of filters on its own low-priority daemon thread, and
 * hands matching files to a FileCollection one step at a time. The run loop holds the scanner's
 * monitor the whole time and gives it up only inside wait, which is how pause, play, close and
 * filter changes get in between steps. Each step reads from the FileSet on top of a stack of
 * directory listings, and recursive filters push subdirectories, so the walk is depth-first while
 * filters are tried in a wrapping cycle. The collection's beginPass and endPass bracket a full
 * cycle, and a finished cycle earns the longer pass delay.
 */
package com.zalrelix.filescan;

import java.io.File;
import java.util.ArrayList;

public final class BackgroundFileScanner extends Thread {
   private static final long MIN_DELAY = 10;
   private static final long DEFAULT_FILE_DELAY = 80;
   private static final long DEFAULT_PASS_DELAY = 20000; // 20 seconds between passes through the matching files.
   private static final int MIN_REPEAT_COUNT = 1;
   private BackgroundFileListener listener;
   private long fileDelay = DEFAULT_FILE_DELAY;
   private long passDelay = DEFAULT_PASS_DELAY;
   private int repeatCount = MIN_REPEAT_COUNT;

   private ArrayList filters = new ArrayList();
   private boolean paused = false;
   private boolean closed = false;
   /**
    * Set by add and remove and consumed at the top of the next run iteration, so any filter change
    * restarts the walk from filter 0.
    */
   private boolean filtersChanged = false;
   private int filterIndex = 0;
   /**
    * filterIndex just past the first filter whose directory listed in the current cycle, or -1
    * when none has yet; a step that sees filterIndex equal to it is back at the start of the
    * cycle.
    */
   private int firstMatchIndex = -1;
   /**
    * Used as a stack: the last element is the listing being read, and earlier ones are its parent
    * directories.
    */
   private ArrayList fileSets = new ArrayList();
   private FileCollection fileCollection = new FileCollection(this);
   /**
    * True between a beginPass and its endPass, so finishScan knows whether it must open a pass
    * before closing one.
    */
   private boolean collectionOpen = false;
   private boolean processHidden = false;
   private static ThreadGroup threadGroup = null;
   private FileScannerAPI api = new FileScannerAPI(fileCollection);
   private MetaBankManager metaBankManager = new MetaBankManager();

   public BackgroundFileScanner(BackgroundFileListener aListener, String name) {
      super(threadGroup, name);

      // Being a daemon, the scanner does not keep the JVM alive on its own.
      setDaemon(true);
      setPriority(MIN_PRIORITY);
      listener = aListener;
   }

   protected MetaBankManager getMetaBankManager() {
      return metaBankManager;
   }

   /**
    * The first non-null group wins, and it only affects scanners built after the call because the
    * constructor passes it to Thread; while it is null, Thread picks the group.
    */
   public static void setThreadGroup(ThreadGroup aThreadGroup) {
      if (threadGroup == null)
         threadGroup = aThreadGroup;
   }

   public FileScannerAPI getAPI() {
      return api;
   }

   public void setProcessHidden(boolean value) {
      processHidden = value;
   }

   public boolean getProcessHidden() {
      return processHidden;
   }

   public void setDelayBetweenFiles(long aDelay) {
      fileDelay = Math.max(aDelay, MIN_DELAY);
   }

   public void setProcessRepeatCount(int aRepeatCount) {
      // Clamps to 1..100, so 0 becomes 1 and 250 becomes 100.
      aRepeatCount = Math.max(aRepeatCount, MIN_REPEAT_COUNT);
      repeatCount = Math.min(aRepeatCount, 100);
   }

   public long getDelayBetweenFiles() {
      return fileDelay;
   }

   public void setDelayBetweenPasses(long aDelay) {
      passDelay = Math.max(aDelay, MIN_DELAY);
   }

   public long getDelayBetweenPasses() {
      return passDelay;
   }

   public void addFileFilter(BackgroundFilter filter) {
      // A filter that is already present is ignored; this check is made before taking the lock.
      if (filters.contains(filter))
         return;

      synchronized (this) {
         filters.add(filter);
         filtersChanged = true;
      }
   }

   protected ArrayList getFilters() {
      return filters;
   }

   public void removeFileFilter(BackgroundFilter filter) {
      synchronized (this) {
         if (filters.remove(filter))
            filtersChanged = true;
      }
   }

   @Override
   public void start() {
      super.start();
   }

   public void pause() {
      if (!closed)
         if (!paused)
            synchronized (this) {
               paused = true;
               notifyAll();
            }
   }   

   public void play() {
      if (!closed)
         if (paused)
            synchronized (this) {
               paused = false;
               notifyAll();
            }
   }   

   public void close() {
      synchronized (this) {
         closed = true;
         metaBankManager.dispose();
         notifyAll();
      }
   }

   public boolean isClosed() {
      return closed;
   }

   protected BackgroundFileListener getListener() {
      return listener;
   }

   /**
    * Drops the partly read listings and starts again at filter 0; collectionOpen is left as it is.
    */
   private void resetScanIfChanged() {
      if (filtersChanged) {
         fileSets.clear();
         filterIndex = 0;
         filtersChanged = false;
         if (getListener() != null)
            getListener().scanReset();
      }
   }

   /**
    * Lists aFile through a FileFilter built from the patterns and pushes the result as a new
    * FileSet; a null listing or any Throwable gives false, and nothing is pushed.
    */
   protected boolean addFileSet(ArrayList aFileSets, File aFile, String[] filters, boolean recursive) {
      boolean result = true;

      try {
         FileFilter iFilter = new FileFilter();
         iFilter.configure(filters, recursive);
         File[] files = aFile.listFiles(iFilter);
         if (files == null)
            result = false;
         else
            aFileSets.add(new FileSet(aFile, files));
      } catch (Throwable t) {
         t.printStackTrace();
         result = false;
      }

      return result;
   }

   /**
    * Tries filters from filterIndex onward, wrapping to 0, until one directory lists. With filters
    * A, B, C at index 0, where A fails and B lists, filterIndex ends at 2 and firstMatchIndex
    * becomes 2.
    */
   private boolean pushNextFilter() {
      if (filters.isEmpty())
         return false;

      int newFilter = -1;
      BackgroundFilter iBackgroundFilter;

      for (;;) {
         if (filterIndex >= filters.size())
            filterIndex = 0;
         if (filterIndex == 0)
            firstMatchIndex = -1;
			
         int index = filterIndex;

         // newFilter remembers where the search began, so coming round to it again means no filter
         // listed and the search gives up.
         if (newFilter < 0)
            newFilter = index;
         else if (newFilter == index)
            return false;

         // filterIndex is advanced here, which is why the current filter is read elsewhere as
         // filterIndex - 1.
         iBackgroundFilter = (BackgroundFilter) filters.get(filterIndex++);
         if (addFileSet(fileSets, new File(iBackgroundFilter.getPath()), iBackgroundFilter.getFilter(), iBackgroundFilter.isRecursive()))
            break;
      }

      if (firstMatchIndex < 0)
         firstMatchIndex = filterIndex;

      return true;
   }

   private boolean isFilterCycleComplete() {
      return (filterIndex == firstMatchIndex);
   }   

   protected void addIncludedParents(BackgroundFilter iBackgroundFilter) {
      if (iBackgroundFilter.getIncludePath() == 0)
         return;

      File[] files = new File[256];
      int index = 0;
      File directory = new File(iBackgroundFilter.getPath());

      // Collects the directory and then each ancestor, so files[0] is the filter's own directory
      // and files[index - 1] is the root.
      do {
         files[index++] = directory;
         directory = directory.getParentFile();            
      } while (directory != null);

      // Mode 1 adds only the filter's own directory; any other mode adds the whole chain from the root down.
      if (iBackgroundFilter.getIncludePath() == 1)
         getAPI().add(files[0], null, null);
      else
         for (int i = index - 1; i >= 0; i--)
            getAPI().add(files[i], null, null);
   }

   /**
    * Opens a pass first if none is open, so each endPass has a matching beginPass; returning true
    * tells run to use the pass delay.
    */
   private boolean finishScan() {
      if (!collectionOpen)
         fileCollection.beginPass();

      collectionOpen = false;
      fileCollection.endPass();

      return true;
   }

   /**
    * Handles at most one visible file per call; an exhausted set or a skipped hidden file recurses
    * within the same call, and true means a pass has just ended.
    */
   private boolean scanStep() {
      if (closed)
         return false; // For safety, we will first test this again.

      if (fileSets.isEmpty()) {
         int oldFilterIndex = filterIndex;

         // When no filter lists at all, a pass is closed only if none matched during this cycle.
         if (!pushNextFilter())
            return (firstMatchIndex < 0 && finishScan());
         // The index wrapping back while a pass is open means the cycle has gone through every
         // filter.
         if (filterIndex <= oldFilterIndex && collectionOpen)
            return finishScan();
      }

      FileSet tFileSet = (FileSet) fileSets.get(fileSets.size() - 1);

      // A pass opens only when the bottom set is unread and the cycle is back at its first
      // matching filter.
      if (tFileSet.equals(fileSets.get(0)) && isFilterCycleComplete() && tFileSet.getPosition() == 0) { 
         collectionOpen = true;
         fileCollection.beginPass();
      }
			
      if (tFileSet.getPosition() == 0) {
         if (listener != null)
            listener.fileSetStarting(tFileSet.getDirectory().getAbsolutePath());
			
         // Runs whenever any set starts, nested subdirectory sets included, using the filter that
         // pushed the bottom set.
         addIncludedParents((BackgroundFilter) filters.get(filterIndex - 1));
      }

      File tFile = tFileSet.nextFile();			

      if (tFile == null) {
         if (listener != null)
            listener.fileSetEnding(tFileSet.getDirectory().getAbsolutePath());

         // Once the stack is empty, a remaining filter is pushed by the recursive call; otherwise
         // the cycle and the pass end.
         fileSets.remove(tFileSet);
         tFileSet.dispose();
         if (fileSets.isEmpty())
            if (filterIndex < filters.size())
               return scanStep();
            else
               return finishScan();  // done with current filter list.
         else
            return scanStep();
      } else {
         if (tFile.isHidden() && !processHidden)
            return scanStep();
		
         fileCollection.addFile(tFile, null, null, true, null);

         // A directory is added to the collection and, under a recursive filter, also pushed, so
         // the next step descends into it.
         if (tFile.isDirectory()) {
            BackgroundFilter iFilter = (BackgroundFilter) filters.get(filterIndex - 1);
            if (iFilter.isRecursive())
               addFileSet(fileSets, tFile, iFilter.getFilter(), iFilter.isRecursive());
         }
      }
		
      return false;
   }

   private void waitWhilePaused() {
      // Blocks while paused, until play or close wakes it.
      while (paused && !closed)
         try {
            // wait releases the scanner's monitor, which is what lets pause, play and close run;
            // an interrupt is ignored and the loop checks again.
            wait();
		}
		catch (InterruptedException e) {
		}
   }

   /**
    * Waits on the monitor so that close wakes it early, and measures the time left from the start.
    * With 20000 ms and a wake after 5000 ms, it waits 15000 ms more, unless closed.
    */
   protected void sleepFor(long sleepTime) {
      if (sleepTime < 0)
         return;

      long firstTimestamp = System.currentTimeMillis();
      long elapsed = sleepTime;

      while(!closed && elapsed > 0) {
         try {
            wait(elapsed);
         }
         catch (InterruptedException e) {
         }
         elapsed = sleepTime - (System.currentTimeMillis() - firstTimestamp);
      }
   }

   @Override
   public void run() {
      synchronized (this) {
         while (!closed) {
            waitWhilePaused();

            if (!closed)
               resetScanIfChanged();

            // A completed pass waits the longer pass delay, otherwise the per-file delay.
            boolean doPause = false;
            // Only the last step's result counts: with repeatCount 3, a pass that ends on step 2
            // still gets the file delay if step 3 returns false.
            for (int i = 0; i < repeatCount; i++)
               doPause = scanStep();
            sleepFor(doPause ? passDelay : fileDelay);
         }
      }

      // Reached only after close; the listener is dropped so that no further callbacks are made.
      fileCollection.dispose();
      listener = null;
   }

   /**
    * Starts the test thread, then parks the main thread by waiting on its own Thread object; a
    * Throwable is printed and main returns.
    */
   public static void main(String[] args) {
      new FileScannerTest().start();
      synchronized (Thread.currentThread()) {
         try {
            Thread.currentThread().wait();
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
    }
}
