/*
 * Shows a modal progress dialog for a background job and closes it when the job ends. The
 * constructor builds and shows the stage at once, so the task has to be created on the JavaFX
 * application thread. call() runs execute with the task itself as the progress handler, then asks
 * the FX thread to close the dialog. It then returns whatever execute last stored through
 * setReturnValue, or null if nothing was stored.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.ProgressHandler;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public abstract class ThemisTaskWithFxDialog extends ThemisTask {

    private final Stage dialogStage;
    private final JavaFxProgressBar pane;

    private Object returnValue = null;

    /**
     * The title is a resource key resolved through the current project. The dialog is 300 pixels
     * wide, cannot be resized and blocks input to every other window of the application.
     */
    public ThemisTaskWithFxDialog(String title, boolean withCancel, boolean withCounter) {
        dialogStage = new Stage();
        dialogStage.setTitle(ThemisApplication.getInstance().getProject().getResourceText(title));
        dialogStage.setWidth(300);
        dialogStage.setResizable(false);
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        pane = new JavaFxProgressBar(this, withCancel, withCounter);
        dialogStage.setScene(new Scene(pane));

        dialogStage.centerOnScreen();
        dialogStage.show();
    }

    /**
     * Wraps a SimpleAction in an anonymous subclass whose execute just forwards the progress
     * handler to the action.
     */
    public static ThemisTaskWithFxDialog createTask(String title, boolean withCancel, boolean withCounter, SimpleAction action) {
        return new ThemisTaskWithFxDialog(title, withCancel, withCounter) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }

    public static ThemisTaskWithFxDialog createTask(String title, SimpleAction action) {
        return createTask(title, false, false, action);
    }

    /**
     * Cancel and counter can also be switched on after construction; both methods return this so
     * they can be chained onto createTask.
     */
    public ThemisTaskWithFxDialog withCancel() {
        pane.enableCancel();
        return this;
    }

    public void disableCancel()
    {
        pane.disableCancel();
    }

    public ThemisTaskWithFxDialog withCounter() {
        pane.enableCounter();
        return this;
    }

    /**
     * Meant to be called from inside execute, because call() reads the field only after execute
     * has returned.
     */
    protected void setReturnValue(Object o) {
        returnValue = o;
    }

    @Override
    protected Object call() throws Exception {
        // The task itself is passed as the ProgressHandler. The dialog is closed even if
        // execute throws.
        try {
            execute(this);
        } finally {
            closeDialog();
        }
        return returnValue;
    }

    public abstract void execute(ProgressHandler ph);

    /**
     * The close is posted with runLater so that it happens on the JavaFX thread, whatever thread
     * call() runs on.
     */
    private void closeDialog() {
        Platform.runLater(() -> {
            if (dialogStage != null) {
                dialogStage.close();
            }
        });
    }

}
