/*
 * lockInstance opens or creates the lock file in user.home and tries a non-blocking exclusive lock
 * on its channel. On success the file and lock stay in static fields, and the lock lasts while
 * they stay open. On failure the file is closed and false is returned. Both methods are
 * synchronized, and release drops the lock and resets the fields so that a later lockInstance
 * starts over.
 */
package at.grid.themis.application.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a second THEMIS of the same user from starting, whatever its NetBeans user directory: the
 * running program holds an exclusive lock on a file in the user's home folder until release() is
 * called or the process ends.
 */
public final class SingleInstanceGuard {

	/**
	 * Kept in the home folder rather than in a NetBeans user directory, so all user directories
	 * share it.
	 */
	private static final String LOCK_FILE_NAME = ".themis.lock";

	private static RandomAccessFile lockFile;
	private static FileLock lock;

	private SingleInstanceGuard() {
	}

	/**
	 * Takes the lock. False means another running instance holds it. If the lock file cannot be
	 * created at all, the start is allowed, as no other instance can hold the lock either.
	 */
	public static synchronized boolean lockInstance() {
		// A repeat call while this instance already holds a valid lock succeeds without opening
		// the file again.
		if (lock != null && lock.isValid()) {
			return true;
		}
		File dir = new File(System.getProperty("user.home"));
		File f = new File(dir, LOCK_FILE_NAME);
		RandomAccessFile raf = null;
		try {
			// Makes sure the home folder exists; the result is not checked, and a failure shows up
			// when the file is opened.
			dir.mkdirs();
			raf = new RandomAccessFile(f, "rw");
			FileLock l;
			try {
				// tryLock returns null at once when another process holds the lock, instead of
				// waiting.
				l = raf.getChannel().tryLock();
			} catch (OverlappingFileLockException ex) {
				// held by this JVM through another channel
				l = null;
			}
			if (l == null) {
				// Only this handle is closed and false is returned, so the start is refused.
				raf.close();
				return false;
			}
			// The file must stay open; closing it would drop the lock.
			lockFile = raf;
			lock = l;
			return true;
		} catch (IOException ex) {
			Logger.getLogger(SingleInstanceGuard.class.getName()).log(Level.WARNING,
					"Sperrdatei " + f.getAbsolutePath() + " nicht verfügbar", ex);
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
			// The start is allowed after an I/O error, once the half-opened file has been closed.
			return true;
		}
	}

	/**
	 * Gives the lock up, so that the next start is allowed. The file stays in place: deleting it
	 * would let a starting instance lock a file that a later one no longer sees.
	 */
	public static synchronized void release() {
		try {
			if (lock != null) {
				// The lock is released before its file is closed; the finally block clears both
				// fields even when this fails.
				lock.release();
			}
			if (lockFile != null) {
				lockFile.close();
			}
		} catch (IOException ex) {
			Logger.getLogger(SingleInstanceGuard.class.getName()).log(Level.WARNING, "Sperre nicht freigegeben", ex);
		} finally {
			lock = null;
			lockFile = null;
		}
	}
}
