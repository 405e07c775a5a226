/*
 * Panel that shows the project photo and logo side by side, each held in the first file of an
 * upload attribute on the project element, and lets the user replace them by drag and drop or a
 * file chooser, or remove them. Each change edits the upload attribute directly and then calls
 * render, which clears the panel and rebuilds it from the current attributes. Changes live on the
 * project element until apply calls its save. populate must be called once to draw the panel for
 * the first time.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.openide.util.Exceptions;

public class ProjectMediaFxPanel extends VBox {
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	private void render() {
		setSpacing(16);
		// Clearing first lets each change call render again without leaving duplicate nodes
		// behind.
		getChildren().clear();

		Label heading = JavaFxFactory.createLabelHeading("Projektmedien");
		getChildren().add(heading);

		GridPane pane = new GridPane();
		pane.setHgap(16);
		pane.setVgap(8);
		pane.setMinSize(300, 400);
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
		pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
		
		Label photoHeading = JavaFxFactory.createLabelHeading("Foto");
		Label logoHeading = JavaFxFactory.createLabelHeading("Logo");
		pane.addRow(0, photoHeading, logoHeading);
		
		// The two attribute names passed here decide where each image is read from and written to.
		Node photoContainer = createImageContainer("projectimage");
		Node logoContainer = createImageContainer("projectlogo");
		pane.addRow(1, photoContainer, logoContainer);
		
		getChildren().add(pane);
	}

	/**
	 * Builds the image box and its add and remove buttons for one upload attribute. Every action
	 * in it edits that attribute and then calls render.
	 */
	private Node createImageContainer(String uploadAtt) {
		VBox result = new VBox();
		Node child = new Label("Kein Bild gewählt");
		// Only the first uploaded file is shown; without one, the placeholder label stays.
		File file = project.getProjectElement().getUploadAttribute(uploadAtt).getFirstUploadItemFile();
		if (file != null) {
			try {
				FileInputStream stream = new FileInputStream(file);
				// Scales the image to fit inside 220 by 220 while keeping its aspect ratio, with
				// smooth filtering, to match the fixed box size.
				Image image = new Image(stream, 220, 220, true, true);
				child = new ImageView(image);
				Util.closeStream(stream);
			} catch (FileNotFoundException ex) {
				Exceptions.printStackTrace(ex);
				// A file that cannot be opened is logged and replaced by an error message instead
				// of an image.
				child = new Label("Fehler beim Laden des Bildes!");
			}
		}
		final HBox container = new HBox();
		container.setAlignment(Pos.CENTER);
		container.setStyle("-fx-border-color: grey");
		container.setMinWidth(220);
		container.setMinHeight(220);
		container.setMaxWidth(220);
		container.setMaxHeight(220);
		container.getChildren().add(child);

		container.setOnDragOver(event -> {
			// Accepts only drags that carry files and that come from outside this box.
			if (event.getGestureSource() != container && event.getDragboard().hasFiles()) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
			event.consume();
		});

		container.setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasFiles()) {
				// Of several dropped files only the first is used, and only if its name passes the
				// image check; otherwise the drop is reported as not completed and nothing
				// changes.
				File f = db.getFiles().get(0);
				if (Util.isImageFile(f.getName())) {
					// Clearing before adding keeps at most one file in the attribute, replacing
					// any previous image.
					project.getProjectElement().getUploadAttribute(uploadAtt).clear();
					project.getProjectElement().getUploadAttribute(uploadAtt).addUpload(f);
					render();
					success = true;
				}
			}
			event.setDropCompleted(success);
			event.consume();
		});

		result.getChildren().add(container);

		final HBox controls = new HBox();
		controls.setAlignment(Pos.CENTER);
		controls.setSpacing(16);
		controls.setPadding(new Insets(16));
		controls.setMinWidth(220);
		controls.setMaxWidth(220);
		HBox.setHgrow(controls, Priority.NEVER);

		Button addButton = JavaFxFactory.createButton("", e -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Projektbild auswählen");
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Projektbild (*.png, *.jpg, *.jpeg)", "*.png", "*.jpg", "*.jpeg"));
			File f = chooser.showOpenDialog(null);
			// Cancelling the chooser returns null, which leaves the current image unchanged.
			if (f != null) {
				project.getProjectElement().getUploadAttribute(uploadAtt).clear();
				project.getProjectElement().getUploadAttribute(uploadAtt).addUpload(f);
				render();
			}
		});
		addButton.setMinHeight(40);
		addButton.setMinWidth(40);
		addButton.setMaxHeight(40);
		addButton.setMaxWidth(40);
		Image addImg = new Image(ProjectMediaFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_add_32.gif"));
		addButton.setGraphic(new ImageView(addImg));
		controls.getChildren().add(addButton);

		Button remove = JavaFxFactory.createButton("", e -> {
			// Removes all files from the attribute, so the rebuilt box shows the placeholder
			// label.
			project.getProjectElement().getUploadAttribute(uploadAtt).clear();
			render();
		});
		remove.setMinHeight(40);
		remove.setMinWidth(40);
		remove.setMaxHeight(40);
		remove.setMaxWidth(40);
		remove.setPadding(new Insets(10));
		Image removeImg = new Image(ProjectMediaFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_remove_32.gif"));
		remove.setGraphic(new ImageView(removeImg));
		controls.getChildren().add(remove);

		result.getChildren().add(controls);
		return result;
	}

	/**
	 * Returns this so the panel can be created and filled in one expression.
	 */
	public ProjectMediaFxPanel populate() {
		render();
		return this;
	}

	public void apply() {
		final CmsProject projectEle = project.getProjectElement();
		// Writes the image changes, which were already made on the project element, to storage.
		projectEle.save();
	}
}
