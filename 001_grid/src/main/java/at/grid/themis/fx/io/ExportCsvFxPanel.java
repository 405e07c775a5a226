/*
 * Builds a JavaFX panel where the user picks which observations to export (by filter, by event or
 * by current selection), which placeholder attributes become columns, optional grouping attributes
 * with per-column group functions, and a target folder, file name and format, then writes a CSV or
 * XLSX file through a ThemisGenericExporter. The constructor runs initialise to build the
 * controls; populate must then fill the attribute list from the placeholder mapping and restore
 * saved settings, and apply writes them back. The Export button runs apply and then export, which
 * validates the input, adds headers, reads records through getData and feeds them to the exporter
 * either as one row per record or as one row per group. The three attribute list views,
 * groupFunction and exportType are shared between the UI handlers and the export code.
 */
package at.grid.themis.fx.io;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxIcon;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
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
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlaceholderReference;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javafx.event.ActionEvent;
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

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExportCsvFxPanel extends ThemisFxPanel {

  private final ThemisApplication app = ThemisApplication.getInstance();
  private final ThemisProject project = app.getProject();

  /**
   * Used by export for header labels and by getData for the SQL sort fragments of the chosen
   * placeholder keys; it wraps a new, empty CmsReport.
   */
  private Placeholder placeholder = new Placeholder(new CmsReport());

  /**
   * Placeholder key to placeholder value mapping. It stays null until populate loads it, and
   * filterPlaceholders reads it on every call, including each keystroke in the search field.
   */
  private Properties mapping;
  /**
   * Maps a placeholder key to "n" (count) or "S" (sum); a key with no entry means the default "1",
   * which shows the group's first value. populate replaces this object with the one from the
   * settings, and the export list cells read it to draw their prefix.
   */
  private Properties groupFunction = new Properties();

  private enum ExportFormat {
      XLSX, CSV
  }
  
  /**
   * period has no data path: getData returns no records for it, updateCount shows "-", and its
   * button is disabled.
   */
  private enum ExportType {
    status, event, period, selection
  }
  
  /**
   * Null until updateExportType runs, which populate does with status; getData and
   * prepareDataWithoutGroups branch on it.
   */
  private ExportType exportType;

  // Export-Typen
  private Button btnStatus;
  private Button btnEvent;
  private Button btnPeriod;
  private Button btnSelection;
  
  // Konfiguration
  private final VBox configBox = new VBox();

  // Status-Konfiguration
  private ComboBox<CmsBasicElement> cbFilter;

  // Event-Konfiguration
  private ComboBox<CmsElementSummary> cbEvent;

  // Attribute-Konfiguration
  private final Label lblEntriesCount = ThemisFxFactory.createLabel("");
  /**
   * Defaults to ";"; populate overwrites it with the saved separator, and export passes the
   * untrimmed text to the CSV exporter.
   */
  private final TextField fldSeparator = ThemisFxFactory.createTextField(";");
  private final ListView<PlaceholderReference> lstPlaceholder = new ListView<>();
  /**
   * Columns to export, in display order; duplicates are possible because adding does not check for
   * existing entries.
   */
  private final ListView<PlaceholderReference> lstExportPlaceholder = new ListView<>();
  /**
   * Grouping attributes; when this list is non-empty, export aggregates records per group instead
   * of writing one row per record.
   */
  private final ListView<PlaceholderReference> lstGroupPlaceholder = new ListView<>();

  // Datei-Konfiguration
  private final TextField fldFolder = ThemisFxFactory.createTextField("");
  private final TextField fldFilename = ThemisFxFactory.createTextField("");
  /**
   * The lower-cased enum name becomes the file extension, so CSV gives ".csv" and XLSX gives
   * ".xlsx".
   */
  private final ComboBox<ExportFormat> cbFormat = ThemisFxFactory.createComboBox(Arrays.asList(ExportFormat.values()), ExportFormat.CSV, false);
  
  /**
   * initialise builds all controls here, but the attribute list stays empty until populate is
   * called.
   */
  public ExportCsvFxPanel() {
    super();
    initialise();
  }

  /**
   * A new combobox is created on each call: once from initialise and again every time
   * createStatusSelection runs, so switching to status resets the choice to the first entry.
   */
  private void prepareFilterCombobox() {
    ArrayList<CmsBasicElement> filters = project.getFilters();
    // The pseudo entries carry negative ids that updateCount and getDataFromFilter switch on.
    // Because each is inserted at index 0, the final order is -9, -1, -2, -3, followed by the
    // project filters.
    filters.add(0, new CmsBasicElement(-3L, "Anstehende Termine"));
    filters.add(0, new CmsBasicElement(-2L, "Offene Mängel"));
    filters.add(0, new CmsBasicElement(-1L, "aktueller Filter"));
    filters.add(0, new CmsBasicElement(-9L, "kein Filter (alle Einträge)"));
    // The first entry is "kein Filter (alle Einträge)" (id -9), so a fresh combobox always starts
    // with the unfiltered view.
    cbFilter = ThemisFxFactory.createComboBox(filters, filters.get(0), false);
    // Every change of filter recomputes the entry count shown next to "Inhalt:".
    cbFilter.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateCount(ExportType.status, newValue));
    
    // Cells show only the element title; the same factory also supplies the button cell, so the
    // closed combobox shows the same text as the drop-down.
    Callback<ListView<CmsBasicElement>, ListCell<CmsBasicElement>> factory = lv -> new ListCell<>() {
      @Override
      protected void updateItem(CmsBasicElement item, boolean empty) {
        super.updateItem(item, empty);
        if ((item == null) || empty) {
          setText("");
        } else {
          setText(item.getTitle());
        }
      }
    };
    // The factory ignores its ListView argument, so passing null here is enough to obtain a button
    // cell.
    cbFilter.setButtonCell(factory.call(null));
    cbFilter.setCellFactory(factory);
    cbFilter.setMaxWidth(Integer.MAX_VALUE);
    HBox.setHgrow(cbFilter, Priority.ALWAYS);
  }
  
  /**
   * Built once, in initialise; the current event is read at that moment and is used only for the
   * "<aktuell>" marker in the cells.
   */
  private void prepareEventsCombobox() {
    ArrayList<CmsElementSummary> events = project.getEvents();
    CmsEvent currentEvent = app.getProject().getSelectionManager().getCurrentEvent();
    // With no events the combobox has no selection, and updateExportType then passes null to
    // updateCount, which leaves the count at "-".
    cbEvent = ThemisFxFactory.createComboBox(events, events.isEmpty() ? null : events.get(0), false);
    // The summary is wrapped in a CmsBasicElement so that updateCount can take the same argument
    // type for events as for filters.
    cbEvent.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateCount(ExportType.event,new CmsBasicElement(newValue.getId(), newValue.getTitle())));
    
    Callback<ListView<CmsElementSummary>, ListCell<CmsElementSummary>> factory = lv -> new ListCell<>() {
      @Override
      protected void updateItem(CmsElementSummary item, boolean empty) {
        super.updateItem(item, empty);
        if ((item == null) || empty) {
          setText("");
        } else {
            String title = item.getTitle();
            // The marker is added only to the displayed text; the summary object and its title are
            // left unchanged.
            if ((currentEvent != null) && (item.getId() == currentEvent.getId())) title = title + " <aktuell>";
          setText(title);
        }
      }
    };
    cbEvent.setButtonCell(factory.call(null));
    cbEvent.setCellFactory(factory);
    cbEvent.setMaxWidth(Integer.MAX_VALUE);
    HBox.setHgrow(cbEvent, Priority.ALWAYS);    
  }
  
  
  /**
   * Grid with a folder row and a file-name row; the three-column constraints keep the label, field
   * and button or format combobox aligned.
   */
  private GridPane createFileSelectionBox() {
    GridPane result = new GridPane();
    result.setHgap(10);
    result.setVgap(10);
    ThemisFxFactory.setThreeColumnConstraints(result);

    int row = 0;
    
    Label lblFolder = ThemisFxFactory.createLabel("Verzeichnis:");
    // The folder field is not editable, so its text changes only through the chooser or through
    // populate.
    fldFolder.setDisable(true);
    Button btnFolder = ThemisFxFactory.createButton("Auswählen", e -> {
      // The chooser opens at the current folder text; a cancelled chooser returns null and the
      // existing path is kept.
      File dir = ThemisFxDialogs.showDirectoryChooser(new File(fldFolder.getText()));
      if (dir != null) fldFolder.setText(dir.getAbsolutePath());
    } );
    
    // The post-increment places the folder on row 0 and the file name on row 1.
    result.addRow(row++, lblFolder, fldFolder, btnFolder);

    Label lblFilename = ThemisFxFactory.createLabel("Dateiname:");
    result.addRow(row++, lblFilename, fldFilename, cbFormat);

    
    return result;
  }

  /**
   * Stacks the export-type buttons, the configBox that updateExportType refills, and a row holding
   * the entry count and the CSV separator.
   */
  private VBox createConfigurationBox() {
    VBox result = new VBox();
    result.setSpacing(10.0);

    HBox buttonBox = new HBox();
    buttonBox.setSpacing(10.0);
    
    btnStatus = ThemisFxFactory.createButton("Status", e -> updateExportType(ExportType.status) );
    btnStatus.setMaxWidth(Integer.MAX_VALUE);
    HBox.setHgrow(btnStatus, Priority.ALWAYS);    
    buttonBox.getChildren().add(btnStatus);

    btnEvent = ThemisFxFactory.createButton("Ereignis", e -> updateExportType(ExportType.event) );
    btnEvent.setMaxWidth(Integer.MAX_VALUE);    
    HBox.setHgrow(btnEvent, Priority.ALWAYS);    
    buttonBox.getChildren().add(btnEvent);
   
    btnPeriod = ThemisFxFactory.createButton("Periode", e -> updateExportType(ExportType.period) );
    btnPeriod.setMaxWidth(Integer.MAX_VALUE);    
    // The period type has no data source in getData, and its button is disabled from the start.
    btnPeriod.setDisable(true);
    HBox.setHgrow(btnPeriod, Priority.ALWAYS);    
    buttonBox.getChildren().add(btnPeriod);

    btnSelection = ThemisFxFactory.createButton("Auswahl", e -> updateExportType(ExportType.selection) );
    btnSelection.setMaxWidth(Integer.MAX_VALUE);
    // Enabled only if at least one observation was selected when the panel was built; this is not
    // checked again later.
    btnSelection.setDisable(project.getSelectionManager().getSelectedObservationIds().size() < 1);
    HBox.setHgrow(btnSelection, Priority.ALWAYS);
    buttonBox.getChildren().add(btnSelection);
    
    result.getChildren().add(buttonBox);
    
    configBox.setSpacing(10.0);
    result.getChildren().add(configBox);
    
    HBox box = new HBox();
    box.setSpacing(10.0);

    Label lblEntries = ThemisFxFactory.createLabel("Inhalt:");
    lblEntries.setMinWidth(100.0);
    box.getChildren().add(lblEntries);
    
    lblEntriesCount.setMaxWidth(Integer.MAX_VALUE);
    HBox.setHgrow(lblEntriesCount, Priority.ALWAYS);
    box.getChildren().add(lblEntriesCount);
    
    Label lblSeparator = ThemisFxFactory.createLabel("Trennzeichen:");
    lblSeparator.setMinWidth(100.0);
    box.getChildren().add(lblSeparator);
    
    HBox.setHgrow(fldSeparator, Priority.ALWAYS);
    box.getChildren().add(fldSeparator);
    
    result.getChildren().add(box);
    
    return result;  
  }

  /**
   * The active type is marked as the default button, its configuration controls replace the
   * previous ones in configBox, and the count label is reset to "-" until updateCount sets a
   * number.
   */
  private void updateExportType(ExportType type) {
    exportType = type;
    lblEntriesCount.setText("-");

    btnStatus.setDefaultButton(ExportType.status.equals(exportType));
    btnEvent.setDefaultButton(ExportType.event.equals(exportType));
    btnPeriod.setDefaultButton(ExportType.period.equals(exportType));
    btnSelection.setDefaultButton(ExportType.selection.equals(exportType));
    
    configBox.getChildren().clear();
    
    switch (exportType) {
      case status:
        // createStatusSelection creates a new cbFilter, so the count is computed for its first
        // entry, the unfiltered view with id -9.
        configBox.getChildren().add(createStatusSelection());
        updateCount(exportType, cbFilter.getSelectionModel().getSelectedItem());
        break;
        
      case event:
        configBox.getChildren().add(createEventSelection());
        // Null when the project has no events; updateCount then keeps its count at -1 and shows
        // "-".
        CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
        updateCount(exportType, event == null ? null : new CmsBasicElement(event.getId(), event.getTitle()));
        break;
        
      case period:
        configBox.getChildren().add(createPeriodSelection());
        break;
        
      case selection:
        // The selection type has no extra controls; the empty label only fills the configuration
        // area.
        configBox.getChildren().add(ThemisFxFactory.createLabel(""));
        updateCount(exportType, null);
        break;

      default:
        configBox.getChildren().add(ThemisFxFactory.createLabel(""));
        break;
    }
    
  }

  /**
   * Reuses the single cbEvent created in initialise, so its selection survives switching between
   * export types.
   */
  private HBox createEventSelection() {
    HBox box = new HBox();
    box.setSpacing(10.0);

    Label lblFilter = ThemisFxFactory.createLabel("Ereignis:");
    lblFilter.setMinWidth(100.0);
    box.getChildren().add(lblFilter);
    
    box.getChildren().add(cbEvent);
    
    return box;
  }
  
  /**
   * Calls prepareFilterCombobox each time, so a previously chosen filter is not kept when the user
   * returns to the status type.
   */
  private HBox createStatusSelection() {
    HBox box = new HBox();
    box.setSpacing(10.0);

    Label lblFilter = ThemisFxFactory.createLabel("Filter:");
    lblFilter.setMinWidth(100.0);
    box.getChildren().add(lblFilter);
    
    prepareFilterCombobox();
    box.getChildren().add(cbFilter);
    
    return box;
  }
  
  /**
   * Holds only a caption; no period controls exist.
   */
  private HBox createPeriodSelection() {
    HBox box = new HBox();
    box.setSpacing(10.0);

    Label lblFilter = ThemisFxFactory.createLabel("Periode:");
    lblFilter.setMinWidth(100.0);
    box.getChildren().add(lblFilter);
    
    return box;
  }

  
  /**
   * Places the available attributes on the left and stacks the grouping list above the export list
   * on the right.
   */
  private HBox createAttributeBox() {
    HBox result = new HBox();
    result.setSpacing(10.0);

    VBox availableBox = createAvailableAttributesBox();
    result.getChildren().add(availableBox);
    
    VBox vBox = new VBox();
    vBox.setSpacing(10.0);
    HBox.setHgrow(vBox, Priority.ALWAYS);    
  
    VBox groupBox = createGroupAttributesBox();
    vBox.getChildren().add(groupBox);

    VBox exportBox = createExportAttributesBox();
    vBox.getChildren().add(exportBox);
    
    result.getChildren().add(vBox);
    
    return  result;
  }

  private VBox createGroupAttributesBox() {
    VBox result = new VBox();
    result.setSpacing(10.0);
    HBox.setHgrow(result, Priority.ALWAYS);    

    result.getChildren().add(ThemisFxFactory.createLabelHeading2("Attribute für Gruppierung:"));
    
    HBox hBox = new HBox();
    hBox.setSpacing(10.0);
    VBox.setVgrow(hBox, Priority.ALWAYS);
    
    VBox buttonBox1 = new VBox();
    buttonBox1.setSpacing(10.0);
    // Copies the selected items before adding them, leaving them in the available list; the same
    // attribute can therefore be added more than once.
    Button btnAddToGroup = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_RIGHT, e-> {
      ArrayList<PlaceholderReference> selected = new ArrayList<>();
      selected.addAll(lstPlaceholder.getSelectionModel().getSelectedItems());
      // Appends at the end, which also places these attributes last in the sort order that getData
      // builds.
      lstGroupPlaceholder.getItems().addAll(selected);
    });
    buttonBox1.getChildren().add(btnAddToGroup);

    Button btnRemoveFromGroup = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_LEFT, e -> {
      // The selection is copied first because removing items changes the live selection list that
      // would otherwise be read while removing.
      ArrayList<PlaceholderReference> selected = new ArrayList<>();
      selected.addAll(lstGroupPlaceholder.getSelectionModel().getSelectedItems());
      // removeAll drops every occurrence of an equal item, so a duplicated attribute disappears
      // completely with one click.
      lstGroupPlaceholder.getItems().removeAll(selected);
    });
    buttonBox1.getChildren().add(btnRemoveFromGroup);
    
    hBox.getChildren().add(buttonBox1);
    
    lstGroupPlaceholder.setMinHeight(100);
    lstGroupPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    HBox.setHgrow(lstGroupPlaceholder, Priority.ALWAYS);
    hBox.getChildren().add(lstGroupPlaceholder);

    VBox buttonBox2 = new VBox();
    buttonBox2.setSpacing(10.0);
    // Moves only the item at getSelectedIndex. For example, [A, B, C] with B at index 1 becomes
    // [B, A, C]; index 0 and -1 (no selection) are ignored.
    Button btnUp = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_UP, e -> {
      int index = lstGroupPlaceholder.getSelectionModel().getSelectedIndex();
      if (index > 0) {
        PlaceholderReference item = lstGroupPlaceholder.getItems().remove(index);
        // Reselecting the moved item keeps it selected, so repeated clicks keep moving it upward.
        lstGroupPlaceholder.getItems().add(index - 1, item);
        lstGroupPlaceholder.getSelectionModel().clearSelection();
        lstGroupPlaceholder.getSelectionModel().select(item);
      }
    });
    buttonBox2.getChildren().add(btnUp);
    
    Button btnDown = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_DOWN, e-> {
      int index = lstGroupPlaceholder.getSelectionModel().getSelectedIndex();
      // The upper bound keeps the last item in place, and the lower bound skips the -1 that means
      // nothing is selected.
      if (index >= 0 && index < lstGroupPlaceholder.getItems().size()-1) {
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

  
  private VBox createExportAttributesBox() {
    VBox result = new VBox();
    result.setSpacing(10.0);
    HBox.setHgrow(result, Priority.ALWAYS);    

    result.getChildren().add(ThemisFxFactory.createLabelHeading2("Ausgewählte Attribute:"));
    
    HBox hBox = new HBox();
    hBox.setSpacing(10.0);
    VBox.setVgrow(hBox, Priority.ALWAYS);
    

    VBox buttonBox1 = new VBox();
    buttonBox1.setSpacing(10.0);
    Button btnAddToExport = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_RIGHT, e-> {
      ArrayList<PlaceholderReference> selected = new ArrayList<>();
      selected.addAll(lstPlaceholder.getSelectionModel().getSelectedItems());
      lstExportPlaceholder.getItems().addAll(selected);
    });
    buttonBox1.getChildren().add(btnAddToExport);

    Button btnRemoveFromExport = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_LEFT, e -> {
      ArrayList<PlaceholderReference> selected = new ArrayList<>();
      selected.addAll(lstExportPlaceholder.getSelectionModel().getSelectedItems());
      lstExportPlaceholder.getItems().removeAll(selected);
    });
    buttonBox1.getChildren().add(btnRemoveFromExport);
    
    hBox.getChildren().add(buttonBox1);

    lstExportPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // Because groupFunction is a plain Properties object and not observable, each change to it is
    // followed by refresh() so that this cell text is rebuilt.
    lstExportPlaceholder.setCellFactory(lv -> new ListCell<PlaceholderReference>() {
      @Override
      protected void updateItem(PlaceholderReference item, boolean empty) {
        super.updateItem(item, empty);
        if (item == null || empty) {
          setText(null);
        } else {
          String label = item.toString();
          // For example, a column set to sum is shown as "[S] " followed by its normal label.
          if (groupFunction.get(item.getPlaceholderKey()) != null) label = "[" + groupFunction.get(item.getPlaceholderKey()) + "] " + label;
          setText(label);
        }
      }
    });

    
    HBox.setHgrow(lstExportPlaceholder, Priority.ALWAYS);
    hBox.getChildren().add(lstExportPlaceholder);

    VBox buttonBox2 = new VBox();
    buttonBox2.setSpacing(10.0);
    Button btnUp = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_UP, e -> {
      int index = lstExportPlaceholder.getSelectionModel().getSelectedIndex();
      if (index > 0) {
        PlaceholderReference item = lstExportPlaceholder.getItems().remove(index);
        lstExportPlaceholder.getItems().add(index - 1, item);
        lstExportPlaceholder.getSelectionModel().clearSelection();
        lstExportPlaceholder.getSelectionModel().select(item);
      }
    });
    buttonBox2.getChildren().add(btnUp);
    
    Button btnDown = ThemisFxFactory.createSvgButton(ThemisFxIcon.CHEVRON_DOWN, e -> {
      int index = lstExportPlaceholder.getSelectionModel().getSelectedIndex();
      if (index >= 0 && index < lstExportPlaceholder.getItems().size()-1) {
        PlaceholderReference item = lstExportPlaceholder.getItems().remove(index);
        lstExportPlaceholder.getItems().add(index + 1, item);
        lstExportPlaceholder.getSelectionModel().clearSelection();
        lstExportPlaceholder.getSelectionModel().select(item);
      }
    });
    buttonBox2.getChildren().add(btnDown);
    buttonBox2.getChildren().add(ThemisFxFactory.createVerticalSpacer());
    // "1" removes the entry, which returns the column to the default of showing the group's first
    // value. The functions are stored by placeholder key and take effect only when at least one
    // grouping attribute exists.
    buttonBox2.getChildren().add(ThemisFxFactory.createButton("1", e ->  {
      PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem(); 
      if (ph != null ) {
        groupFunction.remove(ph.getPlaceholderKey());
        lstExportPlaceholder.refresh();
      }
    }));
    // "n" makes the grouped row show how many records fell into the group for this column.
    buttonBox2.getChildren().add(ThemisFxFactory.createButton("n", e ->  {
      PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem(); 
      if (ph != null ) {
        groupFunction.put(ph.getPlaceholderKey(), "n");
        lstExportPlaceholder.refresh();
      }
      }));
    // "S" makes the grouped row show the numeric sum of this column over the group's records.
    buttonBox2.getChildren().add(ThemisFxFactory.createButton("S", e ->  {
      PlaceholderReference ph = lstExportPlaceholder.getSelectionModel().getSelectedItem(); 
      if (ph != null ) {
        groupFunction.put(ph.getPlaceholderKey(), "S");
        lstExportPlaceholder.refresh();
      }
      }));
    hBox.getChildren().add(buttonBox2);
    
    result.getChildren().add(hBox);

    return result;
  }

  
  private VBox createAvailableAttributesBox() {
    VBox result = new VBox();
    result.setSpacing(10.0);
    HBox.setHgrow(result, Priority.ALWAYS);    

    result.getChildren().add(ThemisFxFactory.createLabelHeading2("Verfügbare Attribute:"));

    HBox searchBox = new HBox();
    searchBox.setSpacing(10.0);
    searchBox.getChildren().add(ThemisFxFactory.createLabel("Suche:"));
    TextField fldSearch = ThemisFxFactory.createTextField("");
    // Every change to the text rebuilds the available list from the mapping, which also clears any
    // selection in it.
    fldSearch.textProperty().addListener((observable, oldValue, newValue) -> {
      ArrayList<PlaceholderReference> placeholders = filterPlaceholders(newValue);
      lstPlaceholder.getItems().clear();
      lstPlaceholder.getItems().addAll(placeholders);
    });
    HBox.setHgrow(fldSearch, Priority.ALWAYS);
    searchBox.getChildren().add(fldSearch);
    
    // Clearing the text fires the listener above with an empty filter, which restores the full
    // list.
    Button btnClear = ThemisFxFactory.createButton("", e -> fldSearch.setText(""));
    btnClear.setGraphic(new ThemisFxIcon(ThemisFxIcon.CANCEL, Color.RED, 14));
    searchBox.getChildren().add(btnClear);
    
    result.getChildren().add(searchBox);
    
    lstPlaceholder.setMinHeight(210);
    lstPlaceholder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    VBox.setVgrow(lstPlaceholder, Priority.ALWAYS);
    result.getChildren().add(lstPlaceholder);
    
    return result;
  }
  
  
  /**
   * create an export file (CSV or XLSX) with selected attributes.
   * <p> 
   */
  public File export(ProgressHandler ph) {

    // Checks the inputs in a fixed order (separator, export attributes, folder, file name,
    // existing file), shows an error dialog and returns null at the first failure, and otherwise
    // returns the written file.
    if (ph == null) ph = new DefaultProgressHandler();
    ph.progress("Export wird vorbereitet ...");

    String separator = fldSeparator.getText();
    // This check runs before the format is read, so an XLSX export also needs a non-blank
    // separator.
    if ((separator == null) || separator.trim().length() < 1) {
      app.getDialog().showErrorDialog("Es ist kein CSV-Trennzeichen defineirt.");
      return null;
    }
    
    if (lstExportPlaceholder.getItems().size() < 1) {
      app.getDialog().showErrorDialog("Es sind keine Attribute für den Export ausgewählt.");
      return null;
    }
    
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
    
    // For folder "/data" with file name "list" and format CSV, the target is "/data/list.csv".
    File file = new File(folder,filename + "." +format.toString().toLowerCase() );
    if (file.exists()) {
      // Deletion happens only after the user confirms overwriting the existing file.
      if (app.getDialog().showConfirmDialog("ask.overwrite-file", "", new String[]{file.getName()})) {
        Util.delete(file);
      }
    }
    
    // Still true if the user declined the overwrite or the delete did not succeed, and in both
    // cases the export stops here.
    if (file.exists()) {
      app.getDialog().showErrorDialog("Datei kann nicht angelegt werden.");
      return null;
    }

    ph.progress("Daten werden vorbereitet ...");

    ThemisGenericExporter exporter = null;
    // Only the CSV exporter receives the separator.
    switch (format) {
        case XLSX -> exporter = new ThemisXlsExporter();
        case CSV -> exporter = new ThemisCsvExporter(separator);
    }
    
    if (exporter == null) {
      app.getDialog().showErrorDialog("Es kann kein Export durchgeführt werden, es ist kein Ausgabeformat definiert.");
      return null;
    }

    // The exporter receives the group functions only when grouping is active; in the per-record
    // path they have no effect.
    if (!lstGroupPlaceholder.getItems().isEmpty()) {
       // use group function
        exporter.setGroupFunction(groupFunction);
    }
    
    // add headers
    for (PlaceholderReference ref : lstGroupPlaceholder.getItems()) {
      // Group attributes are added as headers first, so grouped columns appear before the export
      // columns, matching the keys prepareDataWithGroups stores.
      String key = ref.getPlaceholderKey();
      exporter.addHeader(key, placeholder.getPlaceholderLabel(key));
    }
    // The export columns follow in list order; an attribute present in both lists is added as a
    // header twice.
    for (PlaceholderReference ref : lstExportPlaceholder.getItems()) {
      String key = ref.getPlaceholderKey();
      exporter.addHeader(key, placeholder.getPlaceholderLabel(key));
    }
    
    // add data
    List<DataRecord> recs = getData();
    
    // The grouping list decides the path: empty means one row per record, otherwise one row per
    // distinct group.
    if (lstGroupPlaceholder.getItems().isEmpty()) {
      // single line per record
      prepareDataWithoutGroups(exporter, recs);
      
    } else {
      // group lines
      prepareDataWithGroups(exporter, recs);
    }
    
    // generate export
    ph.progress("Daten werden exportiert ...");
    // The exporter writes the file only after all headers, rows and uploads have been added.
    exporter.runExport(file);

    return file;
  }

  /**
   * <i>Themis</i> CSV-Export: prepare data with grouping.
   * <p>
   * @param exporter Themis export utility
   * @param recs list of records from observations table
   */
  private void prepareDataWithGroups(ThemisGenericExporter exporter, List<DataRecord> recs) {

    // A separate Placeholder instance reads values from each record.
    Placeholder placeholderHelper = new Placeholder(new CmsReport());
    // groupnames keeps the groups in first-seen order, while data maps each group name to its
    // accumulated row.
    ArrayList<String> groupnames = new ArrayList<>();
    HashMap<String, Properties> data = new HashMap<>();
    // Nothing is added to this list in the grouped path, so the exporter receives an empty upload
    // list.
    ArrayList<UploadItem> uploads = new ArrayList<>();
        
    for (DataRecord rec : recs) {
      boolean newGroup = false;
      String groupname = "";
      // The group name is the concatenation of the group attribute values with no separator, for
      // example "Halle" and "2" give "Halle2".
      for (PlaceholderReference ref : lstGroupPlaceholder.getItems()) {
        String key = ref.getPlaceholderKey();
        String value = placeholderHelper.getPlaceholderContent(key, rec);
        // TODO what happens with uploads ???
        groupname = groupname + value;
      }
      // The first record seen for a group creates its row, and newGroup tells the default branch
      // below to copy values only from that record.
      Properties groupProps = data.get(groupname);
      if (groupProps == null) {
        newGroup = true;
        groupProps = new Properties();
        groupnames.add(groupname);
      }
      
      // The group attribute values are written into the row again for every record of the group.
      for (PlaceholderReference ref : lstGroupPlaceholder.getItems()) {
        String key = ref.getPlaceholderKey();
        groupProps.setProperty(key, placeholderHelper.getPlaceholderContent(key, rec));
       }
      
      for (PlaceholderReference ref : lstExportPlaceholder.getItems()) {
        String key = ref.getPlaceholderKey();
        
        // use group function to generate display
        String function = groupFunction.getProperty(key, "1");
        // Matching is case-insensitive, so "S" from the button reaches the "s" case; any other
        // value falls to the default display branch.
        switch (function.toLowerCase()) {
          // Adds this record's value to the running total and stores it as text; for example, a
          // stored "2.0" plus "3.5" becomes "5.5".
          case "s": // sum
            double val = Util.parseDouble(groupProps.getProperty(key), 0d);
            val += Util.parseDouble(placeholderHelper.getPlaceholderContent(key, rec), 0d);
            groupProps.setProperty(key, Double.toString(val));
            break;
          // Ignores the value and adds one per record, so the third record of a group stores "3".
          case "n": // count n
            int count = Util.parseInt(groupProps.getProperty(key), 0) + 1;
            groupProps.setProperty(key, Integer.toString(count));
            break;
          // Keeps the value of the group's first record; later records of the same group do not
          // change it.
          default: // display value
            if (newGroup) groupProps.setProperty(key, placeholderHelper.getPlaceholderContent(key, rec));
            break;
        }
      }      
      data.put(groupname, groupProps);
    }
    
    // add grouped data to exporter
    for (String groupname : groupnames) {
      // Rows are handed over in the order groups first appeared; getData sorts by the group
      // attributes first, which usually keeps a group's records together.
      exporter.addData(data.get(groupname));
    }
    exporter.addUploads(uploads);
    
  }


  
  /**
   * <i>Themis</i> CSV-Export: prepare data without grouping.
   * <p>
   * @param exporter Themis export utility
   * @param recs list of records from observations table
   */
  private void prepareDataWithoutGroups(ThemisGenericExporter exporter, List<DataRecord> recs) {
  
    // Builds one Properties row per record, keyed by placeholder key, and collects that record's
    // uploads.
    Placeholder placeholderHelper = new Placeholder(new CmsReport());
    for (DataRecord rec : recs) {
      Properties props = new Properties();
      ArrayList<UploadItem> uploads = new ArrayList<>();
      for (PlaceholderReference ref : lstExportPlaceholder.getItems()) {
        String key = ref.getPlaceholderKey();
        
        // meta_id holds the location id, both in filter-based records and in the records
        // getDataFromEvent builds, while observationid holds the observation id.
        Long locId = rec.getLong("meta_id");
        CmsLocation loc = (CmsLocation) app.getProject().loadElement(locId, app.getProject().getUser());
        Long obsId = rec.getLong("observationid");
        CmsObservation obs = (CmsObservation) app.getProject().loadElement(obsId, app.getProject().getUser());

        //History: History summary lesen:
        CmsHistory hist = null;
        // Only in event mode is the observation's history for the selected event looked up;
        // otherwise hist stays null and the placeholders get no event-specific state.
        if (this.exportType == ExportType.event){
            CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
            if (event != null){
                hist = obs.getHistory(event.getId());
            }
        }
            
        // The placeholder content is resolved from the location, the observation, the optional
        // history and the raw record together.
        props.setProperty(key, placeholderHelper.getPlaceholderContent(key, loc, obs, hist, rec));
        
        // handle uploads
        ArrayList<UploadItem> phUploads = placeholderHelper.getPlaceholderUploads(key, loc, obs, hist);
        // When the placeholder yields uploads, the cell holds their file names instead of the
        // content; for example, two uploads give "a.jpg, b.jpg".
        if (!phUploads.isEmpty()) {
          String filenames = "";
          for (UploadItem u : phUploads) {
            if (!filenames.isEmpty()) filenames = filenames + ", ";
            filenames = filenames + u.getFilename();
          }
          // This overwrites the value stored above, and the upload items go to the exporter
          // together with the row.
          props.setProperty(key, filenames);
          uploads.addAll(phUploads);
        }
      }
      // Each row is followed immediately by its uploads, so the exporter receives them record by
      // record.
      exporter.addData(props);
      exporter.addUploads(uploads);
    }
  } 

  
  
  
  /**
   * initialise panel based on previous settings.
   * <p>
   * @param ph optional progress handler
   * @return the populated panel
   */
  @Override
  public ThemisFxPanel populate(ProgressHandler ph) {
    
    // Reloads the placeholder mapping, rebuilds the available list, restores saved attribute
    // lists, separator, group functions and output folder, and finally switches to the status
    // export type.
    if (ph == null) ph = new DefaultProgressHandler();
    ph.progress("Dialog wird vorbereitet ...");
    lstPlaceholder.getItems().clear();
    
    ph.progress("Platzhalter werden geladen ...");
    mapping = new Properties();
    try {
      // If the mapping cannot be read, the empty Properties set above stays in place and no
      // attributes are offered.
      mapping = Placeholder.loadMapping("placeholder_mapping.properties");
    } catch (IOException e) {
      // ignore
    }
    
    ph.progress("Platzhalter werden verarbeitet ...");
    // An empty filter matches every placeholder, because every string contains "".
    ArrayList<PlaceholderReference> placeholders = filterPlaceholders("");
    lstPlaceholder.getItems().addAll(placeholders);

    // load default output location
    File exportFolder = app.getSettings().getExportFolder().getValue(true);
    if (exportFolder != null) fldFolder.setText(exportFolder.getAbsolutePath());
    
    // re-select
    ArrayList<String> fieldsUsed = app.getSettings().getExportAttributesUsed();
    // Saved keys are matched against the offered placeholders in their saved order; a key that is
    // no longer offered is dropped.
    for (String used : fieldsUsed) {
      PlaceholderReference pr = placeholders.stream().filter(p -> p.getPlaceholderKey().equals(used)).findFirst().orElse(null);
      if (pr != null) lstExportPlaceholder.getItems().add(pr);
    }

    ArrayList<String> fieldsGroup = app.getSettings().getExportAttributesGroup();
    for (String used : fieldsGroup) {
      PlaceholderReference pr = placeholders.stream().filter(p -> p.getPlaceholderKey().equals(used)).findFirst().orElse(null);
      if (pr != null) lstGroupPlaceholder.getItems().add(pr);
    }
    
    // The separator and group functions come from the settings, and the list cells read
    // groupFunction from here on.
    fldSeparator.setText(app.getSettings().getCsvSeparator());
    groupFunction = app.getSettings().getExportAttributesGroupFunction();
    
    // When set, this folder replaces the export folder set above, and it is also the value apply
    // stores.
    File folder = app.getSettings().getFolderReportOutput().getValue(true);
    if (folder != null) fldFolder.setText(folder.getAbsolutePath());

    // This requires initialise to have built the type buttons and comboboxes; it also computes the
    // first entry count.
    updateExportType(ExportType.status);
    
    return this;
  }

  /**
   * Store specific settings for CSV export
   * <ul>
   *   <li>list of placeholders that have been used in the export
   *   <li>selected separator for CSV export
   *   <li>default output locations
   * </ul>
   * <p>
   * @param ph optional progress handler
   */
  @Override
  public boolean apply(ProgressHandler ph) {
    // Stores the separator as typed, the attribute keys in list order, the group functions and the
    // folder, and returns true in every case.
    if (ph == null) ph = new DefaultProgressHandler();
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
    
    // The grouping keys, the export keys and the group function map are saved together in one
    // call.
    app.getSettings().setExportAttributes(fieldsGroup, fieldsUsed, groupFunction);

    String folder = fldFolder.getText();
    // A blank folder leaves the stored output folder unchanged.
    if ((folder != null) && !folder.trim().isEmpty()) {
      app.getSettings().getFolderReportOutput().setValue(folder.trim());
    }
    
    // The Export button calls this before export, so the settings are saved even when export then
    // stops on a validation error.
    return true;
  }

  /**
   * create a list of used placeholders.
   * <p>
   * @param filter if given, just return placeholders that contain this search
   * @return list of placeholder-references
   */
  private ArrayList<PlaceholderReference> filterPlaceholders(String filter) {
    // Builds the list of offerable placeholders from the mapping, keeping only location and
    // observation values that suit a flat table, filtered by the search text and sorted.
    ArrayList<PlaceholderReference> placeholders = new ArrayList<>();
    // The values are mapping values such as "obs.…" or "loc.…"; the keys are what the lists and
    // settings store.
    for (String key : mapping.stringPropertyNames()) {
      String value = mapping.getProperty(key);
      if (value == null) continue;
      boolean ignore = false;
      
      // placeholders that are not suitable for export
      switch (value.toLowerCase()) {
        // These values are compared in lower case and are never offered.
        case "obs.observation-risk" :
        case "obs.rowheight" :
        case "obs.repeat" :
        case "obs.image-number" :
        case "obs.image-file" :
        case "obs.image-info" :
        case "obs.image-comment" :
        case "obs.history-responsible" :
        case "obs.histories-dates" :
        case "obs.histories-count" :
        case "obs.location-counter-grouping" :
        case "obs.location-plansnippet-per-location" :
        case "rep.event-signature" :
          ignore = true;
          break;
        default : ignore = false;
                  break;
      }
      if (ignore) continue;
      
      // These substring and prefix tests are case-sensitive, unlike the switch above.
      if (value.contains("dummy") 
              || value.contains("#") 
              || value.contains("image-numbers")
              || value.contains("obs.location-image-") 
              || value.startsWith("obs.head1") 
              || value.startsWith("obs.foot1") 
              || value.startsWith("obs.pagebreak")
              || value.startsWith("rep.report")
              || value.startsWith("doc.")) continue; 
      
      // Only values with a "loc." or "obs." prefix remain; everything else is silently skipped.
      if (value.startsWith("loc.") || value.startsWith("obs.")) {
        PlaceholderReference pr = new PlaceholderReference(key, value);
        // The search is a case-insensitive substring test on the displayed text, not on the raw
        // key or value.
        if (pr.toString().toLowerCase().contains(filter.toLowerCase())) {
          placeholders.add(pr);
        }
      }
    }
    // Sorted by displayed text, so the list order does not depend on the mapping's iteration
    // order.
    placeholders.sort((o1, o2) -> o1.toString().compareTo(o2.toString()));
    return placeholders;
  }


  /**
   * Computes how many entries the chosen source yields and shows the number, or "-" when the count
   * stays -1 (for period, or an event source with no event). The status branch mirrors
   * getDataFromFilter and must be kept in step with it.
   */
  private void updateCount(ExportType exportType, CmsBasicElement value) {
    int count = -1;
    
    switch (exportType) {
      case status:
        // A fresh filter each time, so no state is carried over from earlier counts.
        ThemisFilter filter = new ThemisFilter(app, false, false);
        if (value != null) {
          // The pseudo ids from prepareFilterCombobox pick the built-in filters; any other id is
          // looked up by title as a saved project filter.
          switch ((int) value.getId()) {
            case -9:
              //show all records
              filter.clearAll(false, this);
              break;
            case -3:
              // show observations with upcoming due dates
              filter.setDuedateFilter();
              break;
            case -2:
              // show open defects
              filter.setMangelFilter();
              break;
            case -1:
              // show observations according to current filter in document
              filter.setFilter(app.getFilter());
              break;
            default:
              // show observations according to predefined filter
              String filtername = value.getTitle();
              filter.loadFilter(project.getFilterByName(filtername));
              break;
          }
        }
        // With a null value, the filter is counted as it was constructed, without further setup.
        count = filter.getFilteredObservations().size();
        break;
      case event:
        if (value != null) {
          // Counts the event's "histories" relation, which can differ from the number of records
          // getDataFromEvent returns, since that method only keeps elements that are observations
          // with a history for the event.
          CmsEvent ev = (CmsEvent) project.loadElement(value.getId(), project.getUser());
          count = ev.getRelationAttribute("histories").size();
        }
        break;
      case selection:
        // Counts the selected observation ids at the moment of the call.
        count = project.getSelectionManager().getSelectedObservationIds().size();
        break;
      default:
        break;
    }    
    lblEntriesCount.setText(count >= 0 ? Integer.toString(count) : "-");
  }
  

  
  /**
   * read data from database for export.
   * <p>
   * @return list of database records
   */
  private List<DataRecord> getData() {

    // add sort
    StringBuilder sort = new StringBuilder();
    // Builds an ORDER-style list of SQL fragments from at most four attributes, group attributes
    // first; attributes without SQL are skipped and are not counted. For example, two group
    // attributes and five export attributes with SQL give two group fragments plus the first two
    // export ones.
    int sortcount = 0;
    for (PlaceholderReference ref : lstGroupPlaceholder.getItems()) {
      // The check runs before adding, so it stops once four fragments have been appended.
      if (sortcount > 3) break;
      String sql = placeholder.getPlaceholderSql(ref.getPlaceholderKey());
      if (sql != null) {
        if (sort.length() > 0) sort.append(",");
        sort.append(sql);
        sortcount++;
      }
    }
    for (PlaceholderReference ref : lstExportPlaceholder.getItems()) {
      if (sortcount > 3) break;
      String sql = placeholder.getPlaceholderSql(ref.getPlaceholderKey());
      if (sql != null) {
        if (sort.length() > 0) sort.append(",");
        sort.append(sql);
        sortcount++;
      }
    }

    List<DataRecord> recs =  new ArrayList<>();
    // period has no case here, so it exports an empty record list.
    switch (exportType) {
      case status:
        recs = getDataFromFilter(sort.toString());
        break;
      case event:
        recs = getDataFromEvent(sort.toString());
        break;
      case selection:
        recs = getDataFromSelection(sort.toString());
        break;
      default:
        break;
    }
    
    return recs;

  }

  private List<DataRecord> getDataFromFilter(String sort) {
    // Same filter choice as the status branch of updateCount, but here the filtered records
    // themselves are read with the sort applied.
    ThemisFilter filter = new ThemisFilter(app, false, false);
    filter.clearAll(false, null);
    CmsBasicElement value = cbFilter.getSelectionModel().getSelectedItem();
    if (value != null) {
      switch ((int) value.getId()) {
        case -9:
          //show all records
          filter.clearAll(false, this);
          break;
        case -3:
          // show observations with upcoming due dates
          filter.setDuedateFilter();
          break;
        case -2:
          // show open defects
          filter.setMangelFilter();
          break;
        case -1:
          // show observations according to current filter in document
          filter.setFilter(app.getFilter());
          break;
        default:
          // show observations according to predefined filter
          String filtername = value.getTitle();
          filter.loadFilter(project.getFilterByName(filtername));
          break;
      }
    }
    return  filter.getFilteredObservations(sort, null);
  }

  /**
   * Reads the currently selected observations with the given sort; no other filter criteria are
   * set.
   */
  private List<DataRecord> getDataFromSelection(String sort) {
    ThemisFilter filter = new ThemisFilter(app, false, false);
    filter.clearAll(false, null);
    return filter.getSelectedObservations(sort);
  }

  /**
   * Builds records for the selected event's observations, each carrying the observation's state as
   * recorded in that event's history.
   */
  private List<DataRecord> getDataFromEvent(String sort) {
    List<DataRecord> result = new ArrayList<>();

    CmsElementSummary event = cbEvent.getSelectionModel().getSelectedItem();
    if (event != null) {
      ThemisFilter filter = new ThemisFilter(app, false, false);
      filter.clearAll(false,null);
      filter.getEventId().addItem(event.getId(), null);
      // The sort fragments decide the order of the ids, and that order is kept in the result.
      List<Long> observations = filter.getFilteredObservationIds(sort, null);

      // Beobachtungen laden
      for (Long id : observations) {
        CmsElement element = project.loadElement(id, project.getUser());
        // Elements that are not observations are skipped.
        if (element instanceof CmsObservation) {
          CmsObservation observation = (CmsObservation) element;
          CmsHistory history = observation.getHistory(event.getId());
          
          // Observations without a history for this event are left out of the export.
          if (history != null) {
            // The history is applied to the observation, so the attribute values copied below
            // reflect this event.
            observation.applyHistory(history); // pimp observation
            
          // Observationsliste mit relevanten Info anreichern
            DataRecord rec = new DataRecord(project);
            // Each attribute code becomes a record key, with meta_id renamed to observationid and
            // meta_title to observationtitle to match the column names of filter-based records.
            for (CmsAttribute att : observation.getAttributes()) {
              String code = att.getCode();
              if ("meta_id".equals(code)) {
                code = "observationid";
              } else if ("meta_title".equals(code)) {
                code = "observationtitle";
              }
              rec.put(code , att.getValue());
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
   * initialize panel with specific components
   * <p>
   * @return the initialized panel
   */
  @Override
  public ThemisFxPanel initialise() {
    // Builds the three numbered sections; the comboboxes are prepared first because
    // createEventSelection and updateExportType use them.
    VBox root = new VBox();
    root.setSpacing(10.0);
    root.setPadding(new Insets(10.0));

    // Creates the filter combobox once here, and createStatusSelection replaces it again whenever
    // the status type is chosen.
    prepareFilterCombobox();
    prepareEventsCombobox();
    
    root.getChildren().add(ThemisFxFactory.createLabelHeading("1. Export konfigurieren"));
    root.getChildren().add(createConfigurationBox());
    
    root.getChildren().add(ThemisFxFactory.createLabelHeading("2. Attribute auswählen"));
    root.getChildren().add(createAttributeBox());
    
    root.getChildren().add(ThemisFxFactory.createLabelHeading("3. Datei auswählen"));
    root.getChildren().add(createFileSelectionBox());
   
    setContent(root);
    return this;
  }
  
  /**
   * The dialog minimum size, given as an AWT Dimension of 850 by 700.
   */
  @Override
  public Dimension getPanelMinimumSize() {
    return new Dimension(850, 700);
  }  

  /**
   * Adds an Export button that runs the work as a task with progress, plus a cancel button.
   */
  @Override
  public void addDialogButtons(ThemisFxDialog dlg) {
    // The action only starts the task; the work itself runs inside ThemisTaskWithFxDialog with its
    // own progress handler.
    dlg.addSaveButton("Exportieren")
            .setOnAction((ActionEvent ev) -> {
              ThemisTaskWithFxDialog.createTask(
                      "csv-export.exporting",
                      (ProgressHandler ph) -> {
                        // The settings are stored before exporting, and this call lies outside the
                        // try block below.
                        apply(ph);
                        try {
                           // Validation failures inside export show their own dialog and return
                           // null, and that return value is not used here.
                           export(ph);
                        } catch (Exception ex) {
                          // Any exception during export is logged with its full stack trace and
                          // then reported to the user in an error dialog.
                          ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                          app.getDialog().showErrorDialog(
                                   "Export fehlgeschlagen!", ex);
                        }
                      });
            }
            );
    
    dlg.addCancelButton("Abbrechen");
  }

  
  
}
