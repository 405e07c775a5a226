package at.grid.themis.application.javafx;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Helpers for Swing code that has to run something on the JavaFX application thread.
 */
public final class FXUtilities {

	private FXUtilities() {
	}

	/**
	 * Runs the action on the JavaFX application thread and blocks until it has finished. The
	 * JavaFX toolkit must already be running. An exception thrown by the action is passed on as
	 * the cause of an ExecutionException.
	 */
	public static void runAndWait(Runnable action) throws InterruptedException, ExecutionException {
		FutureTask<Void> task = new FutureTask<>(action, null);
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		task.get();
	}
}
