/*
 * Callback contract through which long-running work reports steps, status text and completion, and
 * checks for cancellation.
 */
package at.grid.util;

public interface ProgressHandler {

	public void progress(String t, int step);
	
	
	public void progress(int step);
	
	
	public void progress(String t);
	
	public void switchToDeterminate(int workunits);	
	
	
	public void setDisplayName(String n) ;
	
	
	public void progressDone();
	
	public void doneWithConfirm(String info);	
	
	public boolean isCancelled();
	
	public void disableCancel();

	public void increaseProgress(int count);

	public void progress(int fromCount, int untilCount, float i);

}
