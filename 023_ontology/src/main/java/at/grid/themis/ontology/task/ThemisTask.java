package at.grid.themis.ontology.task;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import javafx.concurrent.Task;

/**
 *  Task
 */
public abstract class ThemisTask extends Task implements ProgressHandler {

  int workunits = 0;
  int currentProgress = 0;
  
  
  /**
   * The text is a resource key. Messages are dropped once the task is cancelled, so the cancel
   * notice set just before cancelling stays visible.
   */
  @Override
  public void progress(String t, int step) {
    currentProgress = step;
    updateProgress(step, workunits);
    if(!this.isCancelled())
    updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
  }

  @Override
  public void progress(String t) {
    if(!this.isCancelled())
    updateMessage(ThemisApplication.getInstance().getProject().getResourceText(t));
  }

  @Override
  public void progress(int step) {
    currentProgress = step;
    updateProgress(step, workunits);
  }

  /**
   * Sets the maximum that all later step values are reported against.
   */
  @Override
  public void switchToDeterminate(int workunits) {
    this.workunits = workunits;
  }

  public void doneWithConfirm(String infotext) {
    // nicht benötigt
  }

  @Override
  public void progressDone() {
    // unused
  }

  @Override
  public void setDisplayName(String n) {
    updateTitle(n);
  }
  

  /**
   * Fortschritt um einen bestimmten Betrag erhöhen
   * @param count Anzahl Schritte
   */
  @Override
  public void increaseProgress(int count){
    progress(currentProgress+count);
  }
  
  /**
   * Fortschritt anteilig zwischen zwei Punkten setzen.
   * @param fromCount Von-Punkt
   * @param untilCount Bis-Punkt
   * @param val Value 0 bis 1
   */
  public void progress(int fromCount, int untilCount, float val){
    progress((int)(fromCount + val*(untilCount-fromCount)));
  }
  
  /**
   * Aktuellen Fortschritt holen
   * @return Fortschritt
   */
  public int getCurrentProgress(){
    return currentProgress;
  }
  
  /**
   * Work-Units holen (für konkreten Fortschritt)
   * @return Anzahl
   */
  public int getWorkunits(){
    return workunits;
  }
}
