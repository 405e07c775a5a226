/*
 * Adapts the ProgressHandler callbacks to the progress, message and title properties of a JavaFX
 * Task, so work written against ProgressHandler can drive a progress bar. Steps count against the
 * total set by switchToDeterminate, and message keys become text through the project's resource
 * texts.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import javafx.concurrent.Task;

public abstract class ThemisTask extends Task implements ProgressHandler
	{
		/**
		 * workunits is the total from switchToDeterminate and stays 0 until that is called.
		 * currentProgress is the last absolute step passed in.
		 */
		int workunits = 0, currentProgress=0;

		@Override
		public void progress(String t, int step)
		{
			currentProgress = step;
			this.updateProgress(step, this.workunits);
			if(!this.isCancelled()) // only update if not cancelled
				this.updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
		}

		@Override
		public void progress(String t)
		{
			if(!this.isCancelled()) // only update if not cancelled
				this.updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
		}

		@Override
		public void progress(int step)
		{
			currentProgress = step;
			this.updateProgress(step, this.workunits);
		}

		@Override
		public void switchToDeterminate(int workunits) { this.workunits = workunits; }

		public void doneWithConfirm(String info)
		{

		}

		@Override
		public void progressDone() { }

		@Override
		public void setDisplayName(String n)
		{
			this.updateTitle(n);
		}

		/**
		 * Adds to the last step: at step 10, increaseProgress(5) reports 15.
		 */
		@Override
		public void increaseProgress(int count) { this.progress(currentProgress+count); }

		public void progress(int fromCount, int untilCount, float val)
		{
			// Maps a fraction val of a sub-range onto absolute steps and truncates. From 20, until
			// 60 and val 0.33 give 20 + 13.2, which is reported as 33.
			this.progress((int)(fromCount + val*(untilCount-fromCount)));
		}

		public int getCurrentProgress() { return this.currentProgress; }
		public int getWorkunits()	{	return this.workunits; }
	}
