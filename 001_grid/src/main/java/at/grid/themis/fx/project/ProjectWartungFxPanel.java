/*
 * Shows a scrollable form of project details: folder and file name as read-only fields, and title,
 * number, location, customer and other info as editable fields. The constructor builds the empty
 * form, populate fills it from the project folder and project element, and apply writes the five
 * editable values back and saves. Folder and file name are only shown and never written back. The
 * project is taken once from the application instance when the panel is built.
 */
package at.grid.themis.fx.project;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;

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
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ProjectWartungFxPanel extends ScrollPane {
    
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Captured once at construction; populate, apply and the open button all work on this project.
     */
    private final ThemisProject project = app.getProject();
    
    private final TextField folderFld;
    private final TextField filenameFld;
    private final TextField titleFld;
    private final TextField numberFld;
    private final TextArea locationArea;
    private final TextArea customerArea;
    private final TextArea infoArea;
    
    public ProjectWartungFxPanel()
    {
        super();
        // Both fit flags stretch the form to the viewport, so the field column can use all the
        // width.
        setFitToHeight(true);
        setFitToWidth(true);
        setPadding(new Insets(16));
        
        VBox root = new VBox();
        root.setSpacing(16);
        
        Label heading = ThemisFxFactory.createLabelHeading("Projektinformationen");
        root.getChildren().add(heading);
        
        GridPane pane = new GridPane();
        pane.setHgap(16);
        pane.setVgap(8);
        pane.setMinSize(300, 400);
        
        // The label column never grows. Its computed width follows the labels, and neither column
        // is sized by percentage.
        ColumnConstraints labelColumn = new ColumnConstraints();
            labelColumn.setHgrow(Priority.NEVER);
            labelColumn.setFillWidth(false);
            labelColumn.setHgrow(Priority.NEVER);
            labelColumn.setHalignment(HPos.LEFT);
            labelColumn.setMinWidth(Region.USE_COMPUTED_SIZE);
            labelColumn.setPrefWidth(Region.USE_COMPUTED_SIZE);
            labelColumn.setMaxWidth(Region.USE_COMPUTED_SIZE);
            labelColumn.setPercentWidth(0);
        pane.getColumnConstraints().add(labelColumn);
        ColumnConstraints fieldColumn = new ColumnConstraints();
            fieldColumn.setFillWidth(true);
            // Only this column grows, so extra width goes to the fields while labels keep their
            // computed width.
            fieldColumn.setHgrow(Priority.ALWAYS);
            fieldColumn.setHalignment(HPos.LEFT);
            fieldColumn.setMinWidth(Region.USE_COMPUTED_SIZE);
            fieldColumn.setPrefWidth(Region.USE_COMPUTED_SIZE);
            fieldColumn.setMaxWidth(Region.USE_COMPUTED_SIZE);
            fieldColumn.setPercentWidth(-1);
        pane.getColumnConstraints().add(fieldColumn);
        
        Label folderLbl = ThemisFxFactory.createLabel("Ordner");
        folderFld = ThemisFxFactory.createTextField("");
        // Disabled because it only shows the folder; apply never reads it.
        folderFld.setDisable(true);
        Button openFolderBtn = ThemisFxFactory.createButton("Öffnen", (e) -> {
            // Works only while the project is open; it opens the parent of the project folder, the
            // same path populate shows in folderFld.
            if (project.isOpen()) {
                try {
                    Desktop.getDesktop().open(project.getProjectFolder().getParentFile());
                } catch (IOException ex) {}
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
        // The folder field takes the spare row width while the button keeps its fixed 40 pixels.
        HBox.setHgrow(folderFld, Priority.ALWAYS);
        box.getChildren().add(folderFld);
        box.getChildren().add(openFolderBtn);
        pane.addRow(0, folderLbl, box);
        
        Label filenameLbl = ThemisFxFactory.createLabel("Datei");
        filenameFld = ThemisFxFactory.createTextField("");
        filenameFld.setDisable(true);
        pane.addRow(1, filenameLbl, filenameFld);
        
        Label titleLbl = ThemisFxFactory.createLabel("Titel");
        titleFld = ThemisFxFactory.createTextField("");
        pane.addRow(2, titleLbl, titleFld);
        
        Label numberLbl = ThemisFxFactory.createLabel("Nummer");
        numberFld = ThemisFxFactory.createTextField("");
        pane.addRow(3, numberLbl, numberFld);
        
        Label locationLbl = ThemisFxFactory.createLabel("Ort");
        locationArea = ThemisFxFactory.createTextArea("");
        pane.addRow(4, locationLbl, locationArea);
        
        Label customerLbl = ThemisFxFactory.createLabel("Auftraggeber");
        customerArea = ThemisFxFactory.createTextArea("");
        pane.addRow(5, customerLbl, customerArea);
        
        Label infoLbl = ThemisFxFactory.createLabel("Sonstiges");
        infoArea = ThemisFxFactory.createTextArea("");
        pane.addRow(6, infoLbl, infoArea);
        
        root.getChildren().add(pane);
        
        setContent(root);
    }
    
    /**
     * The project folder must not be null here; its parent path fills the folder field and its
     * last name the file field, so a folder "/data/p/site1" shows "/data/p" and "site1". Returns
     * this so it can be chained after the constructor.
     */
    public ProjectWartungFxPanel populate() {
        CmsProject p = project.getProjectElement();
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
     * Writes the same attribute keys populate reads, except the folder and file name, then saves
     * the project element.
     */
    public void apply() {
        CmsProject p = project.getProjectElement();
        p.setAttributeValue("projecttitle", titleFld.getText());
        p.setAttributeValue("projectnumber", numberFld.getText());
        p.setAttributeValue("projectlocation", locationArea.getText());
        p.setAttributeValue("customer", customerArea.getText());
        p.setAttributeValue("info", infoArea.getText());
        p.save();
    }
}
