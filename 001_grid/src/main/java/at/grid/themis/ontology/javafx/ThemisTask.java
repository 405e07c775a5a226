/*
 * Adapts ProgressHandler callbacks to a JavaFX Task. Steps become the task's progress, message
 * keys become its message through the project's resource texts, and display names become its
 * title. switchToDeterminate sets the total that each step is divided by.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import javafx.concurrent.Task;

public abstract class ThemisTask extends Task implements ProgressHandler {

    int workunits = 0;
    int currentProgress = 0;

    @Override
    public void progress(String t, int step) {
        currentProgress = step;
        // Progress is step over workunits: 50 of 200 gives 0.25.
        updateProgress(step, workunits);
        updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
    }

    @Override
    public void progress(String t) {
        updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
    }

    @Override
    public void progress(int step) {
        currentProgress = step;
        updateProgress(step, workunits);
    }

    @Override
    public void switchToDeterminate(int workunits) {
        this.workunits = workunits;
    }

    public void doneWithConfirm(String info) {
    }

    @Override
    public void progressDone() {
    }

    @Override
    public void setDisplayName(String n) {
        updateTitle(n);
    }

    @Override
    public void increaseProgress(int count) {
        // Adds to the last reported step: 40 plus 5 reports 45.
        this.progress(currentProgress + count);
    }

    public void progress(int fromCount, int untilCount, float val) {
        // Maps val linearly into the range: from 20 to 60 with val 0.5 gives 40, and the cast
        // drops any fraction.
        progress((int) (fromCount + val * (untilCount - fromCount)));
    }
}
