/*
 * A JavaFX scroll pane for managing icons and exporting them into an icon template. Image files
 * are gathered into a list by file chooser or drag and drop, and images whose long side exceeds
 * 120 pixels can be flagged and passed to an image update. The main action builds a throwaway
 * project under a per-instance temp folder and can load a chosen template. It then matches the
 * project's stored icons to the listed files by name and writes the templates as a timestamped
 * xlsx into the chosen destination folder. The check button fills tooBigIcons and the correct
 * button reads it, so checking has to come first.
 */
package at.grid.themis.special.grid;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsIcon;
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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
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

/**
 * Every field is set and read only by the handlers that render wires up, so its state lives as
 * long as the pane.
 */
public class VdSIconsFxPane extends ScrollPane {

    private ThemisApplication app;
    private File tempFolder;
    private ListView<File> iconsList;
    /**
     * Parent folder of the alphabetically first listed file, set only in addIconsToList; all four
     * choosers open there once it is set.
     */
    private File lastDirectory;
    /**
     * Filled by the check task and read by the correct task; it keeps its contents after a
     * correction until the next check clears it.
     */
    private ArrayList<File> tooBigIcons;
    /**
     * Stays null until a template is chosen, in which case the update action skips template
     * loading.
     */
    private File template;
    /**
     * Required by the update action, which warns and stops while it is null.
     */
    private File destFolder;

    public VdSIconsFxPane() {
        app = ThemisApplication.getInstance();
        // Only a path is built here, named by the current epoch milliseconds so separate panes get
        // separate folders; nothing in this constructor creates it.
        tempFolder = new File(app.getApplicationDataTempFolder().getAbsolutePath() + "/" + Long.toString(new java.util.Date().getTime()));
        tooBigIcons = new ArrayList<>();
        render();
    }

    private void render() {
        setFitToHeight(true);
        setFitToWidth(true);
        setPadding(new Insets(16));
        VBox root = new VBox();
        root.setSpacing(16);
        {
            Label heading = ThemisFxFactory.createLabelHeading("VdS Iconverwaltung");
            root.getChildren().add(heading);
        }
        GridPane pane = new GridPane();
        VBox.setVgrow(pane, Priority.ALWAYS);
        pane.setHgap(16);
        pane.setVgap(8);
        pane.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
        pane.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        pane.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsButton());
        {
            Label filesLabel = ThemisFxFactory.createLabel("VdS Icons");
            iconsList = new ListView<>();
            iconsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            iconsList.setMaxHeight(150);
            iconsList.setMaxWidth(Double.MAX_VALUE);
            iconsList.setCellFactory((param) -> {
                return new ListCell<File>() {
                    @Override
                    public void updateItem(File file, boolean empty) {
                        super.updateItem(file, empty);
                        // Cells are reused while scrolling, so empty cells must clear both text
                        // and graphic or they would show a former item.
                        if (empty || file == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(file.getName());
                            // The thumbnail is decoded straight from the file at 20x20, with
                            // aspect ratio and smoothing off; an IOException leaves the graphic as
                            // it was.
                            try (FileInputStream in = new FileInputStream(file)) {
                                ImageView icon = new ImageView(new Image(in, 20, 20, false, false));
                                setGraphic(icon);
                            } catch (IOException ex) {
                            }
                        }
                    }
                };
            });
            iconsList.setOnDragOver((event) -> {
                // Only drags that come from outside this list and carry files are accepted, so
                // reordering inside the list is not treated as a drop.
                if (event.getGestureSource() != iconsList && event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
                event.consume();
            });
            iconsList.setOnDragDropped((event) -> {
                Dragboard db = event.getDragboard();
                boolean success = false;
                // Success is reported whenever the dragboard holds files, even if addIconsToList
                // later drops them all as non-images.
                if (db.hasFiles()) {
                    List<File> files = db.getFiles();
                    addIconsToList(files);
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            });
            // The list spans rows 0 and 1 so the add and remove buttons can sit beside it on two
            // rows.
            GridPane.setRowSpan(iconsList, 2);
            Button add = ThemisFxFactory.createButton("Hinzufügen", (e) -> {
                FileChooser chooser = new FileChooser();
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png"));
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg", "*.jpeg"));
                if (lastDirectory != null) {
                    chooser.setInitialDirectory(lastDirectory);
                }
                // Returns null when the dialog is cancelled, which the check below skips.
                List<File> files = chooser.showOpenMultipleDialog(null);
                if (files != null) {
                    addIconsToList(files);
                }
            });
            add.setMinWidth(150);
            Button remove = ThemisFxFactory.createButton("Entfernen", (e) -> {
                // Removes every selected file at once; with nothing selected the list is
                // unchanged.
                iconsList.getItems().removeAll(iconsList.getSelectionModel().getSelectedItems());
            });
            remove.setMinWidth(150);
            pane.addRow(0, filesLabel, iconsList, add);
            pane.addRow(1, remove);
        }
        {
            Label iconsCheck = ThemisFxFactory.createLabel("zu große Icons");
            TextField iconsCheckFld = ThemisFxFactory.createTextField("-");
            iconsCheckFld.setDisable(true);
            Button check = ThemisFxFactory.createButton("Überprüfen", (e) -> {
                ThemisTaskWithFxDialog.createTask("Icons werden überprüft ...", (ph) -> {
                    try {
                        // Cleared first so repeated checks do not pile up entries from earlier
                        // runs or removed files.
                        tooBigIcons.clear();
                        for (File f : iconsList.getItems()) {
                            ImageInfo info = new ImageInfo(f);
                            // Strictly greater than 120: a 150x80 image is flagged, a 120x120 one
                            // is not.
                            if (info.getLongSide() > 120) {
                                tooBigIcons.add(f);
                            }
                        }
                        // Shows flagged over total, for example "3 / 10" when three of ten listed
                        // files are too large.
                        iconsCheckFld.setText(String.valueOf(tooBigIcons.size()) + " / " + String.valueOf(iconsList.getItems().size()));
                    } catch (Exception ex) {
                        Exceptions.printStackTrace(ex);
                    }
                });
            });
            check.setMinWidth(150);
            pane.addRow(2, iconsCheck, iconsCheckFld, check);
            Button correct = ThemisFxFactory.createButton("Korrigieren", (e) -> {
                ThemisTaskWithFxDialog.createTask("Icons werden korrigiert ...", (ph) -> {
                    try {
                        // Passes the flagged files with the values 100 and 100.0F and the progress
                        // handle; the list itself is not cleared here.
                        ThemisUtil.updateImage(tooBigIcons, 100, 100.0F, ph);
                        // The count is reset to "-" so it no longer claims the earlier result.
                        iconsCheckFld.setText("-");
                    } catch (Exception ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }).withCounter();
            });
            correct.setMinWidth(150);
            // Two empty regions fill the label and field columns so the button lands in the button
            // column.
            pane.addRow(3, new Region(), new Region(), correct);
        }
        {
            Label templateLabel = ThemisFxFactory.createLabel("Vorlage");
            TextField templateFld = ThemisFxFactory.createTextField("");
            templateFld.setDisable(true);
            Button choose = ThemisFxFactory.createButton("Auswählen", (e) -> {
                FileChooser chooser = new FileChooser();
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Template (*.xlsx, *.xls, *.csv)", "*.xlsx", "*.xls", "*.csv"));
                if (lastDirectory != null) {
                    chooser.setInitialDirectory(lastDirectory);
                }
                File file = chooser.showOpenDialog(null);
                if (file != null) {
                    template = file;
                    templateFld.setText(template.getName());
                }
            });
            choose.setMinWidth(150);
            pane.addRow(4, templateLabel, templateFld, choose);
            Label destFolderLabel = ThemisFxFactory.createLabel("Zielverzeichnis");
            TextField destFolderFld = ThemisFxFactory.createTextField("");
            destFolderFld.setDisable(true);
            Button chooseFolder = ThemisFxFactory.createButton("Auswählen", (e) -> {
                DirectoryChooser chooser = new DirectoryChooser();
                if (lastDirectory != null) {
                    chooser.setInitialDirectory(lastDirectory);
                }
                File file = chooser.showDialog(null);
                if (file != null) {
                    destFolder = file;
                    destFolderFld.setText(destFolder.getPath());
                }
            });
            chooseFolder.setMinWidth(150);
            pane.addRow(5, destFolderLabel, destFolderFld, chooseFolder);
        }
        root.getChildren().add(pane);
        HBox controls = new HBox();
        {
            controls.setSpacing(16);
            controls.setAlignment(Pos.CENTER);
            Button readIcon = ThemisFxFactory.createButton("Icons aktualisieren", (e) -> {
                // Only the destination folder is checked up front; the template is optional.
                if (destFolder == null) {
                    Dialogs.getInstance().showWarningDialog("Kein Zielverzeichnis ausgewählt!");
                    return;
                }
                ThemisTaskWithFxDialog.createTask("Die Vorlage wird aktualisiert ...", (ph) -> {
                    ThemisProject project = app.getProject();
                    File folder = new File(tempFolder, "project");
                    // A project folder left from an earlier run of this pane is deleted, so
                    // createProject always starts in an empty folder.
                    if (folder.exists()) {
                        FileUtils.deleteQuietly(folder);
                    }
                    ThemisFolder tf = new ThemisFolder(folder);
                    {
                        // A non-null result is an error message; it is shown and the task ends
                        // before anything is opened.
                        String result = project.createProject(tf, null);
                        if (result != null) {
                            Dialogs.getInstance().showErrorDialog(result);
                            return;
                        }
                    }
                    project.openProject(tf, true, ph);
                    TemplateManager manager = project.getTemplateManager();
                    if (template != null) {
                        // When loading fails the task stops before any icon is touched.
                        boolean loaded = manager.loadTemplatesFromXls(template);
                        if (!loaded) {
                            Dialogs.getInstance().showErrorDialog("Die Vorlage konnte nicht geladen werden.");
                            return;
                        }
                    }
                    // Reconciles stored icons with the list by file name: with stored a.png and
                    // b.png and a list of a.png and c.png, a is replaced, b is removed and c is
                    // created. Icons without any upload are left as they are.
                    Map<Long, CmsIcon> prevIcons = project.loadIcons();
                    // A copy of the list items, so removing matched files below does not change
                    // the visible list.
                    ObservableList<File> newIcons = FXCollections.observableArrayList(iconsList.getItems());
                    for (Map.Entry<Long, CmsIcon> entry : prevIcons.entrySet()) {
                        Long id = entry.getKey();
                        CmsIcon icon = entry.getValue();
                        UploadAttribute upload = icon.getUploadAttribute("file");
                        if (upload.hasUploads()) {
                            String filename = upload.getFilenamesAsArrayList().get(0);
                            // Matching is by bare file name, not path; if two listed files share a
                            // name, the first is used and the other falls through to the creation
                            // loop.
                            FilteredList<File> matching = newIcons.filtered((t) -> {
                                return t.getName().equals(filename);
                            });
                            if (matching.isEmpty()) {
                                CmsElement.remove(project, id, project.getUser());
                            } else {
                                File newIconFile = matching.get(0);
                                icon.getUploadAttribute("file").clear();
                                icon.getUploadAttribute("file").addUpload(newIconFile);
                                icon.getUploadAttribute("file").removeDeletedItems();
                                project.getLogger().info("Icon with filename '" + newIconFile.getName() + "' replaced");
                                icon.save();
                                // Removing the matched file leaves in newIcons only the files that
                                // still need a new icon.
                                newIcons.remove(newIconFile);
                            }
                        }
                    }
                    // Each new icon is titled by its file name without extension, so "alarm.png"
                    // becomes "alarm".
                    for (File newIcon : newIcons) {
                        CmsIcon tempIcon = (CmsIcon)project.createElement("icon");
                        tempIcon.setAttributeValue("title", FilenameUtils.removeExtension(newIcon.getName()));
                        tempIcon.getUploadAttribute("file").addUpload(newIcon);
                        project.getLogger().info("Icon with filename '" + newIcon.getName() + "' created");
                        tempIcon.save();
                    }
                    {
                        // Of these six template flags only the icon flag is switched on before
                        // saving.
                        app.getSettings().setTemplateUseTexts(false);
                        app.getSettings().setTemplateUseLists(false);
                        app.getSettings().setTemplateUseIcons(true);
                        app.getSettings().setTemplateUseSettings(false);
                        app.getSettings().setTemplateUseContacts(false);
                        app.getSettings().setTemplateUseDocuments(false);
                    }
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                    // The name starts with a yyyy-MM-dd_HHmmss stamp and ends in
                    // "_VdS-Icons.xlsx", so runs in different seconds never share a name.
                    File newFile = new File(destFolder, format.format(new Date()) + "_VdS-Icons.xlsx");
                    manager.saveTemplates(newFile);
                    // The temporary project is closed without export and without waiting before
                    // the temp folder is deleted.
                    project.close(new Closing().withoutExport().withoutWaiting(), ph);
                    tempFolder.delete();
                });
            });
            readIcon.setMinWidth(150);
            controls.getChildren().add(readIcon);
        }
        root.getChildren().add(controls);
        setContent(root);
    }

    /**
     * Merges the given files into the list, then shows the list without duplicates, sorted by name
     * and limited to image files.
     */
    private void addIconsToList(List<File> newIcons) {
        List<File> icons = iconsList.getItems();
        // The live list briefly holds duplicates here; the Platform.runLater step below replaces
        // its contents.
        icons.addAll(newIcons);
        // Duplicates are judged by File equality, that is by path, and the HashSet loses the
        // order, hence the sort that follows.
        List<File> withoutDuplicates = new ArrayList<>(new HashSet<>(icons));
        withoutDuplicates.sort((a, b) -> {
            return a.getName().compareTo(b.getName());
        });
        withoutDuplicates.removeIf((t) -> {
            // Non-image files dropped or chosen are removed after sorting, so they never reach the
            // list or set lastDirectory.
            return !Util.isImageFile(t.getAbsolutePath());
        });
        // The replacement is deferred to the FX application thread; if the result is empty the
        // list is cleared and lastDirectory keeps its old value.
        Platform.runLater(() -> {
            iconsList.getItems().clear();
            iconsList.getItems().addAll(withoutDuplicates);
            if (!withoutDuplicates.isEmpty()) {
                lastDirectory = withoutDuplicates.get(0).getParentFile();
            }
        });
    }

    public void populate() {
    }

}
