/*
 * Shows defect rows in a table whose item list is masterData, so every change made through
 * setData, addAll, add or the list from getMasterData appears at once. The constructor stores the
 * column choice before createColumns reads it, then sets resizing, the placeholder, cell sizing
 * and a style class. Columns bind to the row properties. The date column formats through Util, and
 * the description column uses Text nodes that wrap to the column width, so long text adds height
 * instead of being cut.
 */
package at.grid.themis.fx.util;

import at.grid.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;

/**
 * Tabelle für Projekt / Beobachtungen / Mängel.
 * Daten über setData(...) oder addAll(...) befüllen.
 */
public class DefectTableView extends TableView<DefectTableItem> {
    // Rows shown in the table.
    private final ObservableList<DefectTableItem> masterData = FXCollections.observableArrayList();
    /**
     * Read once, by createColumns; changing it later neither adds nor removes the project column.
     */
    boolean withProjectColumn = false;

    /**
     * Initialise the table view, optionally with a project column.
     */
    public DefectTableView(boolean withProjectColumn){
        // Must be assigned before createColumns runs, because that method builds the column list
        // from it.
        this.withProjectColumn = withProjectColumn;

        // Fill table with data.
        setItems(masterData);
        // Add columns to table.
        createColumns();
        // Spalten an die Tabellenbreite anpassen.
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
        // Shown instead of rows whenever masterData is empty.
        setPlaceholder(new Label("Keine Einträge im gewählten Zeitraum."));

        // Allow cell heights to grow for wrapped text
        setFixedCellSize(USE_COMPUTED_SIZE);

        // Gives stylesheets a class name to select this table by.
        getStyleClass().add("events-table");
    }

    private void createColumns() {
        TableColumn<DefectTableItem,String> colProject = new TableColumn<>("Projekt");
        colProject.setCellValueFactory(c -> c.getValue().projectProperty());
        // The project column is always created but is only placed in the table when
        // withProjectColumn is true.
        colProject.setMinWidth(120);

        TableColumn<DefectTableItem,String> colNumber = new TableColumn<>("Nummer");
        colNumber.setCellValueFactory(c -> c.getValue().numberProperty());
        colNumber.setMinWidth(140);

        TableColumn<DefectTableItem,String> colTitle = new TableColumn<>("Titel");
        colTitle.setCellValueFactory(c -> c.getValue().titleProperty());
        colTitle.setMinWidth(120);

        // Beschreibung: einfach mit WrapText ohne Kürzung
        TableColumn<DefectTableItem,String> colDesc = new TableColumn<>("Beschreibung");
        colDesc.setCellValueFactory(c -> c.getValue().descriptionProperty());
        colDesc.setMinWidth(200);

        // Ersetze die Text cellFactory durch wrapCell:
        colDesc.setCellFactory(col -> wrapCell(col));

        TableColumn<DefectTableItem,Date> colDuedate = new TableColumn<>("Datum");
        colDuedate.setCellValueFactory(c -> c.getValue().duedateProperty());
        colDuedate.setMinWidth(110);
        // A null or empty date shows blank; otherwise Util formats it with the DATE_READ pattern
        // in the machine's default time zone.
        colDuedate.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : Util.formatDate(item, Util.DATE_READ, TimeZone.getDefault()));
                setGraphic(null);
            }
        });

        TableColumn<DefectTableItem,String> colContact = new TableColumn<>("Kontakt");
        colContact.setCellValueFactory(c -> c.getValue().contactProperty());
        colContact.setMinWidth(140);

        // Spaltenliste dynamisch aufbauen
        if(withProjectColumn)
            getColumns().setAll(colProject, colNumber, colTitle, colDesc, colDuedate, colContact);
        else
            getColumns().setAll(colNumber, colTitle, colDesc, colDuedate, colContact);
    }

    // Wrapping über Text nodes:
    private TableCell<DefectTableItem, String> wrapCell(TableColumn<DefectTableItem, String> col) {
        return new TableCell<>() {
            // One Text node is reused for every row this cell shows. Its wrapping width follows
            // the column: a 200-pixel column wraps at 184 pixels, and with 6 pixels of padding on
            // each side that leaves 4 pixels of slack.
            private final Text text = new Text();

            {
                // Breite der Zelle minus Puffer als wrappingWidth setzen
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(16));
                // Zellhöhe dynamisch
                setPrefHeight(USE_COMPUTED_SIZE);
                // kleiner Rand, damit nicht am rechten Rand geschnitten wird
                setPadding(new Insets(4, 6, 4, 6));
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty strings are treated like missing values, so the cell shows nothing rather
                // than an empty graphic.
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                    text.setText(null);
                    setGraphic(null);
                } else {
                    text.setText(item);
                    // Nie abschneiden, Ellipsis nie setzen
                    setText(null);
                    // Because the text is a graphic node, the row height follows the number of
                    // wrapped lines.
                    setGraphic(text);
                }
            }
        };
    }

    public void setData(Collection<DefectTableItem> items) {
        // Replaces all rows; addAll and add append to the existing ones instead.
        masterData.setAll(items);
    }

    public void addAll(Collection<DefectTableItem> items) {
        masterData.addAll(items);
    }

    public void add(DefectTableItem item) { masterData.add(item); }

    /**
     * Returns the live backing list, so callers can edit rows directly and the table updates.
     */
    public ObservableList<DefectTableItem> getMasterData() { return masterData; }
}
