/*
 * Adapts a NetBeans ProgressHandle to the ProgressHandler interface, remembering the last text and
 * step so that step-only and relative updates can reuse them. Every step update passes through
 * progress(String, int), which keeps the step below workunits and never lets it go backwards.
 */
package at.grid.themis.application.api;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

public class ThemisProgressHandler implements ProgressHandler {

	ProgressHandle p;
	String currentText = "";
	int workunits;
	int currentProgress = 0;

	public ThemisProgressHandler(String displayName, int workunits) {
		this(displayName);
		this.workunits = workunits;
	}

	public ThemisProgressHandler(ProgressHandle ph) {
		p = ph;
	}

	public ThemisProgressHandler(String displayName) {
		// The cancel action does nothing, and isCancelled always reports false.
		p = ProgressHandleFactory.createHandle(displayName, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
	}

	@Override
	public void switchToDeterminate(int workunits) {
		this.workunits = workunits;
		p.switchToDeterminate(workunits);
	}

	public void done() {
		progressDone();
	}

	@Override
	public void progressDone() {
		p.finish();
	}


	public void doneWithConfirm(String info) {
		p.finish();
		ThemisApplication.getInstance().getDialog().showConfirmDialog(info);
	}

	public ProgressHandle getProgressHandle() {
		return p;
	}

	@Override
	public void progress(String t, int step) {
		// With workunits 10, step 12 becomes 9, and a later step 5 stays at 9. With workunits
		// still 0, as after the display-name-only constructor, step 3 becomes -1 and then 0.
		if (step >= workunits) {
			step = workunits - 1;
		}
		if (step < currentProgress) {
			step = currentProgress;
		}
		// Errors from the handle are ignored; the stored text and step are updated anyway.
		try {
			p.progress(t, step);
		} catch (Exception e) {
		}
		currentText = t;
		currentProgress = step;
	}

	@Override
	public void progress(String t) {
		try {
			p.progress(t);
		} catch (Exception e) {
		}
		currentText = t;
	}

	@Override
	public void setDisplayName(String n) {
		p.setDisplayName(n);
	}

	@Override
	public void progress(int step) {
		progress(currentText, step);
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	public void disableCancel() {
	}

	@Override
	public void increaseProgress(int count) {
		// Adds to the last clamped step, not to the last requested one.
		progress(currentProgress + count);
	}

	public void progress(int fromCount, int untilCount, float val) {
		// Linear interpolation truncated to int: from 10, until 20 and val 0.25 give 12.5, passed
		// on as 12 and then clamped.
		progress((int) (fromCount + val * (untilCount - fromCount)));
	}
}
