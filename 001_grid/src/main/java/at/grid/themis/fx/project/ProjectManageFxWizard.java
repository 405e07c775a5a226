/*
 * Combines the project info, media and file panels as three pages of one wizard, filling each
 * panel right after it is created. Saving applies only the info and media panels; the file panel
 * only displays data.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.fx.wizard.ThemisFxWizardPage;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

public class ProjectManageFxWizard extends ThemisFxWizard {

	private final ProjectInfoFxPanel projectInfoPanel = new ProjectInfoFxPanel();
	private final ProjectMediaFxPanel mediaPanel;
	private final ProjectFileFxPanel projectFilePanel;
	
	public ProjectManageFxWizard() {
		super(false);
		
		// Project Information
		projectInfoPanel.populate();
		addPage(new ThemisFxWizardPage("Projektinformationen", projectInfoPanel));
		
		// Project Media
		mediaPanel = new ProjectMediaFxPanel();
		mediaPanel.populate();
		addPage(new ThemisFxWizardPage("Projektmedien", mediaPanel));		

		// Project File
		projectFilePanel = new ProjectFileFxPanel();
		projectFilePanel.populate();
		addPage(new ThemisFxWizardPage("Datei und Ordner", projectFilePanel));		
	}

	@Override
	protected void onPageChanged(ThemisFxWizardPage oldPage, ThemisFxWizardPage newPage) {
		// do nothing
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		projectInfoPanel.apply(ph);
		mediaPanel.apply(ph);
		return true;
	}
	
	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(750, 500);
	}
	
	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
		dlg.addSaveButton("Übernehmen");
		// The save action passes null as the progress handler, so every apply reached from here
		// must cope with null. The info panel's apply does not use it.
		dlg.setSaveAction(() -> apply(null));
		dlg.addCancelButton("Abbrechen");
	}
}
