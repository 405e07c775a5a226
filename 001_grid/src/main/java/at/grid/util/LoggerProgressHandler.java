/*
 * Reports progress as Logger info messages, keeping the current step and title between calls so
 * relative and text-only updates log against them.
 */
package at.grid.util;

import java.util.logging.Logger;

public class LoggerProgressHandler implements ProgressHandler {
	
	Logger log;
	String steptitle;
	String progresstitle;
	int currentProgress = 0;
	
	public LoggerProgressHandler(Logger log, String title) {
	   this.log=log;
	   this.progresstitle=title;
	}

	@Override
	public void progressDone() {
		log.info("Done"+this.progresstitle+"!");		
	}

	@Override
	public void doneWithConfirm(String info) {
		progressDone();		
	}

	@Override
	public void progress(String t, int step) {
		this.currentProgress=step;
		log.info("Setting progress for '"+this.progresstitle+"' to #"+step+" ("+t+")");		
	}

	@Override
	public void progress(int step) {
		this.currentProgress=step;
		log.info("Setting progress for '"+this.progresstitle+"' to #"+step);		
	}

	@Override
	public void progress(String t) {
		// The text also replaces the title for later messages, so here it appears twice.
		setDisplayName(t);		
		log.info("Setting progress for '"+this.progresstitle+"' to #"+this.currentProgress+" ("+t+")");
	}

	@Override
	public void switchToDeterminate(int workunits) {
		log.info("Setting workunits for '"+this.progresstitle+"' to "+workunits);
	}

	@Override
	public void setDisplayName(String n) {
		this.progresstitle=n;		
	}

	@Override
	public boolean isCancelled() {		
		return false;
	}

	@Override
	public void disableCancel() {
		
	}

	@Override
	public void increaseProgress(int count) {
		// Adds to the last step stored by either progress overload: from step 3, a count of 2 logs
		// step 5.
		progress(currentProgress+count);		
	}

	@Override
	public void progress(int fromCount, int untilCount, float val) {
		// Scales val as a fraction of the range and truncates: from 10, until 20 and val 0.25 give
		// 12.5, logged as step 12.
		progress((int) (fromCount+val*(untilCount-fromCount)));
	}

}
