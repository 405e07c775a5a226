/*
 * Builds a wizard-style pane with a fixed 200-pixel list of numbered pages on the left and, on the
 * right, a scroll area holding the current page above a centered button box. Every page switch
 * goes through selectPage(JavaFxPage), whether it comes from a click in the list, the
 * next/previous methods or a direct call. The subclass can veto a switch in onPageChange, and it
 * hears about an accepted one in onPageChanged. The selected field is shared state: the list cells
 * read it to bold the current entry.
 */
package at.grid.themis.ontology.javafx.wizard;

import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public abstract class JavaFxPageListPane extends HBox {

    /**
     * Null until the first selectPage call; next/previous navigation and cell styling are based on
     * its position in the list.
     */
    private JavaFxPage selected;

    private final ListView<JavaFxPage> list = new ListView<>();
    private final ScrollPane pageScroll = new ScrollPane();
    private final HBox buttonBox = new HBox();

    /**
     * Only read by getWindow, so that method returns null until setFxPanel is called.
     */
    JFXPanel fxPanel = null;

    public JavaFxPageListPane() {
        render();
    }

    public void setFxPanel(JFXPanel panel) {
        this.fxPanel = panel;
    }

    /**
     * Returns null both when no panel has been set and when the panel has no scene yet.
     */
    public Window getWindow() {
        if (fxPanel != null) {
            Scene scene = fxPanel.getScene();
            if (scene != null)
                return scene.getWindow();
        }
        return null;
    }

    private void render() {
        setPadding(new Insets(10));
        setSpacing(10);
        getChildren().clear();

        list.setStyle("-fx-background-insets: 0; -fx-focus-color: transparent; -fx-faint-focus-color: transparent;");
        list.setMaxWidth(200);
        list.setPrefWidth(200);
        list.setMinWidth(200);
        list.getItems().clear();
        list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // selectPage keeps the list selection in step, so a selection it made itself is skipped here.
        list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {if (newValue != null && newValue != selected) selectPage(newValue);});
        list.setCellFactory(listView -> { return new ListCell<JavaFxPage>() {
            @Override
            protected void updateItem(JavaFxPage page, boolean empty) {
                super.updateItem(page, empty);
                setStyle("-fx-background-color: white;");
                if (empty) {
                    setText(null);
                } else {
                    // Numbers come from list position, so the third item titled "Intro" shows "3.
                    // Intro". A page added twice gets the number of its first position in both
                    // cells, because indexOf returns the first match.
                    int index = list.getItems().indexOf(page);
                    setText((index + 1) + ". " + page.getTitle());
                    // While nothing is selected, indexOf returns -1, which no shown item has, so
                    // no cell is bold.
                    if (index == list.getItems().indexOf(getSelected())) {
                        setStyle(getStyle() + " -fx-text-fill: black; -fx-font-weight: bold;");
                    } else {
                        setStyle(getStyle() + " -fx-text-fill: gray;");
                    }
                }
            }
        };});

        getChildren().add(list);

        VBox details = new VBox();
        details.setSpacing(10);
        details.getChildren().clear();
        HBox.setHgrow(details, Priority.ALWAYS);

        pageScroll.setStyle("-fx-background-color: white;");
        pageScroll.setFitToHeight(true);
        pageScroll.setFitToWidth(true);
        pageScroll.setContent(null);
        pageScroll.setPadding(new Insets(10));
        VBox.setVgrow(pageScroll, Priority.ALWAYS);
        details.getChildren().add(pageScroll);

        buttonBox.setSpacing(10);
        buttonBox.setAlignment(Pos.CENTER);
        details.getChildren().add(buttonBox);
        getChildren().add(details);
    }

    public void addPage(JavaFxPage page) {
        list.getItems().add(page);
    }

    public void selectNextPage() {
        // With nothing selected, -1 + 1 = 0 picks the first page; on the last page the index
        // equals the size and the range check ignores it.
        selectPage(list.getItems().indexOf(selected) + 1);
    }

    public void selectPrevPage() {
        // On the first page, or with nothing selected (-1 - 1 = -2), the index is out of range and
        // nothing happens.
        selectPage(list.getItems().indexOf(selected) - 1);
    }

    public void selectPage(int index) {
        if (index < 0 || index >= list.getItems().size()) {
            return;
        }
        selectPage(list.getItems().get(index));
    }

    public void selectPage(JavaFxPage page) {
        // The very first selection skips the veto, since there is no old page to leave.
        boolean change = (selected != null ? onPageChange(selected, page): true);
        if (change) {
            selected = page;
            selected.getPage().setStyle("-fx-background-color: white;");
            pageScroll.setContent(selected.getPage());
            // Forces every cell to rerun updateItem so the bold styling moves to the new page.
            list.refresh();
            onPageChanged(selected);
        }
        // The list selection follows the page shown, also after next, previous or a refused change.
        list.getSelectionModel().select(selected);
    }

    public HBox getButtonBox() {
        return buttonBox;
    }

    public JavaFxPage getSelected() {
        return selected;
    }

    /**
     *
     * @param oldPage
     * @param newPage
     * @return false = don't change old -> new
     */
    protected abstract boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage);

    /**
     * Called only after an accepted change, once the new page is already in the scroll area.
     */
    protected abstract void onPageChanged(JavaFxPage newPage);
}
