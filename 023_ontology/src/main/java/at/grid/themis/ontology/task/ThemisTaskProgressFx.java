/*
 * Builds a vertical panel with a status label, a progress bar and an optional cancel button for a
 * ThemisTask. It binds the label to the task's message and, when counting, the bar to its
 * progress, then starts the task on a new thread. enableCancel, disableCancel and enableCounter
 * adjust the panel while the task is already running.
 */
package at.grid.themis.ontology.task;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Anzeige des Fortschritts der Bearbeitung (Label, Progressbar, Abbruch-Button)
 *
 */
public class ThemisTaskProgressFx extends VBox {

  private ProgressBar progressBar;

  /**
   * Aufgabe
   */
  private ThemisTask task;
  
  /**
   * Label mit Statustext
   */
  private final Label label = new Label("");

  /**
   * Abbrechen Button
   */
  private final Button cancelButton = new Button("Abbrechen");

  /**
   *
   * @param task Aufgabe
   * @param withCancel Mit Abbrechen-Button
   * @param withCounter Mit Fortschritt in Prozent
   */
  public ThemisTaskProgressFx(ThemisTask task, boolean withCancel, boolean withCounter) {
    super();

    if (task == null) {
      throw new IllegalArgumentException("Task argument is null");
    }

    // zu ueberwachender Task
    this.task = task;

    setSpacing(10);
    setPadding(new Insets(10));

    setAlignment(Pos.CENTER);

    label.setMaxWidth(Double.MAX_VALUE);
    // With a counter, the bar starts determinate at 0. Without one, the no-argument ProgressBar is
    // indeterminate and stays unbound.
    progressBar = withCounter ? new ProgressBar(0) : new ProgressBar();
    progressBar.setMaxWidth(Double.MAX_VALUE);
    progressBar.setMinHeight(20);
    getChildren().addAll(label, progressBar);

    cancelButton.setMinWidth(100);
    // Disables itself first so a second click cannot cancel again. It posts a status message while
    // the task is still uncancelled, then cancels and interrupts the running thread.
    cancelButton.setOnAction((ActionEvent event) -> {
      cancelButton.setDisable(true);
      task.progress("wird abgebrochen ...");
      task.cancel(true);
    });

    cancelButton.setDisable(!withCancel);
    cancelButton.setVisible(withCancel);
    if(withCancel) getChildren().add(cancelButton);

    progressBar.progressProperty().unbind();
    label.textProperty().unbind();

    // Fortschritt einbinden
    if (withCounter) {
      progressBar.progressProperty().bind(this.task.progressProperty());
    }

    // Status einbinden
    label.textProperty().bind(this.task.messageProperty());
    
    // Task in neuem Thread ausfuehren
    new Thread(task).start();
    
    
  }

  public Button getCancelButton() {
    return cancelButton;
  }
  
  public void disableCancel(){
    cancelButton.setDisable(true);
    cancelButton.setVisible(false);

    // Removing the button from the children also frees the space it took in the layout, which
    // setVisible(false) alone would keep.
    if(getChildren().contains(cancelButton)) getChildren().remove(cancelButton);
  }
  
  public void enableCancel(){
    cancelButton.setDisable(false);
    cancelButton.setVisible(true);

    if(!getChildren().contains(cancelButton)) getChildren().add(cancelButton);
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public void enableCounter() {
    progressBar.progressProperty().bind(task.progressProperty());
  }

  /**
   * Reports whether the cancel button is enabled, so it becomes false after the first click as
   * well as after disableCancel.
   */
  public boolean hasCancel() {
    return !cancelButton.isDisabled();
  }

  public boolean hasCounter() {
    return progressBar != null;
  }

}
