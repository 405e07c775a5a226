/*
 * Runs a job as a JavaFX task while a modal window shows its progress, and closes that window when
 * the job ends. The constructor builds the window and a JavaFxProgressBar, which starts the task
 * on its own thread at once. call then runs execute with the task itself as the progress handler
 * and returns whatever execute stored through setReturnValue. createTask wraps a SimpleAction so
 * no subclass is needed.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.ProgressHandler;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public abstract class ThemisTaskWithFxDialog extends ThemisTask
  {
    private final Stage dialogStage;
    private final JavaFxProgressBar pane;

    private Object returnValue=null;

    public ThemisTaskWithFxDialog(String title, boolean withCancel, boolean withCounter)
    {
      // A Stage must be created on the JavaFX application thread, so construction has to happen
      // there.
      this.dialogStage = new Stage();
      this.dialogStage.setTitle(ThemisApplication.getInstance().getProject().getResourceText(title));
      this.dialogStage.setWidth(300);
      this.dialogStage.setResizable(false);
      this.dialogStage.initModality(Modality.APPLICATION_MODAL);

      // The task starts running here, before this constructor returns.
      this.pane = new JavaFxProgressBar(this, withCancel, withCounter);

      this.dialogStage.setScene(new Scene(this.pane));
      this.dialogStage.centerOnScreen();
      this.dialogStage.show();
    }

    public static ThemisTaskWithFxDialog createTask(String title, boolean withCancel, boolean withCounter, SimpleAction a)
    {
      return new ThemisTaskWithFxDialog(title, withCancel, withCounter)
      {
      @Override
      public void execute(ProgressHandler ph)
      {
        a.execute(ph);
      }
      };
    }

    public static ThemisTaskWithFxDialog createTask(String title, SimpleAction a)
    {
      return createTask(title, false, false, a);
    }


    /**
     * withCancel and withCounter act after construction, when the task may already be running, and
     * change the visible pane at that point.
     */
    public ThemisTaskWithFxDialog withCancel()
    {
      this.pane.enableCancel();
      return this;
    }

    public void disableCancel()
    {
      this.pane.disableCancel();
    }

    public ThemisTaskWithFxDialog withCounter()
    {
      this.pane.enableCounter();
      return this;
    }

    protected void setReturnValue(Object o){ this.returnValue=o;}

    @Override
    protected Object call() throws Exception
    {
      // finally closes the dialog whether execute returns normally or throws. An exception still
      // propagates and fails the task.
      try {
        this.execute(this);
      } finally {
        this.closeDialog();
      }

      return returnValue;
    }

    private void closeDialog()
    {
      // call runs on the worker thread, so closing the stage is handed to the JavaFX thread.
      Platform.runLater(() -> {
        if (dialogStage != null)
          dialogStage.close();
      });
    }

    abstract public void execute(ProgressHandler ph);

    @Override
    public void setDisplayName(String t)
    {
      // Sets the window title rather than the Task title that ThemisTask.setDisplayName updates.
      // It does so directly when already on the JavaFX thread and otherwise through runLater.
      if(this.dialogStage!=null) {
        if (Platform.isFxApplicationThread())
          this.dialogStage.setTitle(t);
        else
          Platform.runLater(() -> this.dialogStage.setTitle(t));
      }
    }
  }
