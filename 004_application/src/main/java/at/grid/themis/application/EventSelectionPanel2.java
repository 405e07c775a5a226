/*
 * Shows the project's events in a dialog, optionally filtered by year and month, and lets the user
 * pick, create, edit, unlock, lock, seal, copy, merge or delete them. populate reloads the list
 * and keeps the previous selection by id, then calls updateButtonStates, which calls
 * updateActions. Those two set which buttons are enabled and which commands the combo box offers,
 * based on whether the selected event is locked and on the licence level. The userActions map is
 * filled once in the constructor; updateActions picks entries from it and btnUserAction runs the
 * chosen one. Most commands that change data finish by calling populate; creating a new event, and
 * selecting one by double-click, finish with closeDialog, which stores the window geometry and
 * disposes the hosting JDialog.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ThemisUserAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.ui.IconItemRenderer;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;

public class EventSelectionPanel2 extends javax.swing.JPanel {

    /**
     * These fields keep the application, project and settings references returned when the panel
     * is built. Several methods call app.getProject() again instead of using the project field, so
     * the two routes only agree while the application keeps returning the same project object.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Commands keyed by short codes: lock, copy, copy2, edit, migrate, delete and seal.
     * updateActions looks them up by these literal keys, so a key renamed in createUserActions
     * must also be renamed there; otherwise get returns null and a null entry goes into the combo
     * box model.
     */
    HashMap<String, ThemisUserAction> userActions = new HashMap<String, ThemisUserAction>();
    /**
     * Resource bundle used only by migrateEvent, for the merge dialog title, the progress title
     * and the completion notice.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

    /**
     * Creates new form EventSelectionPanel
     */
    public EventSelectionPanel2() {
        // initComponents must run first because it creates lstEvents and fldUserAction, which the
        // following lines configure.
        initComponents();

        // Installs the inner renderer with a border width of 5. It colours locked events red and
        // the current event blue on every repaint.
        lstEvents.setCellRenderer(new EventListRenderer(5));

        fldUserAction.setRenderer(IconItemRenderer.getInstanceNoBorder());
        // The map must be filled before populate runs, because populate calls updateButtonStates,
        // which calls updateActions, which reads entries from userActions.
        createUserActions();

        // Fills the list for the first time. There is no prior selection yet, so nothing ends up
        // selected and the Select and Unlock buttons stay disabled.
        populate();
    }

    /**
     * Liste der verfügbaren Aktionen anlegen
     */
    private void createUserActions() {
        // Each entry pairs a localized label and an icon key with an execute body. The bodies read
        // lstEvents only when they run, so they always act on whatever row is selected at that
        // moment, not when the map was built.
        userActions.put("lock", new ThemisUserAction(app.getProject().getResourceText("user-action.event.lock"), "key_lock") {
            @Override
            public void execute() {
                lockEvent();
            }
        });
        // Both copy entries call copyEvent: true keeps the planned observations in the copy, and
        // false (the copy2 entry) clears them.
        userActions.put("copy", new ThemisUserAction(app.getProject().getResourceText("user-action.event.copy"), "key_duplicate") {
            @Override
            public void execute() {
                copyEvent(true);
            }
        });
        userActions.put("copy2", new ThemisUserAction(app.getProject().getResourceText("user-action.event.copy-without-planned"), "key_duplicate") {
            @Override
            public void execute() {
                copyEvent(false);
            }
        });
        userActions.put("edit", new ThemisUserAction(app.getProject().getResourceText("user-action.event.edit"), "key_rename") {
            @Override
            public void execute() {
                // editEvent takes an element rather than reading the selection itself, so this
                // command resolves the selected summary first and does nothing when no row is
                // selected.
                CmsElementSummary ev = (CmsElementSummary) lstEvents.getSelectedValue();
                if (ev != null) {
                    editEvent((CmsEvent) ev.getElement());
                }
            }
        });
        // Merges the selected event into the current event. updateActions only offers this command
        // when a current event exists and differs from the selected one.
        userActions.put("migrate", new ThemisUserAction(app.getProject().getResourceText("user-action.event.merge-with-active"), "key_merge") {
            @Override
            public void execute() {
                migrateEvent();
            }
        });
        userActions.put("delete", new ThemisUserAction(app.getProject().getResourceText("user-action.event.delete"), "key_delete") {
            @Override
            public void execute() {
                deleteEvent();
            }
        });
        // Sealing attaches a drawn signature. sealEvent runs its own checks on selection and lock
        // state.
        userActions.put("seal", new ThemisUserAction(app.getProject().getResourceText("user-action.event.seal"), "key_seal") {
            @Override
            public void execute() {
                sealEvent();
            }
        });
    }

    /**
     * Aktionen passend zum ausgewählten Ereignis anbieten
     */
    private void updateActions() {
        // A licence level of exactly NONE counts as viewer mode. A viewer is offered no commands
        // at all, so the combo box and its button end up disabled.
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        // The previous choice is read before the model is cleared, so it can be restored if it is
        // still offered afterwards.
        ThemisUserAction selectedAction = (ThemisUserAction) fldUserAction.getSelectedItem();
        long currentEventId = project.getCurrentEventId();
        DefaultComboBoxModel<ThemisUserAction> modelAction = (DefaultComboBoxModel<ThemisUserAction>) fldUserAction.getModel();
        modelAction.removeAllElements();

        CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
        if (ele != null) {
            // A locked event only offers copy. Copying creates a new unlocked event and leaves the
            // locked one untouched.
            if (CmsEvent.isLocked(ele.getId())) {
                if (!isViewer) {
                    modelAction.addElement(userActions.get("copy"));
                }
            } else {
                if (!isViewer) {
                    modelAction.addElement(userActions.get("lock"));
                    modelAction.addElement(userActions.get("seal"));
                    modelAction.addElement(userActions.get("copy"));
                    modelAction.addElement(userActions.get("copy2"));
                    modelAction.addElement(userActions.get("edit"));
                    // Merging needs a current event, which means the id is 0 or more, and it must
                    // be a different event from the selected one. For example, with current id 7
                    // and selected id 7 the command is not offered, and with current id -1 it is
                    // never offered.
                    if (currentEventId >= 0 && (ele.getId() != currentEventId)) {
                        modelAction.addElement(userActions.get("migrate"));
                    }
                    modelAction.addElement(userActions.get("delete"));
                }
            }
        }

        boolean hasActions = modelAction.getSize() != 0;

        // JComboBox.setSelectedItem leaves the selection unchanged when the item is not in the
        // model. DefaultComboBoxModel already selects the first element added to an empty model,
        // so if the old command is no longer offered, the first offered command stays selected.
        if (selectedAction != null) {
            fldUserAction.setSelectedItem(selectedAction);
        } else if (hasActions) {
            fldUserAction.setSelectedIndex(0);
        }
        // Both controls follow the same flag. This keeps the button from running a command while
        // the combo box is empty.
        fldUserAction.setEnabled(hasActions);
        btnUserAction.setEnabled(hasActions);
    }

    /**
     * Aktualisiere die Liste der Ereignisse
     */
    private void populate() {
        // The header field shows the title of the project's current event, or a fixed German
        // placeholder when there is no current event.
        CmsEvent currentEvent = app.getProject().getCurrentEvent();
        fldCurrentEvent.setText((currentEvent == null) ? "<kein aktuelles Ereignis>" : currentEvent.getTitle());

        // The old selection must be read before removeAllElements, because clearing the model also
        // clears the list selection.
        CmsElementSummary oldSel = (CmsElementSummary) lstEvents.getSelectedValue();
        CmsElementSummary sel = null;
        ((DefaultListModel) lstEvents.getModel()).removeAllElements();

        // Filter nach Jahr und Monat (-1 = kein Filter)
        int year = Util.parseInt(fldEventYear.getText(), -1);
        int month = Util.parseInt(fldEventMonth.getText(), -1);

        // Runs the event search with the parsed year and month. The result is converted into
        // summary objects, and those objects are what the list model holds and what every cast to
        // CmsElementSummary expects.
        SearchResult result = project.getEventSearchResult(year, month, false);
        ArrayList<CmsElementSummary> events = result.getResultAsElementSummary();

        // Matching is by id, not object identity, so the selection survives a search that returns
        // new summary objects for the same event. For example, an old selection with id 42 is
        // selected again if the new result contains id 42; if the filter now excludes it, sel
        // stays null and no row is selected.
        for (CmsElementSummary ev : events) {
            if (oldSel != null) {
                if (oldSel.getId() == ev.getId()) {
                    sel = ev;
                }
            }

            ((DefaultListModel) lstEvents.getModel()).addElement(ev);
        }

        // JList.setSelectedValue with null clears the selection. With a match, the true argument
        // also scrolls the list so the selected row is visible.
        lstEvents.setSelectedValue(sel, true);
        // Called directly so that buttons and commands match the rebuilt list even when no
        // selection event fires during the rebuild.
        updateButtonStates();
    }

    /**
     * Rebuilds the command list, then enables exactly one of Select and Unlock: Unlock for a
     * locked event, Select for an unlocked one, and neither when no row is selected.
     */
    private void updateButtonStates() {
        updateActions();
        // Both buttons are disabled first, so the path with no selection leaves them off without a
        // separate branch.
        btnEventSelect.setEnabled(false);
        btnEventUnlock.setEnabled(false);

        CmsElementSummary eve = (CmsElementSummary) lstEvents.getSelectedValue();
        if (eve != null) {
            if (CmsEvent.isLocked(eve.getId())) {
                btnEventUnlock.setEnabled(true);
                btnEventSelect.setEnabled(false);
            } else {
                btnEventUnlock.setEnabled(false);
                btnEventSelect.setEnabled(true);
            }
        }
    }

    /**
     * Neues Ereignis anlegen und als aktuelles Ereignis setzen
     */
    private void createNewEvent(boolean edit) {
        // Returns without doing anything when there is no project or when the licence is viewer
        // only. The same two checks open most of the commands below.
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        // The new event starts with today's date and a default title from the settings terms.
        // EventPanel.editEvent then lets the user change it.
        CmsEvent ev = (CmsEvent) project.createElement("event");
        Date dt = new Date();
        ev.getDateAttribute("date").setDate(dt);
        ev.setAttributeValue("title", settings.getTerm(ThemisSettings.Term.NewEventTitle));

        EventPanel event = new EventPanel();
        event.editEvent(ev);

        // If the user does not save in the editor, the event is dropped: it is not made current
        // and the dialog stays open.
        if (!ev.isSaved()) {
            return;
        }

        // A saved new event becomes the project's current event, and the dialog closes because the
        // choice has been made.
        project.setCurrentEvent(ev);
        closeDialog();
    }

    /**
     * Marks the selected event as locked, saves it and logs the action. setSelectedEvent refuses
     * locked events, so the current event is cleared when it is the one being locked.
     */
    private void lockEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        if (project.isOpen()) {
            CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
            if (ele != null) {
                // An event that is already locked is skipped, so the action log never records two
                // lock entries for the same event.
                if (!CmsEvent.isLocked(ele.getId())) {

                    CmsElement e = ele.getElement();
                    e.getBooleanAttribute("locked").setValue(true);
                    e.save();

                    project.createActionLog("event_lock", e.getId(), "");

                    // Handle active events
                    if (project.getSelectionManager().getCurrentEventId() == e.getId()) {
                        // The current event is cleared through ThemisActions, not directly on the
                        // project, and only when the selection manager reports the locked event's
                        // id as current.
                        ThemisActions.setCurrentEvent(null);
                    }
                    // The refresh makes the renderer draw the row in red and cuts the offered
                    // commands down to copy.
                    populate();
                }
            }
        }
    }

    /**
     * Loads the full element on behalf of the project user and copies it. The string passed to
     * copy leaves out the locked and histories attributes, so the copy starts unlocked and with no
     * history entries. createEvent then lets the user finish and store the new event.
     */
    private void copyEvent(boolean withPlanung) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        if (project.isOpen()) {
            CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
            if (ele != null) {
                CmsElement event = project.loadElement(ele.getId(), project.getUser());

                EventPanel eventPanel = new EventPanel();
                CmsElement newEvent = event.copy("locked,histories");
                if (!withPlanung) {
                    // Without planning, the copy's plannedobservations relation is emptied. This
                    // is the only difference between the copy and copy2 commands.
                    newEvent.getRelationAttribute("plannedobservations").clear();
                }
                eventPanel.createEvent(newEvent);
                // The refresh makes a stored copy appear in the list when it matches the year and
                // month filter.
                populate();
            }
        }
    }

    /**
     * Makes the selected event current. A locked event is refused with an error dialog. doClose is
     * true for a double-click, which closes the dialog; the Select button passes false, and the
     * list is refreshed so the new current row is drawn in blue.
     */
    private void setSelectedEvent(boolean doClose) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        CmsElementSummary ev = (CmsElementSummary) lstEvents.getSelectedValue();
        if (ev != null) {
            CmsEvent event = (CmsEvent) ev.getElement();
            if (event.isLocked()) {
                app.getDialog().showErrorDialog("error.event-is-locked");
            } else {
                project.setCurrentEvent(event);
                if (doClose) {
                    closeDialog();
                } else {
                    populate();
                }
            }
        }
    }

    /**
     * Opens the editor by event id. The edit command passes the selected event and the edit button
     * passes the project's current event; a null event returns early, for example when there is no
     * current event.
     */
    private void editEvent(CmsEvent event) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app) || (event == null)) {
            return;
        }

        EventPanel eventPanel = new EventPanel();
        eventPanel.editEvent(event.getId());

        // Handle active events
        if (project.getSelectionManager().getCurrentEventId() == event.getId()) {
            // When the edited event is the current one, the selection manager refreshes its copy
            // so that others reading the current event see the edited values.
            project.getSelectionManager().updateCurrentEvent();
        }
        populate();
    }

    /**
     * Migriere ausgewähltes Ereignis in aktuelles Ereignis.
     */
    private void migrateEvent() {
        // Moves the observations recorded under the selected event over to the current event,
        // optionally deletes the selected event afterwards, and optionally appends its description
        // fields to the current event. Each failed precondition shows its own error and returns.
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        if (project.isOpen()) {
            // The current event is read from the selection manager here, while other methods read
            // it from the project.
            CmsEvent currentEvent = project.getSelectionManager().getCurrentEvent();
            if (currentEvent == null) {
                Dialogs.getInstance().showErrorDialog("no-event");
                return;
            }

            // Selektiertes Ereignis
            CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
            if (ele == null) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.noEventSelected");
                return;
            }

            if (ele.getId() == currentEvent.getId()) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.selectionIsCurrent");
                return;
            }

            CmsEvent event = (CmsEvent) ele.getElement();

            // Get Beobachtungen
            ArrayList<Long> obsIds = event.getObservationIds();
            // The observations are split into two lists. For example, if the selected event has
            // observations 1, 2 and 3 and the current event has 2 and 5, then 1 and 3 are migrated
            // and 2 is a conflict. Conflicts are only shown in the confirmation panel and are
            // never transferred.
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
            // Integration durchführen

            final MigrateEventPanel panel = new MigrateEventPanel(currentEvent.getTitle(), event.getTitle(), obsIdsConflict);
            // Index 0 is the first button, the localized OK. Cancel, or closing the dialog, skips
            // the whole merge.
            int answer = Dialogs.getInstance().showDialog(panel, bundle.getString("EventTopComponent.migrateEventTitle"), new String[]{project.getResourceText("dialog.ok"), project.getResourceText("dialog.cancel")});
            if (answer == 0) {
                String progressTitle = bundle.getString("EventTopComponent.migrateEventTitle");

                // Progress-Handler aufrufen
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        // The progress bar is determinate with one unit per observation that will
                        // be migrated. An empty list gives a bar of length zero and skips the
                        // loop.
                        int maxcounter = obsIdsMigrate.size();
                        ph.switchToDeterminate(maxcounter);
                        int counter = 0;
                        for (long id : obsIdsMigrate) {
                            // Beobachtung laden
                            CmsObservation observation = (CmsObservation) project.loadElement(id, project.getUser());
                            // History zum aktuellen Ereignis überspielen
                            CmsHistory history = observation.getHistory(event);
                            // The observation takes over the history it has under the selected
                            // event and is saved. That history is then moved to trash, so the
                            // observation keeps no record under the source event.
                            observation.applyHistory(history);
                            observation.save();
                            // alte History löschen
                            history.moveToTrash();
                            // The display name and message are fixed German strings. They are set
                            // again on every pass through the loop, not only once.
                            ph.setDisplayName("Integration läuft");
                            ph.progress("Beobachtungen werden übernommen", counter);
                            counter++;
                        }

                        // Quell-Ereignis löschen
                        if (panel.deleteSelectedEvent()) {
                            // force is true, so the history confirmation is skipped. deleteEvent
                            // reads the list selection itself, so this step relies on the source
                            // event still being selected.
                            deleteEvent(true, false);
                        }

                        // Ereignisbeschreibung übernehmen
                        if (panel.copyDescription()) {
                            // The current event is reloaded before its text is changed, so the
                            // changes are based on what is currently stored, not on the copy read
                            // before the observation loop.
                            currentEvent.reload();

                            // Only these four attributes are merged. Attributes the source event
                            // has no value for are left alone.
                            String[] keys = new String[]{"comment", "participants", "place", "time"};
                            for (String code : keys) {
                                String t1 = currentEvent.getAttributeValue(code);
                                if (event.hasAttributeValue(code)) {
                                    String t2 = event.getAttributeValue(code);
                                    String lb = ", ";
                                    // An attribute that reports type 13 is joined with a line
                                    // break; all other attributes are joined with a comma and a
                                    // space.
                                    if (event.getAttribute(code).isOfType(13)) {
                                        lb = "\n";
                                    }
                                    // Appends the source event's title and text to the existing
                                    // value. For example, current comment "A", source title "Trip"
                                    // and source comment "B" give "A, Trip: B". If the current
                                    // event has no comment yet, the result is just "B".
                                    currentEvent.setAttributeValue(code, ((currentEvent.hasAttributeValue(code)) ? (t1 + lb + event.getTitle() + ": ") : "") + t2);
                                }
                            }
                            // A single save stores all four merged attributes together.
                            currentEvent.save();
                        }
                        // The progress handle is finished before the notice is shown. The value
                        // returned by THEMIS.notify is handed straight to dismissNotify.
                        ph.finish();
                        THEMIS.dismissNotify(5, THEMIS.notify(5, bundle.getString("EventTopComponent.migrateDoneTitle"), bundle.getString("EventTopComponent.migrateDoneText")));
                        // The runnable's result is not used, so null is returned.
                        return null;
                    }
                }, progressTitle, true);
            }

        }

    }

    /**
     * Lösche das ausgewählte Ereignis.
     */
    private void deleteEvent() {
        // The plain delete command asks for confirmation before removing an event that has
        // histories.
        deleteEvent(false, true);
    }

    /**
     * Lösche das ausgewählte Ereignis.
     *
     * @param force wenn true, ohne Rückfrage löschen
     */
    private void deleteEvent(boolean force, boolean askDeleteLocation) {
        // Moves the selected event to trash along with its histories, logs the deletion, resets
        // the application filter's search result, tells listeners about the deletion and reloads
        // the list. force skips the confirmation; askDeleteLocation is not read here.
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        if (project.isOpen()) {
            CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
            if (ele == null) {
                return;
            }

            // The element is loaded on behalf of the project user. Its histories relation gives
            // the number of observations quoted in the confirmation text.
            final CmsEvent event = (CmsEvent) ele.getElement(project.getUser());
            final int countHistories = event.getRelationAttribute("histories").getElements(false).size();

            // Short-circuit order: force, or zero histories, deletes without asking. With 3
            // histories the German dialog names "3 Beobachtungen", and declining it returns with
            // nothing changed.
            boolean doremove = force || (countHistories == 0) || ThemisApplication.getInstance().getDialog().showConfirmDialog("Sie haben " + countHistories + " Beobachtungen im Rahmen dieses Ereignisses bearbeitet bzw. erfasst. Diese Informationen werden ebenfalls gelöscht. Wollen Sie fortfahren?");
            if (doremove) {
                // Set current Event to NULL if current event is deleted
                CmsEvent currentEvent = project.getCurrentEvent();
                if (currentEvent != null) {
                    if (event.getId() == currentEvent.getId()) {
                        currentEvent = null;
                    }
                }

                // Progress-Handler aufrufen
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        // ThemisProgressHandler wraps the NetBeans handle so that moveToTrash can
                        // report its progress, scaled to the number of histories.
                        ThemisProgressHandler p = new ThemisProgressHandler(ph);
                        p.switchToDeterminate(event.getRelationAttribute("histories").size());
                        event.moveToTrash(p);
                        return null;
                    }
                }, project.getResourceText("progress.event-delete.title"), true);

                // The log entry and the notification use the summary's id, which stays available
                // after the element has gone to trash.
                project.createActionLog("event_delete", ele.getId(), "");

                // The filter's search result is reset so that it does not keep a result computed
                // before this event was deleted.
                app.getFilter().resetSearchResult();

                // EVENT_DELETED is sent with the deleted id, so open views can drop that event.
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_DELETED.setId(ele.getId()));

                populate();
            }
        }
    }

    /**
     * Ausgewähltes Ereignis mit einer Unterschrift versiegeln
     */
    private void sealEvent() {
        // Returns without doing anything when no row is selected or the event is locked. The
        // locked check matches the lock state under which updateActions offers the seal command.
        CmsElementSummary ele = (CmsElementSummary) lstEvents.getSelectedValue();
        if ((ele == null) || CmsEvent.isLocked(ele.getId())) {
            return;
        }

        SignaturePanel p = new SignaturePanel();

        // The option pane button font is set through UIManager, which affects the whole
        // application, before the signature dialog opens.
        UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));
        // The first dialog collects the drawn signature in the SignaturePanel. Only pressing the
        // first button, the localized apply, goes on to the yes/no confirmation.
        int answer = Dialogs.getInstance().showDialog(p,
                app.getProject().getResourceText("app.core.text.signature", app.getLocale()), new String[]{
            app.getProject().getResourceText("app.core.text.apply", app.getLocale()),
            app.getProject().getResourceText("app.core.text.cancel", app.getLocale())
        });

        if (answer == 0) {
            try {
                if (Dialogs.getInstance().showOptionDialog(app.getProject().getResourceText("app.text.event.reallysealevent", app.getLocale()), "", new Object[]{app.getProject().getResourceText("app.core.text.yes", app.getLocale()), app.getProject().getResourceText("app.core.text.no", app.getLocale())})) {
                    CmsEvent e = (CmsEvent) ele.getElement();

                    // The signature image is written to a fixed file name in the project's temp
                    // location. Each seal overwrites the previous file before it is handed to
                    // sign.
                    File f = new File(project.getTempfileLocation(), "signatur.jpg");
                    p.writeToFile(f);

                    // Signatur speichern und protokollieren
                    e.sign(f);
                    // The action log entry names the user taken from the event's current user.
                    project.createActionLog("event_sign", e.getId(), "signed by user " + e.getCurrentUser().getUsername());
                    populate();
                }
            } catch (IOException ex) {
                // An IOException from inside the try is only printed. The list is not refreshed in
                // that case.
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT
     * modify this code. The content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel6 = new javax.swing.JLabel();
        btnNewEventEdit = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        fldCurrentEvent = new javax.swing.JTextField();
        btnEditEvent = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        lblEvents = new javax.swing.JLabel();
        fldEventYear = new javax.swing.JTextField();
        lblEvents1 = new javax.swing.JLabel();
        fldEventMonth = new javax.swing.JTextField();
        btnEventYearOk = new javax.swing.JButton();
        btnEventYearClear = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstEvents = new javax.swing.JList();
        jPanel1 = new javax.swing.JPanel();
        btnEventUnlock = new javax.swing.JButton();
        btnEventSelect = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        fldUserAction = new javax.swing.JComboBox<ThemisUserAction>();
        btnUserAction = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        btnCancel = new javax.swing.JButton();

        // The panel is built row by row with GridBagLayout: a heading, the new event button, the
        // current event field with its edit button, the year and month filter, the event list with
        // the Select and Unlock buttons, the command combo box and Cancel.
        setLayout(new java.awt.GridBagLayout());

        jLabel6.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.jLabel6.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // A gridwidth of 0 is the value of GridBagConstraints.REMAINDER, so each heading label
        // fills and ends its own row.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel6, gridBagConstraints);

        btnNewEventEdit.setFont(THEMIS.fontButton);
        btnNewEventEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_createEvent24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNewEventEdit, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnNewEventEdit.text")); // NOI18N
        btnNewEventEdit.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnNewEventEdit.toolTipText")); // NOI18N
        btnNewEventEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNewEventEdit.setMaximumSize(new java.awt.Dimension(400, 30));
        btnNewEventEdit.setMinimumSize(new java.awt.Dimension(55, 35));
        btnNewEventEdit.setPreferredSize(new java.awt.Dimension(55, 35));
        btnNewEventEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewEventEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnNewEventEdit, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        fldCurrentEvent.setEditable(false);
        fldCurrentEvent.setFont(THEMIS.fontSubheading);
        fldCurrentEvent.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCurrentEvent.setText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.fldCurrentEvent.text")); // NOI18N
        fldCurrentEvent.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE makes this field the second-to-last cell in the row, so the edit button after
        // it ends the row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        add(fldCurrentEvent, gridBagConstraints);

        btnEditEvent.setFont(THEMIS.fontButton);
        btnEditEvent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditEvent, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEditEvent.text")); // NOI18N
        btnEditEvent.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEditEvent.toolTipText")); // NOI18N
        btnEditEvent.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEditEvent.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEditEvent.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEditEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnEditEvent, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jPanel4.setLayout(new java.awt.GridBagLayout());

        lblEvents.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.lblEvents.text")); // NOI18N
        lblEvents.setMinimumSize(new java.awt.Dimension(5, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents, gridBagConstraints);

        fldEventYear.setFont(THEMIS.fontTextfield);
        fldEventYear.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldEventYear.setText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.fldEventYear.text")); // NOI18N
        fldEventYear.setMinimumSize(new java.awt.Dimension(30, 35));
        fldEventYear.setPreferredSize(new java.awt.Dimension(50, 35));
        // A JTextField fires its action on Enter, so pressing Enter in the year field reloads the
        // list right away.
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
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents1, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.lblEvents1.text")); // NOI18N
        lblEvents1.setMinimumSize(new java.awt.Dimension(5, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents1, gridBagConstraints);

        fldEventMonth.setFont(THEMIS.fontTextfield);
        fldEventMonth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldEventMonth.setText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.fldEventMonth.text")); // NOI18N
        fldEventMonth.setMinimumSize(new java.awt.Dimension(30, 35));
        fldEventMonth.setPreferredSize(new java.awt.Dimension(50, 35));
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
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearOk, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventYearOk.text")); // NOI18N
        btnEventYearOk.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventYearOk.toolTipText")); // NOI18N
        btnEventYearOk.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEventYearOk.setMinimumSize(new java.awt.Dimension(5, 30));
        btnEventYearOk.setPreferredSize(new java.awt.Dimension(30, 30));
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
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearClear, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventYearClear.text")); // NOI18N
        btnEventYearClear.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventYearClear.toolTipText")); // NOI18N
        btnEventYearClear.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEventYearClear.setMinimumSize(new java.awt.Dimension(5, 30));
        btnEventYearClear.setPreferredSize(new java.awt.Dimension(30, 30));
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
        // populate casts this model to DefaultListModel, so replacing it with another model type
        // would break the reload.
        lstEvents.setModel(new DefaultListModel());
        lstEvents.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lstEventsMousePressed(evt);
            }
        });
        // Every selection change, including those caused by populate, refreshes the buttons and
        // the offered commands.
        lstEvents.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstEventsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstEvents);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        add(jScrollPane1, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnEventUnlock.setFont(THEMIS.fontButton);
        btnEventUnlock.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/unlock.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventUnlock, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventUnlock.text")); // NOI18N
        btnEventUnlock.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventUnlock.toolTipText")); // NOI18N
        btnEventUnlock.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEventUnlock.setMaximumSize(new java.awt.Dimension(400, 30));
        btnEventUnlock.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEventUnlock.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEventUnlock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventUnlockActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEventUnlock, gridBagConstraints);

        btnEventSelect.setFont(THEMIS.fontButton);
        btnEventSelect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventSelect, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventSelect.text")); // NOI18N
        btnEventSelect.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnEventSelect.toolTipText")); // NOI18N
        btnEventSelect.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEventSelect.setMaximumSize(new java.awt.Dimension(400, 30));
        btnEventSelect.setMinimumSize(new java.awt.Dimension(55, 35));
        btnEventSelect.setPreferredSize(new java.awt.Dimension(55, 35));
        btnEventSelect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEventSelectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEventSelect, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        add(jPanel1, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        fldUserAction.setFont(THEMIS.fontList);
        // updateActions casts this model to DefaultComboBoxModel in order to clear it and refill
        // it.
        fldUserAction.setModel(new DefaultComboBoxModel<ThemisUserAction>());
        fldUserAction.setMinimumSize(new java.awt.Dimension(5, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        jPanel3.add(fldUserAction, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUserAction, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUserAction.setMinimumSize(new java.awt.Dimension(55, 35));
        btnUserAction.setPreferredSize(new java.awt.Dimension(55, 35));
        btnUserAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jPanel3, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        btnCancel.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnCancel.text")); // NOI18N
        btnCancel.setToolTipText(org.openide.util.NbBundle.getMessage(EventSelectionPanel2.class, "EventSelectionPanel2.btnCancel.toolTipText")); // NOI18N
        btnCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCancel.setMaximumSize(new java.awt.Dimension(400, 30));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 35;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        add(jPanel2, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancel closes the dialog through closeDialog, so the window geometry is saved just as on
        // the other close paths.
        this.closeDialog();
    }

    private void btnEventSelectActionPerformed(java.awt.event.ActionEvent evt) {
        // The Select button makes the event current but keeps the dialog open.
        setSelectedEvent(false);
    }

    private void btnEventUnlockActionPerformed(java.awt.event.ActionEvent evt) {
        // Unlocking is refused for signed events. An unlocked event is not changed. After a
        // successful unlock, EVENT_SAVED is broadcast so open windows refresh, an info dialog
        // names the event and the list is reloaded.
        CmsElementSummary ev = (CmsElementSummary) lstEvents.getSelectedValue();
        if (ev != null) {
            CmsEvent event = (CmsEvent) ev.getElement();

            if (event.isSigned()) {
                app.getDialog().showErrorDialog("error.event-is-signed");
                return;
            }

            if (event.isLocked()) {
                event.unlock();

                // Update all open windows
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);

                app.getDialog().showInfoDialog("info.event-unlocked", new String[]{event.getTitle()});
                populate();
            }
        }
    }

    private void btnNewEventEditActionPerformed(java.awt.event.ActionEvent evt) {
        // The true argument has no effect here, because createNewEvent does not read its
        // parameter.
        createNewEvent(true);
    }

    private void fldEventYearActionPerformed(java.awt.event.ActionEvent evt) {
        // Enter in either filter field, and the OK button, all reload the list with the current
        // year and month text.
        populate();
    }

    private void fldEventMonthActionPerformed(java.awt.event.ActionEvent evt) {
        populate();
    }

    private void btnEventYearOkActionPerformed(java.awt.event.ActionEvent evt) {
        populate();
    }

    private void btnEventYearClearActionPerformed(java.awt.event.ActionEvent evt) {
        // Clearing both fields removes the year and month filter before the reload.
        fldEventYear.setText("");
        fldEventMonth.setText("");
        populate();
    }

    private void lstEventsMousePressed(java.awt.event.MouseEvent evt) {
        // A double-click selects the event and closes the dialog, but only when the list has rows
        // and the licence level is not exactly NONE. The first click of the pair has already
        // selected the row.
        if (lstEvents.getModel().getSize() > 0) {
            int count = evt.getClickCount();
            if (count == 2) {
                if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
                    // Doppelklick -> selektiere Ereignis und schließe Dialog
                    setSelectedEvent(true);
                }
            }
        }
    }

    private void lstEventsValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // Keeps Select, Unlock and the command list in step with the row the user picks.
        updateButtonStates();
    }

    private void btnEditEventActionPerformed(java.awt.event.ActionEvent evt) {
        // This button always edits the project's current event, not the selected row. With no
        // current event, editEvent returns without doing anything.
        editEvent(project.getCurrentEvent());
    }

    private void btnUserActionActionPerformed(java.awt.event.ActionEvent evt) {
        // Runs the chosen command. Each command reads the list selection again when it runs.
        ThemisUserAction action = (ThemisUserAction) (fldUserAction.getSelectedItem());
        if (action != null) {
            action.execute();
        }
    }


    /**
     * Dialog-spezifische Code-Parameter
     */
    private String DIALOG_CODE = "eventselection";
    /**
     * Default width and height passed to applyWindowSizeAndLocation, and a minimum size that stops
     * the dialog from being shrunk below 400 by 500.
     */
    public final static int DIALOG_WIDTH = 510;
    public final static int DIALOG_HEIGHT = 660;
    public final static int DIALOG_WIDTH_MIN = 400;
    public final static int DIALOG_HEIGHT_MIN = 500;

    /**
     * Erstelle und Zeige einen Dialog.
     */
    public void showDialog() {
        // DIALOG_CODE builds the title resource key and also serves as the key for the stored
        // window geometry, which closeDialog saves under the same code.
        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        // The minimum size is set after the stored geometry has been applied.
        dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN, DIALOG_HEIGHT_MIN));
        dlg.setVisible(true);
    }

    /**
     * Schließe den Dialog.
     */
    private void closeDialog() {
        // This assumes the root pane's parent is the JDialog built by showDialog. Geometry is
        // saved before dispose, so the next showDialog restores it.
        JDialog parent = (JDialog) (this.getRootPane()).getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnEditEvent;
    private javax.swing.JButton btnEventSelect;
    private javax.swing.JButton btnEventUnlock;
    private javax.swing.JButton btnEventYearClear;
    private javax.swing.JButton btnEventYearOk;
    private javax.swing.JButton btnNewEventEdit;
    private javax.swing.JButton btnUserAction;
    private javax.swing.JTextField fldCurrentEvent;
    private javax.swing.JTextField fldEventMonth;
    private javax.swing.JTextField fldEventYear;
    private javax.swing.JComboBox<ThemisUserAction> fldUserAction;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblEvents;
    private javax.swing.JLabel lblEvents1;
    /**
     * Raw JList whose rows are always CmsElementSummary objects placed there by populate. Every
     * getSelectedValue cast in this class relies on that.
     */
    private javax.swing.JList lstEvents;
    // End of variables declaration//GEN-END:variables

    /**
     * Färbt gesperrte Ereignisse rot und das aktuelle Ereignis blau
     */
    private class EventListRenderer extends SimpleTextRenderer {

        public EventListRenderer() {
            super();
        }

        /**
         * The border width is passed on to SimpleTextRenderer, which produces the row text.
         */
        public EventListRenderer(int border) {
            super(border);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the row's text. Only the colours are changed here.
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The cast relies on populate putting only summaries into the model.
            CmsElementSummary ele = (CmsElementSummary) value;
            // Locked takes priority over current: an event that is both locked and current is
            // drawn red. The lock state is looked up by id on every repaint.
            if (CmsEvent.isLocked(ele.getId())) {
                lbl.setForeground(Color.red);
            } else if (app.getProject().getCurrentEventId() == ele.getId()) {
                // The current event is matched by comparing ids, with app.getProject() read again
                // on every repaint.
                lbl.setForeground(Color.BLUE);
                lbl.setBackground(Color.LIGHT_GRAY);
            } else {
                // Black is set explicitly so that a colour from a previously drawn row is not
                // carried over if the superclass returns the same label for every row.
                lbl.setForeground(Color.black);
            }
            return lbl;
        }
    }

}
