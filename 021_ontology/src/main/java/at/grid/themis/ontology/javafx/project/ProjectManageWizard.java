/*
 * Builds the project management dialog as a page list with pages for project information, media,
 * and file and folder. It adds one button that hands control to the subclass through onCancel.
 * Each panel is populated before its page is added, and apply commits the information and media
 * panels.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.javafx.wizard.JavaFxPage;
import at.grid.themis.ontology.javafx.wizard.JavaFxPageListPane;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public abstract class ProjectManageWizard extends JavaFxPageListPane
{

	private Button cancel;

	private ProjectFileFxPanel projectFilePanel;
	private ProjectInfoFxPanel projectInfoPanel;
	private ProjectMediaFxPanel mediaPanel;
	private ProjectMaintenanceFxPanel maintenancePanel;

	public ProjectManageWizard()
	{
		initialise();
	}

	private void initialise()
	{
		projectInfoPanel = new ProjectInfoFxPanel();
		projectInfoPanel.populate();
		// Pages are added in display order, so selecting index 0 at the end shows the information
		// page.
		addPage(new JavaFxPage("Projektinformationen", projectInfoPanel, true));

		mediaPanel = new ProjectMediaFxPanel();
		mediaPanel.populate();
		addPage(new JavaFxPage("Projektmedien", mediaPanel, true));

		projectFilePanel = new ProjectFileFxPanel();
		projectFilePanel.populate();
		addPage(new JavaFxPage("Datei und Ordner", projectFilePanel, true));

		// The growing spacer pushes the button to the right end of the button box.
		Region r1 = new Region();
		HBox.setHgrow(r1, Priority.ALWAYS);
		getButtonBox().getChildren().add(r1);

		cancel = new Button("Übernehmen & Schließen");
		cancel.setMinWidth(100.0);
		cancel.setOnAction(e ->
		{
			onCancel(e);
		});
		getButtonBox().getChildren().add(cancel);

		selectPage(0);
	}

	protected abstract void onCancel(ActionEvent event);

	public void apply()
	{
		projectInfoPanel.apply();
		mediaPanel.apply();
	}

	@Override
	protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage)
	{
		return true;
	}

	@Override
	protected void onPageChanged(JavaFxPage page)
	{
	}

}
