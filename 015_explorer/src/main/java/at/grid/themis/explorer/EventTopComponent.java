/*
 * Shows the open project's events in a list filtered by year and month, and lets the user
 * activate, lock, unlock, seal, copy, edit, merge and delete them. populateEventList queries the
 * project, fills the list with element summaries and rebuilds lockedIds, which the cell renderer,
 * updateActions and the lock, unlock and seal actions all read. updateActions then works out which
 * buttons are enabled and which named ThemisUserAction entries the action combo box offers, based
 * on the list selection, the project's current event id and the license level. The component also
 * receives application actions through onAction, reloading the list when events change and moving
 * the tutorial Assistant to the next step.
 */
package at.grid.themis.explorer;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.application.EventPanel;
import at.grid.themis.application.MigrateEventPanel;
import at.grid.themis.application.SignaturePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ThemisUserAction;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.Step;
import at.grid.themis.application.tutorial.StepInterface;
import at.grid.themis.application.ui.IconItemRenderer;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Top component which displays and manages events
 */
@TopComponent.Description(
        preferredID = "EventTopComponent",
        iconBase="at/grid/themis/explorer/media/action_viewEvent.gif",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class EventTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * The application and its project are fetched once, when the component is constructed, and are
     * shared by every method below; createActions and a few other places call app.getProject()
     * instead.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/explorer/Bundle"); // NOI18N
    /**
     * Ids of events treated as locked: rebuilt from each record's "locked" flag in
     * populateEventList, extended by lockEvent and sealEvent, and reduced by unlockEvent, so the
     * list's red colouring and the offered actions change without a new query.
     */
    ArrayList<Long> lockedIds = new ArrayList<>();
    /**
     * Last selected list index, -1 for none; populateEventList falls back to this position when
     * the id it is asked to select is not found, so a refresh keeps the same row selected rather
     * than the same event.
     */
    private int idxSelectedEvent = -1;
    /**
     * Backing model of the fldUserAction combo box (wired in initComponents); updateActions
     * empties and refills it each time the selection or state changes.
     */
    DefaultComboBoxModel<ThemisUserAction> modelAction = new DefaultComboBoxModel<>();
    /**
     * Filled once by createActions and read by updateActions through its string keys, so a key
     * used there must exist here or a null entry is added to the combo box.
     */
    HashMap<String, ThemisUserAction> userActions = new HashMap<>();

    /**
     * Creates new form EventTopComponent
     */
    public EventTopComponent() {
        // Both this line and the last line of the constructor log at info level, bracketing the
        // whole setup.
        ThemisApplication.getInstance().getProject().getLogger().info("initialising "+getClass().getName()+" ...");

        THEMIS.getLicense();
        // Must run before anything that touches a Swing field: createActions sets the renderer on
        // fldUserAction and updateActions enables buttons, and both would throw
        // NullPointerException on fields that are still null.
        initComponents();
        setName(bundle.getString("CTL_EventTopComponent")); // NOI18N
        setToolTipText(bundle.getString("HINT_EventTopComponent")); // NOI18N
        // Setting PROP_CLOSING_DISABLED keeps the window system from letting the user close this
        // component.
        this.putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        // Must come before updateActions, which takes entries out of userActions by key; with an
        // empty map those lookups would return null.
        createActions();
        // The 5 is passed through to SimpleTextRenderer's constructor; colouring of locked and
        // current events is done in EventListRenderer below.
        eventList.setCellRenderer(new EventListRenderer(5));
        updateActions();
        // From here on the provider delivers application actions to onAction.
        ThemisActionProvider.getInstance().register(this);
        new DragScrollHandler(eventList, true, true);

        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising "+getClass().getName()+" - Version "+ ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {
        // Dispatches on the numeric code carried by the action; codes other than the five below
        // are ignored.
        switch(action.getAction()) {
            // With a positive id, the list is reloaded with that event selected and then
            // activated; setEventAsCurrent works on the list selection, so the reload must come
            // first, and if the id is not among the records the previously selected row is the one
            // activated.
            case 300:
                if(action.getId()>0) {
                    populateEventList(action.getId());
                    this.setEventAsCurrent();
                } else {
                    populateEventList();
                }
                break;
            // Same reload as the case above, but the event is only selected, not made current.
            case 302:
                if(action.getId()>0) {
                    populateEventList(action.getId());
                } else {
                    populateEventList();
                }
                break;
            // Reloads with no preferred id, refreshes the buttons and points the Assistant at
            // either the list or the add button depending on whether any events were found.
            case 1100:
                populateEventList(-1);
                updateActions();
                showNextAssistantStep();
                break;
            // Empties the list and resets the label without querying the project, and
            // updateActions then sees no selection.
            case 1101:
                ((DefaultListModel) eventList.getModel()).clear();
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
                updateActions();
                break;
            case 4001:
                // The reference is cast to StepInterface; only the two event steps trigger a new
                // hint, and no break is needed as this is the last case.
                StepInterface actionStep = (StepInterface) action.getReference();
                if(actionStep==Step.CREATE_EVENT||
                        actionStep==Step.SELECT_EVENT) {
                    showNextAssistantStep();
                }
        }
    }

    private void showNextAssistantStep() {
        // With at least one event the Assistant highlights the scroll pane for SELECT_EVENT; with
        // none it highlights the add button for CREATE_EVENT, so the hint depends on the list's
        // current contents.
        if(this.eventList!=null && this.eventList.getModel().getSize()>0) {
            Assistant.getInstance().setNextStep(this.jScrollPane1, Step.SELECT_EVENT);
        } else {
            Assistant.getInstance().setNextStep(this.btnAddEvent, Step.CREATE_EVENT);
        }
    }

    private void createActions() {
        // Each action below gets a localized label from the project's resource text and, except
        // for "activate", an icon key; the same icon key may be shared, as "copy" and "copy2" do.
        fldUserAction.setRenderer(IconItemRenderer.getInstanceNoBorder());

        // Despite its key, this action clears the current event (passes null) and reloads the
        // list.
        userActions.put("activate", new ThemisUserAction(app.getProject().getResourceText("user-action.event.activate")) {
            @Override
            public void execute() {
                ThemisActions.setCurrentEvent(null);
                populateEventList();
            }
        });

        userActions.put("lock", new ThemisUserAction(app.getProject().getResourceText("user-action.event.lock"), "key_lock") {
            @Override
            public void execute() {
                lockEvent();
            }
        });

        userActions.put("unlock", new ThemisUserAction(app.getProject().getResourceText("user-action.event.unlock"), "key_unlock") {
            @Override
            public void execute() {
                unlockEvent();
            }
        });

        // Planning and unplanning are handed to the action provider as named actions; this class
        // only offers them in the combo box.
        userActions.put("plan", new ThemisUserAction(app.getProject().getResourceText("user-action.event.add-to-planned"), "key_cal_add") {
            @Override
            public void execute() {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_ADD_OBSERVATION_TO_PLANNING);
            }
        });

        userActions.put("unplan", new ThemisUserAction(app.getProject().getResourceText("user-action.event.remove-from-planned"), "key_cal_del") {
            @Override
            public void execute() {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_REMOVE_OBSERVATION_FROM_PLANNING);
            }
        });

        // "copy" keeps the planned observations on the duplicate; "copy2" below clears them, the
        // only difference being the flag passed to copyEvent.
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
                editEvent();
            }
        });

        // Merges the selected event into the current one; updateActions only offers it when a
        // current event exists and differs from the selection.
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

        // Sealing signs the selected event; sealEvent itself refuses events already in lockedIds.
        userActions.put("seal", new ThemisUserAction(app.getProject().getResourceText("user-action.event.seal"), "key_seal") {
            @Override
            public void execute() {
                sealEvent();
            }
        });
    }

    /**
     * Passing -1 as the id to select means the previous row position is kept unless a record
     * happens to carry that id.
     */
    public void populateEventList() {
        populateEventList(-1);
    }

    /**
     * Reloads the list from a project search and selects the row whose record id equals selId, or
     * else the previously selected position.
     */
    public void populateEventList(long selId) {
        // With no open project the list is just emptied; lockedIds and the current-event label are
        // left as they were.
        if(project.isOpen()) {
            // The old index is copied before the model is cleared, because clearing drops the
            // selection, which can fire eventListValueChanged and overwrite idxSelectedEvent with
            // -1.
            int idx = idxSelectedEvent;
            // Cleared before the loop so the set reflects only the records of this query.
            lockedIds.clear();
            int counter = 0;
            // Util.parseInt falls back to -1, so an empty or non-numeric field such as "" or "20x"
            // reaches the search as -1, and month is parsed independently of year.
            final int year = Util.parseInt(fldEventYear.getText(),-1);
            final int month = Util.parseInt(fldEventMonth.getText(),-1);
            SearchResult result = project.getEventSearchResult(year, month, false);
            // First pass over the raw records: collects locked ids and finds the row of selId. The
            // index found here is applied to the summary list built below, so both views of the
            // result are relied on to have the same order and count. Example: if selId 42 is the
            // third record, idx becomes 2.
            for(DataRecord rec : result.getResult()) {
                if(rec.getBoolean("locked")) { // NOI18N
                    lockedIds.add(rec.getLong("meta_id")); // NOI18N
                }
                if(selId==rec.getLong("meta_id")) { // NOI18N
                    idx = counter;
                }
                counter++;
            }

            ((DefaultListModel)eventList.getModel()).clear();
            // Each summary is given the project's user before it is added; later code calls
            // getElement on these same objects.
            for(CmsElementSummary ele : result.getResultAsElementSummary()) {
                ele.setCurrentUser(project.getUser());
                ((DefaultListModel)eventList.getModel()).addElement(ele);
            }
            // Changing the selection fires eventListValueChanged, which stores the index and calls
            // updateActions; JList ignores an index at or beyond the list size, so a stale index
            // leaves nothing selected.
            eventList.setSelectedIndex(idx);
            // Set event text field
            CmsEvent ev = project.getCurrentEvent();
            // The label shows the project's current event title, which can differ from the
            // selected row.
            if(ev==null) {
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
            } else {
                fldCurrentEvent.setText(ev.getTitle());
            }
        } else {
            ((DefaultListModel)eventList.getModel()).clear();
        }
    }

    /**
     * Returns 2 on the second press of a double-click and -1 otherwise; click counts keep rising
     * on rapid presses, so a triple-click reports 3 and returns -1.
     */
    private int handleClickEventOnList(JList list, MouseEvent evt) {
        list = (JList) evt.getSource();
        if (evt.getClickCount() == 2) {
            return 2;
        }
        return -1;
    }

    /**
     * This method includes a lot of performance logging code
     */
    private void setEventAsCurrent() {
        // Start time for the fine-level timing messages logged at each stage below.
        long performanceMillis = new Date().getTime();

        // A denied license returns before updateActions, so buttons keep their previous state.
        if (ThemisLicense.isActionDeniedForNoProject(app)) {
            return;
        }
        // Acts on the list selection, not on any id; the index is stored so later reloads reselect
        // this row.
        CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
        idxSelectedEvent = eventList.getSelectedIndex();
        if (ele != null) {
            CmsEvent e = (CmsEvent) ele.getElement();
            project.getLogger().fine("SETCURRENTEVENT: " + (new Date().getTime()-performanceMillis) + " ms, event loaded");
            // Only unlocked events can become current: the event is set, the event-id filter is
            // cleared with this component as the source, the label is updated and the stored index
            // is re-applied to the list.
            if (!e.isLocked()) {

                ThemisActions.setCurrentEvent(ele);
                project.getLogger().fine("SETCURRENTEVENT: " + (new Date().getTime()-performanceMillis) + " ms, event set as current");
                app.getFilter().getEventId().clear(this);
                fldCurrentEvent.setText(ele.getTitle());
                eventList.setSelectedIndex(idxSelectedEvent);
                // The Assistant branch depends on project content: with no locations and no plans
                // it opens the plan list at CREATE_PLAN, otherwise the location list at
                // CREATE_LOCATION. Example: 0 locations but 2 plans takes the location branch.
                int locCount = project.getLocationCount();
                List<CmsElementSummary> plans = project.getPlans();
                if (locCount <= 0 && plans.isEmpty()) {
                    if(Assistant.getInstance().isShowTHEMISAssistant()) {
                        ViewHelper.showPlanList();
                        Assistant.getInstance().setNextStep(Step.CREATE_PLAN);
                        Assistant.getInstance().showNextStep();
                    }
                } else {
                    if(Assistant.getInstance().isShowTHEMISAssistant()) {
                        ViewHelper.showLocationlist();
                        Assistant.getInstance().setNextStep(Step.CREATE_LOCATION);
                        Assistant.getInstance().showNextStep();
                    }
                }
            } else if (e.isLocked() && !e.isSigned()) {
                Dialogs.getInstance().showWarningDialog(bundle.getString("EventTopComponent.eventIsLocked.text")); // NOI18N
            } else {
                Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.text.event.sealed", app.getLocale()));
            }
        } else {
            // Reached when no row is selected, such as a double-click on empty space below the
            // last entry.
            Dialogs.getInstance().showWarningDialog(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
        }
        // Runs for every outcome past the license check, so buttons match the new current event.
        updateActions();
        project.getLogger().fine("SETCURRENTEVENT: " + (new Date().getTime()-performanceMillis) + " ms, all done");
    }

    private void updateActions() {
        // Viewer-level licenses get no editing buttons and no entries in the action combo box.
        boolean isViewer = ThemisLicense.isLessThanSpecialApplication(app);

        // The chosen action is captured before the model is emptied, because removeAllElements
        // also resets the combo box's selection to null.
        ThemisUserAction selectedAction = (ThemisUserAction) fldUserAction.getSelectedItem();
        modelAction.removeAllElements();

        // Adding events needs an open project and a license above viewer level.
        btnAddEvent.setEnabled(project.isOpen() && !isViewer);

        long currentEventId = project.getCurrentEventId();
        // These buttons act on the current event rather than the selection: clear and edit are
        // enabled whenever an event is current, lock only when that event is not in lockedIds. The
        // unlock button is only switched off here; the selection code below decides when to enable
        // it.
        if(currentEventId>=0&&!isViewer) {
            boolean isLocked = lockedIds.contains(currentEventId);
            btnClearCurrentEvent.setEnabled(true);
            btnEditEvent.setEnabled(true);
            btnLockEvent.setEnabled(!isLocked);
        } else {
            btnClearCurrentEvent.setEnabled(false);
            btnEditEvent.setEnabled(false);
            btnLockEvent.setEnabled(false);
            btnUnlockEvent.setEnabled(false);
        }

        // This part runs after the current-event part and may override its lock and edit settings
        // when nothing is selected.
        CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
        if (ele != null) {
            // A locked selection cannot be activated; it can be unlocked, and the combo box offers
            // only unlock and copy, and only above viewer level.
            if (lockedIds.contains(ele.getId())) {
                btnSetAsCurrentEvent.setEnabled(false);
                btnUnlockEvent.setEnabled(true);
                if(!isViewer) {
                    modelAction.addElement(userActions.get("unlock")); // NOI18N
                    modelAction.addElement(userActions.get("copy")); // NOI18N
                }
            } else {
                // Activation is offered only for a row that is not already the current event.
                // Example: current id 7, selected 7 gives a disabled button.
                btnSetAsCurrentEvent.setEnabled(ele.getId()!=currentEventId &&!isViewer);
                btnUnlockEvent.setEnabled(false);
                if(!isViewer) {
                    modelAction.addElement(userActions.get("plan")); // NOI18N
                    modelAction.addElement(userActions.get("unplan")); // NOI18N
                    modelAction.addElement(userActions.get("lock")); // NOI18N
                    modelAction.addElement(userActions.get("seal")); // NOI18N
                    modelAction.addElement(userActions.get("copy")); // NOI18N
                    modelAction.addElement(userActions.get("copy2")); // NOI18N
                    modelAction.addElement(userActions.get("edit")); // NOI18N
                    // Merging needs a current event and a different selection, matching the checks
                    // in migrateEvent. Example: current 7 and selected 9 yield nine entries,
                    // current 7 and selected 7 yield eight.
                    if(currentEventId>=0 && ele.getId()!=currentEventId) {
                        modelAction.addElement(userActions.get("migrate")); // NOI18N
                    }
                    modelAction.addElement(userActions.get("delete")); // NOI18N
                }
            }
        } else {
            // With no selection the clear button keeps the state set above, so a current event can
            // still be cleared.
            btnLockEvent.setEnabled(false);
            btnUnlockEvent.setEnabled(false);
            btnSetAsCurrentEvent.setEnabled(false);
            btnEditEvent.setEnabled(false);
        }

        // When nothing was added, such as for a viewer, both the combo box and its execute button
        // are disabled.
        boolean hasActions = modelAction.getSize()!=0;
        // Adding the first element to an empty DefaultComboBoxModel selects it, and JComboBox
        // ignores setSelectedItem for an item not in the list, so the earlier choice is restored
        // only if still offered. Example: with "lock" chosen and a locked row then selected, the
        // list holds unlock and copy and "unlock" stays selected.
        if(selectedAction!=null) {
            fldUserAction.setSelectedItem(selectedAction);
        } else if(hasActions) {
            fldUserAction.setSelectedIndex(0);
        }

        fldUserAction.setEnabled(hasActions);
        btnUserAction.setEnabled(hasActions);
    }

    /**
     * Locks the project's current event, not the list selection, and then clears it as the current
     * event.
     */
    private void lockEvent() {

        // Both license checks return silently, without any dialog shown here.
        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        // Requires an id above 0, whereas updateActions enables the lock button for ids of 0 or
        // more; an event already in lockedIds is left alone.
        if (project.isOpen() && project.getCurrentEventId() > 0 && !lockedIds.contains(project.getCurrentEventId())) {

            CmsElement e = project.getCurrentEvent();
            // The flag is saved on the element, and the id is added to lockedIds so the renderer
            // and updateActions see the lock before the next query.
            e.getBooleanAttribute("locked").setValue(true);
            e.save();
            lockedIds.add(e.getId());
            // Every state change in this class is also written to the project's action log with
            // the event id.
            project.createActionLog("event_lock", e.getId(), "");
            if (project.getCurrentEventId() == e.getId()) {
                ThemisActions.setCurrentEvent(null);
            }
            // Repainting lets the renderer draw the now-locked entry in red.
            eventList.repaint();
            updateActions();
            fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
        }
    }

    /**
     * Unlike lockEvent, this works on the selected row and requires that row to be in lockedIds.
     */
    private void unlockEvent() {

        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        boolean projectOpen = project.isOpen();
        if (projectOpen) {

            CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
            if (ele != null && lockedIds.contains(ele.getId())) {
                CmsEvent e = (CmsEvent) ele.getElement();
                e.unlock();
                // The long id is boxed, so ArrayList.remove(Object) removes by value rather than
                // by index.
                lockedIds.remove(e.getId());
                project.createActionLog("event_unlock", e.getId(), "");
                eventList.repaint();
                updateActions();
                // The reload re-reads every record's locked flag, so lockedIds ends up matching
                // the stored data.
                populateEventList();
            }
        }
    }

    /**
     * withPlanung decides whether the copy keeps its planned-observation relation.
     */
    private void copyEvent(boolean withPlanung) {
        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        if (project.isOpen()) {
            CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
            if (ele != null) {
                // The full element is loaded again by id for the current user rather than taken
                // from the summary.
                CmsElement event = project.loadElement(ele.getId(), project.getUser());
                    EventPanel eventPanel = new EventPanel();
                    // "locked,histories" names the same attribute codes used elsewhere in this
                    // class for the lock flag and the history relation, passed to copy as a
                    // comma-separated list.
                    CmsElement newEvent = event.copy("locked,histories");
                    if (!withPlanung) {
                        // Emptying the relation on the copy happens before the panel sees it, so
                        // the new event starts with no planned observations.
                        newEvent.getRelationAttribute("plannedobservations").clear();
                    }
                    // Creation of the copy is left entirely to EventPanel; afterwards only the
                    // label is refreshed from the project, and the list is not reloaded here.
                    eventPanel.createEvent(newEvent);
                    if(project.getCurrentEvent()!=null) {
                        fldCurrentEvent.setText(project.getCurrentEvent().getTitle());
                    } else {
                        fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
                    }
            }
        }

    }

    private void editEvent() {

        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        // Requires a current event id above 0 and a loadable current event; the list selection
        // plays no part.
        if (project.isOpen() && project.getCurrentEventId() > 0) {
            CmsElement e = project.getCurrentEvent();
            if(e!=null) {
                EventPanel eventPanel = new EventPanel();
                eventPanel.editEvent(e.getId());
                // The current event is refreshed after the panel closes so the label shows the
                // edited title.
                project.updateCurrentEvent();
                fldCurrentEvent.setText(app.getProject().getCurrentEvent().getTitle());
            }
        }
    }

    /**
     * Merges the selected event (the source) into the current event (the target): observations are
     * moved over, then the source can be deleted and its description fields appended to the
     * target.
     */
    private void migrateEvent() {

        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        if (project.isOpen()) {

            CmsEvent currentEvent = project.getCurrentEvent();
            // Each precondition shows an error dialog by key and stops: no current event, no
            // selection, or the selection being the current event itself.
            if(currentEvent==null) {
                Dialogs.getInstance().showErrorDialog("no-event");
                return;
            }

            CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
            if(ele==null) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.noEventSelected");
                return;
            }
            if(ele.getId()==currentEvent.getId()) {
                Dialogs.getInstance().showErrorDialog("error.migrateEvent.selectionIsCurrent");
                return;
            }
            final CmsEvent event = (CmsEvent) ele.getElement();

            // Source observations are split by whether the target already has them. Example:
            // source [1,2,3] and target [2] give migrate [1,3] and conflict [2]; conflicts are
            // only listed in the panel and are not processed.
            ArrayList<Long> obsIds = event.getObservationIds();
            ArrayList<Long> currentObsIds = currentEvent.getObservationIds();
            final ArrayList<Long> obsIdsMigrate = new ArrayList<>();
            final ArrayList<Long> obsIdsConflict = new ArrayList<>();
            for(long id : obsIds) {
                if(currentObsIds.contains(id)) {
                    obsIdsConflict.add(id);
                } else {
                    obsIdsMigrate.add(id);
                }
            }

            final MigrateEventPanel panel = new MigrateEventPanel(currentEvent.getTitle(),event.getTitle(), obsIdsConflict);
            // Option 0 is the first button (OK); any other choice, including closing the dialog,
            // does nothing.
            if(Dialogs.getInstance().showDialog(panel, bundle.getString("EventTopComponent.migrateEventTitle"), new String[]{project.getResourceText("dialog.ok"),project.getResourceText("dialog.cancel")})==0) {

                String progressTitle = bundle.getString("EventTopComponent.migrateEventTitle");
                // BaseProgressUtils runs the task away from the event thread behind a modal
                // progress dialog; the final true requests a detail label.
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                    @Override
                    public String run(ProgressHandle ph) {

                        // Progress is reported before the counter is incremented, so for 3
                        // observations the values sent are 0, 1 and 2.
                        int maxcounter = obsIdsMigrate.size();
                        ph.switchToDeterminate(maxcounter);
                        int counter=0;
                        for(long id : obsIdsMigrate) {
                            // For each observation, its history under the source event is applied
                            // to the observation, the observation is saved, and only then is that
                            // history moved to the trash.
                            CmsObservation observation = (CmsObservation) project.loadElement(id, project.getUser());
                            CmsHistory history = observation.getHistory(event);
                            observation.applyHistory(history);
                            observation.save();
                            history.moveToTrash();
                            ph.setDisplayName("Integration läuft");
                            ph.progress("Beobachtungen werden übernommen", counter);
                            counter++;
                        }

                        // force is true, so no confirmation appears and locations are not removed.
                        // deleteEvent works on the list selection, which must still be the event
                        // being merged; it reads and rebuilds the list, so it runs on the event
                        // thread and this task waits for it.
                        if(panel.deleteSelectedEvent()) {
                            Mutex.EVENT.writeAccess((Mutex.Action<Void>) () -> {
                                EventTopComponent.this.deleteEvent(true, false);
                                return null;
                            });
                        }

                        // The target is reloaded first so the appended text starts from its stored
                        // values.
                        if(panel.copyDescription()) {
                            currentEvent.reload();
                            // Only these four attributes are merged, and only when the source has
                            // a value; a target attribute is never cleared.
                            String[] fields = new String[]{"comment","participants","place","time"};
                            for(String code : fields) {
                                String lb; String t1;
                                t1 = currentEvent.getAttributeValue(code);
                                if(event.hasAttributeValue(code)) {
                                    String t2 = event.getAttributeValue(code);
                                    // Attributes of type 13 are joined with a newline, all others
                                    // with ", ". Example: target "A", source title "B", source
                                    // value "C" gives "A, B: C"; with an empty target the result
                                    // is just "C".
                                    lb =(event.getAttribute(code).isOfType(13))?"\n":", ";
                                    currentEvent.setAttributeValue(code, ( currentEvent.hasAttributeValue(code) ? t1+lb+event.getTitle()+": " : "" ) + t2);
                                }
                            }
                            // One save covers all four attributes.
                            currentEvent.save();
                        }
                        ph.finish();
                        // The result of notify is passed straight to dismissNotify along with the
                        // same first argument.
                        THEMIS.dismissNotify(5,
                                THEMIS.notify(5, bundle.getString("EventTopComponent.migrateDoneTitle"),
                                bundle.getString("EventTopComponent.migrateDoneText")));
                        return null;
                    }
                }, progressTitle, true);
            }
        }
    }

    /**
     * The default delete asks for confirmation when histories exist and asks whether to remove
     * locations too.
     */
    private void deleteEvent() {
        deleteEvent(false, true);
    }

    /**
     * force skips the history confirmation; askDeleteLocation false turns location removal off
     * without asking. Works on the list selection, so the caller must make sure the right row is
     * selected.
     */
    private void deleteEvent(boolean force, boolean askDeleteLocation) {

        if (ThemisLicense.isActionDeniedForNoProject(app) ||
                ThemisLicense.isActionDeniedForViewer(app)) return;

        if (project.isOpen()) {
            CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
            // An empty selection returns silently.
            if(ele==null) return;
            final CmsEvent event = (CmsEvent) ele.getElement(project.getUser());
            // The history count drives both the confirmation text and, below, the length of the
            // progress bar.
            final int countHistories = event.getRelationAttribute("histories").getElements(false).size();
            // Short-circuit order: force, then a zero count, then the dialog, so the dialog only
            // appears for unforced deletes with histories. Example: 0 histories deletes without
            // asking.
            boolean doremove = force || (countHistories==0 ||
                    ThemisApplication.getInstance().getDialog().showConfirmDialog("Sie haben "+countHistories+" Beobachtungen im Rahmen dieses Ereignisses bearbeitet bzw. erfasst. Diese Informationen werden ebenfalls gelöscht. Wollen Sie fortfahren?"));

            if(doremove) {

                // The flag is stored on the project before the event is trashed; it is read back
                // after trashing and reset to false so it does not carry into later operations.
                if(askDeleteLocation) {
                    project.setRemoveLocationWithObservation(ThemisApplication.getInstance().getDialog().showConfirmDialog("Sollen die zugehörigen Gegenstände ohne verbleibende Beobachtungen auch gelöscht werden?"));
                } else {
                    project.setRemoveLocationWithObservation(false);
                }

                CmsEvent currentEvent = project.getCurrentEvent();
                if(currentEvent!=null && event.getId()==currentEvent.getId()) {
                    currentEvent = null;
                }


                // Trashing runs behind a modal progress dialog; ThemisProgressHandler wraps the
                // handle so moveToTrash can report one step per history.
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {

                    @Override
                    public String run(ProgressHandle ph) {
                        ThemisProgressHandler p = new ThemisProgressHandler(ph);
                        p.switchToDeterminate(event.getRelationAttribute("histories").size());
                        event.moveToTrash(p);
                        return null;
                    }
                }, project.getResourceText("progress.event-delete.title"), true);

                // When locations were to be removed, other components are told through
                // LOCATION_DELETED, with this component and a text as the source.
                if(project.doRemoveLocationWithObservation()) {
                    ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LOCATION_DELETED.from(this, "post delete event"));
                    project.setRemoveLocationWithObservation(false);
                }

                // The log uses the summary's id, which stays readable after the element is
                // trashed.
                project.createActionLog("event_delete", ele.getId(), "");

                // The filter's search result is reset and a delete action carrying the element
                // code and id is broadcast before this list is reloaded.
                app.getFilter().resetSearchResult();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.createDeleteAction(ele.getElementcode(), ele.getId()));
                populateEventList();
                updateActions();
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
            }

        }
    }

    /**
     * Only an unlocked selected row can be sealed; nothing happens otherwise.
     */
    private void sealEvent() {
        CmsElementSummary ele = (CmsElementSummary) eventList.getSelectedValue();
        if(ele!=null && !lockedIds.contains(ele.getId())) {

            SignaturePanel p = new SignaturePanel();
            // UIManager settings are global, so this button font also applies to option panes
            // opened later elsewhere.
            UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));
            // Two confirmations are needed: the signature panel (0 is the apply button) and then a
            // yes/no question.
            if (Dialogs.getInstance().showDialog(p, 
                    app.getProject().getResourceText("app.core.text.signature", app.getLocale()), 
                    new String[]{ app.getProject().getResourceText("app.core.text.apply", app.getLocale()), 
                    app.getProject().getResourceText("app.core.text.cancel", app.getLocale()) }) == 0) {

                try {

                    if( Dialogs.getInstance().showOptionDialog(
                            app.getProject().getResourceText("app.text.event.reallysealevent", app.getLocale()), 
                            "", ((Object[])new Object[] {
                                app.getProject().getResourceText("app.core.text.yes", app.getLocale()),
                                app.getProject().getResourceText("app.core.text.no", app.getLocale()) 
                                }) ) ) {

                        CmsEvent e = (CmsEvent) ele.getElement();
                        // The signature is written to a fixed file name in the project's temp
                        // location, replacing any earlier file of that name, and that file is
                        // passed to sign.
                        File f = new File(project.getTempfileLocation(),"signatur.jpg");
                        p.writeToFile(f);
                        e.sign(f);
                        // A sealed event is added to lockedIds, so it shows red and gets the
                        // unlock and copy actions.
                        lockedIds.add(e.getId());
                        project.createActionLog("event_sign",e.getId(),"signed by user "+e.getCurrentUser().getUsername());
                        // If the sealed event was current it stops being current and the label is
                        // reset.
                        if (project.getCurrentEventId() == e.getId()) {
                            ThemisActions.setCurrentEvent(null);
                            fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
                        }
                        eventList.repaint();
                        updateActions();
                    }
                    
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }

            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new JPanel();
        lblCurrentEventTop = new JLabel();
        fldCurrentEvent = new JTextField();
        jPanel1 = new JPanel();
        btnLockEvent = new JButton();
        btnEditEvent = new JButton();
        btnClearCurrentEvent = new JButton();
        jPanel4 = new JPanel();
        lblEvents = new JLabel();
        fldEventYear = new JTextField();
        lblEvents1 = new JLabel();
        fldEventMonth = new JTextField();
        btnEventYearOk = new JButton();
        btnEventYearClear = new JButton();
        jScrollPane1 = new JScrollPane();
        eventList = new JList<>();
        jPanel3 = new JPanel();
        btnAddEvent = new JButton();
        btnSetAsCurrentEvent = new JButton();
        btnUnlockEvent = new JButton();
        jPanel5 = new JPanel();
        fldUserAction = new JComboBox<>();
        btnUserAction = new JButton();

        // The rest of the layout sits in jPanel2, which GroupLayout at the end stretches over the
        // whole component.
        setPreferredSize(new Dimension(400, 386));

        jPanel2.setLayout(new GridBagLayout());

        lblCurrentEventTop.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblCurrentEventTop, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblCurrentEventTop.text")); // NOI18N
        lblCurrentEventTop.setMinimumSize(new Dimension(5, 16));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(lblCurrentEventTop, gridBagConstraints);

        fldCurrentEvent.setEditable(false);
        fldCurrentEvent.setFont(THEMIS.fontSubheading);
        fldCurrentEvent.setHorizontalAlignment(JTextField.CENTER);
        fldCurrentEvent.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldCurrentEvent.text")); // NOI18N
        fldCurrentEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCurrentEvent, gridBagConstraints);

        // Lock, edit and clear share one row of three equal cells; all three act on the current
        // event.
        jPanel1.setLayout(new GridLayout(1, 3, 5, 5));

        btnLockEvent.setFont(THEMIS.fontButton);
        btnLockEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/lock24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLockEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnLockEvent.text")); // NOI18N
        btnLockEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnLockEvent.toolTipText")); // NOI18N
        btnLockEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnLockEvent.setMaximumSize(null);
        btnLockEvent.setMinimumSize(new Dimension(120, 35));
        btnLockEvent.setPreferredSize(new Dimension(120, 35));
        btnLockEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnLockEventActionPerformed(evt);
            }
        });
        jPanel1.add(btnLockEvent);

        btnEditEvent.setFont(THEMIS.fontButton);
        btnEditEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditEvent.text")); // NOI18N
        btnEditEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEditEvent.toolTipText")); // NOI18N
        btnEditEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnEditEvent.setMinimumSize(new Dimension(120, 35));
        btnEditEvent.setPreferredSize(new Dimension(120, 35));
        btnEditEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnEditEventActionPerformed(evt);
            }
        });
        jPanel1.add(btnEditEvent);

        btnClearCurrentEvent.setFont(THEMIS.fontButton);
        btnClearCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/clearEntries24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClearCurrentEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnClearCurrentEvent.text")); // NOI18N
        btnClearCurrentEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnClearCurrentEvent.toolTipText")); // NOI18N
        btnClearCurrentEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnClearCurrentEvent.setMaximumSize(null);
        btnClearCurrentEvent.setMinimumSize(new Dimension(120, 35));
        btnClearCurrentEvent.setPreferredSize(new Dimension(120, 35));
        btnClearCurrentEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnClearCurrentEventActionPerformed(evt);
            }
        });
        jPanel1.add(btnClearCurrentEvent);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jPanel1, gridBagConstraints);

        // Filter row: year field, month field, an apply button and a button that empties both
        // fields.
        jPanel4.setLayout(new GridBagLayout());

        lblEvents.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents.text")); // NOI18N
        lblEvents.setMinimumSize(new Dimension(5, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents, gridBagConstraints);

        fldEventYear.setFont(THEMIS.fontTextfield);
        fldEventYear.setHorizontalAlignment(JTextField.CENTER);
        fldEventYear.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventYear.text")); // NOI18N
        fldEventYear.setMinimumSize(new Dimension(30, 35));
        fldEventYear.setPreferredSize(new Dimension(50, 35));
        fldEventYear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fldEventYearActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(fldEventYear, gridBagConstraints);

        lblEvents1.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(lblEvents1, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.lblEvents1.text")); // NOI18N
        lblEvents1.setMinimumSize(new Dimension(5, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(lblEvents1, gridBagConstraints);

        fldEventMonth.setFont(THEMIS.fontTextfield);
        fldEventMonth.setHorizontalAlignment(JTextField.CENTER);
        fldEventMonth.setText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.fldEventMonth.text")); // NOI18N
        fldEventMonth.setMinimumSize(new Dimension(30, 35));
        fldEventMonth.setPreferredSize(new Dimension(50, 35));
        fldEventMonth.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fldEventMonthActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(fldEventMonth, gridBagConstraints);

        btnEventYearOk.setFont(THEMIS.fontButton);
        btnEventYearOk.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearOk, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.text")); // NOI18N
        btnEventYearOk.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearOk.toolTipText")); // NOI18N
        btnEventYearOk.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnEventYearOk.setMinimumSize(new Dimension(5, 30));
        btnEventYearOk.setPreferredSize(new Dimension(30, 30));
        btnEventYearOk.addActionListener(new ActionListener() {
            @Override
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
        btnEventYearClear.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEventYearClear, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.text")); // NOI18N
        btnEventYearClear.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnEventYearClear.toolTipText")); // NOI18N
        btnEventYearClear.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnEventYearClear.setMinimumSize(new Dimension(5, 30));
        btnEventYearClear.setPreferredSize(new Dimension(30, 30));
        btnEventYearClear.addActionListener(new ActionListener() {
            @Override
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
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jPanel4, gridBagConstraints);

        eventList.setFont(THEMIS.fontList);
        // populateEventList and onAction cast this model to DefaultListModel, so replacing it with
        // another model type would break them.
        eventList.setModel(new DefaultListModel<>());
        // Presses, not clicks, are handled, so a double press activates the event via
        // eventListMousePressed.
        eventList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                eventListMousePressed(evt);
            }
        });
        // Selection changes, including those caused by setSelectedIndex and by clearing the model,
        // update idxSelectedEvent and the buttons.
        eventList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                eventListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(eventList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        // Only the list gets weight, so it takes all extra space when the window grows.
        jPanel2.add(jScrollPane1, gridBagConstraints);

        // Add, activate and unlock share the row below the list.
        jPanel3.setLayout(new GridLayout(1, 3, 5, 0));

        btnAddEvent.setFont(THEMIS.fontButton);
        btnAddEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAddEvent.text")); // NOI18N
        btnAddEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnAddEvent.toolTipText")); // NOI18N
        btnAddEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnAddEvent.setMaximumSize(null);
        btnAddEvent.setMinimumSize(new Dimension(120, 35));
        btnAddEvent.setPreferredSize(new Dimension(120, 35));
        btnAddEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnAddEventActionPerformed(evt);
            }
        });
        jPanel3.add(btnAddEvent);

        btnSetAsCurrentEvent.setFont(THEMIS.fontButton);
        btnSetAsCurrentEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/activateEvent24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetAsCurrentEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnSetAsCurrentEvent.text")); // NOI18N
        btnSetAsCurrentEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnSetAsCurrentEvent.toolTipText")); // NOI18N
        btnSetAsCurrentEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnSetAsCurrentEvent.setMaximumSize(null);
        btnSetAsCurrentEvent.setMinimumSize(new Dimension(120, 35));
        btnSetAsCurrentEvent.setPreferredSize(new Dimension(120, 35));
        btnSetAsCurrentEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSetAsCurrentEventActionPerformed(evt);
            }
        });
        jPanel3.add(btnSetAsCurrentEvent);

        btnUnlockEvent.setFont(THEMIS.fontButton);
        btnUnlockEvent.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/unlock24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUnlockEvent, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnUnlockEvent.text")); // NOI18N
        btnUnlockEvent.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnUnlockEvent.toolTipText")); // NOI18N
        btnUnlockEvent.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnUnlockEvent.setMaximumSize(null);
        btnUnlockEvent.setMinimumSize(new Dimension(120, 35));
        btnUnlockEvent.setPreferredSize(new Dimension(120, 35));
        btnUnlockEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnUnlockEventActionPerformed(evt);
            }
        });
        jPanel3.add(btnUnlockEvent);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jPanel3, gridBagConstraints);

        jPanel5.setLayout(new GridBagLayout());

        fldUserAction.setFont(THEMIS.fontList);
        // The field model is installed here, so the changes updateActions makes to modelAction
        // show up in this combo box.
        fldUserAction.setModel(modelAction);
        fldUserAction.setMinimumSize(new Dimension(5, 26));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel5.add(fldUserAction, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/explorer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUserAction, NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(NbBundle.getMessage(EventTopComponent.class, "EventTopComponent.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnUserAction.setMinimumSize(new Dimension(5, 30));
        btnUserAction.setPreferredSize(new Dimension(30, 30));
        btnUserAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel5.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jPanel5, gridBagConstraints);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Zero gaps on both axes let jPanel2 fill the component edge to edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The reload passes -1, so the row reselected is the index setEventAsCurrent stored.
     */
    private void btnSetAsCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetAsCurrentEventActionPerformed
        setEventAsCurrent();
        populateEventList();
    }//GEN-LAST:event_btnSetAsCurrentEventActionPerformed

    private void btnClearCurrentEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearCurrentEventActionPerformed
        // A negative current id means no event is active, and the user is told so instead.
        if (project.getCurrentEventId() < 0) {
            Dialogs.getInstance().showInfoDialog(bundle.getString("EventTopComponent.noEventActive.text")); // NOI18N
            return;
        }

        // Unlike lockEvent, clearing keeps the event unlocked and only reloads the list and resets
        // the label.
        ThemisActions.setCurrentEvent(null);
        populateEventList();
        fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
    }//GEN-LAST:event_btnClearCurrentEventActionPerformed

    private void btnLockEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLockEventActionPerformed
        lockEvent();
    }//GEN-LAST:event_btnLockEventActionPerformed

    private void eventListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_eventListValueChanged
        // Keeps the stored index in step with the list so reloads can restore it.
        idxSelectedEvent = eventList.getSelectedIndex();
        updateActions();
    }//GEN-LAST:event_eventListValueChanged

    private void btnAddEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddEventActionPerformed
        // Only the viewer check applies here; the open-project check follows inline.
        if(ThemisLicense.isActionDeniedForViewer(app)) return;

        if(project.isOpen()) {
            EventPanel event = new EventPanel();
            // The panel creates the event itself; the label is then re-read from the project's
            // current event.
            event.createEvent();
            if(project.getCurrentEvent()!=null) {
                fldCurrentEvent.setText(project.getCurrentEvent().getTitle());
            } else {
                fldCurrentEvent.setText(bundle.getString("EventTopComponent.noEventSelected.text")); // NOI18N
            }
        }
    }//GEN-LAST:event_btnAddEventActionPerformed

    private void btnEditEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditEventActionPerformed
        editEvent();
    }//GEN-LAST:event_btnEditEventActionPerformed

    private void eventListMousePressed(MouseEvent evt) {//GEN-FIRST:event_eventListMousePressed
        // An empty list ignores presses; a double press activates the event unless the license is
        // below the special-application level.
        if(eventList.getModel().getSize()>0) {
            int count = handleClickEventOnList(eventList, evt);
            if(count==2 && !ThemisLicense.isLessThanSpecialApplication(app)) {
                setEventAsCurrent();
                populateEventList();
            }
        }
    }//GEN-LAST:event_eventListMousePressed

    private void btnEventYearClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearClearActionPerformed
        // Both fields are emptied, which the reload turns into -1 for year and month.
        fldEventYear.setText("");
        fldEventMonth.setText("");
        populateEventList();
    }//GEN-LAST:event_btnEventYearClearActionPerformed

    /**
     * The apply button and Enter in either field all run the same reload.
     */
    private void btnEventYearOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventYearOkActionPerformed
        populateEventList();
    }//GEN-LAST:event_btnEventYearOkActionPerformed

    private void fldEventYearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventYearActionPerformed
        populateEventList();
    }//GEN-LAST:event_fldEventYearActionPerformed

    private void btnUnlockEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUnlockEventActionPerformed
        unlockEvent();
    }//GEN-LAST:event_btnUnlockEventActionPerformed

    private void btnUserActionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUserActionActionPerformed
        // Runs whatever entry is chosen in the combo box; an empty box selects nothing and does
        // nothing.
        ThemisUserAction action = (ThemisUserAction)fldUserAction.getSelectedItem();
        if(action!=null) action.execute();
    }//GEN-LAST:event_btnUserActionActionPerformed

    private void fldEventMonthActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEventMonthActionPerformed
        populateEventList();
    }//GEN-LAST:event_fldEventMonthActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAddEvent;
    private JButton btnClearCurrentEvent;
    private JButton btnEditEvent;
    private JButton btnEventYearClear;
    private JButton btnEventYearOk;
    private JButton btnLockEvent;
    private JButton btnSetAsCurrentEvent;
    private JButton btnUnlockEvent;
    private JButton btnUserAction;
    /**
     * Holds CmsElementSummary objects; every getSelectedValue result in this class and every
     * renderer value is cast to that type.
     */
    private JList eventList;
    private JTextField fldCurrentEvent;
    private JTextField fldEventMonth;
    private JTextField fldEventYear;
    private JComboBox<ThemisUserAction> fldUserAction;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JLabel lblCurrentEventTop;
    private JLabel lblEvents;
    private JLabel lblEvents1;
    // End of variables declaration//GEN-END:variables
    @Override
    public void componentOpened() {
        // Opening loads the list and asks the Assistant to refresh its step for this event view.
        populateEventList();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_REFRESH_STEP.setReference(ViewHelper.TC.EVENT));
    }

    @Override
    public void componentClosed() {
    }

    @Override
    public void componentHidden() {
        // Hiding removes the Assistant's hint, and showing the component again refreshes it.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_HIDE_STEP);
    }

    @Override
    public void componentShowing() {
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_REFRESH_STEP.setReference(ViewHelper.TC.EVENT));
    }

    void writeProperties(Properties p) {
        // Only a version entry is persisted; no list or filter state is written.
        p.setProperty("version", "1.0"); // NOI18N
    }

    void readProperties(Properties p) {
        String version = p.getProperty("version"); // NOI18N
    }

    
    /**
     * Colours rows: events in lockedIds are red, which wins over everything else; the project's
     * current event is blue on light gray; all others black. The colours are set whatever
     * isSelected says, so they override the superclass's selection foreground.
     */
    private class EventListRenderer extends SimpleTextRenderer {
        public EventListRenderer() {
        }

        /**
         * The border value is passed unchanged to SimpleTextRenderer.
         */
        public EventListRenderer(int border) {
            super(border);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The cast relies on the list holding only CmsElementSummary objects, as
            // populateEventList ensures.
            CmsElementSummary ele = (CmsElementSummary) value;
            if(lockedIds.contains(ele.getId())) {
                lbl.setForeground(Color.red);
            } else {
                
                // The current id is read from the project on every paint, so a change of current
                // event shows after the next repaint.
                if(app.getProject().getCurrentEventId()==ele.getId()) {
                    lbl.setForeground(Color.BLUE);
                    lbl.setBackground(Color.LIGHT_GRAY);
                } else {
                    lbl.setForeground(Color.black);
                }
            }
            return lbl;
        }
    }

}
