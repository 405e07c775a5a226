/*
 * Background task that, when run, stops at once if the application's project is not open and
 * otherwise does nothing.
 */
package at.grid.themis.ontology.server;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.task.ThemisBackgroundTask;
import at.grid.util.ProgressHandler;

public class ThemisServerUploader extends ThemisBackgroundTask {
  /**
   * Application and project are captured when the task is constructed, not when it runs.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();

  public ThemisServerUploader(String title) {
    super(title);
  }

  @Override
  public void execute(ProgressHandler ph) {
    if (!project.isOpen()) {
      return;
    }

  }


}
