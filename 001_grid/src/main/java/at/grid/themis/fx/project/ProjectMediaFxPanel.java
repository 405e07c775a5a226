/*
 * Lets the user pick, drop or remove a project photo and logo, holding each choice in a pending
 * file and a deleted flag until apply writes it to the project's upload attributes and saves.
 * initialise rebuilds the whole content each time, calling createImageContainer once per upload
 * attribute to build a preview box with add and remove buttons. Every handler that changes the
 * pending state calls initialise again, so the previews always follow that state. Choosing a file
 * clears the matching deleted flag and removing sets the flag and clears the file.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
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
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectMediaFxPanel extends ThemisFxPanel {

    /**
     * Logo picked by file chooser or drop but not yet stored; null means no new logo, and apply
     * then leaves the stored logo alone unless logoFileDeleted is set.
     */
    File logoFile = null;
    /**
     * Set by the remove button and cleared when a new logo is chosen; with logoFile null it makes
     * apply clear the stored logo and hides it in the preview.
     */
    boolean logoFileDeleted = false;
    /**
     * Pending project photo, handled the same way as logoFile but for the "projectimage"
     * attribute.
     */
    File imageFile = null;
    boolean imageFileDeleted = false;
    
    public ProjectMediaFxPanel() {
        // The content is built at once, so the panel shows previews without a separate populate
        // step.
        initialise();
    }

    /**
     * uploadAtt picks which pending pair the preview and buttons use, "projectimage" or
     * "projectlogo"; any other value shows the stored file and the handlers change nothing.
     */
    private Node createImageContainer(String uploadAtt) {
        VBox result = new VBox();
        
        Node child = new Label("Kein Bild gewählt");
        // Starts from the stored upload, then the pending state overrides it, with deletion
        // checked first: after remove on a stored logo, file becomes null and the label stays.
        File file = project.getProjectElement().getUploadAttribute(uploadAtt).getFirstUploadItemFile();
        
        switch (uploadAtt) {
            case "projectimage":
                if (imageFileDeleted) // deleted image
                    file = null;
                else if (imageFile != null) // new imageFile
                    file = imageFile;
                break;
            case "projectlogo":
                if (logoFileDeleted) // deleted logo
                    file = null;
                else if (logoFile != null) // new logoFile
                    file = logoFile;
                break;
        }
        
        if (file != null) {
            try {
                FileInputStream stream = new FileInputStream(file);
                // Scales to fit 220 by 220 keeping the ratio with smooth filtering, matching the
                // fixed box below; an 880 by 440 picture shows as 220 by 110.
                Image image = new Image(stream, 220, 220, true, true);
                child = new ImageView(image);
                Util.closeStream(stream);
            } catch (FileNotFoundException ex) {
                // A missing file is logged and shown as an error label instead of breaking the
                // whole panel.
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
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
        container.setOnDragOver((e) -> {
            // Only drags from another source that carry files are accepted.
            if (e.getGestureSource() != container && e.getDragboard().hasFiles()) {
                /* allow for both copying and moving, whatever user chooses */
                e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            e.consume();
        });
        container.setOnDragDropped((e) -> {
            /* if there are files on the dragboard, take the first one if it is an image */
            Dragboard db = e.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                // Only the first dropped file is used; if its name is not an image, the state
                // stays as it was and the drop is reported as not completed.
                File f = db.getFiles().get(0);
                if (Util.isImageFile(f.getName())) {
                    switch (uploadAtt) {
                        case "projectimage":
                            imageFile = f;
                            imageFileDeleted = false;
                            break;
                        case "projectlogo":
                            logoFile = f;
                            logoFileDeleted = false;
                            break;
                    }
                    // Rebuilds the whole panel, replacing this container, so the new picture
                    // appears in the preview.
                    initialise();
                    success = true;
                }
            }
            /* let the source know whether the file was successfully 
             * transferred and used */
            e.setDropCompleted(success);
            e.consume();
        });
        
        result.getChildren().add(container);

        HBox controls = new HBox();
        controls.setAlignment(Pos.CENTER);
        controls.setSpacing(16);
        controls.setPadding(new Insets(16));
        controls.setMinWidth(220);
        controls.setMaxWidth(220);
        HBox.setHgrow(controls, Priority.NEVER);

        Button addButton = ThemisFxFactory.createButton("", (e) -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Projektbild auswählen");
            // The chooser shows only png, jpg and jpeg files; cancelling returns null and leaves
            // the pending state unchanged.
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Projektbild (*.png, *.jpg, *.jpeg)", "*.png", "*.jpg", "*.jpeg"));
            File f = chooser.showOpenDialog(null);
            if (f != null) {
                switch (uploadAtt) {
                    case "projectimage":
                        imageFile = f;
                        imageFileDeleted = false;
                        break;
                    case "projectlogo":
                        logoFile = f;
                        logoFileDeleted = false;
                        break;
                }
                initialise();
            }
        });
        addButton.setMinHeight(40);
        addButton.setMinWidth(40);
        addButton.setMaxHeight(40);
        addButton.setMaxWidth(40);
        Image addImg = new Image(ProjectMediaFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_add_32.gif"));
        addButton.setGraphic(new ImageView(addImg));
        controls.getChildren().add(addButton);

        Button remove = ThemisFxFactory.createButton("", (e) -> {
            // forget the chosen image or logo file and mark it as removed
            switch (uploadAtt) {
                case "projectimage":
                    imageFile = null;
                    imageFileDeleted = true;
                    break;
                case "projectlogo":
                    logoFile = null;
                    logoFileDeleted = true;
                    break;
            }
            // The stored upload is untouched here; it is cleared only when apply runs.
            initialise();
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
    
    @Override
    public ThemisFxPanel initialise() {
        // A fresh root on every call means repeated initialise calls replace the content instead
        // of adding to it.
        VBox root = new VBox();
        root.setSpacing(16);
        
        root.getChildren().clear();
        
        Label heading = ThemisFxFactory.createLabelHeading("Projektmedien");
        root.getChildren().add(heading);
        
        GridPane pane = new GridPane();
        pane.setHgap(16);
        pane.setVgap(8);
        pane.setMinSize(300, 400);
        
        // Two equal field columns hold the photo on the left and the logo on the right.
        pane.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        pane.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        
        Label photoHeading = ThemisFxFactory.createLabelHeading("Foto");
        Label logoHeading = ThemisFxFactory.createLabelHeading("Logo");
        pane.addRow(0, photoHeading, logoHeading);
        
        Node photoContainer = createImageContainer("projectimage");
        Node logoContainer = createImageContainer("projectlogo");
        pane.addRow(1, photoContainer, logoContainer);
        
        root.getChildren().add(pane);
        
        setContent(root);
        
        return this;
    }
    
    @Override
    public Dimension getPanelMinimumSize() {
        // An empty Dimension, width and height zero.
        return new Dimension();
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        // Nothing to load here: createImageContainer reads the stored files directly.
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        CmsProject projectEle = project.getProjectElement();
        
        // logo image
        if(logoFile != null) {
            // Clearing first leaves the new file as the attribute's only upload.
            project.getProjectElement().getUploadAttribute("projectlogo").clear();
            project.getProjectElement().getUploadAttribute("projectlogo").addUpload(logoFile);
        } else if (logoFileDeleted) // delete the logo image file
            project.getProjectElement().getUploadAttribute("projectlogo").clear();
        
        // project image
        if(imageFile != null) {
            project.getProjectElement().getUploadAttribute("projectimage").clear();
            project.getProjectElement().getUploadAttribute("projectimage").addUpload(imageFile);
        } else if (imageFileDeleted)  // delete the project image file
            project.getProjectElement().getUploadAttribute("projectimage").clear();
        
        // Returns the result of save; the pending fields are not reset, so a second apply writes
        // the same choices again.
        return projectEle.save();
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {}
}
