/*
 * Callbacks a project list uses to open a folder, show its details and report multi-selection
 * changes.
 */
package at.grid.themis.application.project;

import at.grid.themis.ontology.ThemisFolder;

import java.util.ArrayList;

public interface ProjectListDetailHandler {

	public void openProject(ThemisFolder oe);

	public void showProjectDetails(ThemisFolder folderObj);

	public void updateProjectSelection(ArrayList<ThemisFolder> objs);
}
