/*
 * Builds a JavaFX pane for maintaining a set of icon images and writing them into a template
 * spreadsheet. Image files are collected in a list by drag-and-drop or a file chooser. The Check
 * button finds images whose long side exceeds 120 pixels, and the Correct button resizes exactly
 * those files, so Check must run first. The update action creates a throwaway project in a temp
 * folder and optionally loads a chosen template. It then removes, replaces or creates icon
 * elements by matching file names, and saves an icons-only xlsx to the chosen destination folder.
 * The button handlers share the list contents, the last check result, the template, the
 * destination and the last-used directory through instance fields.
 */
package at.grid.themis.special.grid;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ImageInfo;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.openide.util.Exceptions;

public class VdSIconsFxPane extends ScrollPane {

    private ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Named after the creation time in milliseconds, so each pane instance gets its own folder
     * under the application temp folder; its "project" subfolder is rebuilt on every update run.
     */
    private File tempFolder = new File(app.getApplicationDataTempFolder().getAbsolutePath() + "/" + Long.toString(new Date().getTime()));

    private ListView<File> iconsList;
    /**
     * Set by addIconsToList to the folder of the alphabetically first listed file; all three
     * choosers open there when it is non-null.
     */
    private File lastDirectory;
    /**
     * Holds the result of the most recent check and is what Correct processes; it is only refilled
     * by Check, so later edits to the list do not change it.
     */
    private ArrayList<File> tooBigIcons = new ArrayList<>();
    /**
     * Optional: when null the update runs without loading a template into the temp project.
     */
    private File template;
    /**
     * Required by the update button, which shows a warning and does nothing while this is null.
     */
    private File destFolder;

    public VdSIconsFxPane() {
        // construct the GUI
        this.render();

    }

    private void render() {

        // configure the scroll pane
        this.setFitToHeight(true);
        this.setFitToWidth(true);
        this.setPadding(new Insets(16));

        // create a container
        VBox root = new VBox();
        root.setSpacing(16.0);

        // --- heading -----------------------------------------------------------------------------------------------

        Label heading = JavaFxFactory.createLabelHeading("VdS Iconverwaltung");

        root.getChildren().add(heading);

        // --- main panel --------------------------------------------------------------------------------------------

        GridPane pane = new GridPane();
        // Lets the grid take the VBox's spare height instead of staying at its preferred size.
        VBox.setVgrow(pane, Priority.ALWAYS);
        pane.setHgap(16);
        pane.setVgap(8);
        // Three columns, label, field and button, matching the order in which every addRow call
        // below passes its nodes.
        pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        pane.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        // files to process
        Label filesLabel = JavaFxFactory.createLabel("VdS Icons");

        iconsList = new ListView<>();
        iconsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        iconsList.setMaxHeight(150);
        iconsList.setMaxWidth(Double.MAX_VALUE);

        // Each cell shows the file name plus a 20x20 thumbnail decoded from the file, stretched
        // without keeping the aspect ratio and without smoothing.
        iconsList.setCellFactory(list -> new ListCell<>() {

            @Override
            public void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);

                if (empty || file == null) {
                    this.setText(null);
                    this.setGraphic(null);
                } else {
                    this.setText(file.getName());
                    // The stream is closed when the block ends; a file that cannot be opened
                    // leaves the cell showing only its text.
                    try (FileInputStream in = new FileInputStream(file)) {
                        ImageView icon = new ImageView(new Image(in, 20, 20, false, false));
                        this.setGraphic(icon);
                    } catch (IOException ex) {
                    }
                }
            }

        });

        iconsList.setOnDragOver(event -> {
            // data is dragged over the target
            // accept it only if it isn't dragged from the same node and if it has files
            if (event.getGestureSource() != iconsList && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });

        iconsList.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();

            boolean success = false;
            if (db.hasFiles()) {
                List<File> files = db.getFiles();

                // Dropped files go through the same deduplication and image filtering as chooser
                // picks; the drop counts as completed even if every file is then filtered out.
                this.addIconsToList(files);

                success = true;
            }

            event.setDropCompleted(success);
            event.consume();
        });

        // The list covers rows 0 and 1, so the Remove button in row 1 sits beside it rather than
        // under it.
        GridPane.setRowSpan(iconsList, 2);

        Button addButton = JavaFxFactory.createButton("Hinzufügen", e -> {

            FileChooser chooser = new FileChooser();

            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg", "*.jpeg"));

            // open in last-used directory
            if (lastDirectory != null) {
                chooser.setInitialDirectory(this.lastDirectory);
            }

            // Returns null when the dialog is cancelled, which the check below turns into a no-op.
            List<File> files = chooser.showOpenMultipleDialog(null);

            if (files != null) {

                this.addIconsToList(files);
            }
        });
        addButton.setMinWidth(150);

        Button remove = JavaFxFactory.createButton("Entfernen", e -> {
            // Removes every selected file at once, which works because the list allows multiple
            // selection.
            this.iconsList.getItems().removeAll(iconsList.getSelectionModel().getSelectedItems());
        });
        remove.setMinWidth(150);

        pane.addRow(0, filesLabel, iconsList, addButton);
        pane.addRow(1, remove);

        // check and correct
        Label iconsCheck = JavaFxFactory.createLabel("zu große Icons");

        TextField iconsCheckFld = JavaFxFactory.createTextField("-");
        iconsCheckFld.setDisable(true);

        Button check = JavaFxFactory.createButton("Überprüfen", (e) -> {
            ThemisTaskWithFxDialog.createTask("Icons werden überprüft ...", ph -> {

                try {
                    // Clears the previous result first so repeated checks do not pile up entries.
                    this.tooBigIcons.clear();
                    for (File f : this.iconsList.getItems()) {

                        ImageInfo info = new ImageInfo(f);

                        // Only the longer side counts: a 200x80 image is flagged (200 > 120),
                        // while a 120x120 image is not.
                        if (info.getLongSide() > 120) {
                            this.tooBigIcons.add(f);
                        }
                    }

                    // Shows flagged over total, e.g. "3 / 10"; if reading any file throws, this
                    // line is skipped and the field keeps its old text while tooBigIcons holds
                    // only the files checked so far.
                    iconsCheckFld.setText(String.valueOf(this.tooBigIcons.size()) + " / " + String.valueOf(this.iconsList.getItems().size()));
                } catch (Exception ex) {

                    Exceptions.printStackTrace(ex);
                }
            });
        });
        check.setMinWidth(150);

        pane.addRow(2, iconsCheck, iconsCheckFld, check);

        Button correct = JavaFxFactory.createButton("Korrigieren", (e) -> {
            ThemisTaskWithFxDialog.createTask("Icons werden korrigiert ...", ph -> {

                try {
                    // resize the icons that are too large
                    ThemisUtil.updateImage(tooBigIcons, 100, 100.0F, ph);

                    // Resets the count because the earlier result no longer describes the files.
                    iconsCheckFld.setText("-");
                } catch (Exception ex) {

                    Exceptions.printStackTrace(ex);
                }
            }).withCounter();
        });
        correct.setMinWidth(150);

        // Empty regions fill the label and field columns so the button lands in the button column.
        pane.addRow(3, new Region(), new Region(), correct);

        Label templateLabel = JavaFxFactory.createLabel("Vorlage");

        TextField templateFld = JavaFxFactory.createTextField("");
        templateFld.setDisable(true);

        Button choose = JavaFxFactory.createButton("Auswählen", e -> {

            FileChooser chooser = new FileChooser();

            // CSV is offered here, but the update loads whatever is chosen through
            // loadTemplatesFromXls.
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Template (*.xlsx, *.xls, *.csv)", "*.xlsx", "*.xls", "*.csv"));

            // open in last-used directory
            if (lastDirectory != null) {
                chooser.setInitialDirectory(this.lastDirectory);
            }

            File file = chooser.showOpenDialog(null);

            if (file != null) {

                this.template = file;
                templateFld.setText(template.getName());
            }
        });
        choose.setMinWidth(150);

        pane.addRow(4, templateLabel, templateFld, choose);

        Label destFolderLabel = JavaFxFactory.createLabel("Zielverzeichnis");

        TextField destFolderFld = JavaFxFactory.createTextField("");
        destFolderFld.setDisable(true);

        Button chooseFolder = JavaFxFactory.createButton("Auswählen", e -> {
            DirectoryChooser chooser = new DirectoryChooser();

            // open in last-used directory
            if (lastDirectory != null) {
                chooser.setInitialDirectory(this.lastDirectory);
            }

            File file = chooser.showDialog(null);

            if (file != null) {

                this.destFolder = file;
                destFolderFld.setText(this.destFolder.getPath());
            }
        });
        chooseFolder.setMinWidth(150);

        pane.addRow(5, destFolderLabel, destFolderFld, chooseFolder);

        root.getChildren().add(pane);

        // --- controls ----------------------------------------------------------------------------------------------

        HBox controls = new HBox();
        controls.setSpacing(16.0);
        controls.setAlignment(Pos.CENTER);

        Button readIcon = JavaFxFactory.createButton("Icons aktualisieren", e -> {

            // Checked before the task starts, so no temp project is created without a place to
            // save the result.
            if (this.destFolder == null) {
                Dialogs.getInstance().showWarningDialog("Kein Zielverzeichnis ausgewählt!");
                return;
            }

            // run the update in a task
            ThemisTaskWithFxDialog.createTask("Die Vorlage wird aktualisiert ...", ph -> {

                // create the project in the temp folder
                ThemisProject project = app.getProject();
                File folder = new File(this.tempFolder, "project");
                // A previous run from this pane leaves the folder behind, and it is deleted so the
                // new project starts empty.
                if (folder.exists()) {
                    FileUtils.deleteQuietly(folder);
                }
                // A non-null result is an error message; it is shown and the run stops before any
                // icons are touched.
                String result = project.createProject(new ThemisFolder(folder), null);
                if (result != null) {
                    Dialogs.getInstance().showErrorDialog(result);
                    return;
                }

                // load the provided template
                TemplateManager manager = project.getTemplateManager();
                if (this.template != null) {
                    boolean loaded = manager.loadTemplatesFromXls(this.template);
                    if (loaded == false) {
                        Dialogs.getInstance().showErrorDialog("Die Vorlage konnte nicht geladen werden.");
                        return;
                    }
                }

                // replace icons in application
                Map<Long, CmsIcon> prevIcons = project.loadIcons();

                // Works on a copy so the visible list is not changed; files matched below are
                // removed from it, and whatever is left afterwards becomes new icons.
                ObservableList<File> newIcons = FXCollections.observableArrayList(this.iconsList.getItems());

                // first check if we can replace
                for (Map.Entry<Long, CmsIcon> entry : prevIcons.entrySet()) {
                    Long id = entry.getKey();
                    CmsIcon icon = entry.getValue();

                    // Icons with no upload are left untouched; otherwise the first uploaded file
                    // name is the match key, compared by name only, not by folder.
                    UploadAttribute upload = icon.getUploadAttribute("file");
                    if (upload.hasUploads()) {
                        String filename = upload.getFilenamesAsArrayList().get(0);

                        FilteredList<File> matching = newIcons.filtered(t -> {

                            return t.getName().equals(filename);
                        });

                        // Example: existing a.png and b.png with the list holding b.png and c.png
                        // removes a, replaces b and later creates c.
                        if (matching.isEmpty()) {

                            CmsElement.remove(project, id, project.getUser());
                        } else {
                            File newIconFile = matching.get(0);
                            // The upload is cleared before the new file is added, so the icon ends
                            // up with only the replacement file.
                            icon.getUploadAttribute("file").clear();
                            icon.getUploadAttribute("file").addUpload(newIconFile);
                            icon.getUploadAttribute("file").removeDeletedItems();
                            project.getLogger().info("Icon with filename '" + newIconFile.getName() + "' replaced");
                            icon.save();
                            // Removes the matched file so it is not created again below; another
                            // listed file with the same name from a different folder stays and
                            // becomes a new icon.
                            newIcons.remove(newIconFile);
                        }
                    }
                }

                for (File newIcon : newIcons) {

                    CmsIcon tempIcon = (CmsIcon) project.createElement("icon");
                    // The title is the file name without its extension, e.g. "alarm.png" becomes
                    // "alarm".
                    tempIcon.setAttributeValue("title", FilenameUtils.removeExtension(newIcon.getName()));
                    tempIcon.getUploadAttribute("file").addUpload(newIcon);
                    project.getLogger().info("Icon with filename '" + newIcon.getName() + "' created");
                    tempIcon.save();
                }

                // save the file
                app.getSettings().setTemplateUseTexts(false);
                app.getSettings().setTemplateUseLists(false);
                app.getSettings().setTemplateUseIcons(true);
                app.getSettings().setTemplateUseSettings(false);
                app.getSettings().setTemplateUseContacts(false);
                app.getSettings().setTemplateUseDocuments(false);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

                // The timestamp down to seconds prefixes the name, so runs in different seconds
                // write separate files instead of overwriting each other.
                File newFile = new File(this.destFolder, format.format(new Date()) + "_VdS-Icons.xlsx");

                manager.saveTemplates(newFile);

                // close the project
                project.close(new Closing().withoutExport().withoutWaiting(), ph);

                this.tempFolder.delete();
            });

        });
        readIcon.setMinWidth(150);

        controls.getChildren().add(readIcon);

        root.getChildren().add(controls);

        // --- finalize ----------------------------------------------------------------------------------------------
        // set it as the content of the scroll-pane
        this.setContent(root);

    }

    public void populate() {
        // this pane doesn't need to be populated on opening
    }

    /**
     * Appends the new files to the live list, then builds a separate result: duplicates are
     * dropped by File equality, files are sorted by name, and paths that Util.isImageFile rejects
     * are removed.
     */
    private void addIconsToList(List<File> newIcons) {
        List<File> icons = this.iconsList.getItems();
        icons.addAll(newIcons);
        // Equality here is by path, so the same name from two folders survives as two entries.
        List<File> withoutDuplicates = new ArrayList<>(new HashSet<>(icons));
        withoutDuplicates.sort((a, b) -> a.getName().compareTo(b.getName()));
        withoutDuplicates.removeIf(t -> {
            return !Util.isImageFile(t.getAbsolutePath());
        });

        // The list is cleared and refilled on the FX thread. Example: existing [b.png] plus
        // [a.png, b.png, notes.txt] gives [a.png, b.png] when notes.txt is not accepted as an
        // image, and lastDirectory becomes the folder of a.png.
        Platform.runLater(() -> {

            this.iconsList.getItems().clear();
            this.iconsList.getItems().addAll(withoutDuplicates);

            if (!withoutDuplicates.isEmpty()) {
                lastDirectory = withoutDuplicates.get(0).getParentFile();
            }
        });
    }

}
