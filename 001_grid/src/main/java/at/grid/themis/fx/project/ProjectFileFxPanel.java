/*
 * Shows where the open project lives on disk in two read-only fields: the parent folder, and the
 * project folder's own name. A button opens that parent folder in the system file browser. The
 * constructor runs initialise, which builds the controls, and populate fills them. apply writes
 * nothing and always returns true, so the panel only displays.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectFileFxPanel extends ThemisFxPanel {

	private TextField folderFld;
	private TextField filenameFld;
	
	/**
	 * Building the controls here means the fields exist before populate is called, and populate
	 * dereferences them.
	 */
	public ProjectFileFxPanel() {
		initialise();
	}
	
	@Override
	public ThemisFxPanel initialise() {
		
		VBox root = new VBox();
		root.setSpacing(16);
		
		Label heading = ThemisFxFactory.createLabelHeading("Datei und Ordner");
		root.getChildren().add(heading);
		
		GridPane pane = new GridPane();
		pane.setHgap(16);
		pane.setVgap(8);
		pane.setMinSize(300, 400);
		pane.getColumnConstraints().add( ThemisFxFactory.getColumnConstraintsLabel());
		pane.getColumnConstraints().add( ThemisFxFactory.getColumnConstraintsField());

		Label folderLbl = ThemisFxFactory.createLabel("Ordner");
		folderFld = ThemisFxFactory.createTextField("");
		// Disabled so the path can be read but not edited, since apply never reads the fields
		// back.
		folderFld.setDisable(true);
		
		Button openFolderBtn = ThemisFxFactory.createButton("Öffnen", e -> {
			if (project.isOpen()) {
				try {
					// Opens the parent of the project folder, the same path populate puts into the
					// folder field. An IOException from the desktop call is swallowed, so a
					// failure shows nothing to the user.
					Desktop.getDesktop().open(project.getProjectFolder().getParentFile());
				} catch (IOException e1) {
					// do nothing
				}
			}
		});
		openFolderBtn.setMinHeight(40);
		openFolderBtn.setMinWidth(40);
		openFolderBtn.setMaxHeight(40);
		openFolderBtn.setMaxWidth(40);
		openFolderBtn.setPadding(new Insets(10));
		Image openFolderImage = new Image(ProjectFileFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_folder_16.gif"));
		openFolderBtn.setGraphic(new ImageView(openFolderImage));
		
		HBox box = new HBox();
		box.setSpacing(16);
		HBox.setHgrow(folderFld, Priority.ALWAYS);
		box.getChildren().add(folderFld);
		box.getChildren().add(openFolderBtn);
		// When the project file is accessed directly neither row is added, so the grid under the
		// heading stays empty, though populate still fills the hidden fields.
		if (!project.isThemisFileDirectAccess()) {
			pane.addRow(0, folderLbl, box);
		}
				
		Label filenameLbl = ThemisFxFactory.createLabel("Datei");
		filenameFld = ThemisFxFactory.createTextField("");
		filenameFld.setDisable(true);
		if (!project.isThemisFileDirectAccess()) {
			pane.addRow(1, filenameLbl, filenameFld);
		}
		
		root.getChildren().add(pane);
		
		setContent(root);
		
		return this;
	}

	@Override
	public Dimension getPanelMinimumSize() {
		// An empty Dimension has zero width and height.
		return new Dimension();
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		project.getProjectElement();		
		folderFld.setText(project.getProjectFolder().getParent());
		filenameFld.setText(project.getProjectFolder().getName());
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		return true;
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
	}
}
