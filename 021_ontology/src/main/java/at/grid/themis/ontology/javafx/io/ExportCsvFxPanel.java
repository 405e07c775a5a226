/*
 * A JavaFX form that lets the user pick which observations to export (by status filter, event or
 * current selection), which placeholder attributes become columns, and whether rows are merged
 * into groups, and then writes a CSV or XLSX file. populate loads the placeholder mapping, fills
 * the attribute lists from it and restores saved choices from the settings before it switches to
 * the status type. export validates the inputs and picks an exporter. It adds group columns and
 * then export columns as headers, gets records through getData and fills rows through one of the
 * two prepare methods. apply writes the chosen lists, separator, group functions and folder back
 * to the settings. The three ListViews, groupFunction, mapping and exportType are shared state
 * that these methods read; the mapping and export type are only set by populate and
 * updateExportType.
 */
package at.grid.themis.ontology.javafx.io;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.importer.ThemisCsvExporter;
import at.grid.themis.ontology.importer.ThemisGenericExporter;
import at.grid.themis.ontology.importer.ThemisXlsExporter;
import at.grid.themis.ontology.javafx.JavaFxDialogs;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.JavaFxIcon;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlaceholderReference;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * Stacks three headed sections vertically: export configuration, attribute choice and target file.
 */
public class ExportCsvFxPanel extends VBox {
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    /**
     * Built around an empty report; export uses it only to resolve column labels, and getData uses
     * it only to resolve the SQL sort expression of a placeholder key.
     */
    private Placeholder placeholder = new Placeholder(new CmsReport());
    /**
     * Maps placeholder keys to value codes such as "obs.…" or "loc.…". It is null until populate
     * runs, and filterPlaceholders iterates it.
     */
    private Properties mapping;
    /**
     * Maps a placeholder key to its aggregation code "n" (count) or "S" (sum). A key with no entry
     * means "1", which keeps the first value of a group. populate replaces this object with the
     * one from the settings.
     */
    private Properties groupFunction = new Properties();
    /**
     * Null until updateExportType is first called. It decides which count is shown, which data
     * source getData uses and whether per-record histories are looked up.
     */
    private ExportType exportType;
    /**
     * Only the button of the current export type is marked as the default button.
     */
    private Button btnStatus, btnEvent, btnPeriod, btnSelection;
    /**
     * Its children are cleared and rebuilt for each export type, so it holds only that type's
     * controls.
     */
    private final VBox configBox = new VBox();
    /**
     * A new instance replaces this one each time the status type is chosen, because
     * createStatusSelection calls prepareFilterCombobox again.
     */
    private ComboBox<CmsBasicElement> cbFilter;
    private ComboBox<CmsElementSummary> cbEvent;
    /**
     * Shows the number of entries the current choice would export, or "-" when no count is
     * available.
     */
    private final Label lblEntriesCount = JavaFxFactory.createLabel("");

    /**
     * Starts as ";" but populate overwrites it with the saved separator; export refuses a blank
     * value even for XLSX.
     */
    private final TextField fldSeparator = JavaFxFactory.createTextField(";");
    /**
     * The available attributes: all exportable placeholders that match the search text. Moving an
     * item to the other lists copies the reference and does not remove it from here.
     */
    private final ListView<PlaceholderReference> lstPlaceholder = new ListView<>();
    /**
     * Columns to export, in this order; their keys are looked up in groupFunction when rows are
     * grouped.
     */
    private final ListView<PlaceholderReference> lstExportPlaceholder = new ListView<>();
    /**
     * Grouping columns; when this list is non-empty, rows with the same joined values are merged
     * into one row.
     */
    private final ListView<PlaceholderReference> lstGroupPlaceholder = new ListView<>();
    private final TextField fldFolder = JavaFxFactory.createTextField("");
    private final TextField fldFilename = JavaFxFactory.createTextField("");
    /**
     * The lowercased enum name becomes the file extension and also decides which exporter is
     * built.
     */
    private final ComboBox<ExportFormat> cbFormat = JavaFxFactory.createComboBox(Arrays.asList(ExportFormat.values()), ExportFormat.CSV, false);

    /**
     * The combo boxes are created first so the configuration callbacks have them. The attribute
     * lists stay empty until populate is called.
     */
    public ExportCsvFxPanel() {
        setSpacing(10);
        setPadding(new Insets(10));
        prepareFilterCombobox();
        prepareEventsCombobox();
        getChildren().add(JavaFxFactory.createLabelHeading("1. Export konfigurieren"));
        getChildren().add(createConfigurationBox());
        getChildren().add(JavaFxFactory.createLabelHeading("2. Attribute auswählen"));
        getChildren().add(createAttributeBox());
        getChildren().add(JavaFxFactory.createLabelHeading("3. Datei auswählen"));
        getChildren().add(createFileSelectionBox());
    }

    /**
     * The four pseudo-filters are each inserted at index 0, so they end up in reverse order of
     * insertion. The final order is -9 "kein Filter", -1 "aktueller Filter", -2, -3, followed by
     * the project's saved filters. The negative ids are the codes that updateCount and
     * getDataFromFilter switch on. The preselected item is the first one, -9.
     */
    private void prepareFilterCombobox() {
        ArrayList<CmsBasicElement> filters = project.getFilters();
        filters.add(0, new CmsBasicElement(-3, "Anstehende Termine"));
        filters.add(0, new CmsBasicElement(-2, "Offene Mängel"));
        filters.add(0, new CmsBasicElement(-1, "aktueller Filter"));
        filters.add(0, new CmsBasicElement(-9, "kein Filter (alle Einträge)"));
        cbFilter = JavaFxFactory.createComboBox(filters, filters.get(0), false);
        // Every change of selection recomputes the entry count as a status export with the newly
        // chosen filter.
        cbFilter.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> updateCount(ExportType.status, newValue));
        // The cells show only the title of an element; an empty cell shows an empty string.
        Callback<ListView<CmsBasicElement>, ListCell<CmsBasicElement>> factory = lv -> new ListCell<>() {
            @Override
            protected void updateItem(CmsBasicElement item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(item.getTitle());
                } else {
                    setText("");
                }
            }
        };
        // The button cell needs its own cell instance, so the factory is called directly with no
        // list view.
        cbFilter.setButtonCell(factory.call(null));
        cbFilter.setCellFactory(factory);
        cbFilter.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(cbFilter, Priority.ALWAYS);
    }

    /**
     * The current event is read once, here, so the " <aktuell>" mark does not follow later changes
     * of the current event. If there are no events, nothing is preselected.
     */
    private void prepareEventsCombobox() {
        ArrayList<CmsElementSummary> events = project.getEvents();
        CmsEvent currentEvent = app.getProject().getSelectionManager().getCurrentEvent();
        cbEvent = JavaFxFactory.createComboBox(events, events.isEmpty() ? null : events.get(0), false);
        // An event summary is turned into a basic element carrying its id and title, because
        // updateCount takes that type.
        cbEvent.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> updateCount(ExportType.event, new CmsBasicElement(newValue.getId(), newValue.getTitle())));
        Callback<ListView<CmsElementSummary>, ListCell<CmsElementSummary>> factory = lv -> new ListCell<>() {
            @Override
            protected void updateItem(CmsElementSummary item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    String title = item.getTitle();
                    // Ids are compared as values, so the mark appears on whichever summary shares
                    // the current event's id.
                    if (currentEvent != null && item.getId() == currentEvent.getId())
                        title += " <aktuell>";
                    setText(title);
                } else {
                    setText("");
                }
            }
        };
        cbEvent.setButtonCell(factory.call(null));
        cbEvent.setCellFactory(factory);
        cbEvent.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(cbEvent, Priority.ALWAYS);
    }

    /**
     * Builds a grid with label, field and button columns: folder row first, then file name row
     * with the format choice in the button column.
     */
    private GridPane createFileSelectionBox() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(10);
        result.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        result.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        result.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        int row = 0;
        Label lblFolder = JavaFxFactory.createLabel("Verzeichnis:");
        // The folder can only be set by the chooser or by populate, because the field is disabled
        // for typing.
        fldFolder.setDisable(true);
        Button btnFolder = JavaFxFactory.createButton("Auswählen", e -> {
            // The chooser opens at the folder currently shown; cancelling returns null and leaves
            // the field as it is.
            File dir = JavaFxDialogs.showDirectoryChooser(new File(fldFolder.getText()));
            if (dir != null)
                fldFolder.setText(dir.getAbsolutePath());
        });
        result.addRow(row++, lblFolder, fldFolder, btnFolder);
        Label lblFilename = JavaFxFactory.createLabel("Dateiname:");
        result.addRow(row++, lblFilename, fldFilename, cbFormat);
        return result;
    }

    /**
     * Builds the row of four type buttons, the configBox slot below it and a row holding the entry
     * count and the separator field.
     */
    private VBox createConfigurationBox() {
        VBox result = new VBox();
        result.setSpacing(10);
        HBox buttonBox = new HBox();
        buttonBox.setSpacing(10);
        btnStatus = JavaFxFactory.createButton("Status", e -> updateExportType(ExportType.status));
        btnStatus.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(btnStatus, Priority.ALWAYS);
        buttonBox.getChildren().add(btnStatus);
        btnEvent = JavaFxFactory.createButton("Ereignis", e -> updateExportType(ExportType.event));
        btnEvent.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(btnEvent, Priority.ALWAYS);
        buttonBox.getChildren().add(btnEvent);
        btnPeriod = JavaFxFactory.createButton("Periode", e -> updateExportType(ExportType.period));
        btnPeriod.setMaxWidth(Double.MAX_VALUE);
        // The period type can only be reached from code, because its button starts disabled and is
        // never enabled here.
        btnPeriod.setDisable(true);
        HBox.setHgrow(btnPeriod, Priority.ALWAYS);
        buttonBox.getChildren().add(btnPeriod);
        btnSelection = JavaFxFactory.createButton("Auswahl", e -> updateExportType(ExportType.selection));
        btnSelection.setMaxWidth(Double.MAX_VALUE);
        // Evaluated once, when the panel is built: the selection type is only clickable if at
        // least one observation was selected at that moment.
        btnSelection.setDisable(project.getSelectionManager().getSelectedObservationIds().size() < 1);
        HBox.setHgrow(btnSelection, Priority.ALWAYS);
        buttonBox.getChildren().add(btnSelection);
        result.getChildren().add(buttonBox);
        configBox.setSpacing(10);
        result.getChildren().add(configBox);
        HBox box = new HBox();
        box.setSpacing(10);
        Label lblEntries = JavaFxFactory.createLabel("Inhalt:");
        lblEntries.setMinWidth(100);
        box.getChildren().add(lblEntries);
        lblEntriesCount.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblEntriesCount, Priority.ALWAYS);
        box.getChildren().add(lblEntriesCount);
        Label lblSeparator = JavaFxFactory.createLabel("Trennzeichen:");
        lblSeparator.setMinWidth(100);
        box.getChildren().add(lblSeparator);
        HBox.setHgrow(fldSeparator, Priority.ALWAYS);
        box.getChildren().add(fldSeparator);
        result.getChildren().add(box);
        return result;
    }

    /**
     * Resets the count to "-" before anything else, so types that compute no count (period) keep
     * showing "-".
     */
    private void updateExportType(ExportType type) {
        exportType = type;
        lblEntriesCount.setText("-");
        btnStatus.setDefaultButton(ExportType.status.equals(exportType));
        btnEvent.setDefaultButton(ExportType.event.equals(exportType));
        btnPeriod.setDefaultButton(ExportType.period.equals(exportType));
        btnSelection.setDefaultButton(ExportType.selection.equals(exportType));
        // The old controls are removed first so that only the new type's controls remain.
        configBox.getChildren().clear();
        switch (exportType) {
            case status -> {
                configBox.getChildren().add(createStatusSelection());
                // By this point createStatusSelection has replaced cbFilter, so this counts with
                // the fresh combo's first item, "kein Filter".
                updateCount(exportType, cbFilter.getSelectionModel().getSelectedItem());
            }
            case period -> configBox.getChildren().add(createPeriodSelection());
            case event -> {
                configBox.getChildren().add(createEventSelection());
                CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
                // With no event selected, null is passed; updateCount then leaves the count at -1
                // and the label shows "-".
                updateCount(exportType, event == null ? null : new CmsBasicElement(event.getId(), event.getTitle()));
            }
            case selection -> {
                // The selection type has no settings, so an empty label fills the slot.
                configBox.getChildren().add(JavaFxFactory.createLabel(""));
                updateCount(exportType, null);
            }
            default -> configBox.getChildren().add(JavaFxFactory.createLabel(""));
        }
    }

    private HBox createEventSelection() {
        HBox box = new HBox();
        box.setSpacing(10);
        Label lblFilter = JavaFxFactory.createLabel("Ereignis:");
        lblFilter.setMinWidth(100);
        box.getChildren().add(lblFilter);
        box.getChildren().add(cbEvent);
        return box;
    }

    /**
     * Rebuilds the filter combo on each call, so filters saved since the last call appear. The
     * selection goes back to the first entry.
     */
    private HBox createStatusSelection() {
        HBox box = new HBox();
        box.setSpacing(10);
        Label lblFilter = JavaFxFactory.createLabel("Filter:");
        lblFilter.setMinWidth(100);
        box.getChildren().add(lblFilter);
        prepareFilterCombobox();
        box.getChildren().add(cbFilter);
        return box;
    }

    /**
     * Holds only a caption; no controls for choosing a period are added.
     */
    private HBox createPeriodSelection() {
        HBox box = new HBox();
        box.setSpacing(10);
        Label lblFilter = JavaFxFactory.createLabel("Periode:");
        lblFilter.setMinWidth(100);
        box.getChildren().add(lblFilter);
        return box;
    }

    /**
     * The available list sits on the left; on the right, the grouping list sits above the export
     * list and takes the extra width.
     */
    private HBox createAttributeBox() {
        HBox result = new HBox();
        result.setSpacing(10);
        VBox availableBox = createAvailableAttributesBox();
        result.getChildren().add(availableBox);
        VBox vBox = new VBox();
        vBox.setSpacing(10);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        VBox groupBox = createGroupAttributesBox();
        vBox.getChildren().add(groupBox);
        VBox exportBox = createExportAttributesBox();
        vBox.getChildren().add(exportBox);

        result.getChildren().add(vBox);

        return result;
    }

    /**
     * Right arrow copies the selected available attributes into the grouping list and left arrow
     * removes the selected ones. Up and down move one item within the list.
     */
    private VBox createGroupAttributesBox() {
        VBox result = new VBox();
        result.setSpacing(10);
        HBox.setHgrow(result, Priority.ALWAYS);
        result.getChildren().add(JavaFxFactory.createLabelHeading2("Attribute für Gruppierung:"));
        HBox hBox = new HBox();
        hBox.setSpacing(10);
        VBox.setVgrow(hBox, Priority.ALWAYS);

        VBox buttonBox1 = new VBox();
        buttonBox1.setSpacing(10);
        Button btnAddToExport = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_RIGHT, e -> {
            // The selection is copied into a new list before use; the items are appended after the
            // existing ones.
            ArrayList<PlaceholderReference> selected = new ArrayList<>();
            selected.addAll(lstPlaceholder.getSelectionModel().getSelectedItems());
            lstGroupPlaceholder.getItems().addAll(selected);
        });
        buttonBox1.getChildren().add(btnAddToExport);
        Button btnRemoveFromExport = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_LEFT, e -> {
            // The copy matters here: removing items changes the list's selected items, which
            // removeAll would otherwise be reading while it removes.
            ArrayList<PlaceholderReference> selected = new ArrayList<>();
            selected.addAll(lstGroupPlaceholder.getSelectionModel().getSelectedItems());
            lstGroupPlaceholder.getItems().removeAll(selected);
        });
        buttonBox1.getChildren().add(btnRemoveFromExport);
        hBox.getChildren().add(buttonBox1);

        lstGroupPlaceholder.setMinHeight(100);
        lstGroupPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        HBox.setHgrow(lstGroupPlaceholder, Priority.ALWAYS);
        hBox.getChildren().add(lstGroupPlaceholder);

        VBox buttonBox2 = new VBox();
        buttonBox2.setSpacing(10);
        Button btnUp = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_UP, e -> {
            // Uses the selected index; with multiple selection this is the most recently selected
            // row. Index 0 or -1 (nothing selected) does nothing.
            int index = lstGroupPlaceholder.getSelectionModel().getSelectedIndex();
            if (index > 0) {
                // Example: index 2 is removed and reinserted at 1, then the selection is cleared
                // and set again so the moved item stays highlighted.
                PlaceholderReference item = lstGroupPlaceholder.getItems().remove(index);
                lstGroupPlaceholder.getItems().add(index - 1, item);
                lstGroupPlaceholder.getSelectionModel().clearSelection();
                lstGroupPlaceholder.getSelectionModel().select(item);
            }
        });
        buttonBox2.getChildren().add(btnUp);
        Button btnDown = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_DOWN, e -> {
            int index = lstGroupPlaceholder.getSelectionModel().getSelectedIndex();
            // The upper bound stops the last row from moving; -1 (nothing selected) is excluded by
            // the lower bound.
            if (index >= 0 && index < lstGroupPlaceholder.getItems().size() - 1) {
                PlaceholderReference item = lstGroupPlaceholder.getItems().remove(index);
                lstGroupPlaceholder.getItems().add(index + 1, item);
                lstGroupPlaceholder.getSelectionModel().clearSelection();
                lstGroupPlaceholder.getSelectionModel().select(item);
            }
        });
        buttonBox2.getChildren().add(btnDown);
        hBox.getChildren().add(buttonBox2);
        result.getChildren().add(hBox);
        return result;
    }

    /**
     * Same layout as the grouping box, plus three buttons that set the aggregation function of the
     * selected column.
     */
    private VBox createExportAttributesBox() {
        VBox result = new VBox();
        result.setSpacing(10);
        HBox.setHgrow(result, Priority.ALWAYS);
        result.getChildren().add(JavaFxFactory.createLabelHeading2("Ausgewählte Attribute:"));
        HBox hBox = new HBox();
        hBox.setSpacing(10);
        VBox.setVgrow(hBox, Priority.ALWAYS);
        VBox buttonBox1 = new VBox();
        buttonBox1.setSpacing(10);
        Button btnAddToGroup = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_RIGHT, e -> {
            ArrayList<PlaceholderReference> selected = new ArrayList<>();
            selected.addAll(lstPlaceholder.getSelectionModel().getSelectedItems());
            lstExportPlaceholder.getItems().addAll(selected);
        });
        buttonBox1.getChildren().add(btnAddToGroup);
        Button btnRemoveFromGroup = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_LEFT, e -> {
            ArrayList<PlaceholderReference> selected = new ArrayList<>();
            selected.addAll(lstExportPlaceholder.getSelectionModel().getSelectedItems());
            lstExportPlaceholder.getItems().removeAll(selected);
        });
        buttonBox1.getChildren().add(btnRemoveFromGroup);
        hBox.getChildren().add(buttonBox1);

        lstExportPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A column with an entry in groupFunction is shown with that code in front, for example
        // "[n] Titel"; columns without an entry show their plain label.
        lstExportPlaceholder.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(PlaceholderReference item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    String label = item.toString();
                    if (groupFunction.get(item.getPlaceholderKey()) != null)
                        label = "[" + groupFunction.get(item.getPlaceholderKey()) + "] " + label;
                    setText(label);
                }
            }
        });
        HBox.setHgrow(lstExportPlaceholder, Priority.ALWAYS);
        hBox.getChildren().add(lstExportPlaceholder);
        VBox buttonBox2 = new VBox();
        buttonBox2.setSpacing(10);
        Button btnUp = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_UP, e -> {
            int index = lstExportPlaceholder.getSelectionModel().getSelectedIndex();
            if (index > 0) {
                PlaceholderReference item = lstExportPlaceholder.getItems().remove(index);
                lstExportPlaceholder.getItems().add(index - 1, item);
                lstExportPlaceholder.getSelectionModel().clearSelection();
                lstExportPlaceholder.getSelectionModel().select(item);
            }
        });
        buttonBox2.getChildren().add(btnUp);
        Button btnDown = JavaFxFactory.createSvgButton(JavaFxIcon.CHEVRON_DOWN, e -> {
            int index = lstExportPlaceholder.getSelectionModel().getSelectedIndex();
            if (index >= 0 && index < lstExportPlaceholder.getItems().size() - 1) {
                PlaceholderReference item = lstExportPlaceholder.getItems().remove(index);
                lstExportPlaceholder.getItems().add(index + 1, item);
                lstExportPlaceholder.getSelectionModel().clearSelection();
                lstExportPlaceholder.getSelectionModel().select(item);
            }
        });
        buttonBox2.getChildren().add(btnDown);
        buttonBox2.getChildren().add(JavaFxFactory.createVerticalSpacer());
        // "1" removes the entry, which makes the column fall back to the first value of each
        // group.
        buttonBox2.getChildren().add(JavaFxFactory.createButton("1", e -> {
            PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem();
            if (ph != null) {
                groupFunction.remove(ph.getPlaceholderKey());
                // The cell text depends on groupFunction, which the list does not observe, so it
                // has to be redrawn by hand.
                lstExportPlaceholder.refresh();
            }
        }));
        // "n" makes a grouped column hold the number of records in the group instead of a value.
        buttonBox2.getChildren().add(JavaFxFactory.createButton("n", e -> {
            PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem();
            if (ph != null) {
                groupFunction.put(ph.getPlaceholderKey(), "n");
                lstExportPlaceholder.refresh();
            }
        }));
        // "S" makes a grouped column hold the sum of the numeric values in the group.
        buttonBox2.getChildren().add(JavaFxFactory.createButton("S", e -> {
            PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem();
            if (ph != null) {
                groupFunction.put(ph.getPlaceholderKey(), "S");
                lstExportPlaceholder.refresh();
            }
        }));
        hBox.getChildren().add(buttonBox2);
        result.getChildren().add(hBox);
        return result;
    }

    /**
     * Holds the search field and the available list, which stretches to fill the height.
     */
    private VBox createAvailableAttributesBox() {
        VBox result = new VBox();
        result.setSpacing(10);
        HBox.setHgrow(result, Priority.ALWAYS);
        result.getChildren().add(JavaFxFactory.createLabelHeading2("Verfügbare Attribute:"));
        HBox searchBox = new HBox();
        searchBox.setSpacing(10);
        searchBox.getChildren().add(JavaFxFactory.createLabel("Suche:"));
        final TextField fldSearch = JavaFxFactory.createTextField("");
        // Every text change rebuilds the whole available list from the mapping with the new text
        // as filter.
        fldSearch.textProperty().addListener((ov, od, nw) -> {
            ArrayList<PlaceholderReference> placeholders = filterPlaceholders(nw);
            lstPlaceholder.getItems().clear();
            lstPlaceholder.getItems().addAll(placeholders);
        });
        HBox.setHgrow(fldSearch, Priority.ALWAYS);
        searchBox.getChildren().add(fldSearch);
        // Setting the text to "" goes through the same listener and brings back the full list.
        Button btnClear = JavaFxFactory.createButton("", e -> fldSearch.setText(""));
        btnClear.setGraphic(new JavaFxIcon(JavaFxIcon.CANCEL, Color.RED, 14));
        searchBox.getChildren().add(btnClear);
        result.getChildren().add(searchBox);
        lstPlaceholder.setMinHeight(210);
        lstPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        VBox.setVgrow(lstPlaceholder, Priority.ALWAYS);
        result.getChildren().add(lstPlaceholder);
        return result;
    }

    /**
     * Returns the written file, or null after showing an error dialog when an input check fails. A
     * null handler is replaced by a default one so the progress calls below never need a null
     * check.
     */
    public File export(ProgressHandler ph) {
        if(ph == null)
            ph = new DefaultProgressHandler();
        ph.progress("Export wird vorbereitet ...");
        String separator = fldSeparator.getText();
        if (separator == null || separator.trim().length() < 1) {
            app.getDialog().showErrorDialog("Es ist kein CSV-Trennzeichen defineirt.");
            return null;
        }
        if (lstExportPlaceholder.getItems().size() < 1) {
            app.getDialog().showErrorDialog("Es sind keine Attribute für den Export ausgewählt.");
            return null;
        }
        // Example: folder "C:\out", file name "liste" and CSV give the file "liste.csv" in that
        // folder.
        String folder = fldFolder.getText().trim();
        if (folder.length() < 1) {
            app.getDialog().showErrorDialog("Es sind kein Verzeichnis definiert.");
            return null;
        }
        String filename = fldFilename.getText().trim();
        if (filename.length() < 1) {
            app.getDialog().showErrorDialog("Es sind kein Dateiname definiert.");
            return null;
        }
        ExportFormat format = cbFormat.getSelectionModel().getSelectedItem();
        File file = new File(folder, filename + "." + format.toString().toLowerCase());
        // An existing file is deleted only if the user confirms. If it still exists afterwards,
        // because the user declined or the delete did not work, the export stops.
        if (file.exists() && app.getDialog().showConfirmDialog("ask.overwrite-file", "", file.getName())) {
            Util.delete(file);
        }
        if (file.exists()) {
            app.getDialog().showErrorDialog("Datei kann nicht angelegt werden.");
            return null;
        }

        ph.progress("Daten werden vorbereitet ...");
        ThemisGenericExporter exporter = null;
        // Both enum values are handled, so the null check below only comes into play if a format
        // is added without an exporter.
        switch (format) {
            case XLSX -> exporter = new ThemisXlsExporter();
            case CSV -> exporter = new ThemisCsvExporter(separator);
        }
        if (exporter == null) {
            app.getDialog().showErrorDialog("Es kann kein Export durchgeführt werden, es ist kein Ausgabeformat definiert.");
            return null;
        }
        // Aggregation codes only reach the exporter when grouping is active; without groups every
        // row is a single record.
        if (!lstGroupPlaceholder.getItems().isEmpty())
            exporter.setGroupFunction(groupFunction);
        // Grouping columns come first in the header, then the export columns. A key in both lists
        // gets two headers.
        for (PlaceholderReference ta : lstGroupPlaceholder.getItems()) {
            String key = ta.getPlaceholderKey();
            exporter.addHeader(key, placeholder.getPlaceholderLabel(key));
        }
        for (PlaceholderReference ta : lstExportPlaceholder.getItems()) {
            String key = ta.getPlaceholderKey();
            exporter.addHeader(key, placeholder.getPlaceholderLabel(key));
        }
        // The records are already sorted by the grouping and export columns (see getData), so the
        // group order follows that sort.
        List<DataRecord> recs = getData();
        if (lstGroupPlaceholder.getItems().isEmpty()) {
            prepareDataWithoutGroups(exporter, recs);
        } else {
            prepareDataWithGroups(exporter, recs);
        }
        ph.progress("Daten werden exportiert ...");
        exporter.runExport(file);
        return file;
    }

    /**
     * Merges records into one row per distinct group key. groupnames keeps the order in which keys
     * first appear, because the HashMap has no order.
     */
    private void prepareDataWithGroups(ThemisGenericExporter exporter, List<DataRecord> recs) {
        Placeholder p = new Placeholder(new CmsReport());
        ArrayList<String> groupnames = new ArrayList<>();
        HashMap<String, Properties> data = new HashMap<>();
        ArrayList<UploadItem> uploads = new ArrayList<>();
        for (DataRecord rec : recs) {
            boolean newGroup = false;
            // The key is the group values joined without a separator, for example "Raum 1" and
            // "offen" give "Raum 1offen".
            String groupname = "";
            for (PlaceholderReference ta : lstGroupPlaceholder.getItems()) {
                String k = ta.getPlaceholderKey();
                String v = p.getPlaceholderContent(k, rec);
                groupname += v;
            }
            Properties groupProps = data.get(groupname);
            if (groupProps == null) {
                newGroup = true;
                groupProps = new Properties();
                groupnames.add(groupname);
            }
            // Every record of the same key writes the same group values again, so the group
            // columns hold the values that make up the key.
            for (PlaceholderReference ta : lstGroupPlaceholder.getItems()) {
                String k = ta.getPlaceholderKey();
                groupProps.setProperty(k, p.getPlaceholderContent(k, rec));
            }
            for (PlaceholderReference ta : lstExportPlaceholder.getItems()) {
                String k = ta.getPlaceholderKey();
                // The code is lowercased, so the "S" set by the button matches case "s".
                String grpfnct = groupFunction.getProperty(k, "1");
                switch (grpfnct.toLowerCase()) {
                    case "n" -> {
                        // Counting starts from the value already stored for the group, with a
                        // missing value read as 0. Three records give 1, 2, 3.
                        int count = Util.parseInt(groupProps.getProperty(k), 0);
                        count++;
                        groupProps.setProperty(k, Integer.toString(count));
                    }
                    case "s" -> {
                        // A text that does not parse counts as 0. Example: "2", "x" and "3.5" give
                        // 2.0, then 2.0, then 5.5, stored as "5.5".
                        double val = Util.parseDouble(groupProps.getProperty(k), 0);
                        val += Util.parseDouble(p.getPlaceholderContent(k, rec), 0);
                        groupProps.setProperty(k, Double.toString(val));
                    }
                    default -> {
                        // The plain function keeps the value of the first record of a group; later
                        // records leave it unchanged.
                        if (newGroup) {
                            groupProps.setProperty(k, p.getPlaceholderContent(k, rec));
                        }
                    }
                }
            }
            // Needed for new groups; for an existing group it puts back the same object.
            data.put(groupname, groupProps);
        }
        for (String groupname : groupnames) {
            exporter.addData(data.get(groupname));
        }
        // No uploads are collected on this path, so an empty list is passed.
        exporter.addUploads(uploads);
    }

    /**
     * Writes one row per record, with one column per export placeholder.
     */
    private void prepareDataWithoutGroups(ThemisGenericExporter exporter, List<DataRecord> recs) {
        Placeholder p = new Placeholder(new CmsReport());

        for (DataRecord rec : recs) {
            Properties props = new Properties();
            ArrayList<UploadItem> uploads = new ArrayList<>();
            for (PlaceholderReference ta : lstExportPlaceholder.getItems()) {
                String k = ta.getPlaceholderKey();
                // meta_id holds the location id and observationid the observation id in both
                // record sources, so both elements can be loaded for the placeholder.
                Long locId = rec.getLong("meta_id");
                CmsLocation loc = (CmsLocation) app.getProject().loadElement(locId, app.getProject().getUser());
                Long obsId = rec.getLong("observationid");
                CmsObservation obs = (CmsObservation) app.getProject().loadElement(obsId, app.getProject().getUser());
                CmsHistory hist = null;
                // Only for the event type is the observation's history for the chosen event passed
                // on; in all other cases the history stays null.
                if (exportType == ExportType.event) {
                    CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
                    if (event != null)
                        hist = obs.getHistory(event.getId());
                }
                props.setProperty(k, p.getPlaceholderContent(k, loc, obs, hist, rec));
                ArrayList<UploadItem> phUploads = p.getPlaceholderUploads(k, loc, obs, hist);
                // Placeholders that carry uploads replace their text with the file names joined by
                // ", ", for example "a.jpg, b.jpg". The upload items are collected for the row.
                if (!phUploads.isEmpty()) {
                    String filenames = "";
                    for (UploadItem u : phUploads) {
                        if (!filenames.isEmpty())
                            filenames += ", ";
                        filenames += u.getFilename();
                    }
                    props.setProperty(k, filenames);
                    uploads.addAll(phUploads);
                }
            }
            exporter.addData(props);
            exporter.addUploads(uploads);
        }
    }

    /**
     * Same as populate with no progress handler.
     */
    public ExportCsvFxPanel populate() {
        return populate(null);
    }

    /**
     * Fills the form from the mapping and the settings and finishes by selecting the status type,
     * which builds the filter controls and the first count. Returns this panel so calls can be
     * chained.
     */
    public ExportCsvFxPanel populate(ProgressHandler ph) {
        if(ph == null)
            ph = new DefaultProgressHandler();
        ph.progress("Dialog wird vorbereitet ...");
        lstPlaceholder.getItems().clear();
        ph.progress("Platzhalter werden geladen ...");
        // If loading fails, the IOException is swallowed and this empty mapping remains. The
        // available list then stays empty and no saved columns can be restored.
        mapping = new Properties();
        try {
            mapping = Placeholder.loadMapping("placeholder_mapping.properties");
        } catch (IOException e) {
        }
        ph.progress("Platzhalter werden verarbeitet ...");
        // The empty filter matches every placeholder, since any text contains "", so this is the
        // full set.
        ArrayList<PlaceholderReference> placeholders = filterPlaceholders("");
        lstPlaceholder.getItems().addAll(placeholders);
        File exportFolder = app.getSettings().getExportFolder().getValue(true);
        if (exportFolder != null)
            fldFolder.setText(exportFolder.getAbsolutePath());
        // Saved keys are restored in their saved order; keys that are not in the available set are
        // skipped.
        ArrayList<String> fieldsUsed = app.getSettings().getExportAttributesUsed();
        for (String used : fieldsUsed) {
            // Restored items are the same references as those in the available list.
            PlaceholderReference pr = placeholders.stream().filter(p -> p.getPlaceholderKey().equals(used)).findFirst().orElse(null);
            if (pr != null) {
                lstExportPlaceholder.getItems().add(pr);
            }
        }
        ArrayList<String> fieldsGroup = app.getSettings().getExportAttributesGroup();
        for (String used : fieldsGroup) {
            PlaceholderReference pr = placeholders.stream().filter(p -> p.getPlaceholderKey().equals(used)).findFirst().orElse(null);
            if (pr != null) {
                lstGroupPlaceholder.getItems().add(pr);
            }
        }
        // The separator, group functions and folder come from the settings; the reference returned
        // here becomes the object the function buttons change.
        fldSeparator.setText(app.getSettings().getCsvSeparator());
        groupFunction = app.getSettings().getExportAttributesGroupFunction();
        // Applied after the export folder, so when both are set the report output folder wins.
        File folder = app.getSettings().getFolderReportOutput().getValue(true);
        if (folder != null)
            fldFolder.setText(folder.getAbsolutePath());
        updateExportType(ExportType.status);
        return this;
    }

    /**
     * Same as apply with no progress handler.
     */
    public void apply() {
        apply(null);
    }

    /**
     * Stores the separator, both key lists in display order, the group functions and the folder. A
     * blank folder leaves the stored folder as it was.
     */
    public void apply(ProgressHandler ph) {
        if(ph == null)
            ph = new DefaultProgressHandler();
        ph.progress("Einstellungen werden gespeichert ...");
        app.getSettings().setCsvSeparator(fldSeparator.getText());
        ArrayList<String> fieldsUsed = new ArrayList<>();
        for (PlaceholderReference ref : lstExportPlaceholder.getItems()) {
            fieldsUsed.add(ref.getPlaceholderKey());
        }
        ArrayList<String> fieldsGroup = new ArrayList<>();
        for (PlaceholderReference ref : lstGroupPlaceholder.getItems()) {
            fieldsGroup.add(ref.getPlaceholderKey());
        }
        app.getSettings().setExportAttributes(fieldsGroup, fieldsUsed, groupFunction);
        String folder = fldFolder.getText();
        if (folder != null && !folder.trim().isEmpty()) {
            // The folder goes into the report output setting, which populate reads last, so it is
            // shown again next time.
            app.getSettings().getFolderReportOutput().setValue(folder.trim());
        }
    }

    /**
     * Builds PlaceholderReferences for mapping entries whose value starts with "loc." or "obs.".
     * It skips those listed or matching the exclusion patterns and keeps those whose display text
     * contains the filter in any case. The result is sorted by display text.
     */
    private ArrayList<PlaceholderReference> filterPlaceholders(String filter) {
        ArrayList<PlaceholderReference> placeholders = new ArrayList<>();
        for (String k : mapping.stringPropertyNames()) {
            String v = mapping.getProperty(k);
            if (v == null)
                continue;
            // The listed values are compared in lowercase; the pattern checks below compare the
            // value in its own case.
            switch (v.toLowerCase()) {
                case "obs.observation-risk", "obs.rowheight", "obs.repeat",
                        "obs.image-number", "obs.image-file", "obs.image-info", "obs.image-comment",
                        "obs.history-responsible", "obs.histories-dates", "obs.histories-count",
                        "obs.location-counter-grouping", "obs.location-plansnippet-per-location",
                        "rep.event-signature" -> {
                    // placeholders that are not offered for export
                }
                default -> {
                    if (v.contains("dummy") || v.contains("#") || v.contains("image-numbers") || v.contains("obs.location-image-")
                            || v.startsWith("obs.head1") || v.startsWith("obs.foot1") || v.startsWith("obs.pagebreak")
                            || v.startsWith("rep.report") || v.startsWith("doc."))
                        continue;
                    if (v.startsWith("loc.") || v.startsWith("obs.")) {
                        PlaceholderReference pr = new PlaceholderReference(k, v);
                        // Example: filter "raum" keeps an entry shown as "Raum Nummer".
                        if (pr.toString().toLowerCase().contains(filter.toLowerCase())) {
                            placeholders.add(pr);
                        }
                    }
                }
            }
        }
        // Sorting by display text makes the order independent of the order of the mapping's keys.
        placeholders.sort((o1, o2) -> o1.toString().compareTo(o2.toString()));
        return placeholders;
    }

    /**
     * Computes the count shown for a type and a choice; -1 means no count and is shown as "-". The
     * period type never sets a count.
     */
    private void updateCount(ExportType exportType, CmsBasicElement value) {
        int count = -1;
        switch (exportType) {
            case status -> {
                // A new filter is built for each call, so counting does not change the
                // application's own filter. A null value counts with the filter as it is built.
                ThemisFilter filter = new ThemisFilter(app, false, false);
                if(value != null) {
                    // The negative ids are the pseudo-filters added in prepareFilterCombobox; any
                    // other id loads the saved filter whose name equals the element's title.
                    switch ((int) value.getId()) {
                        case -9 ->
                                filter.clearAll(false, ExportCsvFxPanel.this);
                        case -3 -> filter.setDuedateFilter();
                        case -2 -> filter.setMangelFilter();
                        case -1 -> filter.setFilter(app.getFilter());
                        default -> {
                            String filtername = value.getTitle();
                            filter.loadFilter(project.getFilterByName(filtername));
                        }
                    }
                }
                count = filter.getFilteredObservations().size();
            }
            case event -> {
                if (value != null) {
                    CmsEvent ev = (CmsEvent) project.loadElement(value.getId(), project.getUser());
                    // The event count is the number of histories linked to the event, not the
                    // number of observations the export reads.
                    count = ev.getRelationAttribute("histories").size();
                }
            }
            case selection -> {
                count = project.getSelectionManager().getSelectedObservationIds().size();
            }
        }
        lblEntriesCount.setText(count >= 0 ? Integer.toString(count) : "-");
    }

    /**
     * Builds a sort clause from the grouping columns first, then the export columns, using at most
     * four SQL expressions. Columns without SQL are skipped and not counted.
     */
    private List<DataRecord> getData() {
        StringBuilder sort = new StringBuilder();
        int sortcount = 0;
        for (PlaceholderReference ta : lstGroupPlaceholder.getItems()) {
            // The check runs before each addition, so the fifth expression is never added.
            // Example: group A (SQL a), B (none); export C, D, E, F give "a,c,d,e".
            if (sortcount > 3)
                break;
            String sql = placeholder.getPlaceholderSql(ta.getPlaceholderKey());
            if (sql != null) {
                if (sort.length() > 0)
                    sort.append(",");
                sort.append(sql);
                sortcount++;
            }
        }
        for (PlaceholderReference ta : lstExportPlaceholder.getItems()) {
            if (sortcount > 3)
                break;
            String sql = placeholder.getPlaceholderSql(ta.getPlaceholderKey());
            if (sql != null) {
                if (sort.length() > 0)
                    sort.append(",");
                sort.append(sql);
                sortcount++;
            }
        }
        List<DataRecord> recs = new ArrayList<>();
        // Only three types have a data source; the period type returns the empty list.
        switch(exportType) {
            case status -> recs = getDataFromFilter(sort.toString());
            case event -> {
                recs = getDataFromEvent(sort.toString());
            }
            case selection -> recs = getDataFromSelection(sort.toString());
        }
        return recs;
    }

    /**
     * Applies the same filter choice as updateCount, this time returning the sorted records.
     */
    private List<DataRecord> getDataFromFilter(String sort) {
        ThemisFilter filter = new ThemisFilter(app, false, false);
        // Cleared first so the filter starts from an empty state before the chosen filter is
        // applied.
        filter.clearAll(false, null);
        CmsBasicElement value = cbFilter.getSelectionModel().getSelectedItem();
        if(value != null) {
            switch ((int) value.getId()) {
                case -9 ->
                        filter.clearAll(false, ExportCsvFxPanel.this);
                case -3 -> filter.setDuedateFilter();
                case -2 -> filter.setMangelFilter();
                case -1 -> filter.setFilter(app.getFilter());
                default -> {
                    String filtername = value.getTitle();
                    filter.loadFilter(project.getFilterByName(filtername));
                }
            }
        }
        return filter.getFilteredObservations(sort, null);
    }

    /**
     * Reads the observations selected in the project, sorted with the given clause.
     */
    private List<DataRecord> getDataFromSelection(String sort) {
        ThemisFilter filter = new ThemisFilter(app, false, false);
        filter.clearAll(false, null);
        return filter.getSelectedObservations(sort);
    }

    /**
     * Builds one record per observation of the chosen event that has a history for it. The history
     * is applied to the observation and its attributes are copied under their codes. Elements that
     * are not observations, and observations without such a history, are skipped.
     */
    private List<DataRecord> getDataFromEvent(String sort) {
        List<DataRecord> result = new ArrayList<>();
        CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
        if(event != null) {
            ThemisFilter filter = new ThemisFilter(app, false, false);
            filter.clearAll(false, null);
            // Restricts the cleared filter to the chosen event so only its observations are
            // returned, in sort order.
            filter.getEventId().addItem(event.getId(), null);
            List<Long> observations = filter.getFilteredObservationIds(sort, null);
            for(Long id : observations) {
                CmsElement element = project.loadElement(id, project.getUser());
                if(element instanceof CmsObservation) {
                    CmsObservation observation = (CmsObservation)element;
                    CmsHistory history = observation.getHistory(event.getId());
                    if(history != null) {
                        observation.applyHistory(history);
                        DataRecord rec = new DataRecord(project);
                        for(CmsAttribute att : observation.getAttributes()) {
                            String code = att.getCode();
                            // Renames the observation's own id and title to the keys that
                            // filter-based records use for them, so placeholders read the same
                            // fields on both paths.
                            if("meta_id".equals(code))
                                code = "observationid";
                            else if("meta_title".equals(code))
                                code = "observationtitle";
                            rec.put(code, att.getValue());
                        }
                        // As in the filter-based records, meta_id holds the location id.
                        rec.put("meta_id", Long.toString(observation.getLocationId()));
                        result.add(rec);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The export type chosen by the four buttons; it selects the count, the data source and
     * whether histories are read.
     */
    private enum ExportType {
        status, event, period, selection
    }

    /**
     * The name decides both the exporter and, lowercased, the file extension.
     */
    private enum ExportFormat {
        XLSX, CSV
    }
}
