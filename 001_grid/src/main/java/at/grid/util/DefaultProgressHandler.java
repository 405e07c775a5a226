/*
 * A ProgressHandler that ignores every progress, title and completion call.
 */
package at.grid.util;

public class DefaultProgressHandler implements ProgressHandler {

	@Override
	public void progress(String t, int step) {
	}

	@Override
	public void progress(int step) {		
	}

	@Override
	public void progress(String t) {
		
	}

	@Override
	public void switchToDeterminate(int workunits) {
	}

	@Override
	public void setDisplayName(String n) {
		
	}

	@Override
	public void progressDone() {		
	}

	@Override
	public void doneWithConfirm(String info) {
		
	}

	@Override
	public boolean isCancelled() {
		// Never reports cancellation, so work that polls it runs to completion.
		return false;
	}

	@Override
	public void disableCancel() {
		
	}

	@Override
	public void increaseProgress(int count) {
		
	}

	@Override
	public void progress(int fromCount, int untilCount, float val) {
		
	}

}
