/*
 * Shows and edits two project images, a photo and a logo, each in a framed slot with add and
 * remove buttons that also accepts dropped files. The chosen files live in the imageFile and
 * logoFile fields, and render rebuilds the whole view from them. Every button, chooser and drop
 * handler only changes one field and then calls render again. populate fills both fields from the
 * project's "projectimage" and "projectlogo" upload attributes and does the first render. apply
 * writes each field back to its attribute and saves the project element.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.openide.util.Exceptions;

public class ProjectMediaFxPanel extends VBox {

    /**
     * The project reference is taken once, when the panel is built, and populate and saveMedia
     * both reuse it.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    /**
     * A null value means "no image": render shows a placeholder for it, and apply turns it into
     * clearing the upload attribute.
     */
    File imageFile = null;
    File logoFile = null;

    /**
     * Removing all children first lets render run again after every change without stacking a
     * second heading and grid under the first.
     */
    private void render() {
        this.setSpacing(16);
        this.getChildren().clear();

        Label heading = JavaFxFactory.createLabelHeading("Projektmedien");
        getChildren().add(heading);

        GridPane pane = new GridPane();
        pane.setHgap(16);
        pane.setVgap(8);
        pane.setMinSize(300, 400);

        // Both columns get the same constraints, so the photo slot and the logo slot are sized
        // alike.
        pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

        Label photoHeading = JavaFxFactory.createLabelHeading("Foto");
        Label logoHeading = JavaFxFactory.createLabelHeading("Logo");

        pane.addRow(0, photoHeading, logoHeading);

        // The three handlers are passed in createImageContainer's order: the add button, then the
        // remove button, then the drop.
        Node photoContainer = createImageContainer(imageFile, (e) -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Projektbild auswählen");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Projektbild (*.png, *.jpg, *.jpeg)", "*.png", " *.pdf", "*.jpg", "*.jpeg"));
            // The dialog opens in the folder of the current image, so a replacement is easy to
            // pick.
            if(imageFile != null) {
                chooser.setInitialDirectory(imageFile.getParentFile());
            }
            File f = chooser.showOpenDialog(null);
            // When the dialog is cancelled it returns null, so the selection and the view stay as
            // they were.
            if(f != null)  {
                this.imageFile = f;
                render();
            }
        }, (e) -> {
            this.imageFile = null;
            render();
        }, (e) -> {
            DragEvent event = (DragEvent) e;
            Dragboard db = event.getDragboard();
            boolean success = false;
            if(db.hasFiles()) {
                // Only the first of several dropped files is looked at; if its name fails
                // Util.isImageFile, the drop is reported as not completed and nothing changes.
                File f = db.getFiles().get(0);
                if(Util.isImageFile(f.getName())) {
                    this.imageFile = f;
                    render();
                    success = true;
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });
        // Same wiring as the photo slot, but the handlers read and write logoFile.
        Node logoContainer = createImageContainer(logoFile, (e) -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Projektlogo auswählen");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Projektlogo (*.png, *.jpg, *.jpeg)", "*.png", " *.pdf", "*.jpg", "*.jpeg"));
            if(logoFile != null) {
                chooser.setInitialDirectory(logoFile.getParentFile());
            }
            File f = chooser.showOpenDialog(null);
            if(f != null)  {
                this.logoFile = f;
                render();
            }
        }, (e) -> {
            this.logoFile = null;
            render();
        }, (e) -> {
            DragEvent event = (DragEvent) e;
            Dragboard db = event.getDragboard();
            boolean success = false;
            if(db.hasFiles()) {
                File f = db.getFiles().get(0);
                if(Util.isImageFile(f.getName())) {
                    this.logoFile = f;
                    render();
                    success = true;
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });

        pane.addRow(1, photoContainer, logoContainer);

        getChildren().add(pane);
    }

    /**
     * The image is scaled with smoothing to fit inside 220x220 while keeping its aspect ratio, so
     * an 880x440 file shows as 220x110. A file that can't be opened shows an error label instead
     * of stopping the render.
     */
    private Node createImageContainer(File file, EventHandler onAdd, EventHandler onRemove, EventHandler onDrop) {
        VBox result = new VBox();

        Node child = new Label("Kein Bild gewählt");
        if(file != null) {
            try {
                FileInputStream stream = new FileInputStream(file);
                Image image = new Image(stream, 220, 220, true, true);
                child = new ImageView(image);
                Util.closeStream(stream);
            } catch (FileNotFoundException ex) {
                Exceptions.printStackTrace(ex);
                child = new Label("Fehler beim Laden des Bildes!");
            }
        }

        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setStyle("-fx-border-color: grey");

        container.setMinWidth(220);
        container.setMinHeight(220);
        container.setMaxWidth(220);
        container.setMaxHeight(220);

        container.getChildren().add(child);

        // JavaFX only delivers the drop event when a transfer mode was accepted during drag-over,
        // so without this handler onDrop would never run.
        container.setOnDragOver((e) -> {
            DragEvent event = (DragEvent) e;
            /* data is dragged over the target */
            /* accept it only if it is not dragged from the same node
             * and if it has files */
            if (event.getGestureSource() != container && event.getDragboard().hasFiles()) {
                /* allow for both copying and moving, whatever user chooses */
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });
        container.setOnDragDropped(onDrop);

        result.getChildren().add(container);

        HBox controls = new HBox();
        controls.setAlignment(Pos.CENTER);
        controls.setSpacing(16);
        controls.setPadding(new Insets(16));
        controls.setMinWidth(220);
        controls.setMaxWidth(220);
        HBox.setHgrow(controls, Priority.NEVER);

        // The button text is empty, so the fixed 40x40 button shows only its icon.
        Button addButton = JavaFxFactory.createButton("", onAdd);
        addButton.setMinHeight(40);
        addButton.setMinWidth(40);
        addButton.setMaxHeight(40);
        addButton.setMaxWidth(40);

        Image addImg = new Image(ProjectMediaFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_add_32.gif"));
        addButton.setGraphic(new ImageView(addImg));
        controls.getChildren().add(addButton);

        Button remove = JavaFxFactory.createButton("", onRemove);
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
     * The constructor renders nothing, so the panel stays empty until populate is called. When an
     * attribute has no uploads, its field keeps whatever value it had. Returns this so creating
     * and filling the panel can be chained.
     */
    public ProjectMediaFxPanel populate() {
        CmsProject p = project.getProjectElement();

        // the most recent upload is the current one
        List<UploadItem> imageItems = p.getUploadAttribute("projectimage").getUploadItems();
        if(!imageItems.isEmpty()) {
            this.imageFile = imageItems.get(imageItems.size()-1).getFile();
        }

        List<UploadItem> logoItems = p.getUploadAttribute("projectlogo").getUploadItems();
        if(!logoItems.isEmpty()) {
            this.logoFile = logoItems.get(logoItems.size()-1).getFile();
        }

        render();

        return this;
    }

    /**
     * saveMedia is called once per attribute, and each call saves the project element, so one
     * apply saves twice.
     */
    public void apply() {
        saveMedia("projectimage", imageFile);
        saveMedia("projectlogo", logoFile);
    }

    private void saveMedia(String uploadAttribute, File file) {
        // When no project is open, nothing is written. Errors are printed and not rethrown, so a
        // failed photo save still lets the logo save run.
        if(project.isOpen()) {
            try {
                CmsProject projectEle = project.getProjectElement();
                if(file != null) {
                    projectEle.getUploadAttribute(uploadAttribute).addUpload(file);
                } else {
                    projectEle.getUploadAttribute(uploadAttribute).clear();
                }
                projectEle.save();
            } catch(Exception e) {
                Exceptions.printStackTrace(e);
            }
        }
    }
}
