/*
 * A JavaFX panel that lists the observations of an unsigned event picked in a combo box, lets the
 * user tick which ones to include, and sends them as a report through a SOAP client. Picking an
 * event starts a background Task that queries observations through a ThemisFilter and fills the
 * table back on the FX thread; the volatile currentLoad field lets only the newest load touch the
 * table. transferObservations checks the selection and the project attributes, builds the report,
 * stops there in check mode, and otherwise sends it. A successful, non-duplicate response leads to
 * signing the event, offers to copy the returned file into a folder, and sets the flag the host
 * reads through doClose.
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
import at.grid.themis.application.api.ThemisProgressHandler;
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
import javafx.beans.value.ObservableValue;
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

import org.openide.util.Exceptions;

public class WienerWohnenObservationPanelFx extends VBox{
    /**
     * Both are captured once when the panel is built, so the panel keeps working on the project
     * that was open at that moment.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    private ComboBox<CmsEvent> eventsCombo;
    private TableView<Pair<SoapObservationObject, BooleanProperty>> observationTable;
    /**
     * When true, each load narrows the event's observations by the application's current global
     * filter as well as by the event id.
     */
    private boolean useFilter = true;
    /**
     * Written on the FX thread and read from loader threads, hence volatile; every runLater block
     * compares it with its own task so results of a superseded load are dropped.
     */
    private volatile Task<Void> currentLoad;
    
    /**
     * Set to true only at the end of a successful, non-duplicate transfer; the enclosing dialog
     * polls it through doClose.
     */
    boolean closeDialog = false;

    public WienerWohnenObservationPanelFx() {
        initialize();
    }
    
    /**
     * Order matters: the combo is created in the filter grid and the table in the content grid
     * before the first selection, because that selection fires the listener that loads into
     * observationTable.
     */
    private void initialize(){
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setPadding(new Insets(10));
        setSpacing(10);
        
        GridPane filterGrid = createFilterGrid();
        this.getChildren().add(filterGrid);
        
        GridPane content = createContentGrid();
        this.getChildren().add(content);
        
        // Selecting the first event triggers the initial load; with no unsigned events nothing is
        // selected and the table stays empty.
        eventsCombo.getSelectionModel().selectFirst();
    }
    
    private GridPane createFilterGrid(){
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);
        
        // A max width of Double.NEGATIVE_INFINITY is the USE_PREF_SIZE sentinel, so the label
        // column stays at its preferred width while the second column takes all remaining space.
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);
        
        Label eventsLabel = new Label("Ereignis");
        eventsCombo = new ComboBox<>();
        ArrayList<CmsEvent> events = new ArrayList<>();
        // Signed events are left out, so only unsigned events can be chosen; the cast assumes
        // every summary returned by getEvents wraps a CmsEvent.
        for(CmsElementSummary es : project.getEvents()){
            CmsEvent event = (CmsEvent)es.getElement();
            if(!event.isSigned()){
                events.add(event);
            }
        }
        eventsCombo.getItems().addAll(events);
        eventsCombo.setMaxWidth(Double.MAX_VALUE);
        // Every selection change reloads the table with all rows pre-ticked.
        eventsCombo.getSelectionModel().selectedItemProperty().addListener((observable, prev, next)->{
            updateView(true);
        });
        
        result.addRow(0, eventsLabel, eventsCombo);
        
        return result;
    }
    
    /**
     * Each call builds a new task on its own thread and makes it the current load; earlier tasks
     * still finish, but their UI updates are discarded. The select flag becomes the initial
     * checkbox state of every row.
     */
    private void updateView(boolean select){
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Clears the table and shows a loading placeholder first; it is posted to the FX
                // thread because the task body runs on a background thread.
                Platform.runLater(()->{
                    if (currentLoad != this) {
                        return;
                    }
                    updateTableView(null, false);
                    observationTable.setPlaceholder(new Label("Beobachtungen werden geladen ..."));
                });
                CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
                List<DataRecord> recs = new ArrayList<>();
                if(useFilter){
                    // combine the application's current filter with the selected event
                    ThemisFilter filter = new ThemisFilter(app, false);
                    filter.addFilter(app.getFilter(), false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                }
                else{
                    ThemisFilter filter = new ThemisFilter(app, false);
                    filter.getEventId().setItem(event.getId(), this);
                    recs.addAll(filter.getFilteredObservations());
                }
                // The query ran off the FX thread; only the final table update is posted back, and
                // only if no newer load has started meanwhile.
                Platform.runLater(()->{
                    if (currentLoad == this) {
                        updateTableView(recs, select);
                    }
                });

                return null;
            }
        };
        currentLoad = task;
        Thread thread = new Thread(task);
        thread.start();
    }
    
    
    /**
     * A null list simply empties the table. Each record is wrapped as a Pair of its
     * SoapObservationObject and a fresh BooleanProperty holding the tick state, which later drives
     * both the checkbox and the transfer.
     */
    private void updateTableView(List<DataRecord> recs, boolean select){
        if(null != observationTable){
            observationTable.getItems().clear();
            if(recs != null){
                for (DataRecord rec : recs) {
                    observationTable.getItems().add(new Pair(SoapObservationObject.fromRecord(rec), new SimpleBooleanProperty(select)));
                }
            }
            // Set after filling, so an empty result shows the not-found text; the loading text is
            // applied right after this method in the first runLater and therefore replaces it.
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
        
        result.addRow(0, buttonBox, observationTable);
        
        return result;
    }
    
    private VBox createButtonBox(){
        VBox result = new VBox();
        result.setSpacing(10);
        
        Button btnAll = new Button("Alle");
        btnAll.setMinWidth(150);
        btnAll.setPrefWidth(150);
        btnAll.setMinHeight(50);
        btnAll.setPrefHeight(50);
        // Setting each row's property is enough, because the checkbox cells are bound to that same
        // property and redraw themselves.
        btnAll.setOnAction(ev->{
            observationTable.getItems().forEach(item->item.value2.set(true));
        });
        result.getChildren().add(btnAll);
        
        Button btnNo = new Button("Keine");
        btnNo.setMinWidth(150);
        btnNo.setPrefWidth(150);
        btnNo.setMinHeight(50);
        btnNo.setPrefHeight(50);
        // Unticks every row the same way.
        btnNo.setOnAction(ev->{
            observationTable.getItems().forEach(item->item.value2.set(false));
        });
        result.getChildren().add(btnNo);
        
        return result;
    }
    
    private TableView<Pair<SoapObservationObject, BooleanProperty>> createObservationTable(){
        TableView<Pair<SoapObservationObject, BooleanProperty>> result = new TableView<>();
        // The table must be editable, otherwise the CheckBoxTableCell cells cannot be toggled by
        // the user.
        result.setEditable(true);
        result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        result.getColumns().add(createSelectionColumn(result));
        result.getColumns().add(createNumberColumn(result));
        result.getColumns().add(createTitleColumn(result));
        result.getColumns().add(createDescriptionColumn(result));
        
        return result;
    }
    
    /**
     * Column widths are bound to fractions of the table width that add up to 1.00 (0.03 + 0.07 +
     * 0.40 + 0.50); for a 1000 px table that gives 30, 70, 400 and 500 px.
     */
    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createDescriptionColumn(TableView table){
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Beschreibung");
        result.setCellValueFactory((observation) -> {
            return new ReadOnlyStringWrapper(observation.getValue().value1.getDescription());
        });
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.50));
        return result;
    }
    
    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createTitleColumn(TableView table){
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Titel");
        result.setCellValueFactory((observation) -> {
            return new ReadOnlyStringWrapper(observation.getValue().value1.getTitle());
        });
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.40));
        return result;
    }
    
    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createNumberColumn(TableView table){
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> result = new TableColumn<>("Nummer");
        result.setCellValueFactory((observation) -> {
            return new ReadOnlyStringWrapper(observation.getValue().value1.getNumber());
        });
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.07));
        return result;
    }
    
    /**
     * The cell value is the row's own BooleanProperty rather than a copy, so ticking a checkbox
     * writes straight into the Pair that transferObservations later reads.
     */
    private TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> createSelectionColumn(TableView table){
        TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> result = new TableColumn<>("");
        result.setCellFactory((column)->{
            return new CheckBoxTableCell<>();
        });
        result.setCellValueFactory((observation) -> {
            return (ObservableValue<Boolean>) observation.getValue().value2;
        });
        result.prefWidthProperty().bind(table.widthProperty().multiply(0.03));
        return result;
    }
    
    /**
     * Builds a report for the ticked observations of the selected event and posts it to the given
     * endpoint; with onlyCheck true it only builds and validates the report and sends nothing.
     */
    public void transferObservations(String endpoint, boolean onlyCheck){
        WienerWohnenSoapClient client;
        try {
            // A malformed endpoint raises MalformedURLException, a subclass of IOException, so it
            // also ends in this error dialog.
            client = new WienerWohnenSoapClient(new URL(endpoint));
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Error reading SAP Mapping in c:/programdata/themis", ex);
            Exceptions.printStackTrace(ex);
            return;
        }

        // Ids are gathered in table order from the rows whose tick property is true.
        ArrayList<Long> observationIds = new ArrayList<>();
        for (Pair<SoapObservationObject, BooleanProperty> item : observationTable.getItems()) {
            if (item.value2.getValue()) {
                observationIds.add(item.value1.getObservationId());
            }
        }

        // With nothing ticked the user must confirm; declining stops here, confirming continues
        // with an empty id list.
        if (observationIds.size() <= 0 && !Dialogs.showConfirmDialog("Es sind keine Beobachtungen für die Übertragung ausgewählt. Trotzdem senden?")) {
            return;
        }

        CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
        if (null == event) {
            app.getDialog().showWarningDialog("Es ist kein Ereignis vorhanden!");
            return;
        }

        // The project element must carry values for both the "projectnumber" and the "info"
        // attributes before any report is built.
        if (!project.getProjectElement().hasAttributeValue("projectnumber")) {
            app.getDialog().showWarningDialog("Es ist keine Projektnummer erfasst!");
            return;
        }

        if (!project.getProjectElement().hasAttributeValue("info")) {
            app.getDialog().showWarningDialog("Es ist keine Bestellnummer (unter 'Sonstiges') erfasst!");
            return;
        }

        CreateReportRequest request = null;
        CreateReportResponse response = null;
        ThemisProgressHandler ph;

        ph = new ThemisProgressHandler("");
        // The progress handler is sized to the number of observations being sent.
        ph.switchToDeterminate(observationIds.size());

        // The event and ids have to be handed to the client before createReport, which builds the
        // request from them.
        client.setEvent(event, observationIds);
        int count = 1;
        ph.setDisplayName("Ereignis mit " + observationIds.size() + " Beobachtungen wird übertragen.");

        try {
            request = client.createReport(null);
            // Data errors are collected inside the client rather than thrown, so they are checked
            // after building and shown as one message.
            if (client.hasErrors()) {
                app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
                return;
            }

            // In check mode, reaching this point means no data errors were found, so the user gets
            // a confirmation and nothing is sent.
            if (onlyCheck) {
                if (!client.hasErrors()) {
                    app.getDialog().showInfoDialog("Keine Fehler");
                }
                return;
            }

            response = client.sendReport(request);
        } catch (SOAPException ex) {
            Dialogs.showErrorDialog("Fehler beim Übertragen", ex);
            project.getLogger().severe(ex.getMessage());
            ex.printStackTrace();
        } catch (JAXBException ex) {
            Dialogs.showErrorDialog("Fehler beim Übertragen", ex);
            project.getLogger().severe(ex.getMessage());
            ex.printStackTrace();
        } catch (DatatypeConfigurationException ex) {
            Dialogs.showErrorDialog("Datentypfehler beim Erstellen des Berichts", ex);
            project.getLogger().severe(ex.getMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            Dialogs.showErrorDialog("Fehler beim Erstellen des Berichts", ex);
            project.getLogger().severe(ex.getMessage());
            ex.printStackTrace();
        }

        if (response != null && response.isProcessingOK()) {
            // A duplicate is reported and nothing else happens, so closeDialog stays false.
            if (response.isDuplicate()) {
                Dialogs.showInfoDialog("Ereignis ist bereits übertragen worden, Übertragung abgebrochen");
            } else {
                app.getDialog().showInfoDialog("Ereignis wurde erfolgreich übertragen, das Ereignis wird jetzt versiegelt");

                SignaturePanel p = new SignaturePanel();
                UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));
                // showDialog returns the index of the pressed button; index 0 is the apply button,
                // which signs the event.
                if (at.grid.themis.application.api.Dialogs.getInstance().showDialog(p,
                        app.getProject().getResourceText("app.core.text.signature", app.getLocale()),
                        new String[]{app.getProject().getResourceText("app.core.text.apply", app.getLocale()),
                            app.getProject().getResourceText("app.core.text.cancel", app.getLocale())}) == 0) {
                    try {
                        // The drawn signature is written to a temporary image file and passed to
                        // event.sign.
                        File f = new File(project.getTempfileLocation(), "signatur.jpg");

                        p.writeToFile(f);
                        event.sign(f);

                        project.createActionLog("event_sign", event.getId(), "signed by user " + event.getCurrentUser().getUsername());
                        // If the event just signed is the current event it is unset, then
                        // EVENT_LOCKED is fired so other parts of the application react to the
                        // lock.
                        if (project.getCurrentEventId() == event.getId()) {
                            ThemisActions.setCurrentEvent(null);
                        }
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_LOCKED);

                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                } else {
                    // Cancelling the signature leaves the event unsigned, but the transfer has
                    // already been accepted by the server.
                    app.getDialog().showWarningDialog("Achtung, das Ereignis kann kein zweites Mal übertragen werden.");
                }

                // The last chosen folder is kept as a project property and used as the dialog's
                // start folder; a missing property gives a null start folder.
                String foldername = app.getProject().getProjectProperty("custom.wienerwohnen.folder.befund");
                File folder = foldername == null ? null : new File(foldername);

                File fBefund = client.getBefundFile();
                File fDest = new ThemisFileDialog("In welchen Ordner soll der Befund gespeichert werden",
                        ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                        folder, null, THEMIS.getFolderFilter(), null, false).getSelectedFile();
                if (fDest != null) {
                    try {
                        // The returned file is copied into the chosen directory, and that
                        // directory is remembered for the next transfer before the result dialog
                        // opens the copied file.
                        Util.copy(fBefund, fDest);
                        app.getProject().setProjectProperty("custom.wienerwohnen.folder.befund", fDest.getAbsolutePath());
                        THEMIS.showFileResultDialog(new File(fDest, fBefund.getName()), true);

                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                // Reached on every non-duplicate success, even when the signature was cancelled or
                // no folder was chosen.
                closeDialog = true;
            }
        } else {
            // Client-side data errors take precedence; otherwise the server's processing infos are
            // joined one per line, each prefixed with "- ". When the response is null and the
            // client has no errors, the exception dialog above was the only message.
            if (client.hasErrors()) {
                app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
            } else if (response != null) {
                StringBuilder sb = new StringBuilder();
                for (ProcessingInfo i : response.getProcessingInfo()) {
                    sb.append("\n").append("- ").append(i.getDescription());
                }
                app.getDialog().showInfoMessageDialog(sb.toString(), "Fehler bei der Verarbeitung auf dem Server");
            }
        }

        // Reached after a send attempt, whether it succeeded or failed; the still-selected event
        // is reloaded with every row unticked.
        updateView(false);
    }

    public boolean doClose(){
        return closeDialog;
    }
    
    /**
     * Pairs a numeric id with a display title; toString returns the title, which is what a
     * ComboBox shows for each item.
     */
    private class FilterComboboxModel{

        private final int id;
        private final String title;

        public FilterComboboxModel(int value, String title) {
            this.id = value;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
}

}
