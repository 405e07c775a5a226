/*
 * One shared logger named at.grid.themis, plus at most one file handler tracked in a static field.
 * addFileHandler swaps that handler for a new one that appends to the day's file in UTF-8 using
 * SimpleFormatter. The date in the name is fixed when addFileHandler runs, so a session past
 * midnight keeps writing the earlier day's file.
 */
package at.grid.themis.ontology;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The application logger of THEMIS and its daily log file (themis_yyyy-MM-dd.log in the log
 * folder of the application data).
 */
public final class ThemisLogger {

	public static final Logger logger = Logger.getLogger("at.grid.themis");

	private static FileHandler fileHandler = null;

	private ThemisLogger() {
	}

	/**
	 * Also writes the log to today's file in the folder, appending to an existing one. A file
	 * handler added before is replaced.
	 */
	public static synchronized void addFileHandler(File folder) {
		// The old handler is removed and closed first, so records are not written twice and its
		// file is let go.
		if (fileHandler != null) {
			logger.removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
		}
		// The date comes from the current clock in the default time zone.
		File f = new File(folder, "themis_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		try {
			// FileHandler reads '%' in the pattern as a placeholder.
			FileHandler fh = new FileHandler(f.getAbsolutePath().replace("%", "%%"), true);
			// The file is always written in UTF-8, whatever the platform default.
			fh.setEncoding("UTF-8");
			fh.setFormatter(new SimpleFormatter());
			logger.addHandler(fh);
			fileHandler = fh;
			logger.info("Log file " + f.getAbsolutePath());
		} catch (IOException | SecurityException e) {
			// A failure is only logged; the logger keeps its other handlers.
			logger.warning("Cannot write log file '" + f.getAbsolutePath() + "': " + e.getLocalizedMessage());
		}
	}

	/**
	 * Logs the exception with its stack trace at SEVERE.
	 */
	public static void showStackTrace(Throwable ex) {
		// The message may be null when the exception has none; the stack trace is still recorded.
		logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
	}
}
