/*
 * Lists the open project's events, filtered by the year and month fields, and marks which event is
 * current, sealed or locked. From the list the user can create, edit, copy, delete, start, finish,
 * merge and seal events. Most actions read the list selection, load the full CmsEvent through the
 * project, change or save it, and then call populate. populate rebuilds the list, restores the
 * previous selection and refreshes the buttons through updateButtonStates. The constructor
 * registers the component with ThemisActionProvider, so onAction can refresh it when events are
 * saved, set as current, or when a project opens or closes. Most changing actions first run the
 * ThemisLicense checks for a missing project or a viewer license.
 */
package at.grid.themis.application.event;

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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * The window system finds this component by the preferred id "EventTopComponent".
 * PERSISTENCE_ALWAYS makes it save the component between sessions, which is when writeProperties
 * and readProperties below are called.
 */
@TopComponent.Description(
        preferredID = "EventTopComponent",
persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class EventTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * The application singleton is read once, at construction. project and settings keep the
     * references taken at that moment, and most methods below use them; populate and the renderer
     * also ask app.getProject() again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    HashMap<String, ThemisUserAction> userActions = new HashMap<>();
    /**
     * Holds UI text that is read at run time: the no-event placeholder, the merge dialog and
     * notification titles, and the info messages shown when every selected event is already locked
     * or sealed.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");
    /**
     * initComponents must run first, because the renderer, populate and onAction all touch
     * lstEvents and the text fields. Registering with the action provider last means no
     * notification can reach onAction before the widgets exist and the list is filled. The
     * renderer gets a border value of 5.
     */
    public EventTopComponent() {
        initComponents();
        lstEvents.setCellRenderer(new EventListRenderer(5));
        populate();
        ThemisActionProvider.getInstance().register(this);
    }

    /**
     * Reacts to application notifications by their action id. Saving an event or changing the
     * current event only needs the list rebuilt. Ids not listed here are ignored.
     */
    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case ThemisAction.EVENT_SAVED_ID:
                if (action.getId() > 0) {
                    populate();
                } else {
                    populate();
                }
                break;
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
                populate();
                break;
            // populate runs before showNextAssistantStep, so the tutorial step is chosen from the
            // new list size: the list when it has events, the add button when it is empty.
            case ThemisAction.PROJECT_OPENED_ID: {
                populate();
                updateActions();
                showNextAssistantStep();
            }
            break;
            // The model is cleared directly, because populate only queries while project.isOpen()
            // is true. The current-event field goes back to the bundle placeholder, and the
            // buttons are re-evaluated for the now empty selection.
            case ThemisAction.PROJECT_CLOSED_ID: {
                ((DefaultListModel) lstEvents.getModel()).clear();
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text"));
                updateActions();
            }
            break;
        }
    }

    /**
     * Enables the same list buttons as updateButtonStates, and also the action-menu button, which
     * is disabled whenever the project works with direct file access. A viewer is a user whose
     * license level is exactly NONE.
     */
    private void updateActions() {
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        project.getCurrentEventId();
        boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId() > 0;
        // Each call loads the full event for the selected row through project.loadElement, because
        // the signed state comes from the loaded CmsEvent and not from the list entry.
        CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsEvent ev = null;
        if (ele != null) {
            ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
        }
        // Copying is allowed for signed events too; editing, removing and starting need an event
        // that is not signed.
        btnCopy.setEnabled(ele != null && !isViewer);
        btnEdit.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnRemove.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnStart.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnShowActionMenu.setEnabled(!project.isThemisFileDirectAccess());
    }
    
    /**
     * Rebuilds the list from a search on the year and month fields, adds a status suffix to each
     * title, keeps the earlier selection, updates the buttons and writes the event count into the
     * tab title.
     */
    private void populate() {
        CmsEvent currentEvent = app.getProject().getSelectionManager().getCurrentEvent();
        // With no current event the field shows the literal placeholder "<kein aktuelles
        // Ereignis>" instead of the event title.
        fldCurrentEvent.setText(currentEvent == null ? "<kein aktuelles Ereignis>" : currentEvent.getTitle()); 
                                                                                                               
        // -1 stands for no current event, so no row gets the current marker; elsewhere a current
        // event is detected by an id greater than 0.
        long currentEventId = currentEvent == null ? -1 : currentEvent.getId();
        // The old selection must be read before the model is emptied, because removing all
        // elements also clears the list selection.
        CmsBasicElement oldSel = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsBasicElement sel = null;
        ((DefaultListModel) lstEvents.getModel()).removeAllElements();
        int eventcount = 0;
        if (project.isOpen()) {
            // Empty or non-numeric text in the year or month field falls back to -1 through
            // Util.parseInt before it is passed to getEventSearchResult. After the clear button,
            // both values are -1.
            int year = Util.parseInt(fldEventYear.getText(), -1);
            int month = Util.parseInt(fldEventMonth.getText(), -1);
            SearchResult result = project.getEventSearchResult(year, month, false);
            eventcount = result.size();
            // Only the "locked" and "signature" attributes are requested with the results, which
            // is enough to choose the title suffix without loading every event.
            ArrayList<CmsBasicElement> events = result.getResultAsBasicElements(new String[]{"locked", "signature"});

            for (CmsBasicElement ev : events) {

                // The search returns new objects, so the earlier selection is found again by id
                // and not by identity.
                if (oldSel != null && oldSel.getId() == ev.getId()) {
                    sel = ev;
                }
                String isLocked = ev.getAttribute("locked");
                String isSigned = ev.getAttribute("signature");
                // Only one suffix is added, chosen in this order: current, then sealed, then
                // locked. For example, an event that is both signed and has locked="true" gets "
                // <versiegelt>", and the current event gets " <aktuell>" whatever its other flags.
                if (ev.getId() == currentEventId) {
                    ev.setTitle(ev.getTitle() + " <aktuell>");
                } else 
                    if (ev.getAttribute("signature") != null && !"".equals(isSigned)) {
                    ev.setTitle(ev.getTitle() + " <versiegelt>");
                } else 
                    if (isLocked != null && !"".equals(isLocked) && !"false".equalsIgnoreCase(isLocked)) {
                    ev.setTitle(ev.getTitle() + " <abgeschlossen>");
                    }
                ((DefaultListModel) lstEvents.getModel()).addElement(ev);
            }
            // If the earlier selection is no longer in the results, sel is still null and the
            // JList ends up with nothing selected.
            lstEvents.setSelectedValue(sel, true);
        }
        updateButtonStates();
        // The count comes from the search result and is shown only while a project is open. With
        // 12 events the tab reads "Ereignisliste (12)"; with no project it reads just
        // "Ereignisliste".
        setDisplayName("Ereignisliste" + (project.isOpen() ? " (" + eventcount + ")" : ""));
    }

    /**
     * Sets the enabled state of the list buttons and the current-event buttons from the license
     * level, the selected row and whether a current event exists. It runs after every populate and
     * on every selection change.
     */
    private void updateButtonStates() {
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId() > 0;
        CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
        CmsEvent ev = null;
        if (ele != null) {
            ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
        }
        btnCopy.setEnabled(ele != null && !isViewer);
        // The signed state comes from the fully loaded event, so rows that are shown as sealed
        // cannot be edited, removed or started.
        btnEdit.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnRemove.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnStart.setEnabled(ev != null && !isViewer && !ev.isSigned());
        btnEditCurrentEvent.setEnabled(!isViewer);
        // The icon matches what btnEditCurrentEventActionPerformed will do: with a current event
        // the button edits it, and without one it creates a new event.
        if (hasCurrentEvent) { 
            btnEditCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif")));
        } else {
            btnEditCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif")));
        }
        // Finishing the current event needs a non-viewer license and an existing current event (id
        // greater than 0).
        btnExitCurrentEvent.setEnabled(!isViewer && hasCurrentEvent);
    }

    /**
     * Creates an event dated now, with the title set in ThemisSettings for new events, and opens
     * it in EventPanel. Only if the event has been saved when editEvent returns does it become the
     * current event; otherwise it is dropped.
     */
    private void createNewEvent(boolean edit) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // With direct file access, THEMIS.checkNoEvent must agree before a new event is created,
        // so that check can stop the action here.
        if (project.isThemisFileDirectAccess()&& !THEMIS.checkNoEvent(this)) {
            return;
        }
        CmsEvent ev = (CmsEvent) project.createElement("event");

        Date dt = new Date();
        ev.getDateAttribute("date").setDate(dt);
        ev.setAttributeValue("title", settings.getTerm(ThemisSettings.Term.NewEventTitle));
        EventPanel event = new EventPanel();
        event.editEvent(ev);
        if (!ev.isSaved()) {
            return;
        }
        project.setCurrentEvent(ev);
    }

    /**
     * Locks the current event, saves it, records an "event_lock" entry in the action log, clears
     * the current event and rebuilds the list. Nothing happens without an open project or without
     * a current event id above 0.
     */
    private void finishCurrentEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen() && project.getSelectionManager().getCurrentEventId() > 0) {
            CmsElement e = project.getSelectionManager().getCurrentEvent();
            // With direct file access the locked flag is not set, but the event is still saved,
            // logged and released as current.
            if (!project.isThemisFileDirectAccess()) {
                e.getBooleanAttribute("locked").setValue(true);
            }
            e.save();
            project.createActionLog("event_lock", e.getId(), "");
            // The current event is cleared through ThemisActions and not directly on the project.
            // populate then runs so the " <aktuell>" marker and the current-event field are
            // refreshed.
            ThemisActions.setCurrentEvent(null);
            populate();
        }
    }

    /**
     * Copies the selected event and hands the copy to EventPanel.createEvent. withPlanung decides
     * whether the planned observations go with the copy.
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
                // The copy is made without the "locked" and "histories" attributes, and
                // removeLockAndSignature(false) clears any remaining lock and signature, so the
                // new event starts open and has no recorded observation histories.
                CmsElement newEvent = event.copy("locked,histories");
                ((CmsEvent) newEvent).removeLockAndSignature(false);
                // Without planning, the copy's plannedobservations relation is emptied; with
                // planning it keeps the relation it got from copy.
                if (!withPlanung) {
                    newEvent.getRelationAttribute("plannedobservations").clear();
                }
                eventPanel.createEvent(newEvent);
                populate();
            }
        }
    }

    /**
     * Makes the selected event the current one. Signed events are refused with an error. Locked
     * events are opened only if the user confirms, which also unlocks them.
     */
    private void setSelectedEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        CmsBasicElement ev = (CmsBasicElement) lstEvents.getSelectedValue();
        if (ev != null) {
            CmsEvent event = (CmsEvent) project.loadElement(ev.getId(), project.getUser());
            boolean doOpen = true;
            if (event.isSigned()) {
                app.getDialog().showErrorDialog("error.event-is-signed");
                return;
            }
            if (event.isLocked()) {
                doOpen = app.getDialog().showConfirmDialog("error.event-is-locked");
                if (doOpen) {
                    // The lock is cleared in the database with a direct update of tdtaEleEvent and
                    // also on the loaded object, so the event passed to setCurrentEvent is already
                    // unlocked.
                    project.getDatastorage().executeUpdate("UPDATE tdtaEleEvent SET locked='f' WHERE idelement=" + ev.getId(), true);
                    event.getBooleanAttribute("locked").setValue(false);
                }
            }
            // doOpen is false only when the user declined to unlock a locked event; in that case
            // neither the current event nor the list changes.
            if (doOpen) {
                project.setCurrentEvent(event);
                populate();
            }
        }
    }

    /**
     * Opens the event in EventPanel by id, then refreshes the list so edited titles show up. A
     * null event does nothing.
     */
    private void editEvent(CmsEvent event) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (event == null) {
            return;
        }
        EventPanel eventPanel = new EventPanel();
        eventPanel.editEvent(event.getId());
        // If the edited event is the current one, updateCurrentEvent is called so the project's
        // copy of the current event reflects the edits.
        if (project.getCurrentEventId() == event.getId()) {
            project.updateCurrentEvent();
        }
        populate();
    }

    /**
     * Merges the selected event into the current one. Each observation of the selected event that
     * the current event does not already have gets the selected event's history applied and saved.
     * Afterwards the selected event can optionally be deleted, and its description fields can be
     * appended to the current event.
     */
    private void migrateEvent() {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen()) {
            CmsEvent currentEvent = project.getCurrentEvent();
            // There are three preconditions, each with its own error dialog: a current event
            // exists, a row is selected, and the selected row is not the current event itself.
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

            ArrayList<Long> obsIds = event.getObservationIds();
            ArrayList<Long> currentObsIds = currentEvent.getObservationIds();

            final ArrayList<Long> obsIdsMigrate = new ArrayList<>();
            final ArrayList<Long> obsIdsConflict = new ArrayList<>();
            // Each observation id of the selected event goes into exactly one of the two lists.
            // For example, source ids [1, 2, 3] and current ids [2, 5] give migrate [1, 3] and
            // conflict [2]. Conflicting observations are only shown in the panel and are never
            // changed.
            for (long l : obsIds) {
                if (currentObsIds.contains(l)) {
                    obsIdsConflict.add(l);
                } else {
                    obsIdsMigrate.add(l);
                }

            }
            final MigrateEventPanel panel = new MigrateEventPanel(currentEvent.getTitle(), event.getTitle(), obsIdsConflict);
            // showDialog returns the index of the button pressed; 0 is the first option, OK, so
            // Cancel or closing the dialog skips the merge.
            if (Dialogs.getInstance().showDialog(panel, bundle.getString("EventTopComponent.migrateEventTitle"), new String[]{project.getResourceText("dialog.ok"), project.getResourceText("dialog.cancel")}) == 0) {
                String progressTitle = bundle.getString("EventTopComponent.migrateEventTitle");
                // BaseProgressUtils runs the task away from the event thread while a modal
                // progress dialog is shown, and returns only when the task has finished.
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        int maxcounter = obsIdsMigrate.size();
                        // The bar is sized to the number of observations to migrate. Progress is
                        // reported with the counter before it is incremented, so the first report
                        // is 0 and the last is size minus 1.
                        ph.switchToDeterminate(maxcounter);
                        int counter = 0;
                        for (long id : obsIdsMigrate) {
                            CmsObservation observation = (CmsObservation) project.loadElement(id, project.getUser());
                            // For each observation, the history recorded under the selected event
                            // is applied and saved, and only then is that history moved to the
                            // trash.
                            CmsHistory history = observation.getHistory(event);
                            observation.applyHistory(history);
                            observation.save();
                            history.moveToTrash();
                            ph.setDisplayName("Integration läuft");
                            ph.progress("Beobachtungen werden übernommen",counter);
                            counter++;
                        }
                        // deleteEvent reads the list selection, so the event deleted here is
                        // whatever is still selected in lstEvents. force=true skips its
                        // confirmation dialog. It reads and rebuilds the list, so it runs on the
                        // event thread, and this task waits for it.
                        if (panel.deleteSelectedEvent()) {
                            Mutex.EVENT.writeAccess((Mutex.Action<Void>) () -> {
                                deleteEvent(true, false);
                                return null;
                            });
                        }
                        if (panel.copyDescription()) {
                            // The current event is reloaded first so the description is appended
                            // to its stored values and not to stale ones in memory.
                            currentEvent.reload();
                            for (String code : new String[]{"comment", "participants", "place", "time"}) {
                                String t1 = currentEvent.getAttributeValue(code);
                                if (event.hasAttributeValue(code)) {
                                    String t2 = event.getAttributeValue(code);
                                    // Attributes of type 13 are joined with a line break, all
                                    // others with ", ". For example, place "Hall A" plus a source
                                    // event "Drill" with place "North gate" gives "Hall A, Drill:
                                    // North gate". If the current event has no value, the source
                                    // value is taken as it is.
                                    String lb = event.getAttribute(code).isOfType(13) ? "\n" : ", ";
                                    currentEvent.setAttributeValue(code, (currentEvent.hasAttributeValue(code) ? t1 + lb + event.getTitle() + ": " : "") + t2);
                                }
                            }
                            currentEvent.save();
                        }
                        ph.finish();
                        // A completion notification is created through THEMIS.notify, and its
                        // result is passed on to THEMIS.dismissNotify.
                        THEMIS.dismissNotify(5,
                                THEMIS.notify(5, bundle.getString("EventTopComponent.migrateDoneTitle"), bundle.getString("EventTopComponent.migrateDoneText"))); 
                        return null;
                    }                                                                                                                                                     
                }, progressTitle, true);
            }
        }
    }

    /**
     * Deletes the event selected in the list by moving it to the trash under a progress dialog,
     * then logs the deletion, resets the filter search result, broadcasts EVENT_DELETED and
     * rebuilds the list. force skips the confirmation question.
     */
    private void deleteEvent(boolean force, boolean askDeleteLocation) {
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (project.isOpen()) {
            CmsBasicElement ele = (CmsBasicElement) lstEvents.getSelectedValue();
            
            if (ele == null) {
                return;
            }
 
            final CmsEvent event = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
            // The confirmation is only asked when the event has recorded histories. With 3
            // histories, the message names 3 observations that will be deleted too; with none, the
            // event is deleted without asking.
            int countHistories = event.getRelationAttribute("histories").getElements(false).size();
            boolean doremove = force || countHistories == 0 || ThemisApplication.getInstance().getDialog().showConfirmDialog("Sie haben " + countHistories + " Beobachtungen im Rahmen dieses Ereignisses bearbeitet bzw. erfasst. Diese Informationen werden ebenfalls gelöscht. Wollen Sie fortfahren?");

            if (doremove) {
                CmsEvent currentEvent = project.getCurrentEvent();
                if (currentEvent != null && event.getId() == currentEvent.getId()) {
                    currentEvent = null;
                }
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {
                        ThemisProgressHandler p = new ThemisProgressHandler(ph);
                        // The progress bar is sized to the number of histories, and the handle is
                        // wrapped in ThemisProgressHandler so moveToTrash can report each step.
                        p.switchToDeterminate(event.getRelationAttribute("histories").size());
                        event.moveToTrash(p);
                        return null;
                    }
                }, project.getResourceText("progress.event-delete.title"), true);
                // These steps run after the progress dialog returns, so listeners of EVENT_DELETED
                // see the event already in the trash. The id is set on the shared EVENT_DELETED
                // action before it is invoked.
                project.createActionLog("event_delete", ele.getId(), "");
                app.getFilter().resetSearchResult();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_DELETED.setId(ele.getId()));
                populate();
            }
        }
    }

    /**
     * Locks every selected event that is not yet locked, saves and logs each one, and clears the
     * current event if it was among them.
     */
    private void finishEvent() {

        List<CmsBasicElement> eles = lstEvents.getSelectedValuesList();
        boolean allLocked = true;
        // The flag stays true only if every selected event is signed. An empty selection also
        // leaves it true, so the info message is shown then too.
        for (CmsBasicElement ele : eles) {
            allLocked = allLocked && project.isEventSigned(ele.getId());
        }
        if (allLocked) {
            app.getDialog().showInfoDialog(bundle.getString("message.allEventsLocked"));
            return;
        }
        if (eles.size() > 0 && !allLocked) {
            for (CmsBasicElement ele : eles) {
                // CmsEvent.isLocked is asked by id, so events that are already locked are skipped
                // and get no second log entry.
                if (!CmsEvent.isLocked(ele.getId())) {
                    CmsEvent e = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
                    e.getBooleanAttribute("locked").setValue(true);
                    e.save();
                    project.createActionLog("event_lock", e.getId(), "");
                    if (project.getSelectionManager().getCurrentEventId() == e.getId()) {
                        ThemisActions.setCurrentEvent(null);
                    }
                }
            }
            populate();
        }
    }

    /**
     * Seals the selected events that are not yet signed with a signature drawn in SignaturePanel.
     * The user must press apply in the signature dialog and then answer yes to a second question
     * before anything is written.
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
            // The button font for option panes is set globally through UIManager before the dialog
            // opens, so it also applies to option panes opened later.
            UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));
            if (Dialogs.getInstance().showDialog(p, app.getProject().getResourceText("app.core.text.signature", app.getLocale()), new String[]{app.getProject().getResourceText("app.core.text.apply", app.getLocale()), app.getProject().getResourceText("app.core.text.cancel", app.getLocale())}) == 0) {
                try {
                    if (Dialogs.getInstance().showOptionDialog(app.getProject().getResourceText("app.text.event.reallysealevent", app.getLocale()), "", new Object[]{app.getProject().getResourceText("app.core.text.yes", app.getLocale()), app.getProject().getResourceText("app.core.text.no", app.getLocale())})) {
                        // The drawn signature is written once, to "signatur.jpg" in the project's
                        // temp location, and that same file is passed to sign for every selected
                        // unsigned event.
                        File f = new File(project.getTempfileLocation(), "signatur.jpg");
                        p.writeToFile(f);
                        for (CmsBasicElement ele : eles) {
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
     * Builds a popup menu for the current selection with up to three entries, merge, finish and
     * seal, and shows it only if at least one entry applies.
     */
    private void showActionMenu() {
        List<CmsBasicElement> eles = lstEvents.getSelectedValuesList();
        boolean allSigned = true;
        boolean allLocked = true;
        for (CmsBasicElement ele : eles) {
            allSigned = allSigned && project.isEventSigned(ele.getId());
            allLocked = allLocked && CmsEvent.isLocked(ele.getId());
        }
        boolean isViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        long currentEventId = project.getSelectionManager().getCurrentEventId();

        JPopupMenu menu = new JPopupMenu("Optionen"); 
        // Merging needs a non-viewer license, exactly one selected event, a current event other
        // than the selected one, and a selected event that is not locked.
        if (!isViewer && eles.size() == 1 && currentEventId > 0 && currentEventId != eles.get(0).getId() && ! allLocked) {
            JMenuItem item = THEMIS.createMenuItem("Zusammenführen", Color.WHITE, false, null); 
            item.addActionListener((ActionEvent e) -> {
                migrateEvent();
            });
            menu.add(item);
        }
        if (!isViewer && eles.size() > 0 && !allLocked) {
            JMenuItem item = THEMIS.createMenuItem("Abschließen", Color.WHITE, false, null); 
            item.addActionListener((ActionEvent e) -> {
                finishEvent();
            });
            menu.add(item);
        }
        if (!isViewer && eles.size() > 0 && !allSigned) {
            JMenuItem item = THEMIS.createMenuItem("Versiegeln", Color.WHITE, false, null);
            item.addActionListener((ActionEvent e) -> {
                sealEvent();
            });
            menu.add(item);
        }
        // With no entries, nothing is shown. Otherwise the menu opens at the right edge of the
        // button (x equal to its width, y 0).
        int c = menu.getComponentCount();
        if (c > 0) {
            menu.show(btnShowActionMenu, btnShowActionMenu.getWidth(), 0);
        }
    }


    /**
     * Builds the layout from top to bottom: a row with the current-event field and its edit and
     * exit buttons, a heading, the year and month filter row, the event list in a scroll pane, and
     * the action button row. Each GridBagConstraints ends its row with REMAINDER where the next
     * part must start on a new line.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new JPanel();
        jLabel7 = new JLabel();
        fldCurrentEvent = new JTextField();
        btnEditCurrentEvent = new JButton();
        btnExitCurrentEvent = new JButton();
        jLabel5 = new JLabel();
        jPanel4 = new JPanel();
        lblEvents = new JLabel();
        fldEventYear = new JTextField();
        lblEvents1 = new JLabel();
        fldEventMonth = new JTextField();
        btnEventYearOk = new JButton();
        btnEventYearClear = new JButton();
        jScrollPane1 = new JScrollPane();
        lstEvents = new JList<>();
        jPanel1 = new JPanel();
        btnAdd = new JButton();
        btnEdit = new JButton();
        btnCopy = new JButton();
        btnRemove = new JButton();
        jLabel1 = new JLabel();
        btnStart = new JButton();
        btnShowActionMenu = new JButton();

        setLayout(new GridBagLayout());

        jPanel2.setLayout(new GridBagLayout());

        jLabel7.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel7.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        // The current-event field cannot be edited; populate and onAction set its text.
        fldCurrentEvent.setEditable(false);
        fldCurrentEvent.setFont(THEMIS.fontSubheading);
        fldCurrentEvent.setHorizontalAlignment(SwingConstants.CENTER);
        fldCurrentEvent.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldCurrentEvent.text")); // NOI18N
        fldCurrentEvent.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        jPanel2.add(fldCurrentEvent, gridBagConstraints);

        btnEditCurrentEvent.setFont(THEMIS.fontButton);
        btnEditCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEditCurrentEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditCurrentEvent.text")); // NOI18N
        btnEditCurrentEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditCurrentEvent.toolTipText")); // NOI18N
        btnEditCurrentEvent.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEditCurrentEvent.setMinimumSize(new Dimension(55, 35));
        btnEditCurrentEvent.setPreferredSize(new Dimension(55, 35));
        btnEditCurrentEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditCurrentEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(btnEditCurrentEvent, gridBagConstraints);

        btnExitCurrentEvent.setFont(THEMIS.fontButton);
        btnExitCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/exit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnExitCurrentEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnExitCurrentEvent.text")); // NOI18N
        btnExitCurrentEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnExitCurrentEvent.toolTipText")); // NOI18N
        btnExitCurrentEvent.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnExitCurrentEvent.setMinimumSize(new Dimension(55, 35));
        btnExitCurrentEvent.setPreferredSize(new Dimension(55, 35));
        btnExitCurrentEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExitCurrentEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(btnExitCurrentEvent, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(jPanel2, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        lblEvents.setFont(THEMIS.fontLabelBig);
        Mnemonics.setLocalizedText(lblEvents, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents.text")); // NOI18N
        lblEvents.setMinimumSize(new Dimension(5, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents, gridBagConstraints);

        fldEventYear.setFont(THEMIS.fontTextfield);
        fldEventYear.setHorizontalAlignment(SwingConstants.CENTER);
        fldEventYear.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventYear.text")); // NOI18N
        fldEventYear.setMinimumSize(new Dimension(30, 35));
        fldEventYear.setPreferredSize(new Dimension(50, 35));
        fldEventYear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldEventYearActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(fldEventYear, gridBagConstraints);

        lblEvents1.setFont(THEMIS.fontLabelBig);
        Mnemonics.setLocalizedText(lblEvents1, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents1.text")); // NOI18N
        lblEvents1.setMinimumSize(new Dimension(5, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents1, gridBagConstraints);

        fldEventMonth.setFont(THEMIS.fontTextfield);
        fldEventMonth.setHorizontalAlignment(SwingConstants.CENTER);
        fldEventMonth.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventMonth.text")); // NOI18N
        fldEventMonth.setMinimumSize(new Dimension(30, 35));
        fldEventMonth.setPreferredSize(new Dimension(50, 35));
        fldEventMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldEventMonthActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(fldEventMonth, gridBagConstraints);

        btnEventYearOk.setFont(THEMIS.fontButton);
        btnEventYearOk.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEventYearOk, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.text")); // NOI18N
        btnEventYearOk.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.toolTipText")); // NOI18N
        btnEventYearOk.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEventYearOk.setMinimumSize(new Dimension(5, 30));
        btnEventYearOk.setPreferredSize(new Dimension(30, 30));
        btnEventYearOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEventYearOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(btnEventYearOk, gridBagConstraints);

        btnEventYearClear.setFont(THEMIS.fontButton);
        btnEventYearClear.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEventYearClear, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.text")); // NOI18N
        btnEventYearClear.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.toolTipText")); // NOI18N
        btnEventYearClear.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEventYearClear.setMinimumSize(new Dimension(5, 30));
        btnEventYearClear.setPreferredSize(new Dimension(30, 30));
        btnEventYearClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEventYearClearActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(btnEventYearClear, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel4, gridBagConstraints);

        lstEvents.setFont(THEMIS.fontList);
        // The list always uses a DefaultListModel, which populate and onAction rely on when they
        // cast the model to add and clear elements.
        lstEvents.setModel(new DefaultListModel<>());
        // A mouse press handles double-click starts, and every selection change refreshes the
        // button states.
        lstEvents.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                lstEventsMousePressed(evt);
            }
        });
        lstEvents.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstEventsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstEvents);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The scroll pane is the only part with vertical weight, so it takes all extra height when
        // the window grows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        add(jScrollPane1, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAdd, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEdit, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(new Dimension(30, 30));
        btnEdit.setPreferredSize(new Dimension(30, 30));
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.setMinimumSize(new Dimension(30, 30));
        btnCopy.setPreferredSize(new Dimension(30, 30));
        btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(new Dimension(30, 30));
        btnRemove.setPreferredSize(new Dimension(30, 30));
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnRemove, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // This empty label takes the spare width of the button row, which keeps the add, edit,
        // copy and remove buttons on the left and pushes start and the action menu to the right.
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jLabel1, gridBagConstraints);

        btnStart.setFont(THEMIS.fontButton);
        btnStart.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnStart, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnStart.text")); // NOI18N
        btnStart.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnStart.toolTipText")); // NOI18N
        btnStart.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnStart.setMaximumSize(new Dimension(400, 30));
        btnStart.setMinimumSize(null);
        btnStart.setPreferredSize(null);
        btnStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnStart, gridBagConstraints);

        btnShowActionMenu.setFont(THEMIS.fontButton);
        btnShowActionMenu.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnShowActionMenu, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnShowActionMenu.text")); // NOI18N
        btnShowActionMenu.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnShowActionMenu.toolTipText")); // NOI18N
        btnShowActionMenu.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnShowActionMenu.setMaximumSize(new Dimension(400, 30));
        btnShowActionMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowActionMenuActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnShowActionMenu, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starting makes the selected event the current event, with the signed and locked checks of
     * setSelectedEvent.
     */
    private void btnStartActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnStartActionPerformed
        setSelectedEvent();
    }//GEN-LAST:event_btnStartActionPerformed

    /**
     * Pressing Enter in the year field queries again with the new filter.
     */
    private void fldEventYearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventYearActionPerformed
        populate();
    }//GEN-LAST:event_fldEventYearActionPerformed

    /**
     * Pressing Enter in the month field queries again with the new filter.
     */
    private void fldEventMonthActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventMonthActionPerformed
        populate();
    }//GEN-LAST:event_fldEventMonthActionPerformed

    /**
     * The confirm button next to the filter fields only runs the query again.
     */
    private void btnEventYearOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearOkActionPerformed
        populate();
    }//GEN-LAST:event_btnEventYearOkActionPerformed

    /**
     * Empty fields parse to -1 in populate, so the list is queried with both filters at -1.
     */
    private void btnEventYearClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearClearActionPerformed
        fldEventYear.setText("");
        fldEventMonth.setText("");
        populate();
    }//GEN-LAST:event_btnEventYearClearActionPerformed

    /**
     * A double click starts the selected event, and only for users whose license level is not
     * NONE. A press on an empty list is ignored. The first press of a double click has a click
     * count of 1 and does nothing, but it has already selected the row.
     */
    private void lstEventsMousePressed(MouseEvent evt) {//GEN-FIRST:event_lstEventsMousePressed
        if (lstEvents.getModel().getSize() > 0) {
            int count = evt.getClickCount();
            if (count == 2 && !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
                setSelectedEvent();
            }
        }
    }//GEN-LAST:event_lstEventsMousePressed

    /**
     * Each selection change reloads the selected event inside updateButtonStates, so the enabled
     * state follows its signed state.
     */
    private void lstEventsValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstEventsValueChanged
        updateButtonStates();
    }//GEN-LAST:event_lstEventsValueChanged

    /**
     * The same test as the icon choice in updateButtonStates: edit the current event if one
     * exists, otherwise create a new one.
     */
    private void btnEditCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditCurrentEventActionPerformed
        if (project.getSelectionManager().getCurrentEventId() > 0) {
            editEvent(project.getCurrentEvent());
        } else {
            createNewEvent(true);
        }
    }//GEN-LAST:event_btnEditCurrentEventActionPerformed

    private void btnExitCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExitCurrentEventActionPerformed
        finishCurrentEvent();
    }//GEN-LAST:event_btnExitCurrentEventActionPerformed

    /**
     * Not forced, so deleteEvent asks for confirmation whenever the event has recorded histories.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        deleteEvent(false, true);
    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * The planning question is asked only when the selected event has planned observations;
     * otherwise the copy is made without planning.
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
     * The selected row holds only list data, so the full event is loaded before it is passed to
     * editEvent.
     */
    private void btnEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        CmsBasicElement sel = (CmsBasicElement) lstEvents.getSelectedValue();
        if (sel != null) {
            CmsEvent ev = (CmsEvent) project.loadElement(sel.getId(), project.getUser());
            editEvent(ev);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * The viewer check is repeated in createNewEvent, which also refuses when no project is open.
     */
    private void btnAddActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        createNewEvent(true); 
    }
    
    private void btnShowActionMenuActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowActionMenuActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnShowActionMenuActionPerformed

    /**
     * Opening the window rebuilds the list, so it reflects the project that is open at that
     * moment.
     */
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
     * Only a version key is stored; the filter fields and the list are not persisted, and populate
     * rebuilds the list from the project.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads only the version key written by writeProperties; no other state is restored.
     */
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    /**
     * Points the tutorial assistant at the list when it holds events and at the add button when it
     * is empty, so the model size must already be current when this runs.
     */
    private void showNextAssistantStep() {
        if (lstEvents != null && lstEvents.getModel().getSize() > 0) {
            Assistant.getInstance().setNextStep(jScrollPane1, Step.SELECT_EVENT);
        } else {
            Assistant.getInstance().setNextStep(btnAdd, Step.CREATE_EVENT);
        }
    }

    /**
     * Colours each row by its event's state: locked rows are red, which wins over every other
     * state, the current event is blue on light grey, events that have not started are grey, and
     * all others are black.
     */
    private class EventListRenderer extends SimpleTextRenderer {

        public EventListRenderer() {
        }

        /**
         * The border value is passed to SimpleTextRenderer; the list is given 5 in the
         * constructor.
         */
        public EventListRenderer(int border) {
            super(border);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The parent renderer sets the label's text and base look; only the colours are
            // changed below.
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            CmsBasicElement ele = (CmsBasicElement) value;
            // The locked state is looked up by id through CmsEvent.isLocked for each painted cell,
            // not taken from the attribute loaded into the list entry.
            if (CmsEvent.isLocked(ele.getId())) {
                lbl.setForeground(Color.red);
          
            } else {
                if (app.getProject().getCurrentEventId() == ele.getId()) {
                    lbl.setForeground(Color.BLUE);
                    lbl.setBackground(Color.LIGHT_GRAY);
                } else if (!project.isEventStarted(ele.getId())) {
                    lbl.setForeground(Color.GRAY);
                } else {
                    lbl.setForeground(Color.black);
                }
            }
            return lbl;
        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnCopy;
    private JButton btnEdit;
    private JButton btnEditCurrentEvent;
    private JButton btnEventYearClear;
    private JButton btnEventYearOk;
    private JButton btnExitCurrentEvent;
    private JButton btnRemove;
    /**
     * The popup from showActionMenu is placed relative to this button.
     */
    private JButton btnShowActionMenu;
    private JButton btnStart;
    /**
     * Shows the current event's title, or a placeholder when there is none.
     */
    private JTextField fldCurrentEvent;
    private JTextField fldEventMonth;
    /**
     * Holds the year filter; text that cannot be parsed counts as -1 when the list is queried.
     */
    private JTextField fldEventYear;
    private JLabel jLabel1;
    private JLabel jLabel5;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JLabel lblEvents;
    private JLabel lblEvents1;
    /**
     * The list holds CmsBasicElement entries built by populate, whose titles may carry a status
     * suffix; the code casts each selected value back to CmsBasicElement.
     */
    private JList lstEvents;
    // End of variables declaration//GEN-END:variables
}
