/*
 * Shows one observation at a time from the application's filtered observation list, and lets the
 * user step through it, edit the attribute fields, mark items controlled or done, and create
 * follow-up observations. Broadcast ThemisActions arrive in onAction, which refreshes
 * filterObservationIds and then calls populate, loadObservation or clear. loadObservation computes
 * the neighbour ids through updatePreviousNext and rebuilds every widget from the observation and
 * its location. Before the view leaves or edits an observation, updateObservation writes the
 * editor values in attributeMap back into it and saves them if they changed. Selection actions
 * this window broadcasts are tagged from(this), so its own listener ignores them.
 */
package at.grid.themis.observation;

import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.openide.windows.TopComponent;

/**
 * Top component for showing the currently selected Observation
 *
 */
@TopComponent.Description(persistenceType = TopComponent.PERSISTENCE_ALWAYS,
        preferredID = "ObservationControlTopComponent")
public final class ObservationControlTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Step codes for loadNextObservation. Its switch has no default, so any other value saves the
     * current observation and moves nowhere.
     */
    static final int PREVIOUS = 1, NEXT = 2;
    /**
     * The application singleton and its project and settings, read once when the component is
     * built.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Read by allowSetDone; stays false until a PROJECT_OPENED or SETTINGS_CHANGED action refreshes
     * it from the application.
     */
    boolean userAdministrator = false;
    /**
     * Ordered ids that the application filter currently passes. Their order drives the
     * previous/next wrap-around and the "n von m" counter. Every onAction case except
     * LICENSE_CHANGED reads the list again.
     */
    ArrayList<Long> filterObservationIds = new ArrayList<>();
    /**
     * Neighbour ids of the shown observation in filterObservationIds; -1 means there is none.
     * loadNextObservation moves only to an id above zero.
     */
    long previousObservationId = -1, nextObservationId = -1;
    /**
     * The shown observation and its location. clear() sets both to null, and location is also null
     * when the observation has no location relation. The button handlers test these before they
     * act.
     */
    CmsObservation observation = null;
    CmsLocation location = null;
    /**
     * Maps an attribute id to the editor component that loadObservation built for it in panelMain.
     * updateObservation hands it to THEMIS.applyAttribute to copy the edited values back. It is
     * emptied and refilled on each load, so it always matches the panel.
     */
    HashMap<String, JComponent> attributeMap = new HashMap<>();
    /**
     * Read by clear(). The other texts from this same bundle path are looked up with getBundle
     * where they are used.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/observation/Bundle");

    /**
     * initComponents must run before anything else here, because each later step touches the
     * generated widgets. Registering with ThemisActionProvider is what makes onAction receive
     * broadcasts. No observation is loaded here; the view stays empty until an action such as
     * PROJECT_OPENED calls populate.
     */
    public ObservationControlTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();

        setName(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("CTL_ObservationControlTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("HINT_ObservationControlTopComponent"));
        // This client property tells the NetBeans window system to offer no close operation for
        // this window.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);

        ThemisActionProvider.getInstance().register(this);

        // A JLabel is not opaque by default, so without this the type colours set in
        // loadObservation and clear() would not be painted.
        lblType.setOpaque(true);
        panelHistories.setVisible(false);
        // Applies the license and permission state to the edit buttons before any observation is
        // shown.
        setComponentVisibility();

        new DragScrollHandler(fldObservation);

        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {
        // ignore actions triggered by myself
        if (action.getSource() == this) {
            // loadObservation tags the LOCATION_SELECTED and OBSERVATION_SELECTED actions it sends
            // with from(this). This return stops those actions from coming back here and starting
            // another load.
            return;
        }

        switch (action.getAction()) {

            // PROJECT_OPENED and SETTINGS_CHANGED have no break and fall through on purpose.
            // PROJECT_OPENED also refreshes the administrator flag, and all three paths end in a
            // filter refresh and populate().
            case ThemisAction.PROJECT_OPENED_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
            case ThemisAction.SETTINGS_CHANGED_ID:
                userAdministrator = app.isUserAdministrator();
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
            case ThemisAction.PROJECT_CLOSED_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                populate();
                break;
            // A deleted location drops the current observation only if the refreshed filter no
            // longer lists it; otherwise the view stays as it is.
            case ThemisAction.LOCATION_DELETED_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                if (observation != null && !filterObservationIds.contains(observation.getId())) {
                    clear();
                }
                break;
            case ThemisAction.LOCATION_SELECTED_ID:
            case ThemisAction.LOCATION_SELECTED_IN_LIST_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                // Any pending edits of the current observation are saved and announced first, so
                // switching to another location does not lose them.
                updateObservation(true, true);
                ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
                if (!ids.isEmpty()) {
                    // Takes the first observation linked through the "locationobservation"
                    // relation to any selected location. For example, selected locations [4, 9]
                    // yielding [31, 32] load 31. An empty selection or no related observation
                    // clears the view.
                    ArrayList<Long> obsIds = project.getDatastorage().getRelationIds(ids, "locationobservation", true);
                    if (!obsIds.isEmpty()) {
                        loadObservation(obsIds.get(0), false);
                    } else {
                        clear();
                    }
                } else {
                    clear();
                }
                break;
            case ThemisAction.OBSERVATION_DELETED_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                // The action's reference is cast to a list of deleted ids. A null reference, or a
                // list without the current id, leaves the view unchanged.
                ArrayList<Long> deletedObservations = (ArrayList<Long>) action.getReference();
                if (deletedObservations != null) {
                    if (observation != null) {
                        if (deletedObservations.contains(observation.getId())) {
                            clear();
                        }
                    }
                }
                break;
            // Action id 609 reloads the current observation from storage at its place in the list,
            // with no selection broadcast (trigger false).
            case 609:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                if (observation != null && action.getSource() != this) {
                    loadObservation(observation.getId(), false);
                }
                break;
            // A license change only re-evaluates which edit buttons are enabled; nothing is
            // reloaded.
            case ThemisAction.LICENSE_CHANGED_ID:
                setComponentVisibility();
                break;
            // Action id 1001 works like populate, except that pending edits are saved and
            // announced before the first selected observation is loaded.
            case 1001:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                updateObservation(true, true);
                ids = project.getSelectionManager().getSelectedObservationIds();
                if (ids.size() == 0) {
                    clear();
                } else {
                    loadObservation(ids.get(0), false);
                }
                break;
            case ThemisAction.FILTER_CHANGED_ID:
                filterObservationIds = app.getFilter().getFilteredObservationIds();
                // Recomputes the neighbour ids against the new list, so that Next and Previous
                // step within the newly filtered set.
                updatePreviousNext();
                if (observation != null && !filterObservationIds.contains(observation.getId())) {
                }
            default:
        }
    }

    /**
     * handle updating the next / previous observation ids when observation or
     * filter changes
     */
    private void updatePreviousNext() {
        // With no current observation there is nothing to step from, so both neighbours become -1.
        if (observation != null) {
            updatePreviousNext(observation.getId());
        } else {
            nextObservationId = -1;
            previousObservationId = -1;
        }
    }

    /**
     * Recomputes both neighbours of obsId in filterObservationIds, wrapping around at the ends.
     * For the list [5, 8, 12] and obsId 12 (index 2), next wraps to index 0 (5) and previous is
     * index 1 (8); obsId 5 gets previous 12. In a one-element list [7], 7 is its own neighbour in
     * both directions. A negative obsId resets both to -1.
     */
    private void updatePreviousNext(long obsId) {
        if (obsId >= 0) {
            if (nextObservationId == obsId) {
                nextObservationId = -1;
            }
            if (previousObservationId == obsId) {
                previousObservationId = -1;
            }
            int idx = filterObservationIds.indexOf(obsId);
            if (idx >= 0) {
                int idxnext = idx == filterObservationIds.size() - 1 ? 0 : idx + 1;
                nextObservationId = filterObservationIds.get(idxnext);
                int idxprevious = idx == 0 ? filterObservationIds.size() - 1 : idx - 1;
                previousObservationId = filterObservationIds.get(idxprevious);
            } else {
                // Runs when obsId is not in the filter. A stored neighbour is kept only if it is
                // still listed; otherwise it becomes the first listed id, or -1 for an empty list.
                // For example, list [5, 8] with previous 8 and next 3 gives previous 8 and next 5.
                if (filterObservationIds.indexOf(nextObservationId) < 0) {
                    nextObservationId = filterObservationIds.isEmpty() ? -1 : filterObservationIds.get(0);
                }
                if (filterObservationIds.indexOf(previousObservationId) < 0) {
                    previousObservationId = filterObservationIds.isEmpty() ? -1 : filterObservationIds.get(0);
                }
            }
        } else {
            nextObservationId = -1;
            previousObservationId = -1;
        }
    }

    /**
     * loads the first selected observation or clears the view if none is
     * selected
     */
    private void populate() {
        // If several observations are selected, only the first is shown.
        ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
        if (ids.size() == 0) {
            clear();
        } else {
            loadObservation(ids.get(0), false);
        }
    }

    /**
     * clears all data and disables all functionality
     */
    private void clear() {
        // Disables every action button, next and previous included, and empties both panels.
        // Setting observation and location to null at the end is what the button handlers test
        // for, so they do nothing until the next load.
        fldMangel.removeAllItems();
        fldObservation.setText("");
        panelMangel.setVisible(false);
        fldMangel.setEnabled(false);
        fldLocation.setText(bundle.getString("ObservationControlTopComponent.noObservationSelected"));
        fldObservationTitle.setText("");
        lblType.setText("-");
        lblCount.setText("");
        lblStatus.setText("");
        lblDuedate.setText("");
        panelDuedate.setBackground(THEMIS.white);
        panelStatus.setBackground(THEMIS.white);
        lblType.setBackground(THEMIS.gray);
        btnDone.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);
        btnChecked.setEnabled(false);
        btnNewMangel.setEnabled(false);
        btnEdit.setEnabled(false);
        clearPanelMain();
        panelAttributes.removeAll();
        panelAttributes.revalidate();
        panelAttributes.repaint();
        observation = null;
        location = null;
    }

    private void clearPanelMain() {
        // After removeAll, Swing needs revalidate to lay the panel out again and repaint to clear
        // the old pixels; without them the removed editors would stay visible.
        panelMain.removeAll();
        panelMain.revalidate();
        panelMain.repaint();
    }

    /**
     * returns true if the Done flag is editable
     */
    private boolean allowSetDone() {
        // An administrator may always toggle done. Other users may do so only while the settings'
        // "done" observation attribute is not write-protected.
        return userAdministrator || !app.getSettings().getObservationAttribute("done").isWriteprotected();
    }

    /**
     * enable / disable functionality depending on user and settings
     */
    private void setComponentVisibility() {
        // A license below the special-application level disables all four edit buttons, and
        // btnDone also needs allowSetDone. btnNext and btnPrev are left to loadObservation and
        // clear().
        boolean insufficientLicense = ThemisLicense.isLessThanSpecialApplication(app);
        btnChecked.setEnabled(!insufficientLicense);
        btnDone.setEnabled(!insufficientLicense && allowSetDone());
        btnEdit.setEnabled(!insufficientLicense);
        btnNewMangel.setEnabled(!insufficientLicense);
    }

    /**
     * Copies the editor values in attributeMap into the current observation and detects a change
     * by comparing its MD5 before and after THEMIS.applyAttribute. With dosave, a changed
     * observation is saved; with trigger as well, OBSERVATION_SAVED is broadcast unless the
     * settings filter by the selected location. Returns false when there is no observation or
     * nothing changed. With dosave false, a true result means the changes are only in the object,
     * not yet saved.
     */
    private boolean updateObservation(boolean trigger, boolean dosave) {
        if (observation == null) {
            return false;
        }
        String md5 = observation.getMD5();
        THEMIS.applyAttribute(attributeMap, observation);
        boolean nochange = md5.equals(observation.getMD5());
        if (!nochange) {
            if (dosave) {
                observation.save();
                if (trigger) {
                    if (!settings.getDoFilterSelectedLocation()) {
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()), true);
                    }
                }
            }
        }
        return !nochange;
    }

    /**
     * Shows obsId. It recomputes the neighbours, fetches the element, builds the HTML summary and
     * the editable attribute rows, sets the type, status, due-date and follow-up widgets, and with
     * trigger pushes the selection to the selection manager and broadcasts it.
     */
    private void loadObservation(long obsId, boolean trigger) {
        updatePreviousNext(obsId);
        // obsIdx is the 1-based position shown by the counter; 0 means obsId is not in the filter
        // list. In that case the next filtered observation is loaded instead, which is the first
        // listed one if the old next id is gone. With an empty list, next is -1 and nothing is
        // loaded.
        int obsIdx = filterObservationIds.indexOf(obsId) + 1;
        if (obsIdx == 0) {
            loadNextObservation(trigger, false, NEXT);
            return;
        }

        // For the same id, the existing object is refreshed from storage; any other id is loaded
        // as a new element for the project user.
        if (observation != null && observation.getId() == obsId) {
            observation.reload();
        } else {
            observation = (CmsObservation) project.loadElement(obsId, project.getUser());
        }
        // Done defects and tasks show green when controlled in the current event and white
        // otherwise. Every other case shows green or light red, so light red marks an open item
        // that has not been controlled yet.
        boolean isControlled = observation.isControlledInCurrentEvent();
        String controlInfo = isControlled ? "kontrolliert" : "nicht kontrolliert";
        if (observation.isDone() && (observation.isOfType(CmsObservation.TYPE_DEFECT) || observation.isOfType(CmsObservation.TYPE_TASK))) {
            panelStatus.setBackground(isControlled ? THEMIS.green : THEMIS.white);
        } else {
            panelStatus.setBackground(isControlled ? THEMIS.green : THEMIS.lightred);
        }
        // For example, an id at index 2 of a 5-element list gives obsIdx 3, so the label reads "3
        // von 5".
        lblCount.setText(obsIdx + " von " + filterObservationIds.size());
        btnDone.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrev.setEnabled(true);
        btnChecked.setEnabled(true);
        btnNewMangel.setEnabled(true);
        btnEdit.setEnabled(true);
        StringBuilder infotext = new StringBuilder();
        infotext.append("<html>");
        infotext.append("<body style=\"font-family: " + THEMIS.fontLabel.getFamily() + "\">");
        ArrayList<ThemisAttribute> textAtts = new ArrayList<ThemisAttribute>();
        // The summary lists used attributes that are not edited as checklist fields. It leaves out
        // title and type, which the header shows, and repeat and repeatunit.
        for (ThemisAttribute att : settings.getObservationAttributes()) {
            if (att.isUsed()
                    && !att.isChecklistedit()
                    && !"title".equals(att.getId())
                    && !"type".equals(att.getId())
                    && !"repeatunit".equals(att.getId())
                    && !"repeat".equals(att.getId())) {
                textAtts.add(att);
            }
        }
        String obsString = ThemisUtil.toString(observation, "", "\n", false, textAtts, true);
        infotext.append(obsString);
        infotext.append("</body></html>");

        fldObservation.setText(infotext.toString());
        // Moving the caret to the start keeps the scroll pane at the top of the new text instead
        // of where the old text was scrolled.
        fldObservation.setCaretPosition(0);

        // When the project has no current event (id below zero), every editor built below is
        // disabled, so the fields can only be read.
        boolean hasCurrentEvent = project.getCurrentEventId() >= 0;
        int panelRow = 0;
        int inset = 2;

        // Panel and map are emptied together, so that applyAttribute never reads components from
        // the previously shown observation.
        clearPanelMain();
        attributeMap.clear();

        for (ThemisAttribute att : settings.getObservationAttributes()) {
            // First pass: built-in attributes (neither user-defined nor virtual) that are
            // checklist-editable and shown for this observation's type, in the order of
            // getObservationAttributes. The row advances only when a component is actually
            // created.
            if (att.isUsed() && !att.isUserdefined() && !att.isVirtual() && att.isChecklistedit() && att.doShow(observation.getKeyAttribute("type").getId())) {
                JComponent comp = THEMIS.addAttributeToPanel(inset, panelRow, att, observation, panelMain);
                if (comp != null) {
                    if (!hasCurrentEvent) {
                        comp.setEnabled(false);
                    }
                    attributeMap.put(att.getId(), comp);
                    panelRow++;
                }
            }
        }
        // Second pass over the used attributes. A code already put in by the first loop is
        // skipped here.
        for (ThemisAttribute att : settings.getObservationAttributesUsed()) {
            // This pass has no user-defined or virtual test, so those used checklist attributes
            // are added here, below the built-in ones.
            if (att.isUsed() && att.isChecklistedit() && !attributeMap.containsKey(att.getId()) && att.doShow(observation.getKeyAttribute("type").getId())) {
                JComponent comp = THEMIS.addAttributeToPanel(inset, panelRow, att, observation, panelMain);
                if (comp != null) {
                    if (!hasCurrentEvent) {
                        comp.setEnabled(false);
                    }
                    attributeMap.put(att.getId(), comp);
                    panelRow++;
                }
            }
        }

        // The summary pane goes into the row after the last editor; for example, three editors in
        // rows 0 to 2 put it in row 3. weighty 1 gives it the remaining height and HORIZONTAL fill
        // gives it the full width.
        GridBagConstraints gridBagConstraintsPanel = new java.awt.GridBagConstraints();
        gridBagConstraintsPanel.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraintsPanel.insets = new java.awt.Insets(inset, inset, inset, inset);
        gridBagConstraintsPanel.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsPanel.weightx = 1;
        gridBagConstraintsPanel.weighty = 1;
        gridBagConstraintsPanel.gridx = 0;
        gridBagConstraintsPanel.gridy = panelRow;
        panelMain.add(fldObservationScroll, gridBagConstraintsPanel);
        panelRow++;

        int observationType = (int) observation.getKeyAttribute("type").getId();
        // The done button is shown only while the settings use the "done" observation attribute;
        // the switch below decides whether it is enabled.
        btnDone.setVisible(settings.getObservationAttribute("done").isUsed());
        // The four types show the terms TypMangel, TypKontrolle, TypInformation and TypAufgabe. Any
        // other type id matches no case and leaves the type label, status text and panelMangel as
        // the previous load or clear() left them.
        switch (observationType) {
            // Defect and task handle done the same way: a set done flag swaps in the other icon
            // and disables the button, while an unset flag shows the confirm icon and the
            // StatusErledigt text and enables the button subject to allowSetDone.
            case CmsObservation.TYPE_DEFECT:
                panelMangel.setVisible(false);
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                btnDone.setEnabled(allowSetDone());
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypMangel));
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet()
                        ? ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationControlTopComponent.Done.text")
                        : ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationControlTopComponent.Undone.text")));
                lblType.setBackground(THEMIS.COLOR_DEFECT);
                if (observation.getBooleanAttribute("done").isSet()) {
                    btnDone.setIcon(
                            new ImageIcon(
                                    getClass().getResource("/at/grid/themis/observation/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(
                            new ImageIcon(
                                    getClass().getResource("/at/grid/themis/observation/media/confirm24.gif")));
                    btnDone.setEnabled(allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;
            // Only checks show panelMangel, which holds the follow-up chooser, and checks never
            // enable the done button.
            case CmsObservation.TYPE_CHECK:
                panelMangel.setVisible(true);
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                btnDone.setEnabled(false);
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_CHECK);
                break;
            case CmsObservation.TYPE_INFO:
                panelMangel.setVisible(false);
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                btnDone.setEnabled(false);
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypInformation));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_INFO);
                break;
            case CmsObservation.TYPE_TASK:
                panelMangel.setVisible(false);
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                btnDone.setEnabled(allowSetDone());
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe));
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet()
                        ? ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationControlTopComponent.Done.text")
                        : ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationControlTopComponent.Undone.text")));
                lblType.setBackground(THEMIS.COLOR_TASK);
                if (observation.getBooleanAttribute("done").isSet()) {
                    btnDone.setIcon(
                            new ImageIcon(
                                    getClass().getResource("/at/grid/themis/observation/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(
                            new ImageIcon(
                                    getClass().getResource("/at/grid/themis/observation/media/confirm24.gif")));
                    btnDone.setEnabled(allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;
        }
        lblType.setOpaque(true);

        ((DefaultComboBoxModel) fldMangel.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldMangel.getModel()).addElement("-");
        // For a check a second string entry is added; any string other than "-" makes btnNewMangel
        // copy the current observation.
        if (observation.getKeyAttribute("type").getId() == CmsObservation.TYPE_CHECK) {
            ((DefaultComboBoxModel) fldMangel.getModel()).addElement(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationControlTopComponent.DefectFromInspection.text"));
        }

        // Only a location id above zero is loaded. For example, if getFullNumber returns "2.1" and
        // the observation number is 4, the title starts with "2.1.4".
        long locationid = observation.getRelationAttribute("location").getFirstElementId();
        if (locationid > 0) {
            location = (CmsLocation) project.loadElement(locationid, project.getUser());
            fldLocation.setText(location.getFullNumber() + "  " + location.getAttributeValue("title"));
            fldObservationTitle.setText(location.getFullNumber() + "." + observation.getAttributeValue("number") + "  " + observation.getAttributeValue("title"));
            // add the non-check observation templates of the location's template
            long templateId = location.getLongAttribute("templateid").getLong();
            long groupId = location.getRelationAttribute("locationgroup").getFirstElementId();
            if (templateId > 0) {
                // The templates are looked up by both the location's group and its template id.
                // Each chosen record is wrapped as a CmsBasicElement, which
                // btnNewMangelActionPerformed tells apart from the String entries.
                List<DataRecord> observationTemplates = project.getTemplateManager().getObservationTemplates(groupId, templateId);
                for (DataRecord rec : observationTemplates) {
                    if (rec.getLong("type") != 2L) {
                        ((DefaultComboBoxModel) fldMangel.getModel()).addElement(new CmsBasicElement(rec));
                    }
                }
            }
        } else {
            // With location null, the btnNewMangel, btnEdit and btnEditLoc handlers do nothing,
            // because each of them requires a location.
            location = null;
            fldLocation.setText("-");
            fldObservationTitle.setText("");
        }

        Date duedate = observation.getDateAttribute("duedate").getDate();
        if (duedate != null) {
            String datetext = Util.formatDate(duedate, Util.DATE_READ, app.getTimeZone());
            String[] reminder = app.getAppointmentInfo();
            // Both parts of the appointment info are parsed as ints and applied to the current
            // date to get the reminder date; a non-numeric part throws NumberFormatException.
            Date reminderDate = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(reminder[1]), Integer.parseInt(reminder[0]));
            // Due-date colour, assuming a reminder date 14 days ahead: a done defect or task is
            // white. Due in 30 days is after the reminder date, so white with the nichtfaellig
            // text. Due in 5 days is before the reminder date but after now, so yellow. Due
            // yesterday, or exactly on the reminder date, is red.
            if (observation.isDone() && (observation.isOfType(CmsObservation.TYPE_DEFECT) || observation.isOfType(CmsObservation.TYPE_TASK))) {
                panelDuedate.setBackground(THEMIS.white);
            } else if (duedate.after(reminderDate)) {
                panelDuedate.setBackground(THEMIS.white);
                datetext += " (" + project.getResourceText("ObservationControlTopComponent.duedate.nichtfaellig", app.getLocale()) + ")";
            } else if (duedate.before(reminderDate) && duedate.after(new Date())) {
                panelDuedate.setBackground(THEMIS.yellow);
                datetext += " (" + project.getResourceText("ObservationControlTopComponente.duedate.faellig", app.getLocale()) + ")";
            } else {
                panelDuedate.setBackground(THEMIS.red);
                datetext += " (" + project.getResourceText("ObservationControlTopComponente.duedate.ueberfaellig", app.getLocale()) + ")";
            }
            lblDuedate.setText(datetext);
        } else {
            lblDuedate.setText(project.getResourceText("ObservationControlTopComponent.duedate.noduedate", app.getLocale()));
            panelDuedate.setBackground(THEMIS.white);
        }

        if (trigger) {
            // signal
            long locid = observation.getLocationId();
            ArrayList<Long> selLocIds = project.getSelectionManager().getSelectedLocationIds();
            // The Long from the list is unboxed, so this compares id values. A selection of
            // several locations, such as [4, 9], or a different single one, such as [9] for locid
            // 4, re-selects the observation's own location.
            if (selLocIds.size() != 1 || selLocIds.get(0) != locid) {
                // Location wurde geändert
                project.getSelectionManager().setSelectedLocation(locid, false, this);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED.setId(locid).from(this), true);
            }
            // Both broadcasts carry from(this) and pass this as the selection source, so other
            // windows follow the selection while onAction here skips it.
            project.getSelectionManager().setSelectedObservation(observation.getId(), false, this);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SELECTED.setId(observation.getId()).from(this), true);
        }
    }

    /**
     * handle switching to next observation, possibly save current observation
     */
    private boolean loadNextObservation(boolean trigger, boolean forcesave, int step) {
        // Saves pending edits of the current observation; with forcesave it saves even when
        // nothing changed. It then loads the neighbour chosen by step and returns whether a save
        // happened. Neighbour ids of zero or below leave the view as it is.
        boolean saved = updateObservation(trigger, true);
        if (!saved && forcesave) {
            observation.save();
            saved = true;

            if (trigger) {
                if (!settings.getDoFilterSelectedLocation()) {
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));
                }
            }
        }
        switch (step) {
            case PREVIOUS:
                if (previousObservationId > 0) {
                    loadObservation(previousObservationId, trigger);
                }
                break;
            case NEXT:
                if (nextObservationId > 0) {
                    loadObservation(nextObservationId, trigger);
                }
                break;
        }

        return saved;
    }

    private void nextObservation() {
        // Navigation uses trigger true, so stepping also moves the application's selected location
        // and observation.
        loadNextObservation(true, false, NEXT);
    }

    private void prevObservation() {
        loadNextObservation(true, false, PREVIOUS);
    }

    public void buttonAction() {

    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version marker is stored in the NetBeans window persistence; no observation state
        // survives a restart.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelAttributesScroll = new javax.swing.JScrollPane();
        panelAttributes = new javax.swing.JPanel();
        fldObservationScroll = new at.grid.ontology.swing.ui.PDControlScrollPane();
        fldObservation = new javax.swing.JEditorPane();
        panelMangel = new javax.swing.JPanel();
        fldMangel = new javax.swing.JComboBox<String>();
        btnNewMangel = new javax.swing.JButton();
        panelStatus = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnPrev = new javax.swing.JButton();
        btnChecked = new javax.swing.JButton();
        btnNext = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnEditLoc = new javax.swing.JButton();
        btnDone = new javax.swing.JButton();
        panelDuedate = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        lblDuedate = new javax.swing.JLabel();
        panelTop = new javax.swing.JPanel();
        lblType = new javax.swing.JLabel();
        fldLocation = new javax.swing.JTextField();
        fldObservationTitle = new javax.swing.JTextField();
        lblCount = new javax.swing.JLabel();
        panelHistories = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        fldHistories = new javax.swing.JComboBox<String>();
        jButton2 = new javax.swing.JButton();
        panelMainScroll = new javax.swing.JScrollPane();
        panelMain = new javax.swing.JPanel();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0));

        panelAttributesScroll.setBorder(null);
        panelAttributesScroll.setMaximumSize(new java.awt.Dimension(32767, 300));
        panelAttributesScroll.setMinimumSize(new java.awt.Dimension(23, 1));

        // panelAttributes is one of the containers that clear() empties.
        panelAttributes.setLayout(new java.awt.GridBagLayout());
        panelAttributesScroll.setViewportView(panelAttributes);

        fldObservationScroll.setMinimumSize(new java.awt.Dimension(100, 100));
        fldObservationScroll.setPreferredSize(new java.awt.Dimension(200, 300));
        fldObservationScroll.setRequestFocusEnabled(false);

        // A read-only HTML pane; loadObservation replaces its whole text with an html and body
        // document for each observation.
        fldObservation.setEditable(false);
        fldObservation.setContentType("text/html"); // NOI18N
        fldObservation.setFont(THEMIS.fontTextfield);
        fldObservationScroll.setViewportView(fldObservation);

        setPreferredSize(new java.awt.Dimension(460, 592));

        panelMangel.setLayout(new java.awt.GridBagLayout());

        fldMangel.setFont(THEMIS.fontList);
        fldMangel.setMinimumSize(new java.awt.Dimension(5, 26));
        fldMangel.setPreferredSize(new java.awt.Dimension(195, 38));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // weightx 1 lets the follow-up combo box take the spare width, while btnNewMangel keeps
        // its padded size to the right of it.
        panelMangel.add(fldMangel, gridBagConstraints);

        btnNewMangel.setFont(THEMIS.fontButton);
        btnNewMangel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNewMangel, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnNewMangel.text")); // NOI18N
        btnNewMangel.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnNewMangel.toolTipText")); // NOI18N
        btnNewMangel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNewMangel.setMinimumSize(new java.awt.Dimension(50, 30));
        btnNewMangel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewMangelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelMangel.add(btnNewMangel, gridBagConstraints);

        panelStatus.setBackground(new java.awt.Color(255, 255, 255));
        panelStatus.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelStatus.setPreferredSize(new java.awt.Dimension(159, 30));

        lblStatus.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblStatus, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.lblStatus.text")); // NOI18N
        lblStatus.setMinimumSize(new java.awt.Dimension(5, 16));
        lblStatus.setPreferredSize(new java.awt.Dimension(18, 30));

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.jLabel1.text")); // NOI18N
        jLabel1.setPreferredSize(new java.awt.Dimension(36, 30));

        javax.swing.GroupLayout panelStatusLayout = new javax.swing.GroupLayout(panelStatus);
        panelStatus.setLayout(panelStatusLayout);
        // The caption label is fixed at 120 pixels and the value label takes the rest of the
        // width; panelDuedate below uses the same arrangement.
        panelStatusLayout.setHorizontalGroup(
            panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelStatusLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelStatusLayout.setVerticalGroup(
            panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelStatusLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Six buttons fill this 2 x 3 grid in the order they are added: Prev, Checked and Next in
        // the first row, Edit, EditLoc and Done in the second.
        panelButtons.setLayout(new java.awt.GridLayout(2, 3, 10, 5));

        btnPrev.setFont(THEMIS.fontButton);
        btnPrev.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/nextLeft24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPrev, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnPrev.text")); // NOI18N
        btnPrev.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnPrev.toolTipText")); // NOI18N
        btnPrev.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnPrev.setMinimumSize(new java.awt.Dimension(5, 30));
        btnPrev.setPreferredSize(new java.awt.Dimension(195, 40));
        btnPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevActionPerformed(evt);
            }
        });
        panelButtons.add(btnPrev);

        btnChecked.setFont(THEMIS.fontButton);
        btnChecked.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/controlled32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChecked, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnChecked.text")); // NOI18N
        btnChecked.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnChecked.toolTipText")); // NOI18N
        btnChecked.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChecked.setMinimumSize(new java.awt.Dimension(3, 38));
        btnChecked.setPreferredSize(new java.awt.Dimension(128, 40));
        btnChecked.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCheckedActionPerformed(evt);
            }
        });
        panelButtons.add(btnChecked);

        btnNext.setFont(THEMIS.fontButton);
        btnNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/nextRight24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNext, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnNext.text")); // NOI18N
        btnNext.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnNext.toolTipText")); // NOI18N
        btnNext.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNext.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        btnNext.setMinimumSize(new java.awt.Dimension(5, 30));
        btnNext.setPreferredSize(new java.awt.Dimension(195, 40));
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        panelButtons.add(btnNext);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.setMinimumSize(new java.awt.Dimension(3, 30));
        btnEdit.setPreferredSize(new java.awt.Dimension(128, 40));
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        panelButtons.add(btnEdit);

        btnEditLoc.setFont(THEMIS.fontButton);
        btnEditLoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditLoc, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnEditLoc.text")); // NOI18N
        btnEditLoc.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnEditLoc.toolTipText")); // NOI18N
        btnEditLoc.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEditLoc.setMinimumSize(new java.awt.Dimension(3, 30));
        btnEditLoc.setPreferredSize(new java.awt.Dimension(128, 40));
        btnEditLoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditLocActionPerformed(evt);
            }
        });
        panelButtons.add(btnEditLoc);

        btnDone.setFont(THEMIS.fontButton);
        btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDone, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnDone.text")); // NOI18N
        btnDone.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.btnDone.toolTipText")); // NOI18N
        btnDone.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDone.setMinimumSize(new java.awt.Dimension(3, 30));
        btnDone.setPreferredSize(new java.awt.Dimension(128, 40));
        btnDone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDoneActionPerformed(evt);
            }
        });
        panelButtons.add(btnDone);

        panelDuedate.setBackground(new java.awt.Color(255, 255, 255));
        panelDuedate.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelDuedate.setPreferredSize(new java.awt.Dimension(159, 30));

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(41, 30));

        lblDuedate.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDuedate, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.lblDuedate.text")); // NOI18N
        lblDuedate.setMinimumSize(new java.awt.Dimension(5, 16));
        lblDuedate.setPreferredSize(new java.awt.Dimension(18, 30));

        javax.swing.GroupLayout panelDuedateLayout = new javax.swing.GroupLayout(panelDuedate);
        panelDuedate.setLayout(panelDuedateLayout);
        panelDuedateLayout.setHorizontalGroup(
            panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDuedateLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblDuedate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelDuedateLayout.setVerticalGroup(
            panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDuedateLayout.createSequentialGroup()
                .addGroup(panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblDuedate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        panelTop.setLayout(new java.awt.GridBagLayout());

        lblType.setFont(THEMIS.fontLabelBigBold);
        lblType.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblType, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.lblType.text")); // NOI18N
        lblType.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        lblType.setMinimumSize(new java.awt.Dimension(5, 20));
        lblType.setPreferredSize(new java.awt.Dimension(35, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        // lblType spans the whole top row of panelTop; its background is the type colour that
        // loadObservation sets.
        panelTop.add(lblType, gridBagConstraints);

        fldLocation.setEditable(false);
        fldLocation.setFont(THEMIS.fontLabelBold);
        fldLocation.setText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.fldLocation.text")); // NOI18N
        fldLocation.setMinimumSize(new java.awt.Dimension(100, 25));
        fldLocation.setPreferredSize(new java.awt.Dimension(100, 25));
        fldLocation.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldLocation, gridBagConstraints);

        fldObservationTitle.setEditable(false);
        fldObservationTitle.setFont(THEMIS.fontLabelBold);
        fldObservationTitle.setText(org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.fldObservationTitle.text")); // NOI18N
        fldObservationTitle.setMinimumSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setPreferredSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldObservationTitle, gridBagConstraints);

        lblCount.setFont(THEMIS.fontLabel);
        lblCount.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        org.openide.awt.Mnemonics.setLocalizedText(lblCount, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.lblCount.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(lblCount, gridBagConstraints);

        panelHistories.setLayout(new java.awt.GridBagLayout());

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/nextLeft24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.jButton2.text")); // NOI18N
        jButton1.setMaximumSize(new java.awt.Dimension(50, 30));
        jButton1.setMinimumSize(new java.awt.Dimension(50, 30));
        jButton1.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(jButton1, gridBagConstraints);

        fldHistories.setFont(THEMIS.fontList);
        fldHistories.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        fldHistories.setMaximumSize(new java.awt.Dimension(32767, 30));
        fldHistories.setMinimumSize(new java.awt.Dimension(56, 30));
        fldHistories.setPreferredSize(new java.awt.Dimension(56, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 100.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(fldHistories, gridBagConstraints);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/nextRight24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton2, org.openide.util.NbBundle.getMessage(ObservationControlTopComponent.class, "ObservationControlTopComponent.jButton2.text")); // NOI18N
        jButton2.setMaximumSize(new java.awt.Dimension(50, 30));
        jButton2.setMinimumSize(new java.awt.Dimension(50, 30));
        jButton2.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(jButton2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // This row is hidden by the constructor, so it takes no space in panelTop.
        panelTop.add(panelHistories, gridBagConstraints);

        // One wheel notch or arrow click scrolls the attribute panel by 16 pixels instead of the
        // default single pixel.
        panelMainScroll.getVerticalScrollBar().setUnitIncrement(16);

        panelMain.setLayout(new java.awt.GridBagLayout());
        panelMainScroll.setViewportView(panelMain);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelDuedate, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .addComponent(panelStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .addComponent(panelButtons, javax.swing.GroupLayout.DEFAULT_SIZE, 669, Short.MAX_VALUE)
                    .addComponent(panelMangel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelTop, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelMainScroll))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(172, 172, 172)
                .addComponent(filler1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // From top to bottom: header, scrollable attribute panel (the only part that grows, from
        // 215 pixels upward), status, due date, buttons, filler, and the follow-up panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelTop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelMainScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelStatus, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDuedate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filler1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelMangel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        nextObservation();
    }//GEN-LAST:event_btnNextActionPerformed

    private void btnCheckedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCheckedActionPerformed
        // Needs a current observation and THEMIS.checkAndCreateEvent() to succeed. Editor values
        // are applied without saving before setControlled, and the search result is reset and read
        // again because the controlled state can change which observations pass the filter.
        if (observation != null && THEMIS.checkAndCreateEvent()) {
            updateObservation(false, false);
            observation.setControlled();
            app.getFilter().resetSearchResult();
            filterObservationIds = app.getFilter().getFilteredObservationIds();
            ThemisActionProvider.getInstance().invokeAction(
                    ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));
        }
    }//GEN-LAST:event_btnCheckedActionPerformed

    private void btnDoneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDoneActionPerformed
        // Viewer-level licenses stop here, before anything is changed.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (observation != null && THEMIS.checkAndCreateEvent()) {
            // Nothing is toggled when checkForCurrentEvent(false) and isEditFutureData() are both
            // true.
            if (project.checkForCurrentEvent(false) && project.isEditFutureData()) {
                return;
            }
        
            // Flips the done flag, then applies the editor values and saves the observation once.
            observation.setDone(!observation.getBooleanAttribute("done").isSet());
            updateObservation(false, false);

            observation.save();
            // Remembers the position before the filter is read again, then loads whatever
            // observation now sits there. For example, in [3, 7, 9] with 7 at index 1: if 7 drops
            // out, the list becomes [3, 9] and 9 is loaded; if it stays, 7 is reloaded. If the old
            // index is now past the end, nothing is loaded.
            int currentIndex = filterObservationIds.indexOf(observation.getId());
            app.getFilter().resetSearchResult();
            filterObservationIds = app.getFilter().getFilteredObservationIds();
            ThemisActionProvider.getInstance().invokeAction(
                    ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));
            if (currentIndex >= 0 && currentIndex < filterObservationIds.size()) {
                long selId = filterObservationIds.get(currentIndex);
                loadObservation(selId, true);
            }
        }
    }//GEN-LAST:event_btnDoneActionPerformed

    /**
     * fldMangel holds "-", for checks a second String, and template entries. The String entries
     * create a new observation from scratch or from a copy of the current one; a template entry
     * creates one from that template. In both branches the current observation is marked
     * controlled only if the dialog saved the new one.
     */
    private void btnNewMangelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewMangelActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        Object sel = fldMangel.getSelectedItem();
        if (sel instanceof String) {
            if (observation != null && location != null) {
                updateObservation(false, false);
                CmsObservation copy;
                // "-" creates an empty observation linked to the same location. Any other String
                // copies the current observation and prefixes its description and title with the
                // localized info.mangel-aus-kontrolle texts, followed by ": ".
                if ("-".equals((String) sel)) {
                    copy = (CmsObservation) project.createElement("observation");
                    copy.getRelationAttribute("location").add(
                            observation.getRelationAttribute("location").getFirstElement());
                } else {
                    copy = (CmsObservation) observation.copy();
                    copy.setAttributeValue("description",
                            project.getResourceText("info.mangel-aus-kontrolle.description", app.getLocale())
                            + ": " + copy.getAttributeValue("description"));
                    copy.setAttributeValue("title",
                            project.getResourceText("info.mangel-aus-kontrolle.title", app.getLocale())
                    + ": " + copy.getAttributeValue("title"));
                }
                // Each follow-up from this branch gets type key 1 and the location's next
                // observation number before the dialog opens.
                copy.getKeyAttribute("type").setValue(1L);
                copy.setNumber(location.getNextObservationNumber());
                new LocationObservationDialog().editObservation(location, copy);
                if (copy.isSaved()) {
                    observation.setControlled();
                }
            }
        } else if (sel != null) {
            // The combo entry carries only the template's id, so the full template element is
            // loaded to apply its values to the new observation.
            CmsObservationTemplate template = (CmsObservationTemplate) project.loadElement(((CmsBasicElement) sel).getId(), project.getUser());
            CmsObservation obs = (CmsObservation) project.createElement("observation");
            template.applyTo(obs);
            obs.setLocation(location);
            obs.setNumber(location.getNextObservationNumber());
            // The new observation takes over the first "plan" relation of the location.
            obs.getRelationAttribute("plan").add(
                location.getRelationAttribute("plan").getFirstElement());
            new LocationObservationDialog().editObservation(location, obs);
            if (obs.isSaved()) {
                observation.setControlled();
            }
        }
    }//GEN-LAST:event_btnNewMangelActionPerformed

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // Pending edits are saved and announced before the dialog opens, so the dialog starts from
        // stored data. The reload afterwards with trigger true shows the dialog's changes and
        // re-broadcasts the selection.
        if (observation != null && location != null && THEMIS.checkAndCreateEvent()) {
            updateObservation(true, true);
            new LocationObservationDialog().editObservation(location, observation.getId());
            loadObservation(observation.getId(), true);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnPrevActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPrevActionPerformed
        prevObservation();
    }//GEN-LAST:event_btnPrevActionPerformed

    private void btnEditLocActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditLocActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (location != null) {
            // Same sequence as btnEdit, but for the location: save pending edits, edit the
            // location, then reload the observation so the header shows the changed location data.
            updateObservation(true, true);
            new LocationObservationDialog().editLocation(location);
            loadObservation(observation.getId(), true);
        }
    }//GEN-LAST:event_btnEditLocActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnChecked;
    private javax.swing.JButton btnDone;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnEditLoc;
    private javax.swing.JButton btnNewMangel;
    private javax.swing.JButton btnNext;
    private javax.swing.JButton btnPrev;
    private javax.swing.Box.Filler filler1;
    private javax.swing.JComboBox<String> fldHistories;
    private javax.swing.JTextField fldLocation;
    /**
     * Although declared as JComboBox<String>, loadObservation adds CmsBasicElement entries through
     * the raw model, which is why btnNewMangelActionPerformed checks each item's type.
     */
    private javax.swing.JComboBox<String> fldMangel;
    private javax.swing.JEditorPane fldObservation;
    private javax.swing.JScrollPane fldObservationScroll;
    private javax.swing.JTextField fldObservationTitle;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel lblCount;
    private javax.swing.JLabel lblDuedate;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JLabel lblType;
    private javax.swing.JPanel panelAttributes;
    private javax.swing.JScrollPane panelAttributesScroll;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelDuedate;
    private javax.swing.JPanel panelHistories;
    private javax.swing.JPanel panelMain;
    private javax.swing.JScrollPane panelMainScroll;
    private javax.swing.JPanel panelMangel;
    private javax.swing.JPanel panelStatus;
    private javax.swing.JPanel panelTop;
    // End of variables declaration//GEN-END:variables
}
