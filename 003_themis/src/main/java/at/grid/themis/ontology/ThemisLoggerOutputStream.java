package at.grid.themis.ontology;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream that logs each written line at a fixed level, e.g. to send System.err to the
 * application log.
 */
public class ThemisLoggerOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	/** The stream replaced at creation; text written while logging (a handler writing to System.err) goes there. */
	private final PrintStream original = System.err;
	private final ThreadLocal<Boolean> logging = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public ThemisLoggerOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (logging.get()) {
			original.write(b);
			return;
		}
		if (b == '\n') {
			logLine();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	private void logLine() {
		String text = new String(line.toByteArray(), Charset.defaultCharset());
		line.reset();
		if (text.isEmpty()) return;
		logging.set(Boolean.TRUE);
		try {
			logger.log(level, text);
		} finally {
			logging.set(Boolean.FALSE);
		}
	}

	/**
	 * Logs a pending line without line break.
	 */
	@Override
	public synchronized void close() {
		if (line.size() > 0) logLine();
	}
}
