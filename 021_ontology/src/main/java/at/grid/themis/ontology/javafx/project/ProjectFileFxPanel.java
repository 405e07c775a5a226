/*
 * Displays, read-only, the folder that holds the project and the name of the project folder, with
 * a button that opens the containing folder in the desktop file manager. The constructor lays out
 * the rows and populate fills them from the current project, so populate must run after
 * construction. When the project uses direct Themis file access neither row is added, and only the
 * heading shows.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.awt.Desktop;
import java.io.IOException;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectFileFxPanel extends VBox
{

	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	private final TextField folderFld;
	private final TextField filenameFld;

	public ProjectFileFxPanel()
	{
		setSpacing(16.0);

		Label heading = JavaFxFactory.createLabelHeading("Datei und Ordner");
		getChildren().add(heading);

		GridPane pane = new GridPane();
		pane.setHgap(16.0);
		pane.setVgap(8.0);
		pane.setMinSize(300, 400);
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

		Label folderLbl = JavaFxFactory.createLabel("Ordner");
		folderFld = JavaFxFactory.createTextField("");
		// Disabled so the path can be read but not edited.
		folderFld.setDisable(true);

		Button openFolderBtn = JavaFxFactory.createButton("Öffnen", e ->
		{
			// Without an open project there is no folder to show, so the click does nothing.
			if (project.isOpen())
			{
				try
				{
					Desktop.getDesktop().open(project.getProjectFolder().getParentFile());
				} catch (IOException ex)
				{
				}
			}
		});
		// Equal min and max sizes pin the button to a 40 by 40 square.
		openFolderBtn.setMinHeight(40);
		openFolderBtn.setMinWidth(40);
		openFolderBtn.setMaxHeight(40);
		openFolderBtn.setMaxWidth(40);
		openFolderBtn.setPadding(new javafx.geometry.Insets(10.0));
		Image openFolderImage = new Image(ProjectFileFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_folder_16.gif"));
		openFolderBtn.setGraphic(new ImageView(openFolderImage));

		HBox box = new HBox();
		box.setSpacing(16);
		HBox.setHgrow(folderFld, Priority.ALWAYS);
		box.getChildren().add(folderFld);
		box.getChildren().add(openFolderBtn);

		// Both fields are created even when their rows are skipped, so populate can set text on
		// them either way.
		if (!project.isThemisFileDirectAccess())
		{
			pane.addRow(0, folderLbl, box);
		}

		Label filenameLbl = JavaFxFactory.createLabel("Datei");
		filenameFld = JavaFxFactory.createTextField("");
		filenameFld.setDisable(true);

		if (!project.isThemisFileDirectAccess())
		{
			pane.addRow(1, filenameLbl, filenameFld);
		}

		getChildren().add(pane);

	}

	public ProjectFileFxPanel populate()
	{
		project.getProjectElement();
		// For a project folder /data/p1 this shows /data as the folder and p1 as the file name.
		folderFld.setText(project.getProjectFolder().getParent());
		filenameFld.setText(project.getProjectFolder().getName());

		return this;
	}

	public void apply()
	{
	}
	

}
