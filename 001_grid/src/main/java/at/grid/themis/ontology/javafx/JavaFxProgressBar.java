/*
 * Shows a background Task's message in a label and, if asked, its progress in a bar, with an
 * optional cancel button. The constructor binds the controls to the task's properties and then
 * starts the task on a new thread, so building the panel is what runs the work. The cancel button
 * is always created and can later be put into or taken out of the layout.
 */
package at.grid.themis.ontology.javafx;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class JavaFxProgressBar extends VBox {

    private ProgressBar progressBar;
    private final Label label = new Label("");
    private final Button cancelButton = new Button("Cancel");
    /**
     * Kept so that enableCounter can bind to it later.
     */
    private Task task;

    public JavaFxProgressBar(Task task, boolean withCancel, boolean withCounter) {
        if (task == null) {
            throw new IllegalArgumentException("Task argument is null");
        } else {
            this.task = task;
        }
        setSpacing(10);
        setPadding(new Insets(10));
        setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        // The no-argument bar is indeterminate. Once bound, the bar follows the task's progress,
        // which a Task keeps at -1 (indeterminate) until updateProgress is first called.
        progressBar = withCounter ? new ProgressBar(0) : new ProgressBar();
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setMinHeight(20);
        this.getChildren().addAll(label, progressBar);
        cancelButton.setMinWidth(100);
        // cancel(true) also interrupts the worker thread, and the button disables itself so it
        // sends the request only once.
        cancelButton.setOnAction((event) -> {
            cancelButton.setDisable(true);
            task.cancel(true);
        });
        // Without cancel the button still exists, disabled and hidden, so enableCancel can add it
        // later.
        cancelButton.setDisable(!withCancel);
        cancelButton.setVisible(withCancel);
        if (withCancel) {
            this.getChildren().add(cancelButton);
        }
        // clear any previous bindings before binding to the task
        progressBar.progressProperty().unbind();
        label.textProperty().unbind();
        if (withCounter) {
            progressBar.progressProperty().bind(this.task.progressProperty());
        }
        label.textProperty().bind(this.task.messageProperty());
        // The task starts at once, and a Task runs only once, so the caller must pass in a task
        // that has not been started and must not run it elsewhere.
        new Thread(this.task).start();
    }

    /**
     * @return the cancelButton
     */
    public Button getCancelButton() {
        return cancelButton;
    }

    public void disableCancel() {
        cancelButton.setDisable(true);
        cancelButton.setVisible(false);
        // Taking the button out of the children frees its row in the VBox; hiding it alone would
        // keep the space.
        if (this.getChildren().contains(cancelButton)) {
            this.getChildren().remove(cancelButton);
        }
    }

    public void enableCancel() {
        cancelButton.setDisable(false);
        cancelButton.setVisible(true);
        // Appended after the label and bar, so the button lands below the bar.
        if (!this.getChildren().contains(cancelButton)) {
            this.getChildren().add(cancelButton);
        }
    }

    /**
     * @return the progressBar
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Binds the shown progress bar to the task's progress.
     */
    public void enableCounter() {
        // Meant for a panel built without a counter; binding replaces any earlier binding of the
        // bar's progress.
        progressBar.progressProperty().bind(task.progressProperty());
    }
}
