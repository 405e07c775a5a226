/*
 * Measures wall-clock milliseconds between start(), named checkpoints and stop(), logging at FINE
 * level. Each checkpoint stores its timestamp and message and can log its offset from start right
 * away. The first stop() after start() logs a summary that names the calling method and gives each
 * checkpoint's gap from the previous one, plus the total. Calls chain because every public step
 * returns this.
 */
package at.grid.themis.ontology.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import javafx.util.Pair;

public class PerformanceTracker
{
    private Logger logger;
    /**
     * -1 marks not yet started or stopped; start() only sets the time once, so repeated calls keep
     * the first time.
     */
    private Long start = -1L;
    private Long stop = -1L;
    private final ArrayList<Pair<Long, String>> checkpoints = new ArrayList<>();


    public PerformanceTracker()
    {
        this(Logger.getAnonymousLogger());
    }


    public PerformanceTracker(Logger logger)
    {
        this.logger = logger;
    }


    public PerformanceTracker start()
    {
        if (start < 0) {
            start = System.currentTimeMillis();
        }
        return this;
    }


    public PerformanceTracker stop()
    {
        return stop(false);
    }


    public PerformanceTracker stop(boolean silent)
    {
        // only stop once and only when started
        if (start >= 0 && stop <= 0) {
            stop = System.currentTimeMillis();
            if (!silent) {
                logSummary();
            }
            return this;
        }
        return this;
    }


    public PerformanceTracker checkpoint(String message)
    {
        return checkpoint(message, false);
    }


    public PerformanceTracker checkpoint(String message, boolean silent)
    {
        Long current = System.currentTimeMillis();
        checkpoints.add(new Pair(current, message));
        if (!silent) {
            // Before start() the raw epoch milliseconds are logged instead of an offset.
            Long time = (start > -1) ? current - start : current;
            log(time, message);
        }
        return this;
    }


    private void logSummary()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("Start: ").append(getCallerMethodName()).append("(...)\n");
        int counter = 1;
        Long previousTime = start;
        for (Pair<Long, String> checkpoint : checkpoints) {
            sb.append(" Checkpoint #").append(counter).append(": ");
            // Gaps chain from start: checkpoints at 100 and 250 ms after start log 100 and 150.
            sb.append(checkpoint.getKey().longValue() - previousTime.longValue());
            sb.append(" ms - ");
            sb.append(checkpoint.getValue());
            sb.append("\n");
            previousTime = checkpoint.getKey();
            counter++;
        }
        sb.append("Stop: ");
        sb.append(stop - start);
        sb.append(" ms\n");

        logger.fine("PERFORMANCE: " + sb.toString());
    }


    private void log(Long time, String message)
    {
        logger.fine("PERFORMANCE: " + message + " (" + time.toString() + " ms)");
    }


    private String getCallerMethodName()
    {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : elements) {
            final String className = element.getClassName().toLowerCase();
            // The first frames come from java.lang.Thread and this class, so the first other class
            // is the caller; a caller class whose name contains "thread" is skipped too.
            if (!className.contains("performancetracker") && !className.contains("thread")) {
                return element.getClassName() + "." + element.getMethodName();
            }
        }
        return "<undefined>";
    }


    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }
}
