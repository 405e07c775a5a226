package at.grid.themis.ontology.javafx.wizard;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Shows a fixed 200 px numbered list of pages on the left. On the right it shows the selected page
 * in a scroll area above a button box. Subclasses can veto a page change and react to one.
 */
public abstract class JavaFxPageListPane extends HBox {
    // gui elements
    private JavaFxPage selected;
    private final ListView<JavaFxPage> list = new ListView<>();
    private final ScrollPane pageScroll = new ScrollPane();
    private final HBox buttonBox = new HBox();

    /**
     * Create a new page list pane.
     */
    public JavaFxPageListPane() {
	this.render();
    }

    /**
     * Render all necessary objects
     */
    private void render() {
	// root border
	this.setPadding(new Insets(10.0));
	this.setSpacing(10.0);
	this.getChildren().clear();

	// list
	this.list.setStyle("-fx-background-insets: 0; -fx-focus-color: transparent; -fx-faint-focus-color: transparent;");
	this.list.setMaxWidth(200.0);
	this.list.setPrefWidth(200.0);
	this.list.setMinWidth(200.0);
	this.list.getItems().clear();
	this.list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
	// List clicks go through selectPage, so onPageChange gets the chance to refuse them. selectPage
	// keeps the list's selection in step, so a selection it made itself is skipped here.
	this.list.getSelectionModel().selectedItemProperty().addListener((obs, oldval, newval) -> { if (newval != null && newval != this.selected) this.selectPage(newval); });
	this.list.setCellFactory((ListView<JavaFxPage> l) -> new ListCell<JavaFxPage>() {
	    @Override
	    protected void updateItem(JavaFxPage page, boolean empty) {
		super.updateItem(page, empty);
		// Resets the style on every update because cells are reused; otherwise the appended styles
		// would pile up.
		setStyle("-fx-background-color: white;");
		if (empty) {
		    setText(null);
		} else {
		    // The label is 1-based: the page at index 0 shows as "1. title".
		    int index = list.getItems().indexOf(page);
		    this.setText((1 + index) + ". " + page.title);
		    // While nothing is selected, indexOf returns -1, so no row is shown in bold.
		    if (index == list.getItems().indexOf(selected)) {
			this.setStyle(this.getStyle() + " -fx-text-fill: black; -fx-font-weight: bold;");
		    } else {
			this.setStyle(this.getStyle() + " -fx-text-fill: gray;");
		    }
		}
	    }
	});
	this.getChildren().add(list);

	// details view
	VBox details = new VBox();
	details.setSpacing(10.0);
	details.getChildren().clear();
	HBox.setHgrow(details, Priority.ALWAYS);

	// page view
	this.pageScroll.setStyle("-fx-background-color: white;");
	this.pageScroll.setFitToHeight(true);
	this.pageScroll.setFitToWidth(true);
	this.pageScroll.setContent(null);
	this.pageScroll.setPadding(new Insets(10.0));
	VBox.setVgrow(this.pageScroll, Priority.ALWAYS);
	details.getChildren().add(this.pageScroll);

	// button box
	this.buttonBox.setSpacing(10.0);
	this.buttonBox.setAlignment(Pos.CENTER);
	details.getChildren().add(this.buttonBox);

	// details box
	this.getChildren().add(details);
    }

    /**
     * Add new page to wizard.
     *
     * @param page page to be added
     */
    public void addPage(JavaFxPage page) {
	this.list.getItems().add(page);
    }

    /**
     * Select next page.
     */
    public void selectNextPage() {
	// With no selection yet, indexOf gives -1, so this moves to page 0. Past the last page the
	// call does nothing.
	this.selectPage(this.list.getItems().indexOf(this.selected) + 1);
    }

    /**
     * Select prev page.
     */
    public void selectPrevPage() {
	// At the first page, or with no selection, the index is out of range and nothing happens.
	this.selectPage(this.list.getItems().indexOf(this.selected) - 1);
    }

    /**
     * Select specified page (if exists).
     *
     * @param index page index to be selected
     */
    public void selectPage(int index) {
	// Indexes out of range are ignored silently.
	if (index >= 0 && index < this.list.getItems().size()) {
	    this.selectPage(this.list.getItems().get(index));
	}
    }

    /**
     * Select given page.
     *
     * @param page page to be selected
     */
    public void selectPage(JavaFxPage page) {
	// The first selection is always accepted without asking onPageChange.
	boolean change = (null != this.selected) ? this.onPageChange(this.selected, page) : true;
	if (change) {
	    this.selected = page;
	    this.selected.page.setStyle("-fx-background-color: white;");
	    this.pageScroll.setContent(this.selected.page);
	    // Forces the cells to redraw so the bold marker moves to the new page.
	    this.list.refresh();

	    // Called only after the new page is stored and shown.
	    this.onPageChanged(this.selected);
	}
	// The list selection follows the page shown, also after next, previous or a refused change.
	this.list.getSelectionModel().select(this.selected);
    }

    /**
     * Handle page change.
     *
     * @param oldPage old page
     * @param newPage new page
     *
     * @return TRUE if site can be changed
     */
    protected abstract boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage);

    /**
     * Handle page changed event.
     *
     * @param currentPage new current page
     */
    protected abstract void onPageChanged(JavaFxPage currentPage);

    /**
     * Get button box.
     *
     * @return HBox
     */
    public HBox getButtonBox() {
	return this.buttonBox;
    }

    /**
     * Get selected page.
     *
     * @return JavaFxPage
     */
    public JavaFxPage getSelected() {
	return this.selected;
    }
}
