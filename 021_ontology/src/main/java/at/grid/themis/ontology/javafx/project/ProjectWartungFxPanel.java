/*
 * Form in a scroll pane for a project's general information. The constructor builds a two-column
 * grid of labels and fields and keeps the fields as members. populate shows the project folder's
 * location and name in two read-only fields and loads five text attributes from the project
 * element. apply writes those five back and saves the element once. A button opens the folder
 * shown in the folder field with the desktop's file browser.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.awt.Desktop;
import java.io.IOException;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectWartungFxPanel extends ScrollPane {

    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    /**
     * Kept as fields so that populate and apply can reach the inputs after the constructor has
     * laid them out.
     */
    private final TextField folderFld;
    private final TextField filenameFld;
    private final TextField titleFld;
    private final TextField numberFld;
    private final TextArea locationArea;
    private final TextArea customerArea;
    private final TextArea infoArea;

    public ProjectWartungFxPanel() {
        this.setFitToHeight(true);
        this.setFitToWidth(true);
        this.setPadding(new Insets(16));

        VBox root = new VBox();
        root.setSpacing(16);

        Label heading = JavaFxFactory.createLabelHeading("Projektinformationen");
        root.getChildren().add(heading);

        GridPane pane = new GridPane();
        pane.setHgap(16);
        pane.setVgap(8);
        pane.setMinSize(300, 400);

        // The label column doesn't grow. A width of -1 is JavaFX's computed-size value, so the
        // column is as wide as its widest label; a percentage width of 0 turns off percentage
        // sizing.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.NEVER);
        c1.setFillWidth(false);
        c1.setHgrow(Priority.NEVER);
        c1.setHalignment(HPos.LEFT);
        c1.setMinWidth(-1);
        c1.setPrefWidth(-1);
        c1.setMaxWidth(-1);
        c1.setPercentWidth(0);
        pane.getColumnConstraints().add(c1);


        // The input column takes all the extra width, so the fields stretch as the panel widens.
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setFillWidth(true);
        c2.setHgrow(Priority.ALWAYS);
        c2.setHalignment(HPos.LEFT);
        c2.setMinWidth(-1);
        c2.setPrefWidth(-1);
        c2.setMaxWidth(-1);
        c2.setPercentWidth(-1);
        pane.getColumnConstraints().add(c2);


        Label folderLbl = JavaFxFactory.createLabel("Ordner");
        folderFld = JavaFxFactory.createTextField("");
        // Disabled so it only shows a value; only populate sets it, and apply never reads it.
        folderFld.setDisable(true);


        // Opens the parent of the project folder, the same path populate puts in the folder field,
        // and does nothing when no project is open.
        Button openFolderBtn = JavaFxFactory.createButton("Öffnen", (e) -> {
            if(project.isOpen()) {
                try {
                    Desktop.getDesktop().open(project.getProjectFolder().getParentFile());
                } catch (IOException ex) {
                }
            }
        });
        openFolderBtn.setMinHeight(40);
        openFolderBtn.setMinWidth(40);
        openFolderBtn.setMaxHeight(40);
        openFolderBtn.setMaxWidth(40);
        openFolderBtn.setPadding(new Insets(10));

        Image openFolderImage = new Image(ProjectWartungFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/action_folder_16.gif"));
        openFolderBtn.setGraphic(new ImageView(openFolderImage));

        HBox box = new HBox();
        box.setSpacing(16);
        // The text field takes the free space in the row, and the button keeps its fixed 40
        // pixels.
        HBox.setHgrow(folderFld, Priority.ALWAYS);
        box.getChildren().add(folderFld);
        box.getChildren().add(openFolderBtn);

        pane.addRow(0, folderLbl, box);


        Label filenameLbl = JavaFxFactory.createLabel("Datei");
        filenameFld = JavaFxFactory.createTextField("");
        filenameFld.setDisable(true);
        pane.addRow(1, filenameLbl, filenameFld);

        Label titleLbl = JavaFxFactory.createLabel("Titel");
        titleFld = JavaFxFactory.createTextField("");
        pane.addRow(2, titleLbl, titleFld);

        Label numberLbl = JavaFxFactory.createLabel("Nummer");
        numberFld = JavaFxFactory.createTextField("");
        pane.addRow(3, numberLbl, numberFld);

        Label locationLbl = JavaFxFactory.createLabel("Ort");
        locationArea = JavaFxFactory.createTextArea("");
        pane.addRow(4, locationLbl, locationArea);

        Label customerLbl = JavaFxFactory.createLabel("Auftraggeber");
        customerArea = JavaFxFactory.createTextArea("");
        pane.addRow(5, customerLbl, customerArea);

        Label infoLbl = JavaFxFactory.createLabel("Sonstiges");
        infoArea = JavaFxFactory.createTextArea("");
        pane.addRow(6, infoLbl, infoArea);

        root.getChildren().add(pane);

        this.setContent(root);

    }

    /**
     * The project folder is split into a parent path and a name: a project folder at
     * /data/projects/bridge shows "/data/projects" as the folder and "bridge" as the file. Returns
     * this so creating and filling can be chained.
     */
    public ProjectWartungFxPanel populate() {
        final CmsProject p = project.getProjectElement();

        folderFld.setText(project.getProjectFolder().getParent());
        filenameFld.setText(project.getProjectFolder().getName());

        titleFld.setText(p.getAttributeValue("projecttitle"));
        numberFld.setText(p.getAttributeValue("projectnumber"));
        locationArea.setText(p.getAttributeValue("projectlocation"));
        customerArea.setText(p.getAttributeValue("customer"));
        infoArea.setText(p.getAttributeValue("info"));

        return this;
    }

    /**
     * Uses the same five attribute keys as populate, so an edit survives a round trip. The folder
     * and file fields are not written back.
     */
    public void apply() {
        final CmsProject p = project.getProjectElement();

        // TEXT
        p.setAttributeValue("projecttitle", titleFld.getText());
        p.setAttributeValue("projectnumber", numberFld.getText());
        p.setAttributeValue("projectlocation", locationArea.getText());
        p.setAttributeValue("customer", customerArea.getText());
        p.setAttributeValue("info", infoArea.getText());

        // CMS
        p.save();
    }
}
