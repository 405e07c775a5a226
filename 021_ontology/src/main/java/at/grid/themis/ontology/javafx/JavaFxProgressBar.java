/*
 * Shows a running task as a label and a progress bar, optionally with a cancel button, and starts
 * that task on a new thread as soon as it is built. The label follows the task's message, and with
 * counting on the bar follows the task's progress. These bindings are made before the thread
 * starts, so no early update is missed. The cancel button and the bar binding can be switched
 * later through the enable and disable methods.
 */
package at.grid.themis.ontology.javafx;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class JavaFxProgressBar extends VBox
	{
		private ProgressBar progressBar;
		private ThemisTask task;
		private final Label     label        = new Label("");
		private final Button    cancelButton = new Button("Abbrechen");

		public JavaFxProgressBar(ThemisTask task, boolean withCancel, boolean withCounter)
		{
			if(task==null)
				throw new IllegalArgumentException("Task argument is null");

			this.task = task;

			this.setSpacing(10);
			this.setPadding(new Insets(10));
			this.setAlignment(Pos.CENTER);

			this.label.setMaxWidth(Double.MAX_VALUE);

			// The no-argument ProgressBar is indeterminate and animates with no fill level, while
			// ProgressBar(0) starts determinate at zero. Without a counter the bar therefore only
			// shows that work is going on.
			this.progressBar = withCounter ? new ProgressBar(0):new ProgressBar();
			this.progressBar.setMaxWidth(Double.MAX_VALUE);
			this.progressBar.setMinHeight(20);

			this.getChildren().addAll(label, progressBar);

			this.cancelButton.setMinWidth(100);
			this.cancelButton.setOnAction(event ->
			                             {
				                             this.cancelButton.setDisable(true);
				                             // The message is posted before cancel because
				                             // ThemisTask.progress ignores messages once the task
				                             // is cancelled. cancel(true) also interrupts the
				                             // worker thread.
				                             this.task.progress("wird abgebrochen ...");
				                             this.task.cancel(true);
			                             });

			this.cancelButton.setDisable(!withCancel);
			this.cancelButton.setVisible(withCancel);
			if(withCancel)
				this.getChildren().add(this.cancelButton);

			this.progressBar.progressProperty().unbind();
			this.label.textProperty().unbind();

			if(withCounter)
				this.progressBar.progressProperty().bind(this.task.progressProperty());

			this.label.textProperty().bind(this.task.messageProperty());

			// Construction itself starts the task, and each new instance starts its own thread.
			new Thread(this.task).start();
		}

		public Button getCancelButton()
		{
			return this.cancelButton;
		}

		public void disableCancel()
		{
			this.cancelButton.setDisable(true);
			this.cancelButton.setVisible(false);
			// The button is removed only when present, and enableCancel adds it only when absent,
			// so repeated calls never duplicate it.
			if(this.getChildren().contains(this.cancelButton))
				this.getChildren().remove(this.cancelButton);
		}

		public void enableCancel()
		{
			this.cancelButton.setDisable(false);
			this.cancelButton.setVisible(true);
			if(!this.getChildren().contains(this.cancelButton))
				this.getChildren().add(this.cancelButton);
		}

		public ProgressBar getProgressBar()
		{
			return progressBar;
		}

		public void enableCounter()
		{
			// Binding a bar that was created without a counter turns it from indeterminate into
			// one that follows the task's progress.
			this.progressBar.progressProperty().bind(this.task.progressProperty());
		}

		/**
		 * Reports whether the button is enabled; disableCancel and a click on the button both
		 * disable it.
		 */
		public boolean hasCancel() { return !this.cancelButton.isDisabled(); }
		public boolean hasCounter() { return this.progressBar!=null; }
	}
