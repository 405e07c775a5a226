/*
 * Runs a background task while a progress dialog, parented to the main window, shows its progress,
 * and closes the dialog when the work ends. The constructor builds and shows the dialog at once,
 * so the dialog is visible before the task is started. Subclasses supply execute, or the four
 * factory methods do so by wrapping a SimpleAction, and call invokes it with the task itself as
 * the ProgressHandler. Any exception from execute is printed and reported in an error dialog
 * rather than rethrown. call then returns whatever was last passed to setReturnValue, or null.
 */
package at.grid.themis.application.util;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.javafx.JavaFxProgressBar;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.ThemisTask;
import at.grid.util.ProgressHandler;

public abstract class ThemisTaskWithDialog extends ThemisTask {

    private final JavaFxSwingDialog dlg;

    /**
     * Not final, because setProgressPane may replace it; withCancel, withCounter and disableCancel
     * act on whichever pane is current at the time.
     */
    JavaFxProgressBar progressPane;
    
    /**
     * Stays null unless execute calls setReturnValue; call hands it back as the task result.
     */
    Object returnValue = null;

    public ThemisTaskWithDialog(String title, boolean withCancel, boolean withCounter) {
        dlg = new JavaFxSwingDialog(title, 300, 130)
                .setParentFrame(THEMIS.getMainWindow());
        
        progressPane = new JavaFxProgressBar(this, withCancel, withCounter);
        
        dlg.setResizeable(false);
        dlg.setContent(progressPane);
        
        dlg.show();
    }
    
    /**
     * The four factories differ only in the cancel and counter flags they pass to the constructor;
     * createTaskWithCounterAndCancel, for instance, passes true, true.
     */
    public static ThemisTaskWithDialog createTask(String title, SimpleAction action) {
        return new ThemisTaskWithDialog(title, false, false) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }
    
    public static ThemisTaskWithDialog createTaskWithCounter(String title, SimpleAction action) {
        return new ThemisTaskWithDialog(title, false, true) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }
    
    public static ThemisTaskWithDialog createTaskWithCancel(String title, SimpleAction action) {
        return new ThemisTaskWithDialog(title, true, false) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }
    
    public static ThemisTaskWithDialog createTaskWithCounterAndCancel(String title, SimpleAction action) {
        return new ThemisTaskWithDialog(title, true, true) {
            @Override
            public void execute(ProgressHandler ph) {
                action.execute(ph);
            }
        };
    }
    
    /**
     * Turns on after construction what the constructor flags left off, and returns this so calls
     * can chain, as in createTask(t, a).withCancel().
     */
    public ThemisTaskWithDialog withCancel() {
        progressPane.enableCancel();
        return this;
    }
    
    public ThemisTaskWithDialog withCounter() {
        progressPane.enableCounter();
        return this;
    }
    
    public ThemisTaskWithDialog setProgressPane(JavaFxProgressBar p) {
        progressPane = p;
        return this;
    }
    
    public void disableCancel() {
        progressPane.disableCancel();
    }
        
    public void closeDialog() {
        dlg.close();
    }

    public abstract void execute(ProgressHandler ph);
    
    public void setReturnValue(Object o) {
        returnValue = o;
    }

    @Override
    protected Object call() throws Exception {
        try {
            execute(this);
        } catch (Exception e) {
            e.printStackTrace();
            ThemisApplication.getInstance().getDialog().showErrorDialog("Undefinierter Fehler", e);
        }
        // Reached on both success and failure because the exception is caught above, so the dialog
        // is closed in either case.
        closeDialog();
        return returnValue;
    }
    
}
