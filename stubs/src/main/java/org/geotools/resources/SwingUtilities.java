// Stand-in for org.geotools.resources.SwingUtilities (geotools gt-main 2.7.5, not served by any registry).
package org.geotools.resources;

import java.lang.reflect.InvocationTargetException;

/**
 * Swing helpers without checked exceptions.
 */
public final class SwingUtilities {

	private SwingUtilities() {
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it; on that thread it runs at once.
	 * An exception of the task is thrown again here (a checked one wrapped).
	 */
	public static void invokeAndWait(Runnable task) {
		if (java.awt.EventQueue.isDispatchThread()) {
			task.run();
			return;
		}
		try {
			java.awt.EventQueue.invokeAndWait(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}
}
