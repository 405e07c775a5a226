/*
 * Shows the upload items of one attribute of a CMS element as a horizontal strip and takes files
 * dropped onto it as new uploads. populate binds the panel to an element and attribute and loads
 * that attribute's items. Each drop copies the files into the project's temp location, registers
 * each copy with the attribute, appends the returned items and rebuilds the list. Cells show
 * images as thumbnails and other items as a box with their content type, and frame the selected
 * item in red.
 */
package at.grid.themis.ontology.javafx;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.openide.util.Exceptions;

public class JavaFxUploadItemPanel extends VBox {

    private final ThemisApplication app = ThemisApplication.getInstance();
    private ListView<UploadItem> itemList;
    /**
     * The last item chosen in the list; cells compare against it by identity when they redraw.
     */
    private UploadItem selected;
    /**
     * Element and attribute name, both set by populate. A drop needs them, so populate must run
     * before any file is dropped.
     */
    private CmsElement referenceElement;
    private String attribute;
    /**
     * Items shown in the list. Drops add to it, and updateListView copies it into the ListView.
     */
    private List<UploadItem> items;

    public JavaFxUploadItemPanel() {
        initialize();
    }

    /**
     * Builds the list first and the action row second, so the buttons sit below the list.
     */
    private void initialize() {
        this.setMaxWidth(Double.MAX_VALUE);
        this.setMaxHeight(Double.MAX_VALUE);
        this.setSpacing(10);

        itemList = createItemList();
        this.getChildren().add(itemList);

        HBox actionBox = createActionBox();
        this.getChildren().add(actionBox);
    }

    private ListView<UploadItem> createItemList() {
        ListView<UploadItem> result = new ListView<>();
        result.setMaxWidth(Double.MAX_VALUE);
        result.setMaxHeight(150);
        result.setOrientation(Orientation.HORIZONTAL);

        // The ListView reuses cells, so updateItem must set or clear both text and graphic every
        // time.
        result.setCellFactory((ListView<UploadItem> listView) -> {
            ListCell<UploadItem> listCell = new ListCell<UploadItem>() {
                @Override
                protected void updateItem(UploadItem item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        if (item.isImage()) {
                            try {
                                File file = new File(item.getAbsolutePath());
                                // Decodes the file scaled to fit 100 by 100, keeping its aspect
                                // ratio and using smooth filtering; a missing file only prints a
                                // stack trace.
                                Image img = new Image(new FileInputStream(file), 100, 100, true, true);
                                ImageView imageView = new ImageView(img);
                                this.setGraphic(imageView);
                                this.setText(null);
                            } catch (FileNotFoundException ex) {
                                Exceptions.printStackTrace(ex);
                            }
                        } else {
                            // A fixed 100 by 100 box, the same footprint as a thumbnail, so image
                            // and non-image cells line up.
                            VBox graphic = new VBox();
                            graphic.setMinHeight(100);
                            graphic.setPrefHeight(100);
                            graphic.setMaxHeight(100);
                            graphic.setMinWidth(100);
                            graphic.setPrefWidth(100);
                            graphic.setMaxWidth(100);
                            graphic.setAlignment(Pos.CENTER);
                            String contentType = item.getContenttype();
                            // A null or empty content type is shown as "undefined".
                            if (null == contentType || "".equals(contentType)) {
                                contentType = "undefined";
                            }
                            Label label = new Label(contentType);
                            graphic.getChildren().add(label);
                            this.setGraphic(graphic);
                            this.setText(null);
                        }
                        // The border is set each time the cell updates, with the same width either
                        // way, so selecting an item does not shift the layout.
                        if (selected == item) {
                            this.setStyle("-fx-background-color: transparent; -fx-border-color: red; -fx-border-width: 3;");
                        } else {
                            this.setStyle("-fx-background-color: transparent; -fx-border-color: white; -fx-border-width: 3;");
                        }
                    } else {
                        // Empty cells are cleared so a reused cell shows nothing from an earlier
                        // item.
                        this.setText(null);
                        this.setGraphic(null);
                    }
                }
            };
            listCell.setPadding(Insets.EMPTY);
            return listCell;
        });

        result.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selected = newValue;
        });
        result.setOnDragOver((DragEvent event) -> {
            // Drags from elsewhere are accepted in any transfer mode; drags that started on this
            // list are not.
            if (event.getGestureSource() != result) {
                event.acceptTransferModes(TransferMode.ANY);
            }
            event.consume();
        });
        result.setOnDragDropped((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            List<File> files = db.getFiles();
            for (File file : files) {
                // The dropped file is copied to a file of the same name under the project's temp
                // location, which is then registered. Equal names map to the same target.
                File outputfile = new File(app.getProject().getTempfileLocation(), file.getName());
                // If a copy fails, the error is reported and that file is skipped; the other files
                // still go through.
                try {
                    Files.copy(file.toPath(), outputfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                    continue;
                }
                // The copy is registered, not the dropped file, and the item the attribute returns
                // is added to the shown list.
                UploadItem item = referenceElement.getUploadAttribute(attribute).addUpload(outputfile);
                items.add(item);
            }
            // The list is rebuilt once after all files, not once per file.
            updateListView();
            // The drop is reported as complete even when some copies failed.
            event.setDropCompleted(true);
            event.consume();
        });
        return result;
    }

    private HBox createActionBox() {
        HBox result = new HBox();
        result.setSpacing(10);
        Button view = new Button("View");
        view.setPrefSize(50, 50);
        result.getChildren().add(view);
        Button edit = new Button("Edit");
        edit.setPrefSize(50, 50);
        result.getChildren().add(edit);
        Button delete = new Button("Delete");
        delete.setPrefSize(50, 50);
        result.getChildren().add(delete);

        return result;
    }

    public void populate(CmsElement referenceElement, String attribute) {
        this.referenceElement = referenceElement;
        this.attribute = attribute;
        // Replaces any list loaded by an earlier populate call.
        items = referenceElement.getUploadAttribute(attribute).getUploadItems();
        updateListView();
    }

    private void updateListView() {
        // Clearing and refilling makes every cell redraw, which also refreshes the selection
        // border.
        itemList.getItems().clear();
        itemList.getItems().addAll(items);
    }

}
