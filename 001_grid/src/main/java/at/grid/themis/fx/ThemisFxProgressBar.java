package at.grid.themis.fx;

import at.grid.themis.ontology.task.ThemisTask;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * GUI Element to represent a ThemisTask. Information is automatically updated
 * from the Task. On creation, the Task is started (it is immediately
 * executed). The Task can be cancelled with the optional cancel button.
 * 
 */
public class ThemisFxProgressBar extends VBox {

	/** The progress bar */
	private ProgressBar progressBar;
	/** Task to execute */
	@SuppressWarnings("rawtypes")
	private ThemisTask task;
	/** Human readable description of the current activity */
	private final Label label = new Label("");
	/** Cancel */
	private final Button cancelButton = new Button("Abbrechen");

	/**
	 * Create a new status bar for the given task. The optional cancel button
	 * and progress counter can be disabled.
	 * 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ThemisFxProgressBar(final ThemisTask task, boolean withCancel, boolean withCounter) {
		super();
		if (task == null) {
			throw new IllegalArgumentException("Task argument is null");
		}
		this.task = task;
		
		setSpacing(10);
		setPadding(new Insets(10));
		setAlignment(Pos.CENTER);

		label.setMaxWidth(Double.MAX_VALUE);

		// A ProgressBar with no argument is indeterminate. Starting at 0 lets it follow the task's
		// progress.
		progressBar = withCounter ? new ProgressBar(0) : new ProgressBar();
		progressBar.setMaxWidth(Double.MAX_VALUE);
		progressBar.setMinHeight(20);

		getChildren().addAll(label, progressBar);

		cancelButton.setMinWidth(100);
		// Disabling first keeps a second click from repeating the cancel.
		cancelButton.setOnAction(event -> {
			cancelButton.setDisable(true);
			task.progress("wird abgebrochen ...");
			task.cancel(true);
		});
		// Without cancel the button is also disabled, which makes hasCancel() false.
		cancelButton.setDisable(!withCancel);
		cancelButton.setVisible(withCancel);
		if (withCancel) {
			getChildren().add(cancelButton);
		}
		
		progressBar.progressProperty().unbind();
		label.textProperty().unbind();
		
		// Without a counter the progress bar stays indeterminate
		if (withCounter) {
			progressBar.progressProperty().bind(this.task.progressProperty());
		}

		// Message-Status on the Label is also only for the user
		label.textProperty().bind(this.task.messageProperty());

		// This is the actual thread to run the Task (start method starts a thread)
		Thread th = new Thread(this.task);
		// The task starts as soon as the bar is built; the caller must not start it again.
		th.start();
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public void disableCancel() {
		cancelButton.setDisable(true);
		cancelButton.setVisible(false);
		if (getChildren().contains(cancelButton)) {
			getChildren().remove(cancelButton);
		}
	}

	public void enableCancel() {
		cancelButton.setDisable(false);
		cancelButton.setVisible(true);
		// Re-added at the end, below the bar.
		if (!getChildren().contains(cancelButton)) {
			getChildren().add(cancelButton);
		}
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void enableCounter() {
		progressBar.progressProperty().bind(task.progressProperty());
	}

	public boolean hasCancel() {
		// True only while the button is enabled. After a cancel click or disableCancel() it is
		// false.
		return !cancelButton.isDisabled();
	}

	public boolean hasCounter() {
		return progressBar != null;
	}

}
