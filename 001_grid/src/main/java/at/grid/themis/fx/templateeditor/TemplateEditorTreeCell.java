/*
 * Draws each element of the template tree as one styled row and offers, for each element kind, a
 * menu for adding children. updateItem either clears the cell or rebuilds it from the element's
 * code. Location templates may show an icon loaded from the project's icon folder, groups are
 * bold, observations get a marker chosen by their type, and measures are indented furthest. Each
 * menu entry calls the abstract addNew with this cell and the code of the element to create, so
 * subclasses decide what happens next. The only nesting limit is for groups, enforced through
 * countParents.
 */
package at.grid.themis.fx.templateeditor;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

abstract class TemplateEditorTreeCell extends TreeCell<CmsElement> {
    /**
     * Both are read once, when the cell is constructed; project supplies the folder in which icon
     * file names are resolved.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    public TemplateEditorTreeCell() {
        setAlignment(Pos.CENTER_LEFT);
    }

    @Override
    public void updateItem(CmsElement item, boolean empty) {
        // The superclass call must come first so that the cell's item and empty state are current
        // before the row is drawn. A recycled cell that becomes empty has its text, graphic and
        // inline style reset by clearCell, so no old row shows through.
        super.updateItem(item, empty);
        if(empty) {
            clearCell();
        } else {
            updateCell(item);
        }
    }

    private void clearCell() {
        setText(null);
        setGraphic(null);
        setStyle(null);
    }

    private void updateCell(CmsElement item) {
        // Edge length in pixels for location icons. Observation markers are drawn 5 smaller, at 15
        // by 15, and both kinds keep their aspect ratio.
        int dimIcon = 20;

        if(null != item) {
            MenuItem groupItem = new MenuItem("Gruppe");
            // Each entry passes this cell and the code of the element to create. All four items
            // are built for every row, but only those put into menus end up in the button.
            groupItem.setOnAction(event->addNew(this, "locationgroup"));

            MenuItem locationItem = new MenuItem("Gegenstand");
            locationItem.setOnAction(event->addNew(this, "locationtemplate"));

            MenuItem observationItem = new MenuItem("Beobachtung");
            observationItem.setOnAction(event->addNew(this, "observationtemplate"));

            MenuItem measureItem = new MenuItem("Maßnahme");
            measureItem.setOnAction(event->addNew(this, "measuretemplate"));

            // CSS padding in the order top, right, bottom, left. Only the left value changes: 0
            // for groups and location templates, 20 for observations and 40 for measures, so the
            // kinds read as levels.
            String itemPadding = "8 8 8 0";
            // Fettdruck
            boolean boldItem = false;
            ArrayList<MenuItem> menus = new ArrayList<>();
            Image image = null;

            String type = item.getElementcode();
            switch (type) {
                case "locationtemplate":
                    try {
                        String imagePath = item.getAttributeValue("iconfile");
                        // Without an iconfile value no image is loaded. If the file cannot be
                        // opened or read, the IOException is caught and the row shows no icon.
                        if(imagePath != null && !"".equals(imagePath)) {
                            File f = new File(project.getFileLocation("icon"), imagePath);
                            // try-with-resources closes the stream once the image has been decoded
                            // at 20 by 20.
                            try (FileInputStream in = new FileInputStream(f)) {
                                image = new Image(in, dimIcon, dimIcon, true, true);
                            }
                        }
                    } catch (IOException e) {}
                    menus.add(observationItem);
                    break;
                case "locationgroup":
                    // countParents returns the tree depth: a child of the root yields 1, its child
                    // 2, and so on. Groups at depth 0 to 2 offer a sub-group; a group at depth 3
                    // or deeper only offers locations and observations.
                    if(countParents(this) < 3)
                        menus.add(groupItem);
                    menus.add(locationItem);
                    menus.add(observationItem);
                    boldItem = true;
                    break;
                case "observationtemplate":
                    itemPadding = "8 8 8 20";

                    String icon = "default_marker.png";
                    KeyAttribute observationType = item.getKeyAttribute("type");
                    // The type attribute must be present. The four observation types pick a
                    // specific marker; any other id keeps the default marker.
                    switch((int)observationType.getId()) {
                        case CmsObservation.TYPE_DEFECT:
                            icon = "defect_marker.png";
                            break;
                        case CmsObservation.TYPE_CHECK:
                            icon = "check_marker.png";
                            break;
                        case CmsObservation.TYPE_INFO:
                            icon = "info_marker.png";
                            break;
                        case CmsObservation.TYPE_TASK:
                            icon = "task_marker.png";
                            break;
                    }
                    // Markers are read from the class path, under media relative to this class.
                    image = new Image(TemplateEditorTreeCell.class.getResourceAsStream("media/" + icon),
                            dimIcon - 5, dimIcon - 5, true, true);

                    // The add-measure entry appears only if the settings report the observation
                    // attribute measure as used.
                    if(app.getSettings().getObservationAttribute("measure").isUsed())
                        menus.add(measureItem);

                    break;
                case "measuretemplate":
                    itemPadding = "8 8 8 40";
                    break;
            }
            // Every row gets a light grey bottom border; bold is added only for groups.
            setStyle("-fx-padding: " + itemPadding + "; -fx-border-color: #e5e5e5; -fx-border-width: 0 0 1 0; " + (boldItem ? "-fx-font-weight: bold;" : ""));
            HBox box = new HBox();
            box.setMaxWidth(Double.MAX_VALUE);
            box.setAlignment(Pos.CENTER_LEFT);
            box.setPadding(Insets.EMPTY);
            box.setSpacing(10);

            if(null != image)
                box.getChildren().add(new ImageView(image));
            Label titleLabel = new Label(item.getTitle());
            box.getChildren().add(titleLabel);

            // The region grows to take all spare width, pushing the add button to the right edge
            // of the row.
            Region region = new Region();
            HBox.setHgrow(region, Priority.ALWAYS);
            box.getChildren().add(region);

            // Add new "add element" button
            if(!menus.isEmpty()) {
                MenuButton button = new MenuButton();
                button.setMinWidth(50);
                button.setGraphic(new ImageView(new Image(TemplateEditorTreeCell.class.getResourceAsStream("media/add.png"), 20, 20, true, true)));
                button.getItems().addAll(menus);
                box.getChildren().add(button);
            }
            setGraphic(box);
        }
    }

    /**
     * Counts the ancestors of the cell's tree item by walking getParent up to null; the root item
     * returns 0.
     */
    private int countParents(TemplateEditorTreeCell cell) {
        int result = 0;

        TreeItem<CmsElement> parent = cell.getTreeItem().getParent();
        while(null != parent) {
            ++result;
            parent = parent.getParent();
        }

        return result;
    }

    /**
     * Called from the menu entries with the clicked cell and one of the codes locationgroup,
     * locationtemplate, observationtemplate or measuretemplate; what is done with them is left to
     * subclasses.
     */
    public abstract void addNew(TemplateEditorTreeCell item, String type);
}
