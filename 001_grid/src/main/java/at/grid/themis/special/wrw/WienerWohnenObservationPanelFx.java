/*
 * Lists the observations of a chosen unsigned event in a checkable table and sends the checked
 * ones as a report through a SOAP client, or only validates that report. The constructor builds a
 * filter row with an event combo above a grid holding selection buttons and the table. Selecting
 * an event starts a background load whose result is shown on the FX thread; currentLoad makes sure
 * only the newest load touches the table. The dialog's buttons call transferObservations on the
 * Swing event thread, which reports the outcome, saves the returned file after a successful send,
 * and sets the flag that closes the dialog.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.util.Pair;
import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.special.wrw.data.CreateReportRequest;
import at.grid.themis.special.wrw.data.CreateReportResponse;
import at.grid.themis.special.wrw.data.ProcessingInfo;
import at.grid.themis.special.wrw.data.SoapObservationObject;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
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

import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.soap.SOAPException;

import org.openide.util.Exceptions;

public class WienerWohnenObservationPanelFx extends ThemisFxPanel {

    /**
     * Filled once in createFilterGrid with the project's events whose isSigned() is false, so
     * signed events cannot be chosen.
     */
    private ComboBox<CmsEvent> eventsCombo;
    /**
     * Each row pairs an observation with its checkbox state; value2 is what the selection column
     * edits and what transferObservations reads.
     */
    private TableView<Pair<SoapObservationObject, BooleanProperty>> observationTable;
    /**
     * When true, a load copies the application's current filter before restricting it to the
     * event; otherwise only the event id restricts the query. The field initializer and
     * createFilterGrid both set it to true.
     */
    private boolean useFilter = true;
    /**
     * The most recently started load task; each task compares itself with this field so that a
     * superseded load leaves the table alone. volatile because it is written when a load starts
     * and read inside runLater callbacks on the FX thread.
     */
    private volatile Task<Void> currentLoad;
    /**
     * Created with the panel so updateTableView can relabel it at any time: "Alle" while loading,
     * "Alle [n]" once n records are shown.
     */
    Button btnAll = new Button("Alle");
    /**
     * Set to true only after a successful, non-duplicate send; the "Senden" handler reads it
     * through doClose to decide whether to close the dialog.
     */
    boolean closeDialog = false;

    /**
     * Builds the whole UI at once; the combo is filled but nothing is selected, so no load runs
     * until populate selects an event.
     */
    public WienerWohnenObservationPanelFx() {
        initialise();
    }

    @Override
    public ThemisFxPanel initialise() {
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setMaxHeight(Double.MAX_VALUE);
        root.setPadding(new Insets(10));
        root.setSpacing(10);

        GridPane filterGrid = createFilterGrid();
        root.getChildren().add(filterGrid);

        GridPane content = createContentGrid();
        root.getChildren().add(content);

        setContent(root);
        return this;
    }

    private GridPane createFilterGrid() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints cc1 = new ColumnConstraints();
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the label column keeps
        // its preferred width while the second column takes all extra space.
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);

        Label eventsLabel = new Label("Ereignis");
        eventsCombo = new ComboBox<>();
        ArrayList<CmsEvent> events = new ArrayList<>();
        // Every summary element is cast to CmsEvent; a different element type would throw
        // ClassCastException here.
        for (CmsElementSummary es : project.getEvents()) {
            CmsEvent event = (CmsEvent) es.getElement();
            if (!event.isSigned()) {
                events.add(event);
            }
        }
        eventsCombo.getItems().addAll(events);
        eventsCombo.setMaxWidth(Double.MAX_VALUE);
        // Every selection change starts a fresh load with all rows pre-checked; populate's
        // selectFirst triggers the first one.
        eventsCombo.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends CmsEvent> observable, CmsEvent prev, CmsEvent next) -> {
                    updateView(true);
                }
        );
        result.addRow(0, eventsLabel, eventsCombo);
        useFilter = true;
        return result;
    }

    /**
     * Runs the query on a new plain thread. select is the initial checkbox state of every loaded
     * row: true after a selection change, false after a transfer.
     */
    private void updateView(boolean select) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Shows the loading state only if this task is still the current one, because a
                // newer selection may already have replaced it before this callback runs.
                Platform.runLater(() -> {
                    if (currentLoad != this) {
                        return;
                    }
                    updateTableView(null, false);
                    observationTable.setPlaceholder(new Label("Beobachtungen werden geladen ..."));
                });
                // The selected event is read when the task runs, not when it was created.
                CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
                List<DataRecord> recs = new ArrayList<>();
                if (useFilter) {
                    ThemisFilter filter = new ThemisFilter(app, false);
                    filter.setFilter(app.getFilter(), false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                } else {
                    ThemisFilter filter = new ThemisFilter(app, false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                }
                // Hands the records back to the FX thread and drops them if a newer load started
                // meanwhile, so quickly switching events cannot leave a stale list on screen.
                Platform.runLater(() -> {
                    if (currentLoad == this) {
                        updateTableView(recs, select);
                    }
                });
                return null;
            }
        };
        // Assigned before the thread starts, so the task's own comparisons already see it as
        // current.
        currentLoad = task;
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * A null list only empties the table (the loading state) and leaves the button label as plain
     * "Alle"; a list of 12 records gives 12 rows, each with its own property set to select, and
     * the label "Alle [12]".
     */
    private void updateTableView(List<DataRecord> recs, boolean select) {
        btnAll.setText("Alle");
        // Guards calls made before createContentGrid has built the table.
        if (null != observationTable) {
            observationTable.getItems().clear();
            if (recs != null) {
                for (DataRecord rec : recs) {
                    observationTable.getItems().add(new Pair<>(SoapObservationObject.fromRecord(rec), new SimpleBooleanProperty(select)));
                }
                btnAll.setText("Alle [" + recs.size() + "]");
            }
            // Set on every call; while loading, updateView replaces it right afterwards with the
            // loading placeholder.
            observationTable.setPlaceholder(new Label("Keine Beobachtungen gefunden!"));
        }
    }

    /**
     * Same two-column layout as the filter row: the button column keeps its preferred width and
     * the table column grows.
     */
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
        result.addRow(0, buttonBox, observationTable);

        return result;
    }

    /**
     * Both buttons only set every row's property; the bound checkboxes update themselves, and
     * nothing is reloaded.
     */
    private VBox createButtonBox() {
        VBox result = new VBox();
        result.setSpacing(10);
        btnAll.setMinWidth(150);
        btnAll.setPrefWidth(150);
        btnAll.setMinHeight(50);
        btnAll.setPrefHeight(50);
        btnAll.setOnAction(ev -> {
            observationTable.getItems().forEach(item -> item.value2.set(true));
        });
        result.getChildren().add(btnAll);
        Button btnNo = new Button("Keine");
        btnNo.setMinWidth(150);
        btnNo.setPrefWidth(150);
        btnNo.setMinHeight(50);
        btnNo.setPrefHeight(50);
        btnNo.setOnAction(ev -> {
            observationTable.getItems().forEach(item -> item.value2.set(false));
        });
        result.getChildren().add(btnNo);
        return result;
    }

    private TableView<Pair<SoapObservationObject, BooleanProperty>> createObservationTable() {
        TableView<Pair<SoapObservationObject, BooleanProperty>> result = new TableView<>();
        // Must be editable, or CheckBoxTableCell ignores clicks. The unconstrained policy lets the
        // width bindings below decide the sizes, which add up to 0.03 + 0.07 + 0.4 + 0.5 = 1.0 of
        // the table width.
        result.setEditable(true);
        result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        result.getColumns().add(createSelectionColumn(result));
        result.getColumns().add(createNumberColumn(result));
        result.getColumns().add(createTitleColumn(result));
        result.getColumns().add(createDescriptionColumn(result));
        return result;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createDescriptionColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> col = new TableColumn<>("Beschreibung");
        col.setCellValueFactory((TableColumn.CellDataFeatures<Pair<SoapObservationObject, BooleanProperty>, String> observation)
                -> new ReadOnlyStringWrapper(observation.getValue().value1.getDescription())
        );
        col.prefWidthProperty().bind(table.widthProperty().multiply(0.5));
        return col;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createTitleColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Titel");
        result.setCellValueFactory((TableColumn.CellDataFeatures<Pair<SoapObservationObject, BooleanProperty>, String> observation)
                -> new ReadOnlyStringWrapper(observation.getValue().value1.getTitle())
        );
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.4));
        return result;
    }

    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createNumberColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Nummer");
        result.setCellValueFactory((TableColumn.CellDataFeatures<Pair<SoapObservationObject, BooleanProperty>, String> observation)
                -> new ReadOnlyStringWrapper(observation.getValue().value1.getNumber())
        );
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.07));
        return result;
    }

    /**
     * The value factory returns the row's own BooleanProperty, so CheckBoxTableCell binds its
     * checkbox to it in both directions and a click changes the value that transferObservations
     * later reads.
     */
    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> createSelectionColumn(TableView table) {
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> result = new TableColumn<>("");
        result.setCellFactory((TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> column)
                -> new CheckBoxTableCell<>());
        result.setCellValueFactory((TableColumn.CellDataFeatures<Pair<SoapObservationObject, BooleanProperty>, Boolean> observation)
                -> observation.getValue().value2);
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.03));
        return result;
    }

    /**
     * Runs on the Swing event thread. With onlyCheck the report is built and checked but never
     * sent. Validation stops at the first failing precondition, before any network work.
     */
    public void transferObservations(String endpoint, boolean onlyCheck) {
        WienerWohnenSoapClient client;
        try {
            // A malformed endpoint throws MalformedURLException, a subclass of IOException, so it
            // lands in this catch too.
            client = new WienerWohnenSoapClient(new URL(endpoint));
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Error reading SAP Mapping in c:/programdata/themis", ex);
            Exceptions.printStackTrace(ex);
            return;
        }
        // Ids of the checked rows, in table order.
        ArrayList<Long> observationIds = new ArrayList<>();
        for (Pair<SoapObservationObject, BooleanProperty> item : observationTable.getItems()) {
            if (item.value2.getValue()) {
                observationIds.add(item.value1.getObservationId());
            }
        }
        // An empty selection needs confirmation; accepting continues with zero ids.
        if (observationIds.size() <= 0) {
            if (!Dialogs.showConfirmDialog("Es sind keine Beobachtungen f\u00fcr die \u00DCbertragung ausgew\u00E4hlt. Trotzdem senden?")) {
                return;
            }
        }
        CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
        if (null == event) {
            app.getDialog().showWarningDialog("Es ist kein Ereignis vorhanden!");
            return;
        }
        // The project element must carry both the "projectnumber" and "info" attributes.
        if (!project.getProjectElement().hasAttributeValue("projectnumber")) {
            app.getDialog().showWarningDialog("Es ist keine Projektnummer erfasst!");
            return;
        }
        if (!project.getProjectElement().hasAttributeValue("info")) {
            app.getDialog().showWarningDialog("Es ist keine Bestellnummer (unter 'Sonstiges') erfasst!");
            return;
        }

        // Holder that lets the lambda, which may only capture effectively final locals, hand back
        // the request and the response.
        RequestResponsePair r = new RequestResponsePair();
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("\u00DCbertragen", (ProgressHandler ph) -> {
            ph.switchToDeterminate(observationIds.size());
            client.setEvent(event, observationIds);
            int count = 1;
            ph.setDisplayName("Ereignis mit " + observationIds.size() + " Beobachtungen wird \u00fcbertragen.");
            try {
                // The request is built in both modes; a cancel right after building skips the
                // send.
                r.setRequest(client.createReport(null));
                if (ph.isCancelled()) {
                    return;
                }
                // Sending happens only in send mode and only if building the report recorded no
                // errors on the client.
                if (!onlyCheck && !client.hasErrors()) {
                    ph.progress("\u00DCbertragung wird gestartet ...");
                    r.setResponse(client.sendReport(r.request));
                }
            } catch (SOAPException ex1) {
                Dialogs.showErrorDialog("Fehler beim \u00DCbertragen", ex1);
                project.getLogger().severe(ex1.getMessage());
            } catch (JAXBException ex1) {
                Dialogs.showErrorDialog("Fehler beim \u00DCbertragen", ex1);
                project.getLogger().severe(ex1.getMessage());
            } catch (DatatypeConfigurationException ex1) {
                Dialogs.showErrorDialog("Datentypfehler beim Erstellen des Berichts", ex1);
                project.getLogger().severe(ex1.getMessage());
            } catch (IOException ex1) {
                Dialogs.showErrorDialog("Fehler beim Erstellen des Berichts", ex1);
                project.getLogger().severe(ex1.getMessage());
            }
        });
        // Data errors win over every other outcome and return before the reload, so the user's
        // checkmarks stay in place.
        if (client.hasErrors()) {
            app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
            return;
        }
        if (onlyCheck) {
            app.getDialog().showInfoDialog("Keine Fehler");
            return;
        }
        // The server accepted the request; a duplicate flag means the event was transferred
        // before.
        if (r.response != null && r.response.isProcessingOK()) {
            if (r.response.isDuplicate()) {
                Dialogs.showInfoDialog("Ereignis ist bereits \u00fcbertragen worden, \u00DCbertragung abgebrochen");
            } else {
                app.getDialog().showInfoDialog("Ereignis wurde erfolgreich \u00fcbertragen!");
                // The project property remembers the last target folder and is used as the
                // dialog's starting directory.
                String foldername = app.getProject().getProjectProperty("custom.wienerwohnen.folder.befund");
                File folder = foldername == null?null:new File(foldername);
                File fBefund = client.getBefundFile();
                {
                    // The user is always asked for a target folder; cancelling returns null, so
                    // nothing is saved, but the dialog is still marked for closing.
                    folder = new ThemisFileDialog(
                        "In welchen Ordner soll der Befund gespeichert werden", ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                        folder, null, THEMIS.getFolderFilter(), null, false
                        ).getSelectedFile();
                    if(folder!=null) try {
                        foldername = folder.getAbsolutePath();
                        // The name comes from the project title, falling back to the folder name
                        // when the title is empty. Slashes and backslashes become '-', so a title
                        // like "Haus 3/2" gives "OBS - Haus 3-2 - <ISO date>.pdf" instead of a
                        // subdirectory.
                        String t = project.getProjectElement().getAttributeValue("title", "");
                        if("".equals(t)) {
                            ThemisFolder tf = project.getThemisFolder();
                            if(tf!=null)
                                t = tf.getFolderName();
                        }
                        t = t.replaceAll("\\\\","-");
                        t = t.replaceAll("/","-");
                        Date dt = event.getDateAttribute("date").getDate();
                        String dtStr2 = Util.formatDate(dt, Util.DATE_ISO, app.getTimeZone());
                        File fDest = new File(folder,"OBS - "+t+" - "+dtStr2+".pdf");
                        Util.copy(fBefund, fDest);
                        // The folder is remembered only after the copy succeeded; a failed copy is
                        // only printed.
                        app.getProject().setProjectProperty("custom.wienerwohnen.folder.befund", foldername);
                        THEMIS.showFileResultDialog(fDest, true);
                    } catch(IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                closeDialog = true;
            }
        } else if (client.hasErrors()) {
            app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
        } else if (r.response != null) {
            StringBuilder sb = new StringBuilder();
            for (ProcessingInfo i : r.response.getProcessingInfo()) {
                sb.append("\n- ").append(i.getDescription());
            }
            app.getDialog().showInfoMessageDialog(sb.toString(), "Fehler bei der Verarbeitung auf dem Server");
        }
        // Reloads with every row unchecked after a send attempt; the early returns for data errors
        // and check mode skip this.
        updateView(false);
    }

    public boolean doClose() {
        return closeDialog;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(500, 500);
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        eventsCombo.getSelectionModel().selectFirst();
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        return false;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        dlg.addCancelButton("Abbrechen");
        dlg.addSaveButton("Nur pr\u00fcfen").setOnAction((ActionEvent ev) -> {
            SwingUtilities.invokeLater(() -> {
                transferObservations(WienerWohnen.endpointUrl, true);
            });
        });
        dlg.addSaveButton("Senden").setOnAction((ActionEvent ev) -> {
            SwingUtilities.invokeLater(() -> {
                transferObservations(WienerWohnen.endpointUrl, false);
                if(doClose())
                    dlg.closeDialog();
            });
        });
    }

    private class RequestResponsePair {

        CreateReportResponse response;
        CreateReportRequest request;

        public void setRequest(CreateReportRequest r) {
            request = r;
        }

        public void setResponse(CreateReportResponse r) {
            response = r;
        }
    }
}
