/*
 * Runs a piece of work as a ThemisTask while a fixed-size 300 by 130 progress dialog is shown,
 * closes that dialog when the work ends and returns any value the work stored through
 * setReturnValue. The constructor shows the dialog at once. The factory methods wrap a
 * SimpleAction with one of the four cancel and counter combinations, so each yields a visible
 * dialog before the task itself is run.
 */
package at.grid.themis.application.util;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.javafx.JavaFxProgressBar;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.ThemisTask;
import at.grid.util.ProgressHandler;

public abstract class ThemisTaskWithDialog extends ThemisTask {
	
	private final JavaFxSwingDialog dlg;
	
	JavaFxProgressBar progressPane;

	Object returnValue = null;

	public ThemisTaskWithDialog(String title, boolean withCancel, boolean withCounter) {
		dlg = new JavaFxSwingDialog(title, 300, 130);
		progressPane = new JavaFxProgressBar(this, withCancel, withCounter);
		dlg.setResizeable(false);
		dlg.setContent(progressPane);
		// The dialog becomes visible during construction, before call runs.
		dlg.show();
	}
	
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

	
	public ThemisTaskWithDialog withCancel() {
		progressPane.enableCancel();
		return this;
	}
	
	public ThemisTaskWithDialog withCounter() {
		progressPane.enableCounter();
		return this;
	}

	/**
	 * Only the field is replaced; the dialog keeps showing the pane set in the constructor, while
	 * later withCancel, withCounter and disableCancel calls act on the new pane.
	 */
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
	
	public void setReturnValue(Object o) {
		this.returnValue = o;
	}

	@Override
	protected Object call() throws Exception {
		try {
			// The task passes itself as the progress handler, and returnValue stays null unless
			// execute calls setReturnValue.
			execute(this);
		} catch (Exception e) {
			e.printStackTrace();
			ThemisApplication.getInstance().getDialog().showErrorDialog("Undefinierter Fehler", e);
		}
		// Runs after success and after a caught exception alike, so the dialog closes either way
		// and the method returns normally.
		closeDialog();
		return returnValue;
	}
	
	public abstract void execute(ProgressHandler monitor);
}
