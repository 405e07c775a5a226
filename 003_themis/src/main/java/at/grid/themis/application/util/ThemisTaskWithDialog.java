package at.grid.themis.application.util;

import at.grid.themis.application.THEMIS;
import at.grid.themis.fx.ThemisFxProgressBar;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.task.ThemisTask;
import at.grid.util.ProgressHandler;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Task that shows its progress in a modal dialog while it runs.
 */
public abstract class ThemisTaskWithDialog extends ThemisTask {

	private final ThemisFxSwingDialog dlg;
	ThemisFxProgressBar progressPane;


	/**
	 * Stays null unless execute calls setReturnValue; call returns it as the task result.
	 */
	Object returnValue = null;


	public ThemisTaskWithDialog(String title, boolean withCancel, boolean withCounter) {
		this(title, withCancel, withCounter, false);
	}
	public ThemisTaskWithDialog(String title, boolean withCancel, boolean withCounter, boolean disableClose) {
		// The title doubles as the dialog code, so the saved window size and the title lookup are
		// keyed by it. 300 x 160 is the minimum size.
		dlg = new ThemisFxSwingDialog(title, 300, 160)
				.setParent(THEMIS.getMainWindow());
		// The title-bar close button is then ignored, and the dialog closes only through
		// closeDialog or the end of call.
		if(disableClose)
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		progressPane = new ThemisFxProgressBar(this, withCancel, withCounter);

		dlg.setResizable(false);
		dlg.setContent(progressPane);

		// dlg.show() opens an application-modal Swing dialog, and Swing blocks the calling thread
		// in setVisible until that dialog is disposed. So this constructor, and every factory
		// below, returns only after the dialog has closed.
		dlg.show();

	}



	/**
	 * Creates a task whose dialog has neither a cancel button nor a counter.
	 */
	public static ThemisTaskWithDialog createTask(String title, SimpleAction a){
		return new ThemisTaskWithDialog(title, false, false) {

			@Override
			public void execute(ProgressHandler ph) {
				a.execute(ph);
			}

		};
	}
	
	/**
	 * Creates a task whose dialog shows a counter.
	 */
	public static ThemisTaskWithDialog createTaskWithCounter(String title, SimpleAction a){
		return new ThemisTaskWithDialog(title, false, true) {

			@Override
			public void execute(ProgressHandler ph) {
				a.execute(ph);
			}

		};
	}
	/**
	 * Creates a task whose dialog shows a counter and cannot be closed by the user.
	 */
	public static ThemisTaskWithDialog createTaskWithCounterDisableClose(String title, SimpleAction a){
		return new ThemisTaskWithDialog(title, false, true, true) {

			@Override
			public void execute(ProgressHandler ph) {
				a.execute(ph);
			}

		};
	}
	
	/**
	 * Creates a task whose dialog has a cancel button.
	 */
	public static ThemisTaskWithDialog createTaskWithCancel(String title, SimpleAction a){
		return new ThemisTaskWithDialog(title, true, false) {

			@Override
			public void execute(ProgressHandler ph) {
				a.execute(ph);
			}

		};
	}
	
	/**
	 * Creates a task whose dialog has a counter and a cancel button.
	 */
	public static ThemisTaskWithDialog createTaskWithCounterAndCancel(String title, SimpleAction a){
		return new ThemisTaskWithDialog(title, true, true) {

			@Override
			public void execute(ProgressHandler ph) {
				a.execute(ph);
			}

		};
	}
	/**
	 * Build-Method for modifying a ThemisTaskWithDialog. Adds a cancel button to the dialog.
	 * @return this task
	 */
	public ThemisTaskWithDialog withCancel(){
		progressPane.enableCancel();
		return this;
	}

	/**
	 * Build-Method for modifying a ThemisTaskWithDialog. Adds a counter to the dialog.
	 * @return this task
	 */
	public ThemisTaskWithDialog withCounter(){
		progressPane.enableCounter();
		return this;
	}

	/**
	 * Build-Method for modifying a ThemisTaskWithDialog. Sets to a different Panel.
	 * @param p
	 * @return a ThemisTaskWithDialog
	 */
	public ThemisTaskWithDialog setProgressPane(ThemisFxProgressBar p){
		// This only changes the pane that later calls here use. The dialog keeps the content set
		// in the constructor.
		this.progressPane = p;
		return this;
	}

	@Override
	public void disableCancel() {
		progressPane.disableCancel();
	}

	public void closeDialog(){
		dlg.close();
	}


	public void setReturnValue(Object o){
		returnValue = o;
	}

	@Override
	protected Object call() throws Exception {
		// Any exception from execute is printed and shown in an error dialog, not rethrown. The
		// caller still receives returnValue.
		try {
			execute(this);
		} catch (Exception e) {
			e.printStackTrace();
			ThemisApplication.getInstance().getDialog().showErrorDialog("Undefinierter Fehler", e);
		}
		
		// The dialog is closed on the Swing event thread, on success and after a failure alike.
		SwingUtilities.invokeLater(() -> {
			closeDialog();
		});
		
		return returnValue;
	}


	public abstract void execute(ProgressHandler ph);

	@Override
	public void setDisplayName(String t){
		// dlg is final, but it is still null while the superclass constructor runs, before this
		// constructor assigns it.
		if(dlg != null)
			dlg.setDialogTitle(t);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ThemisTask ");
		if(isCancelled())
			sb.append("CANCELLED ");
		if(progressPane.hasCancel())
			sb.append("with cancel ");
		if(progressPane.hasCounter())
			sb.append("with counter ");
		// Yields for example "ThemisTask with cancel 3 von 10".
		sb.append(getCurrentProgress()).append(" von ").append(getWorkunits());
		return sb.toString();
	}

}
