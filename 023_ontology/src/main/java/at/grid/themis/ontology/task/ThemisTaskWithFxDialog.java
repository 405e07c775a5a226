/*
 * Runs a ThemisTask while an application-modal dialog shows its progress pane. The constructor
 * builds the stage and creates the pane, which starts the task on its own thread, then blocks in
 * showAndWait until the dialog closes. call runs execute with the task itself as progress handler
 * and closes the dialog on the FX thread when execute returns or throws. createTask wraps a
 * SimpleAction as the execute body.
 */
package at.grid.themis.ontology.task;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.ProgressHandler;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Hintergrundaufgabe mit Dialogfenster (Fortschrittsanzeige)
 *
 */
public abstract class ThemisTaskWithFxDialog extends ThemisTask{
  
    private final Stage dialogStage;
    private final ThemisTaskProgressFx pane;

    private Object returnValue = null;

    /**
     *
     * @param title Titel (Ressourcenschluessel)
     * @param withCancel Mit Abbrechen-Button
     * @param withCounter Mit Fortschritt in Prozent
     */
    public ThemisTaskWithFxDialog(String title, boolean withCancel, boolean withCounter) {
        super();
        dialogStage = new Stage();
        dialogStage.setTitle(ThemisApplication.getInstance().getProject().getResourceText(title));
        dialogStage.setWidth(300);
        dialogStage.setResizable(false);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        pane = new ThemisTaskProgressFx(this, withCancel, withCounter);
        dialogStage.setScene(new Scene(pane));

        dialogStage.centerOnScreen();
        // Blocks the calling thread until the stage is closed, normally by closeDialog once
        // execute has ended, so the constructor returns only after that point.
        dialogStage.showAndWait();

    }
    

    public static ThemisTaskWithFxDialog createTask(String title, boolean withCancel, boolean withCounter, SimpleAction a){
      return new ThemisTaskWithFxDialog(title, withCancel, withCounter) {
        @Override
        public void execute(ProgressHandler ph) {
          a.execute(ph);
        }
      };
    }
    
    /**
     * Shortcut with no cancel button and no counter, which gives an indeterminate bar.
     */
    public static ThemisTaskWithFxDialog createTask(String title, SimpleAction a){
      return createTask(title, false, false, a);
    }
    
    public ThemisTaskWithFxDialog withCancel(){
      pane.enableCancel();
      return this;
    }
    
    public void disableCancel(){
      pane.disableCancel();
    }
    
    public ThemisTaskWithFxDialog withCounter(){
      pane.enableCounter();
      return this;
    }
    
    /**
     * Rueckgabewert festlegen.
     * @param o Objekt
     */
    protected void setReturnValue(Object o){
      returnValue = o;
    }

    @Override
    protected Object call() throws Exception {
        // The finally block closes the dialog even when execute throws. The exception then becomes
        // the Task's failure, and returnValue is returned only on success.
        try {
            execute(this);
        } finally {
            closeDialog();
        }
        return returnValue;
    }

    private void closeDialog() {
        Platform.runLater((Runnable) () -> {
            if (dialogStage != null) {
                dialogStage.close();
            }
        });
    }

    /**
     * Auszuführende Methode
     * @param handler Progress Handler zum Melden des Fortschritts
     */
    abstract public void execute(ProgressHandler handler);
    
    @Override
    public void setDisplayName(String t) {
      // Stage titles must be changed on the FX application thread, so calls from the worker thread
      // are deferred with runLater.
      if (dialogStage != null) {
        if (Platform.isFxApplicationThread())
          dialogStage.setTitle(t);
        else
          Platform.runLater(() -> dialogStage.setTitle(t));
      }
    }
  
}
