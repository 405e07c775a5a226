/*
 * Runs a unit of work behind a modal progress dialog and hands back an optional result.
 * Construction builds an application-modal, fixed-width stage that holds a progress bar pane given
 * this task, then blocks in showAndWait until the stage closes. call() runs execute with the task
 * itself as progress handler, schedules the dialog to close afterwards, and returns whatever
 * execute stored through setReturnValue. The createTask factories wrap a SimpleAction in an
 * anonymous subclass, so callers need not subclass.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.task.ThemisTask;
import at.grid.util.ProgressHandler;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class ThemisTaskWithFxDialog extends ThemisTask {
    private final Stage dialogStage;
    private final ThemisFxProgressBar pane;
    /**
     * Stays null unless execute calls setReturnValue, and call() returns it as the task result.
     */
    private Object returnValue = null;

    private ThemisTaskWithFxDialog(String title, boolean withCancel, boolean withCounter) {
        this(null, title, withCancel, withCounter);
    }

    private ThemisTaskWithFxDialog(Window owner, String title, boolean withCancel, boolean withCounter) {
        dialogStage = new Stage();
        dialogStage.setTitle(ThemisApplication.getInstance().getProject().getResourceText(title));
        dialogStage.setWidth(300);
        dialogStage.setResizable(false);
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        pane = new ThemisFxProgressBar(this, withCancel, withCounter);
        dialogStage.setScene(new Scene(pane));
        dialogStage.centerOnScreen();
        // initOwner and initModality must both run before the stage is first shown; a null owner
        // leaves the dialog without an owner window.
        dialogStage.initOwner(owner);
        // showAndWait must be called on the JavaFX application thread, and it blocks this
        // constructor, and so the createTask call, until the stage is closed.
        dialogStage.showAndWait();
    }

    public static ThemisTaskWithFxDialog createTask(String title, boolean withCancel, boolean withCounter, SimpleAction action) {
        return new ThemisTaskWithFxDialog(title, withCancel, withCounter) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }

    public static ThemisTaskWithFxDialog createTask(Window owner, String title, boolean withCancel, boolean withCounter, SimpleAction action) {
        return new ThemisTaskWithFxDialog(owner, title, withCancel, withCounter) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }

    public static ThemisTaskWithFxDialog createTask(String title, SimpleAction action) {
        return ThemisTaskWithFxDialog.createTask(title, false, false, action);
    }

    public ThemisTaskWithFxDialog withCancel() {
        pane.enableCancel();
        return this;
    }

    @Override
    public void disableCancel(){
        pane.disableCancel();
    }

    public ThemisTaskWithFxDialog withCounter() {
        pane.enableCounter();
        return this;
    }

    protected void setReturnValue(Object o) {
        this.returnValue = o;
    }

    @Override
    protected Object call() throws Exception {
        // The finally block closes the dialog even when execute throws; in that case the exception
        // propagates and returnValue is not returned.
        try {
            execute(this);
        } finally {
            closeDialog();
        }
        return returnValue;
    }

    private void closeDialog() {
        // Closing goes through runLater because call() may run off the JavaFX thread, and stage
        // operations belong on that thread.
        Platform.runLater(() -> {
            if (dialogStage != null)
                dialogStage.close();
        });
    }

    abstract public void execute(ProgressHandler ph);

    /**
     * Unlike the constructor, this uses the title as given rather than looking it up as resource
     * text; it is applied directly on the FX thread and queued otherwise.
     */
    @Override
    public void setDisplayName(String title) {
        if(dialogStage != null) {
            if (Platform.isFxApplicationThread())
                dialogStage.setTitle(title);
            else
                Platform.runLater(() -> dialogStage.setTitle(title));
        }
    }
}
