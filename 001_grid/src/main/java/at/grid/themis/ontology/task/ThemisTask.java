/*
 * Maps the ProgressHandler callbacks onto JavaFX Task progress, message and title updates.
 * switchToDeterminate sets the total workunits. currentProgress keeps the last absolute value so
 * increaseProgress can add to it.
 */
package at.grid.themis.ontology.task;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.ProgressHandler;

import javafx.concurrent.Task;

public abstract class ThemisTask extends Task implements ProgressHandler {

    int workunits = 0;
    int currentProgress = 0;

    @Override
    public void progress(String key, int currentProgress) {
        this.currentProgress = currentProgress;
        updateProgress(currentProgress, workunits);
        // The key is resolved through the current project's resource texts, and no message is
        // posted once the task is cancelled.
        if(!isCancelled()) updateMessage(ThemisApplication.getInstance().getProject().getResourceText(key));
    }

    @Override
    public void progress(String key) {
        if(!isCancelled()) updateMessage(ThemisApplication.getInstance().getProject().getResourceText(key));
    }

    @Override
    public void progress(int currentProgress) {
        this.currentProgress = currentProgress;
        updateProgress(currentProgress, workunits);
    }

    @Override
    public void switchToDeterminate(int i) {
        // Until this is called the total is 0, so progress updates have no defined total.
        workunits = i;
    }

    @Override
    public void doneWithConfirm(String s) {
    }

    @Override
    public void progressDone() {
    }

    @Override
    public void setDisplayName(String title) {
        updateTitle(title);
    }

    @Override
    public void increaseProgress(int i) {
        progress(currentProgress + i);
    }

    @Override
    public void progress(int fromCount, int untilCount, float count) {
        // Maps a fraction onto a sub-range: from 10, until 50 and count 0.25 give 10 + 0.25 * 40 =
        // 20.
        progress((int)((float)fromCount + count * (float)(untilCount - fromCount)));
    }


    public int getCurrentProgress() {
        return currentProgress;
    }

    public int getWorkunits() {
        return workunits;
    }

    public static ThemisBackgroundTask createBackgroundTask(String title, SimpleAction action) {
        // The ThemisBackgroundTask constructor starts its thread, so the returned task is already
        // running.
        ThemisBackgroundTask task = new ThemisBackgroundTask(title) {
            @Override
            public void execute(ProgressHandler progressHandler) {
                action.execute(progressHandler);
            }
        };

        return task;
    }
}
