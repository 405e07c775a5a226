/*
 * Shows the open project's events as a list, filtered by the year and month fields, and lets the
 * user create, edit, copy, delete, seal, merge and start events from it. populate rebuilds the
 * list from the project's event search, marks the current and sealed events in their titles, and
 * restores the earlier selection by id; updateButtonStates then enables buttons from the license
 * level and the selected event's signature. The component registers with ThemisActionProvider and
 * rebuilds or clears the list when certain action codes arrive. Most editing actions first check
 * the license, then open a dialog panel, and run long work under a NetBeans progress dialog. The
 * project, its selection manager's current event and the list selection are shared state:
 * deleteEvent, copyEvent and migrateEvent act on whatever is selected in the list, not on a
 * parameter.
 */
package at.grid.themis.application.event;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.EventPanel;
import at.grid.themis.application.MigrateEventPanel;
import at.grid.themis.application.SignaturePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ThemisUserAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.Step;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;
import org.openide.util.Mutex;
import org.openide.windows.TopComponent;

/**
 * Window-system component that the NetBeans window manager always persists. It listens for
 * application actions, so it stays in sync when other parts of the program change the current
 * event or delete events.
 */
@TopComponent.Description(preferredID = "EventTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class EventTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * The application singleton, fetched when the component is constructed and kept for its
     * lifetime.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project reference is read once when the component is constructed. populate and the
     * renderer also call app.getProject() directly, so they ask the application for the project
     * each time instead of using this field.
     */
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    HashMap<String, ThemisUserAction> userActions = new HashMap<>();
    /**
     * Message bundle for dialog and label texts that are looked up by key, such as the "no event
     * selected" text and the migrate and delete messages.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

    /**
     * The order matters. initComponents must create lstEvents and the buttons before the renderer
     * is set and before populate fills the model. Registering as a listener last means no action
     * can reach onAction before the list exists.
     */
    public EventTopComponent() {
        initComponents();
        // The renderer colours each row by signature and current-event state; the 5 is passed on
        // as the renderer's border.
        lstEvents.setCellRenderer(new EventListRenderer(5));
        populate();
        ThemisActionProvider.getInstance().register(this);
    }

    /**
     * Dispatches on the numeric action code and ignores any code not listed. Codes 300 and 302
     * only rebuild the list, and in case 300 both id branches do the same thing. Code 1100 also
     * refreshes the button states and moves the tutorial assistant on. Code 1101 clears the list
     * without asking the project.
     */
    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case 300:
                if (action.getId() > 0) {
                    populate();
                } else {
                    populate();
                }
                break;
            case 302:
                populate();
                break;
            case 1100:
                populate();
                updateActions();
                showNextAssistantStep();
                break;
            // Empties the model directly instead of calling populate, so the display name and the
            // current-event button are left as they were, and the header shows the bundle's "no
            // event selected" text.
            case 1101:
                ((DefaultListModel) lstEvents.getModel()).clear();
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text"));
                updateActions();
                break;
        }
    }

    /**
     * Sets the list-related buttons from the license and the selected event. Copy needs only a
     * selection. Edit, remove and start also need the full event to be loaded and not signed. The
     * action-menu button is disabled whenever the project is in direct-file-access mode.
     */
    private void updateActions() {
        // A user counts as a viewer only when the license level is exactly NONE; any higher level
        // gets write access here.
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        project.getCurrentEventId();
        boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId() > 0;
        // getSelectedValue returns the value at the lowest selected index, or null when nothing is
        // selected. That null is what keeps every button in this group disabled.
        CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsEvent ev = null;
        if (ele != null) {
            // Loads the full element from the project on every call, because the list holds basic
            // elements and the signed check needs the full CmsEvent.
            ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
        }
        btnCopy.setEnabled((ele != null && !isViewer));
        btnEdit.setEnabled((ev != null) && !isViewer && !ev.isSigned());
        btnRemove.setEnabled((ev != null) && !isViewer && !ev.isSigned());
        btnStart.setEnabled((ev != null) && !isViewer && !ev.isSigned());
        btnShowActionMenu.setEnabled(!project.isThemisFileDirectAccess());
    }

    /**
     * Rebuilds the list model from the project's event search for the year and month typed into
     * the filter fields. It keeps the earlier selection by matching ids, adds title suffixes, then
     * refreshes the buttons and the window title.
     */
    private void populate() {
        //stellt Liste der aktuellen Ereignisse dar.
        //der aktuelle Eintrag wird farblich gekennzeichnet
        CmsEvent currentEvent = app.getProject().getSelectionManager().getCurrentEvent();
        // Falls back to a literal "<kein aktuelles Ereignis>" text when there is no current event;
        // onAction code 1101 uses the bundle text instead.
        fldCurrentEvent.setText((currentEvent == null) ? "<kein aktuelles Ereignis>" : currentEvent.getTitle());

        // -1 is used when there is no current event, so the "current" suffix below matches a row
        // only if an element really has that id.
        long currentEventId = (currentEvent == null) ? -1 : currentEvent.getId();

        // The old selection is captured before the model is emptied, because removeAllElements
        // drops the selection. The new rows are fresh objects, so the old selection is matched
        // again by id rather than by reference.
        CmsBasicElement oldSel = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsBasicElement sel = null;

        ((DefaultListModel) lstEvents.getModel()).removeAllElements();
        int eventcount = 0;
        if (project.isOpen()) {

            // Util.parseInt gives -1 for text that is not a number, including the empty fields
            // left by the clear button. -1 is then passed straight to the search.
            int year = Util.parseInt(fldEventYear.getText(), -1);
            int month = Util.parseInt(fldEventMonth.getText(), -1);

            SearchResult result = project.getEventSearchResult(year, month, false);
            // The count of search results is kept for the window title, for example 7 results
            // gives "Ereignisliste (7)".
            eventcount = result.size();

            // Asks for the "signature" attribute to be filled in on each basic element, so the
            // sealed check below needs no extra load per row.
            ArrayList<CmsBasicElement> events = result.getResultAsBasicElements(new String[]{"signature"});
            for (CmsBasicElement ev : events) {
                // Matching by id lets the same event stay selected after a refresh, even though
                // the rows are newly built objects.
                if (oldSel != null && oldSel.getId() == ev.getId()) {
                    sel = ev;
                }
                String isSigned = ev.getAttribute("signature");
                // The current-event suffix takes priority: a signed current event gets only "
                // <aktuell>". The renderer checks signed first, so such a row shows the current
                // suffix but is painted red.
                if (ev.getId() == currentEventId) {
                    ev.setTitle(ev.getTitle() + " <aktuell>");
                } else if (ev.getAttribute("signature") != null && !"".equals(isSigned)) {
                    ev.setTitle(ev.getTitle() + " <versiegelt>");
                }
                ((DefaultListModel) lstEvents.getModel()).addElement(ev);
            }
            // When no row matched, sel is null and JList clears the selection. Otherwise the list
            // scrolls to the restored row.
            lstEvents.setSelectedValue(sel, true);
        }
        // Runs even when the project is closed. The list is then empty, so every button that needs
        // a selection is disabled.
        updateButtonStates();
        setDisplayName("Ereignisliste" + ((project.isOpen()) ? " ("+eventcount+")" : ""));
    }

    /**
     * Same selection-based rules as updateActions for copy, edit, remove and start, plus the two
     * current-event buttons. Each call loads the selected event to check whether it is signed.
     */
    private void updateButtonStates() {
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId() > 0;
        CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsEvent ev = null;
        if (ele != null) {
            ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
        }
        btnCopy.setEnabled((ele != null && !isViewer));
        btnEdit.setEnabled((ev != null) && !isViewer && !ev.isSigned());
        btnRemove.setEnabled((ev != null) && !isViewer && !ev.isSigned());
        btnStart.setEnabled((ev != null) && !isViewer && !ev.isSigned());

        //Button explizit aktuelles Ereignis bearbeiten
        btnEditCurrentEvent.setEnabled(!isViewer);
        if (hasCurrentEvent) {
            btnEditCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif")));
        } else {
            btnEditCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif")));
        }
        // Leaving the current event makes sense only when one is set, hence the extra
        // hasCurrentEvent condition.
        btnExitCurrentEvent.setEnabled(!isViewer && hasCurrentEvent);
    }
    
    /**
     * Creates an event dated now, with the configured default title, and opens it in EventPanel.
     * Only when the panel has saved it does the event become the project's current event; a panel
     * closed without saving leaves everything unchanged.
     */
    private void createNewEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // In direct-file-access mode THEMIS.checkNoEvent decides whether a new event may be
        // created at all. When it returns false, creation stops before any element is made.
        if (project.isThemisFileDirectAccess()) {
            //Abbruch, wenn nicht erlaubt, dass ein Ereignis angelegt wird.
            if (!THEMIS.checkNoEvent(this)) {
                return;
            }
        }
        CmsEvent ev = (CmsEvent) project.createElement("event");
        Date dt = new Date();
        ev.getDateAttribute("date").setDate(dt);
        ev.setAttributeValue("title", settings.getTerm(ThemisSettings.Term.NewEventTitle));
        EventPanel event = new EventPanel();
        event.createEvent(ev);
        if (!ev.isSaved()) {
            return;
        }
        project.setCurrentEvent(ev);
    }
    
    /**
     * Clears the current event through ThemisActions, not through the project directly, then
     * rebuilds the list so the " <aktuell>" suffix and the highlight disappear. Nothing happens
     * when there is no current event.
     */
    private void finishCurrentEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen() && project.getSelectionManager().getCurrentEventId() > 0) {
            ThemisActions.setCurrentEvent(null);
            populate();
        }
    }

    /**
     * Copies the selected list event, even a signed one, and opens the copy in EventPanel as a new
     * event. The copy's signature is removed so the new event starts unsealed, and its planned
     * observations are cleared unless withPlanung is true.
     */
    private void copyEvent(boolean withPlanung) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen()) {
            CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
            if (ele != null) {
                CmsElement event = project.loadElement(ele.getId(), project.getUser());
                EventPanel eventPanel = new EventPanel();
                // The source element is loaded freshly by id, so the copy is based on the stored
                // state, not on the list row.
                CmsElement newEvent = event.copy("histories");
                ((CmsEvent) newEvent).removeSignature(false);
                if (!withPlanung) {
                    newEvent.getRelationAttribute("plannedobservations").clear();
                }
                eventPanel.createEvent(newEvent);
                populate();
            }
        }
    }

    /**
     * Makes the selected list event the project's current event, unless it is signed. The signed
     * check uses only the id, before the full element is loaded.
     */
    private void setSelectedEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        CmsBasicElement ev = (CmsBasicElement) lstEvents.getSelectedValue();
        if (ev != null) {
            if (project.isEventSigned(ev.getId())) {
                app.getDialog().showErrorDialog("error.event-is-signed");
                return;
            }
            CmsEvent event = (CmsEvent) project.loadElement(ev.getId(), project.getUser());
            project.setCurrentEvent(event);
            populate();
        }
    }

    /**
     * Opens the editor for an event by id and refuses signed events. When the edited event is the
     * current one, the selection manager is asked to update its current event before populate
     * reads it for the header field.
     */
    private void editEvent(CmsEvent event) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (event != null) {
            if (event.isSigned()) {
                app.getDialog().showErrorDialog("text.event.sealed");
                return;
            }
            EventPanel eventPanel = new EventPanel();
            eventPanel.editEvent(event.getId());
            if (project.getSelectionManager().getCurrentEventId() == event.getId()) {
                project.getSelectionManager().updateCurrentEvent();
            }
            populate();
        }
    }

    /**
     * Merges the event selected in the list into the current event. It needs an open project, a
     * current event, a selection that differs from the current event, and a selected event that is
     * not signed, checked in that order, and it shows a specific error for each failed check. The
     * merge dialog offers two further options: deleting the merged event and copying its
     * description fields.
     */
    private void migrateEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen()) {
            CmsEvent currentEvent = project.getCurrentEvent();
            if (currentEvent == null) {
                Dialogs.getInstance().showErrorDialog("no-event");
                return;
            }
            CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
            if (ele == null) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.noEventSelected");
                return;
            }
            if (ele.getId() == currentEvent.getId()) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.selectionIsCurrent");
                return;
            }

            final CmsEvent event = (CmsEvent) project.loadElement(ele.getId(), project.getUser());

            if (event.isSigned()) {
                ThemisApplication.getInstance().getDialog().showWarningDialog(bundle.getString("error.migrateEvent.signedEvent"));
                return;
            }

            // Splits the selected event's observations by whether the current event already has
            // them. For example, selected [1, 2, 3] and current [2] give migrate [1, 3] and
            // conflict [2]. Conflicting observations are only shown in the panel and are never
            // transferred.
            ArrayList<Long> obsIds = event.getObservationIds();
            ArrayList<Long> currentObsIds = currentEvent.getObservationIds();
            final ArrayList<Long> obsIdsMigrate = new ArrayList<Long>();
            final ArrayList<Long> obsIdsConflict = new ArrayList<Long>();
            for (long id : obsIds) {
                if (currentObsIds.contains(id)) {
                    obsIdsConflict.add(id);
                } else {
                    obsIdsMigrate.add(id);
                }
            }
            MigrateEventPanel panel = new MigrateEventPanel(currentEvent.getTitle(), event.getTitle(), obsIdsConflict);
            // The work starts only when the dialog's first (OK) button is chosen; cancelling
            // leaves both events untouched.
            if (Dialogs.getInstance().showDialog(
                    panel,
                    bundle.getString("EventTopComponent.migrateEventTitle"),
                    new String[]{project.getResourceText("dialog.ok"), project.getResourceText("dialog.cancel")}) == JOptionPane.OK_OPTION) {
                String progressTitle = bundle.getString("EventTopComponent.migrateEventTitle");
                // The runnable runs while a modal progress dialog blocks the window. The event
                // variables are final so the anonymous class can use them.
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        // The progress bar is sized to the number of observations to transfer.
                        // counter is reported before it is incremented, so progress runs from 0 to
                        // n-1.
                        int maxcounter = obsIdsMigrate.size();
                        ph.switchToDeterminate(maxcounter);
                        int counter = 0;

                        //Beobachtungen werden übertragen
                        for (long id : obsIdsMigrate) {
                            CmsObservation observation = (CmsObservation) project.loadElement(id, project.getUser());
                            observation.getHistories();
                            // Takes the observation's history recorded under the merged event and
                            // applies it onto the observation itself, moving that event's changes
                            // into the observation.
                            CmsHistory history = observation.getHistory(event);
                            observation.applyHistory(history);
                            // Each file in the history is copied into the project's temp folder
                            // under a unique name and then attached. If one copy fails, the stack
                            // trace is printed and that file is skipped while the loop goes on.
                            for (UploadItem item : history.getUploadAttribute("files").getAllUploadItems()) {
                                File targetFile = Util.getUniqueFile(project.getTempfileLocation(), item.getName());
                                try {
                                    Util.copy(item.getFile(), targetFile);
                                    observation.getUploadAttribute("files").addUpload(targetFile);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Each observation is saved on its own, so a failure later in the loop
                            // leaves the earlier observations already migrated.
                            observation.save();
                            ph.setDisplayName("Integration läuft");
                            ph.progress("Beobachtungen werden übernommen", counter);
                            counter++;
                        }

                        // Deletion runs after every observation is saved, so the transferred data
                        // is in place first. force=true skips the history confirmation in
                        // deleteEvent. deleteEvent acts on the list selection, which here is still
                        // the migrated event, so it runs on the event thread and this task waits.
                        if (panel.deleteSelectedEvent()) {
                            Mutex.EVENT.writeAccess((Mutex.Action<Void>) () -> {
                                deleteEvent(true, false);
                                return null;
                            });
                        }
                        // The current event is reloaded before merging, so the fields are appended
                        // to its stored values.
                        if (panel.copyDescription()) {
                            currentEvent.reload();
                            // For each listed field that has a value on the merged event, that
                            // value is appended to the current one with the merged event's title
                            // as a prefix. For example, current comment "A", merged title "Trip"
                            // and comment "B" give "A\nTrip: B" for attributes of type 13, or "A,
                            // Trip: B" otherwise. When the current field is empty, the result is
                            // just "B".
                            String[] mergeAttrs = new String[]{"comment", "participants", "place", "time"};
                            for (String code : mergeAttrs) {
                                String t1 = currentEvent.getAttributeValue(code);
                                if (event.hasAttributeValue(code)) {
                                    String t2 = event.getAttributeValue(code);
                                    String lb = (event.getAttribute(code).isOfType(13)) ? "\n" : ", ";
                                    currentEvent.setAttributeValue(code, (((currentEvent.hasAttributeValue(code)) ? t1 + lb + event.getTitle() + ": " : "") + t2));
                                }
                            }
                            currentEvent.save();
                        }

                        // The progress handle is finished before the completion notice is shown.
                        ph.finish();
                        THEMIS.dismissNotify(5, THEMIS.notify(5, bundle.getString("EventTopComponent.migrateDoneTitle"), bundle.getString("EventTopComponent.migrateDoneText")));
                        return null;
                    }
                }, progressTitle, true);
            }
        }
    }

    /**
     * Deletes the event selected in the list, not an event passed in, so callers must make sure
     * the selection is the intended event. Signed events are refused with a warning. Unless force
     * is true, the user must confirm when observations were edited under this event.
     */
    private void deleteEvent(final boolean force, final boolean askDeleteLocation) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen()) {

            final CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
            if (ele == null) {
                return;
            }
            CmsEvent event = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
            if (event.isSigned()) {
                ThemisApplication.getInstance().getDialog().showWarningDialog(bundle.getString("EventTopComponent.deleteSignedEvent"));
                return;
            }
            int countHistories = event.getRelationAttribute("histories").getElements(false).size();
            // With no histories there is nothing extra to lose, so no confirmation is asked. For
            // example, 3 histories produce a confirm dialog quoting "3 Beobachtungen", and
            // answering no leaves the event in place.
            boolean doremove = force || (countHistories == 0) || ThemisApplication.getInstance().getDialog().showConfirmDialog("Sie haben " + countHistories + " Beobachtungen im Rahmen dieses Ereignisses bearbeitet bzw. erfasst. Diese Informationen werden ebenfalls gelöscht. Wollen Sie fortfahren?");
            if (doremove) {
                CmsEvent currentEvent = project.getCurrentEvent();
                if (currentEvent != null && event.getId() == currentEvent.getId()) {
                    currentEvent = null;
                }
                // The histories are moved to the trash together with the event, under a
                // determinate progress dialog sized to the history count.
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        ThemisProgressHandler p = new ThemisProgressHandler(ph);
                        p.switchToDeterminate(event.getRelationAttribute("histories").size());
                        event.moveToTrash(p);
                        return null;
                    }
                },
                        project.getResourceText("progress.event-delete.title"),
                        true);
                // These steps run after the progress dialog returns: the deletion is written to
                // the action log, the shared filter's cached search is reset so the event stops
                // appearing, and the deletion is announced with the event's id.
                project.createActionLog("event_delete", ele.getId(), "");
                app.getFilter().resetSearchResult();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_DELETED.setId(ele.getId()));
            }
        }
    }
    
    /**
     * Seals every selected event that is not yet signed, using one signature image drawn in
     * SignaturePanel. The signature dialog is skipped when all selected events are already signed;
     * the action menu only offers this with at least one selection.
     */
    private void sealEvent() {
        List<CmsBasicElement> eles = lstEvents.getSelectedValuesList();
        boolean allSigned = true;
        for (CmsBasicElement ele : eles) {
            allSigned = allSigned && project.isEventSigned(ele.getId());
        }
        if (allSigned) {
            app.getDialog().showInfoDialog(bundle.getString("message.allEventsSealed"));
            return;
        }
        if (eles.size() > 0 && !allSigned) {
            SignaturePanel p = new SignaturePanel();
            // UIManager.put changes the option-pane button font for the whole application, so
            // later option panes also use this font.
            UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));
            if (Dialogs.getInstance().showDialog(p,
                    app.getProject().getResourceText("app.core.text.signature", app.getLocale()),
                    new String[]{
                        app.getProject().getResourceText("app.core.text.apply", app.getLocale()),
                        app.getProject().getResourceText("app.core.text.cancel", app.getLocale())
                    }) == JOptionPane.OK_OPTION) {
                try {
                    // A second yes/no confirmation follows the signature dialog, because a sealed
                    // event can no longer be edited, started or removed here.
                    if (Dialogs.getInstance().showOptionDialog(app.getProject().getResourceText("app.text.event.reallysealevent", app.getLocale()), "", new Object[]{
                        app.getProject().getResourceText("app.core.text.yes", app.getLocale()),
                        app.getProject().getResourceText("app.core.text.no", app.getLocale())})) {
                        // The signature is written to one fixed temp file, which is reused for
                        // every event signed in this pass.
                        File f = new File(project.getTempfileLocation(), "signatur.jpg");
                        p.writeToFile(f);
                        for (CmsBasicElement ele : eles) {
                            // Events signed in the meantime are skipped, so none is signed twice.
                            // Each new signature is logged with the signing user's name.
                            if (!project.isEventSigned(ele.getId())) {
                                CmsEvent e = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
                                e.sign(f);
                                project.createActionLog("event_sign", e.getId(), "signed by user " + e.getCurrentUser().getUsername());
                            }
                        }
                        populate();
                    }
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Builds the options popup from the current selection. The merge item appears only for a
     * non-viewer with exactly one selected event that is not signed and differs from an existing
     * current event. The seal item appears when at least one selected event is not signed.
     */
    private void showActionMenu() {
        List<CmsBasicElement> eles = lstEvents.getSelectedValuesList();
        boolean allSigned = true;
        for (CmsBasicElement ele : eles) {
            allSigned = allSigned && project.isEventSigned(ele.getId());
        }
        boolean isViewer  = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        long currentEventId = project.getSelectionManager().getCurrentEventId();
        
        JPopupMenu menu = new JPopupMenu("Optionen");
        if (!isViewer && eles.size() == 1 && currentEventId > 0 && currentEventId != eles.get(0).getId() && !allSigned) {
            JMenuItem item = THEMIS.createMenuItem("Zusammenführen", Color.WHITE, false, null);
            // After a merge the list is rebuilt, because the merge may have deleted the selected
            // event.
            item.addActionListener((ActionEvent 
                    e2) -> {
                            migrateEvent();
                            populate();
                        });
            menu.add(item);
        }
        if (!isViewer && eles.size() > 0 && !allSigned) {
            JMenuItem item = THEMIS.createMenuItem("Versiegeln", Color.WHITE, false, null);
            item.addActionListener((ActionEvent 
                    e) -> {
                            sealEvent();
                        });
            menu.add(item);
        }
       // The popup opens beside the button's right edge, and only when at least one item was
       // added; otherwise the click does nothing.
       int c = menu.getComponentCount();
       
       if (c > 0) {
           menu.show(btnShowActionMenu, btnShowActionMenu.getWidth(), 0);
       }        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Form built by the GUI builder. The top-level GridBagLayout stacks five full-width rows:
        // the current-event header, a label, the year/month filter, the event list and the button
        // bar.
        jPanel2 = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        fldCurrentEvent = new javax.swing.JTextField();
        btnEditCurrentEvent = new javax.swing.JButton();
        btnExitCurrentEvent = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        lblEvents = new javax.swing.JLabel();
        fldEventYear = new javax.swing.JTextField();
        lblEvents1 = new javax.swing.JLabel();
        fldEventMonth = new javax.swing.JTextField();
        btnEventYearOk = new javax.swing.JButton();
        btnEventYearClear = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstEvents = new javax.swing.JList<>();
        jPanel1 = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnCopy = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        btnStart = new javax.swing.JButton();
        btnShowActionMenu = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        jPanel2.setLayout(new java.awt.GridBagLayout());

        // The header row holds the bold caption, the read-only current-event field and the
        // edit/new and leave buttons.
        jLabel7.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel7.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        // Read-only because the field only shows the current event's title; populate and onAction
        // write it.
        fldCurrentEvent.setEditable(false);
        fldCurrentEvent.setFont(THEMIS.fontSubheading);
        fldCurrentEvent.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCurrentEvent.setText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldCurrentEvent.text")); // NOI18N
        fldCurrentEvent.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        jPanel2.add(fldCurrentEvent, gridBagConstraints);

        btnEditCurrentEvent.setFont(THEMIS.fontButton);
        // Starts with the edit icon; updateButtonStates switches it to the add icon when there is
        // no current event.
        btnEditCurrentEvent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditCurrentEvent, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditCurrentEvent.text")); // NOI18N
        btnEditCurrentEvent.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditCurrentEvent.toolTipText")); // NOI18N
        btnEditCurrentEvent.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnEditCurrentEvent.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEditCurrentEvent.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEditCurrentEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditCurrentEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnEditCurrentEvent, gridBagConstraints);

        btnExitCurrentEvent.setFont(THEMIS.fontButton);
        btnExitCurrentEvent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/exit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnExitCurrentEvent, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnExitCurrentEvent.text")); // NOI18N
        btnExitCurrentEvent.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnExitCurrentEvent.toolTipText")); // NOI18N
        btnExitCurrentEvent.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnExitCurrentEvent.setMinimumSize(new java.awt.Dimension(55, 35));
        btnExitCurrentEvent.setPreferredSize(new java.awt.Dimension(55, 35));
        btnExitCurrentEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitCurrentEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnExitCurrentEvent, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jPanel2, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jPanel4.setLayout(new java.awt.GridBagLayout());

        lblEvents.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents.text")); // NOI18N
        lblEvents.setMinimumSize(new java.awt.Dimension(5, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents, gridBagConstraints);

        fldEventYear.setFont(THEMIS.fontTextfield);
        fldEventYear.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldEventYear.setText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventYear.text")); // NOI18N
        fldEventYear.setMinimumSize(new java.awt.Dimension(30, 35));
        fldEventYear.setPreferredSize(new java.awt.Dimension(50, 35));
        // Pressing Enter in the year field runs the ActionListener, which rebuilds the list with
        // the new filter.
        fldEventYear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldEventYearActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(fldEventYear, gridBagConstraints);

        lblEvents1.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents1, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents1.text")); // NOI18N
        lblEvents1.setMinimumSize(new java.awt.Dimension(5, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents1, gridBagConstraints);

        fldEventMonth.setFont(THEMIS.fontTextfield);
        fldEventMonth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldEventMonth.setText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventMonth.text")); // NOI18N
        fldEventMonth.setMinimumSize(new java.awt.Dimension(30, 35));
        fldEventMonth.setPreferredSize(new java.awt.Dimension(50, 35));
        // Pressing Enter in the month field also rebuilds the list, just like the OK button.
        fldEventMonth.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldEventMonthActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(fldEventMonth, gridBagConstraints);

        btnEventYearOk.setFont(THEMIS.fontButton);
        btnEventYearOk.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearOk, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.text")); // NOI18N
        btnEventYearOk.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.toolTipText")); // NOI18N
        btnEventYearOk.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnEventYearOk.setMinimumSize(new java.awt.Dimension(5, 30));
        btnEventYearOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventYearOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnEventYearOk, gridBagConstraints);

        btnEventYearClear.setFont(THEMIS.fontButton);
        btnEventYearClear.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearClear, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.text")); // NOI18N
        btnEventYearClear.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.toolTipText")); // NOI18N
        btnEventYearClear.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnEventYearClear.setMinimumSize(new java.awt.Dimension(5, 30));
        btnEventYearClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventYearClearActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnEventYearClear, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jPanel4, gridBagConstraints);

        lstEvents.setFont(THEMIS.fontList);
        // populate, onAction and showNextAssistantStep all cast the model to DefaultListModel, so
        // it must stay this type.
        lstEvents.setModel(new DefaultListModel<CmsBasicElement>());
        // mousePressed is used for double-click detection; selection changes are handled
        // separately below to refresh the buttons.
        lstEvents.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lstEventsMousePressed(evt);
            }
        });
        lstEvents.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstEventsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstEvents);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // weighty 1.0 gives all extra vertical space to the list, while the other rows keep their
        // preferred height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        add(jScrollPane1, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnRemove, gridBagConstraints);

        // The empty label with weightx 1.0 acts as a stretchable spacer: the edit buttons sit to
        // its left, the start and menu buttons to its right.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jLabel1, gridBagConstraints);

        btnStart.setFont(THEMIS.fontButton);
        btnStart.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnStart, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnStart.text")); // NOI18N
        btnStart.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnStart.toolTipText")); // NOI18N
        btnStart.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        btnStart.setMaximumSize(new java.awt.Dimension(400, 30));
        btnStart.setMinimumSize(null);
        btnStart.setPreferredSize(null);
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnStart, gridBagConstraints);

        btnShowActionMenu.setFont(THEMIS.fontButton);
        btnShowActionMenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowActionMenu, org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnShowActionMenu.text")); // NOI18N
        btnShowActionMenu.setToolTipText(org.openide.util.NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnShowActionMenu.toolTipText")); // NOI18N
        btnShowActionMenu.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.RAISED));
        // Shown when updateActions disables the menu button in direct-file-access mode.
        btnShowActionMenu.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnShowActionMenu.setMaximumSize(new java.awt.Dimension(400, 30));
        btnShowActionMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowActionMenuActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnShowActionMenu, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Makes the selected event current; the same action runs on a double-click in the list.
     */
    private void btnStartActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnStartActionPerformed
        setSelectedEvent();
    }//GEN-LAST:event_btnStartActionPerformed

    private void fldEventYearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventYearActionPerformed
        populate();
    }//GEN-LAST:event_fldEventYearActionPerformed

    private void fldEventMonthActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventMonthActionPerformed
        populate();
    }//GEN-LAST:event_fldEventMonthActionPerformed

    private void btnEventYearOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearOkActionPerformed
        populate();
    }//GEN-LAST:event_btnEventYearOkActionPerformed

    /**
     * Emptying both fields makes populate parse them as -1.
     */
    private void btnEventYearClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearClearActionPerformed
        fldEventYear.setText("");
        fldEventMonth.setText("");
        populate();
    }//GEN-LAST:event_btnEventYearClearActionPerformed

    /**
     * A double-click sets the selected event as current for non-viewers. Only the press with a
     * click count of exactly 2 counts, so a third quick press does nothing. Presses on an empty
     * list are ignored.
     */
    private void lstEventsMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstEventsMousePressed
        if (lstEvents.getModel().getSize() <= 0) {
            return;
        }
        int count = evt.getClickCount();
        if (count == 2 && !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            //Wenn Doppelklick
            setSelectedEvent();
        }
    }//GEN-LAST:event_lstEventsMousePressed

    /**
     * Each selection change loads the selected event again to decide which buttons to enable.
     */
    private void lstEventsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstEventsValueChanged
        updateButtonStates();
    }//GEN-LAST:event_lstEventsValueChanged

    /**
     * A current event is edited; without one, the button creates a new event, which is why its
     * icon changes.
     */
    private void btnEditCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditCurrentEventActionPerformed
        if (project.getSelectionManager().getCurrentEventId() > 0) {
            editEvent(project.getSelectionManager().getCurrentEvent());
        } else {
            createNewEvent();
        }
    }//GEN-LAST:event_btnEditCurrentEventActionPerformed

    private void btnExitCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExitCurrentEventActionPerformed
        finishCurrentEvent();
    }//GEN-LAST:event_btnExitCurrentEventActionPerformed

    /**
     * The list is rebuilt after the call whether or not the user confirmed, so a cancelled delete
     * leaves the list unchanged.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        deleteEvent(false, true);
        populate();
    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * The user is asked whether to keep the planning only when the source event has planned
     * observations; otherwise withPlanung stays false. copyEvent loads the same event again from
     * the selection.
     */
    private void btnCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        CmsBasicElement sel = (CmsBasicElement) lstEvents.getSelectedValue();
        if (sel != null) {
            CmsEvent ev = (CmsEvent) project.loadElement(sel.getId(), project.getUser());
            boolean withPlanung = false;
            if (!ev.getPlannedObservationIds().isEmpty()) {
                withPlanung = app.getDialog().showConfirmDialog("Soll die Planung für das Ereignis in der Kopie übernommen werden?", "Ereignis kopieren");
            }
            copyEvent(withPlanung);
        }
    }//GEN-LAST:event_btnCopyActionPerformed

    /**
     * The edit guards (license and signature) are in editEvent, so this handler only loads the
     * selected event.
     */
    private void btnEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        CmsBasicElement sel = (CmsBasicElement) lstEvents.getSelectedValue();
        if (sel != null) {
            CmsEvent ev = (CmsEvent) project.loadElement(sel.getId(), project.getUser());
            editEvent(ev);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * The viewer check comes first; createNewEvent repeats it together with the no-project check.
     */
    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        createNewEvent();
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnShowActionMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowActionMenuActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnShowActionMenuActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnEditCurrentEvent;
    private javax.swing.JButton btnEventYearClear;
    private javax.swing.JButton btnEventYearOk;
    private javax.swing.JButton btnExitCurrentEvent;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnShowActionMenu;
    private javax.swing.JButton btnStart;
    private javax.swing.JTextField fldCurrentEvent;
    private javax.swing.JTextField fldEventMonth;
    private javax.swing.JTextField fldEventYear;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblEvents;
    private javax.swing.JLabel lblEvents1;
    /**
     * Raw JList, so the selected values are cast to CmsBasicElement wherever they are read.
     */
    private javax.swing.JList lstEvents;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
        populate();

    }

    @Override
    public void componentClosed() {

    }

    @Override
    public void componentHidden() {

    }

    @Override
    public void componentShowing() {

    }

    /**
     * Window-system persistence only records a version key; no list or filter state is saved.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    /**
     * Points the tutorial assistant at the list when it has events, or at the add button when it
     * is empty. It runs after population, so the choice reflects the rebuilt list.
     */
    private void showNextAssistantStep() {
        if (lstEvents != null && lstEvents.getModel().getSize() > 0) {
            Assistant.getInstance().setNextStep(jScrollPane1, Step.SELECT_EVENT);
        } else {
            Assistant.getInstance().setNextStep(btnAdd, Step.CREATE_EVENT);
        }
    }

    /**
     * Colours rows by state, in priority order: signed events red, then the current event blue and
     * bold on a light grey background, then everything else black. The foreground is set even for
     * selected rows, so these colours also replace the selection's text colour.
     */
    private class EventListRenderer extends SimpleTextRenderer{

        public EventListRenderer() {
        }

        public EventListRenderer(int border) {
            super(border);
        }

        
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Relies on the superclass returning a JLabel; the styling is then applied on top of
            // its text and selection handling.
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            CmsBasicElement ele = (CmsBasicElement) value;
            // The project is asked about the signature each time the cell is painted, so the
            // colour follows the stored state rather than the title suffix added in populate.
            if (project.isEventSigned(ele.getId())) {
                lbl.setForeground(Color.red);
            } else if (app.getProject().getCurrentEventId() == ele.getId()) {
                lbl.setForeground(Color.BLUE);
                lbl.setFont(THEMIS.fontListBold);
                lbl.setBackground(Color.LIGHT_GRAY);
            } else {
                lbl.setForeground(Color.black);
            }
            return lbl;
        }
    }
}
