package at.grid.cms.observer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Observes a files directory to identify new files and to inform
 * the registered listener (threaded).
 *
 */
public class FolderObserver extends Thread {

  /**
   * Shared by all observers; each constructor call takes the current value and advances it, so the
   * first observer created is #1, the next #2.
   */
  private static int COUNTER = 1; // Observer ID Counter

  private int observerID = 1; // number of this observer # -for log output
  private File folder; // the folder to observe
  private boolean running = false; // pause-variable for thread
  private boolean terminated = false; // flag set if thread is terminated
  private ArrayList<String> filenames = new ArrayList<>(); // files at start time
  private ArrayList<String> newfilenames = new ArrayList<>(); // new filenames
  public boolean newfiles = false; // new files detected?

  private FolderListener listener; // listener for new files
  private Logger logger = null; // the logger

  /**
   * Create a new FolderObserver with logger
   *
   * @param l Logger
   * @param f File to observe
   */
  public FolderObserver(Logger l, File f) {
    logger = l;
    observerID = COUNTER++;
    initialise(f);
  }

  /**
   * Create a new observer without logging
   *
   * @param f File to observe
   */
  public FolderObserver(File f) {
    this(null, f);
  }

  /**
   * Create a new observer for folder name
   *
   * @param fn name of the folder to observe
   */
  public FolderObserver(String fn) {
    this(null, new File(fn));
  }

  /**
   * Initialize folder observer
   *
   * @param f the folder
   */
  private void initialise(File f) {
    // folder is not running!
    running = false;
    folder = f;

    // store current filenames and reset newfilenames
    filenames.clear();
    newfilenames.clear();

    // initial is no new file available
    newfiles = false;

    // if folder does not exist, create it
    if (folder == null || (folder.exists() && !folder.isDirectory())) {
      // A path that exists as a regular file is rejected before mkdirs; a missing folder,
      // including missing parents, is created.
      throw new IllegalArgumentException("The defined folder '" + f.getAbsolutePath() + "' is a file");
    }
    folder.mkdirs();
  }

  /**
   * Set the folder
   *
   * @param folder the folder
   */
  public void setFolder(File folder) {
    this.folder = folder;
  }

  /**
   * Get folder
   *
   * @return folder (File)
   */
  public File getFolder() {
    return folder;
  }

  /**
   * Sets the running state of the observer
   *
   * @param r if false, the observer stops
   */
  public void setRunning(boolean r) {
    running = r;
  }

  /**
   * Stops this observer
   */
  public void stopRunning() {
    // Takes effect at the next loop check, so the thread can keep running for up to one more
    // second.
    running = false;
  }

  /**
   * Check if observer still running
   *
   * @return true if running
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * Check if observer is already terminated
   *
   * @return true if terminated
   */
  public boolean isTerminated() {
    return terminated;
  }

  /**
   * Check if observer has detected new files
   *
   * @return true, if there are new files
   */
  public boolean hasNewfiles() {
    return newfiles;
  }

  /**
   * Get List of filenames
   *
   * @return List(String)
   */
  public synchronized ArrayList<String> getFilenames() {
    // Reading the list counts as acknowledging it and clears the flag. The live list is returned,
    // so later scans keep appending to it.
    newfiles = false;
    return filenames;
  }

  /**
   * Register the listener (replaces a previously registered one)
   *
   * @param l the listener
   */
  public synchronized void registerListener(FolderListener l) {
    listener = l;
  }

  /**
   * Unregister the listener. If none is assigned, the folder is not searched
   * for new files.
   */
  public synchronized void unregisterListener() {
    listener = null;
  }

  /**
   * Number of files in the folder.
   *
   * @return number of files
   */
  public int getNumberOfFiles() {
    return filenames.size();
  }

  /**
   * Run folder observer thread. Each 1 second check the folder and inform
   * the listener if there are new files
   */
  public void run() {

    // Files present when the thread starts form the baseline and are never reported. list() gives
    // null if the path is not a readable directory; that is treated as an empty folder.
    String[] fns = folder.list();
    if (fns == null) {
      fns = new String[0];
    }
    // New list objects replace the old ones, so a list obtained before start() no longer follows
    // this observer.
    filenames = new ArrayList<>();
    filenames.addAll(Arrays.asList(fns));
    newfilenames = new ArrayList<>();

    running = true;
    newfiles = false; // no new files
    if (logger != null) {
      logger.info("FolderObserver #" + observerID + " THREAD '" + folder.getAbsolutePath() + "' started (" + filenames.size() + " files) ...");
    }
    // Observer loop
    while (running) {
      // read new files
      try {
        // Polls once per second; an interrupt during the sleep ends the loop and the thread.
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        running = false;
        break;
      }
      // Only search folders if we have listener!
      if (listener != null) {
        fns = folder.list();
        if (fns == null) {
          fns = new String[0];
        }

        // Find new files
        for (String fn : fns) {
          // New file?
          if (!filenames.contains(fn)) {
            newfilenames.add(fn);
            newfiles = true;
          }
        }
        // Inform listener for new files
        if (logger != null) {
          logger.finer("FolderObserver #" + observerID + " found " + newfilenames.size() + " new files in '" + folder.getAbsolutePath() + "' with previously " + filenames.size() + " files ...");
        }
        if (newfilenames.size() > 0) {
          if (listener != null) {
            // The listener gets the same list object that is cleared right after the call; it has
            // to copy entries it wants to keep.
            listener.onNewFiles(this, newfilenames);
          }

          // Store all current files in filenames and remove new filenames
          filenames.addAll(newfilenames);
          newfilenames.clear();
        }
      }
    }
    // THREAD Stopped
    if (logger != null) {
      logger.info("FolderObserver #" + observerID + " THREAD '" + folder.getAbsolutePath() + "' stopped!");
    }
    // Set only after the loop has ended and the stop message is logged.
    terminated = true;
  }

}
