/*
 * Builds a JavaFX panel where the user picks an unsigned event, sees its observations in a
 * checkbox table, and transfers the ticked ones through a SOAP client. Construction builds the
 * event combo, then the buttons and table, and then selects the first event, whose selection
 * listener starts a background load. Loads run as JavaFX Tasks on their own threads and share
 * `currentLoad` as a token, so only the newest load writes into the table. `transferObservations`
 * reads the ticked rows, validates the project, and builds and sends the report inside a progress
 * dialog. On success it offers signing, saves the returned report and sets `closeDialog`, which
 * `doClose` reports.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.util.Pair;
import at.grid.gui.Dialogs;
import at.grid.themis.application.SignaturePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.special.wrw.data.CreateReportRequest;
import at.grid.themis.special.wrw.data.CreateReportResponse;
import at.grid.themis.special.wrw.data.ProcessingInfo;
import at.grid.themis.special.wrw.data.SoapObservationObject;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.soap.SOAPException;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;

public class WienerWohnenObservationPanelFx extends VBox {

    /**
     * Both are read once when the panel is constructed, so the panel keeps working on the project
     * that was current at that moment.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    /**
     * Holds only events that were unsigned when the grid was built; the list is not refreshed
     * after signing.
     */
    private ComboBox<CmsEvent> eventsCombo;

    /**
     * Each row pairs an observation with its own checkbox state; `value2` is what the buttons set
     * and what the transfer reads.
     */
    private TableView<Pair<SoapObservationObject, BooleanProperty>> observationTable;
    /**
     * Private and never reassigned in this class, so every load combines the application's global
     * filter with the event restriction.
     */
    private boolean useFilter = true;
    /**
     * Identity token for the latest load. It is volatile because `updateView` is also called from
     * the transfer's progress thread, while the token is compared on the FX thread.
     */
    private volatile Task<Void> currentLoad;
    /**
     * Becomes true only after the server accepts a non-duplicate transfer; `doClose` exposes it.
     */
    boolean closeDialog = false;

    public WienerWohnenObservationPanelFx() {
        initialize();
    }

    private void initialize() {
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setPadding(new Insets(10));
        setSpacing(10);

        GridPane filterGrid = createFilterGrid();
        getChildren().add(filterGrid);

        GridPane content = createContentGrid();
        getChildren().add(content);
        // Selecting after the table exists matters, because the listener's load sets the table
        // placeholder directly. If no unsigned event exists, nothing is selected, no load starts
        // and the table stays empty.
        eventsCombo.getSelectionModel().selectFirst();
    }

    private GridPane createFilterGrid() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints cc1 = new ColumnConstraints();
        // `Double.NEGATIVE_INFINITY` is JavaFX's `USE_PREF_SIZE`, so the label column keeps its
        // preferred width and the second column takes the remaining space.
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);

        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);

        Label eventsLabel = new Label("Ereignis");
        eventsCombo = new ComboBox<>();
        ArrayList<CmsEvent> events = new ArrayList<>();
        // The cast assumes each event summary wraps a `CmsEvent`; signed events are skipped, so
        // they cannot be chosen for transfer.
        for (CmsElementSummary es: project.getEvents()) {
            CmsEvent event = (CmsEvent)es.getElement();
            if (!event.isSigned()) {
                events.add(event);
            }
        }
        eventsCombo.getItems().addAll(events);
        eventsCombo.setMaxWidth(Double.MAX_VALUE);
        // Fires on every change, including the initial `selectFirst`; rows loaded this way start
        // ticked.
        eventsCombo.getSelectionModel().selectedItemProperty().addListener((observable, prev, next) -> {
           updateView(true);
        });

        result.addRow(0, eventsLabel, eventsCombo);
        return result;
    }

    /**
     * `select` is the initial checkbox state for the loaded rows. Each call creates a new task and
     * makes it current, so a stale task drops its results.
     */
    private void updateView(boolean select){

    Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Clears the table and shows a loading text, but only if no newer load has started
                // meanwhile.
                Platform.runLater(() -> {
                    if (currentLoad != this) {
                        return;
                    }
                    updateTableView(null, false);
                    observationTable.setPlaceholder(new Label("Beobachtungen werden geladen ..."));
                });
                // The selection is read on the worker thread; both branches below limit
                // observations to this event's id.
                CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
                List<DataRecord> recs = new ArrayList<>();
                if(useFilter){
                    ThemisFilter filter = new ThemisFilter(app, false);
                    // Only this branch adds the application's current global filter on top of the
                    // event restriction.
                    filter.addFilter(app.getFilter(), false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                }else{
                    ThemisFilter filter = new ThemisFilter(app, false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                }

                // Stale results are discarded. For example, if the user picks event A and then B,
                // and A's task finishes after B's started, `currentLoad` is B's task and A's
                // records never reach the table.
                Platform.runLater(() -> {
                    if (currentLoad == this) {
                        updateTableView(recs, select);
                    }
                });

                return null;
            }
        };
    // Set before the thread starts, so the task's own identity checks find itself current.
    currentLoad = task;
    Thread thread = new Thread(task);
    thread.start();
    }

    /**
     * A null list only empties the table, which the loading step relies on. Otherwise each record
     * is converted and paired with a new property that starts at `select`.
     */
    private void updateTableView(List<DataRecord> recs , boolean select) {
        if (null != observationTable) {
            observationTable.getItems().clear();
            if (recs != null) {
                
                for (DataRecord rec : recs) {                    
                    observationTable.getItems().add(new Pair<>(SoapObservationObject.fromRecord(rec), new SimpleBooleanProperty(select)));
                }
            }

            // Replaces the loading text; JavaFX shows the placeholder only while the table has no
            // rows.
            observationTable.setPlaceholder(new Label("Keine Beobachtungen gefunden!"));
        }
    }

    private GridPane createContentGrid() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);

        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);
        VBox buttonBox = createButtonBox();
        observationTable = createObservationTable();

        // The buttons sit in the shrink-to-fit column and the table in the growing one.
        result.addRow(0, buttonBox, observationTable);

        return result;
    }

    private VBox createButtonBox() {
        VBox result = new VBox();
        result.setSpacing(10);

        Button btnAll = new Button("Alle");
        btnAll.setMinWidth(150);
        btnAll.setPrefWidth(150);
        btnAll.setMinHeight(50);
        btnAll.setPrefHeight(50);
        // Sets every row's property; the checkbox cells are bound to these properties, so they
        // update at once.
        btnAll.setOnAction((ev) -> {
            observationTable.getItems().forEach((item) -> {
                item.value2.set(true);
            });
        });
        
        result.getChildren().add(btnAll);

        Button btnNo = new Button("Keine");
        btnNo.setMinWidth(150);
        btnNo.setPrefWidth(150);
        btnNo.setMinHeight(50);
        btnNo.setPrefHeight(50);
        // Same as "Alle" but clears every row's property.
        btnNo.setOnAction((ev) -> {
                observationTable.getItems().forEach((item) -> {
                    item.value2.set(false);
                });
        });
        
        result.getChildren().add(btnNo);

        return result;
    }

    private TableView<Pair<SoapObservationObject, BooleanProperty>> createObservationTable() {
        TableView<Pair<SoapObservationObject, BooleanProperty>> result = new TableView<>();
        // `CheckBoxTableCell` disables its checkbox unless the table is editable, so without this
        // the ticks could only be changed by the buttons.
        result.setEditable(true);
        // The column widths are bound to fractions of the table width: 0.03 + 0.07 + 0.4 + 0.5 =
        // 1.0, so together they span the whole table.
        result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        result.getColumns().add(createSelectionColumn(result));
        result.getColumns().add(createNumberColumn(result));
        result.getColumns().add(createTitleColumn(result));
        result.getColumns().add(createDescriptionColumn(result));

        return result;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createDescriptionColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> col = new TableColumn<>("Beschreibung");
        // A new read-only wrapper per cell makes the text columns display-only.
        col.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getDescription()));
        col.prefWidthProperty().bind(table.widthProperty().multiply(0.5));
        return col;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createTitleColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Titel");
        result.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getTitle()));
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.4));
        return result;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createNumberColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Nummer");
        result.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getNumber()));
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.07));
        return result;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> createSelectionColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> result = new TableColumn<>("");
        // The checkbox cell edits the property returned by the cell value factory below.
        result.setCellFactory(column -> {
            return new CheckBoxTableCell<>();
        });
        // Returns the row's own property rather than a copy, so a click writes straight into the
        // state that the transfer reads.
        result.setCellValueFactory(observation -> observation.getValue().value2);

        result.prefWidthProperty().bind(table.widthProperty().multiply(0.03));
        return result;
    }

    /**
     * `onlyCheck` stops after local validation of the built report, without sending it.
     */
    public void transferObservations(String endpoint, boolean onlyCheck) {
        WienerWohnenSoapClient client;
        try {            
            // `MalformedURLException` is an `IOException`, so a bad endpoint string also lands in
            // this catch and the method returns before any progress dialog.
            client = new WienerWohnenSoapClient(new URL(endpoint));
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Error reading SAP Mapping in c:/programdata/themis", ex);
            Exceptions.printStackTrace(ex);
            return;
        }

        // Runs inside the NetBeans progress dialog; `ph` is its progress handle.
        ProgressRunnable<String> runner = ph -> {

            ArrayList<Long> observationIds = new ArrayList<>();
            // Collects ids of the ticked rows in table order.
            for (Pair<SoapObservationObject, BooleanProperty> item : observationTable.getItems()) {
                if(item.value2.getValue())
                    observationIds.add(item.value1.getObservationId());
            }

            // With nothing ticked the user may still confirm, and the transfer then goes on with
            // an empty id list.
            if (observationIds.size() <= 0) {
                if (!Dialogs.showConfirmDialog("Es sind keine Beobachtungen f\u00fcr die \u00dcbertragung ausgew\u00e4hlt. Trotzdem senden?")) {
                    return null;
                }
            }

            // The checks run in this order, and each one aborts with a warning before any client
            // call, without reloading the table.
            CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
            if (null == event) {
                app.getDialog().showWarningDialog("Es ist kein Ereignis vorhanden!");
                return null;
            }

            if (!project.getProjectElement().hasAttributeValue("projectnumber")) {
                app.getDialog().showWarningDialog("Es ist keine Projektnummer erfasst!");
                return null;
            }

            if (!project.getProjectElement().hasAttributeValue("info")) {
                app.getDialog().showWarningDialog("Es ist keine Bestellnummer (unter 'Sonstiges') erfasst!");
                return null;
            }

        // The handle becomes determinate, with one unit per selected observation.
        ph.switchToDeterminate(observationIds.size());

            try {
                // The event and ids must be set before `createReport`, which builds the request
                // from them.
                client.setEvent(event, observationIds);

                int count = 1;
                ph.setDisplayName("Ereignis mit " + observationIds.size() + " Beobachtungen wird \u00fcbertragen.");

                CreateReportRequest request = client.createReport(ph);

                // Validation errors found while building the request stop the run before anything
                // is sent.
                if (client.hasErrors()) {
                    app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
                    return null;
                }
                
                if (onlyCheck) {
                    if (!client.hasErrors()) {
                        app.getDialog().showInfoDialog("Keine Fehler");
                    }

                    return null;
                }
                
                // Reached only when the request built without errors and `onlyCheck` is false.
                CreateReportResponse response = client.sendReport(request);

                if (response != null && response.isProcessingOK()) {
                    // A duplicate counts as processed but skips signing, saving the report and
                    // closing.
                    if (response.isDuplicate()) {
                        Dialogs.showInfoDialog("Ereignis ist bereits \u00fcbertragen worden, \u00dcbertragung abgebrochen");
                    } else {
                        app.getDialog().showInfoDialog("Ereignis wurde erfolgreich \u00fcbertragen, das Ereignis wird jetzt versiegelt");

                        SignaturePanel p = new SignaturePanel();
                        UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));

                        // Index 0 is the first button, the apply text; any other result, such as
                        // cancel, goes to the warning branch.
                        if (0 == at.grid.themis.application.api.Dialogs.getInstance().showDialog(p,
                                app.getProject().getResourceText("app.core.text.signature", app.getLocale()),
                                new String[]{
                                    app.getProject().getResourceText("app.core.text.apply", app.getLocale()),
                                    app.getProject().getResourceText("app.core.text.cancel", app.getLocale())})) {
                            // OK-Button
                            try {
                                // The signature image is written to the project's temp folder and
                                // then used to sign the event.
                                File f = new File(project.getTempfileLocation(), "signatur.jpg");
                                p.writeToFile(f);
                                event.sign(f);
                                project.createActionLog("event_sign", event.getId(), "signed by user " + event.getCurrentUser().getUsername());
                                // If the signed event is the application's current one, the
                                // current event is cleared before `EVENT_LOCKED` is fired.
                                if (project.getCurrentEventId() == event.getId()) {
                                    ThemisActions.setCurrentEvent(null);

                                }
                                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_LOCKED);

                            } catch (IOException ex) {
                                Exceptions.printStackTrace(ex);
                            }

                        } else {

                            // Cancelling leaves the event unsigned, but the server has already
                            // accepted it.
                            app.getDialog().showWarningDialog("Achtung, das Ereignis kann kein zweites Mal \u00fcbertragen werden.");
                        }

                        // handle report
                        File fBefund = client.getBefundFile();

                        // request file location
                        File fDest = new ThemisFileDialog(
                                "In welchen Ordner soll der Befund gespeichert werden",ThemisFileDialog.DIALOGTYPE.DIRECTORY, null, null,
                                THEMIS.getFolderFilter(), null, false).getSelectedFile();

                        // copy file to new location (keep name)
                        if (fDest != null) {
                            // The report file from the client is fetched and copied whether or not
                            // the user signed. A cancelled folder dialog returns null and skips
                            // the copy.
                            Util.copy(fBefund, fDest);
                        }
                        // Set after any accepted non-duplicate transfer, signed or not.
                        closeDialog = true;
                    }
                } else {
                    // error in data or transmission

                    if (client.hasErrors()) {
                        // validation error
                        app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
                    } else if(response != null)
                    {
                        // other error
                        StringBuilder sb = new StringBuilder();
                        // Builds one "- description" line per processing message from the server.
                        // If the response is null and the client has no errors, no dialog appears.
                        for (ProcessingInfo i : response.getProcessingInfo()) {
                            sb.append("\n- ").append(i.getDescription());
                        }

                        app.getDialog().showInfoMessageDialog(sb.toString(), "Fehler bei der Verarbeitung auf dem Server");
                    }

                }

                // Reached after both the success and the error branches, but not after the early
                // returns above or an exception.
                ph.progress(count);
                count++;
                
            } catch (SOAPException | JAXBException | DatatypeConfigurationException | IOException ex) {
                // These failures are only printed, with no dialog; execution still reaches the
                // reload below.
                Exceptions.printStackTrace(ex);
            }
            // Reloads the current event with all rows unticked. It is skipped by every early
            // return, so after one of those the ticks remain as they were.
            updateView(false);
            return null;
        };

        BaseProgressUtils.showProgressDialogAndRun(runner, "Beobachtungen werden \u00fcbertragen ...", true);

    }

    /**
     * Tells the caller whether a successful transfer happened in this panel.
     */
    public boolean doClose() {
        return closeDialog;
    }

    /**
     * Plain id and title holder whose `toString` returns the title, so a combo box would show the
     * title text.
     */
    private class FilterComboboxModel {

        private final int id;
        private final String title;

        public FilterComboboxModel(int value, String title) {
            this.id = value;
            this.title = title;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }
}
