/*
 * Renders each CmsElement of the template editor tree as one row: an optional icon, the element's
 * title, a stretching spacer and, where allowed, an add button whose menu lists the child types
 * this element may hold. updateItem resets a cell that turns empty and rebuilds the whole row
 * otherwise. Each menu entry calls the abstract addNew with this cell and the element code of the
 * child to create, so a subclass performs the actual insertion. The element code also decides
 * indentation, bold text and icon, and an ancestor count limits how deep groups may nest.
 */
package at.grid.themis.ontology.javafx.templateeditor;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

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
    // internal objects
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    /**
     * Construct tree cell.
     */
    public TemplateEditorTreeCell() {
	// set alignment
	this.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Create node for tree cell.
     *
     * @param item  tree item
     * @param empty mark as empty
     */
    @Override
    public void updateItem(CmsElement item, boolean empty) {
	super.updateItem(item, empty);

	// Cells are reused by the tree, so an empty cell must drop the text, graphic and style of the
	// item it showed before.
	if (empty) {
	    clearCell();
	} else {
	    updateCell(item);
	}
    }

    /**
     * Clear cell.
     */
    private void clearCell() {
	setText(null);
	setGraphic(null);
	setStyle(null);
    }

    /**
     * Update cell.
     *
     * @param item item to be updated
     */
    private void updateCell(CmsElement item) {
	if (null != item) {
	    int dimIcon = 20;

	    // add new
	    MenuItem groupItem = new MenuItem("Gruppe");
	    // Each handler captures this cell and passes it to addNew with a fixed element code, e.g.
	    // "Gruppe" asks for a new locationgroup.
	    groupItem.setOnAction(event -> addNew(this, "locationgroup"));

	    MenuItem locationItem = new MenuItem("Gegenstand");
	    locationItem.setOnAction(event -> addNew(this, "locationtemplate"));

	    MenuItem observationItem = new MenuItem("Beobachtung");
	    observationItem.setOnAction(event -> addNew(this, "observationtemplate"));

	    MenuItem measureItem = new MenuItem("Maßnahme");
	    measureItem.setOnAction(event -> addNew(this, "measuretemplate"));

	    // set default
	    String itemPadding = "8 8 8 0";
	    ArrayList<MenuItem> menus = new ArrayList<>();
	    Image image = null;
	    boolean boldItem = false;

	    // choose appropriate
	    String type = item.getElementcode();
	    switch (type) {
		case "locationgroup":
		    // Groups may be nested only while the cell's item has fewer than 3 ancestors, counting
		    // the root: a group with 2 ancestors still offers "Gruppe", one with 3 does not.
		    if (this.countParents(this) < 3) {
			menus.add(groupItem);
		    }
		    menus.add(locationItem);
		    menus.add(observationItem);
		    boldItem = true;
		    break;
		case "locationtemplate":
		    // Only a non-empty iconfile, resolved against the project's icon location, is loaded;
		    // a read failure is swallowed, leaving image null so the row shows no icon.
		    try {
			String imagePath = item.getAttributeValue("iconfile");
			if (imagePath != null && !"".equals(imagePath)) {
			    File f = new File(project.getFileLocation("icon"), imagePath);
			    try (FileInputStream in = new FileInputStream(f)) {
				image = new Image(in, dimIcon, dimIcon, true, true);
			    }
			}
		    } catch (IOException e) {
			// ignore
		    }
		    menus.add(observationItem);
		    break;
		case "observationtemplate":
		    // Left padding indents by level: groups and location templates 0, observations 20,
		    // measures 40.
		    itemPadding = "8 8 8 20";
		    String icon = "default_marker.png";
		    KeyAttribute observationType = item.getKeyAttribute("type");
		    // Type ids 1 to 4 pick a specific marker; any other id keeps default_marker.png.
		    switch ((int) observationType.getId()) {
			case 1:
			    icon = "defect_marker.png";
			    break;
			case 2:
			    icon = "check_marker.png";
			    break;
			case 3:
			    icon = "info_marker.png";
			    break;
			case 4:
			    icon = "task_marker.png";
			    break;
			default:
			    break;
		    }

		    // Observation markers are drawn at 15 pixels, 5 smaller than location icons, keeping
		    // ratio and smoothing.
		    image = new Image(TemplateEditorTreeCell.class.getResourceAsStream("media/" + icon), dimIcon - 5, dimIcon - 5, true, true);
		    // Measures can be added only when the application settings mark the observation's
		    // measure attribute as used.
		    if (app.getSettings().getObservationAttribute("measure").isUsed()) {
			menus.add(measureItem);
		    }
		    break;
		case "measuretemplate":
		    itemPadding = "8 8 8 40";
		    break;
		default:
	    }

	    // set item appearance
	    this.setStyle("-fx-padding: " + itemPadding + "; -fx-border-color: #e5e5e5; -fx-border-width: 0 0 1 0; " + (boldItem ? "-fx-font-weight: bold;" : ""));

	    // box for content
	    HBox box = new HBox();
	    box.setMaxWidth(Double.MAX_VALUE);
	    box.setAlignment(Pos.CENTER_LEFT);
	    box.setPadding(Insets.EMPTY);
	    box.setSpacing(10);

	    if (null != image) {
		box.getChildren().add(new ImageView(image));
	    }

	    Label titleLabel = new Label(item.getTitle());
	    box.getChildren().add(titleLabel);

	    // The region takes all spare width, pushing the add button to the right edge.
	    Region region = new Region();
	    HBox.setHgrow(region, Priority.ALWAYS);
	    box.getChildren().add(region);

	    // Measure templates and unknown codes collect no entries, so they get no add button.
	    if (!menus.isEmpty()) {
		MenuButton button = new MenuButton();
		button.setMinWidth(50.0);
		button.setGraphic(new ImageView(new Image(TemplateEditorTreeCell.class.getResourceAsStream("media/add.png"), 20.0, 20.0, true, true)));
		button.getItems().addAll(menus);
		box.getChildren().add(button);
	    }

	    this.setGraphic(box);
	}
    }

    /**
     * Count parent amounts.
     *
     * @param cell cell to get parent items count from
     *
     * @return parent items count
     */
    private int countParents(TemplateEditorTreeCell cell) {
	int result = 0;
	// Counts every ancestor up to and including the root; an item directly under the root yields
	// 1.
	TreeItem<CmsElement> parent = cell.getTreeItem().getParent();
	while (null != parent) {
	    result++;
	    parent = parent.getParent();
	}

	return result;
    }

    /**
     * Add new item.
     *
     * @param cell        current cell
     * @param elementCode element code of new item
     */
    public abstract void addNew(TemplateEditorTreeCell cell, String elementCode);
}
