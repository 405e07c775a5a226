/*
 * Shows one selected observation in a Swing panel: a header with its location and a type letter,
 * an HTML text of its attributes, editor components for checklist-editable attributes, status and
 * due-date bars colored by state, and buttons to step through the list, mark the observation
 * controlled or done, and edit it. The panel listens for application actions and reloads when the
 * selection, project, settings, license or filter changes. loadObservation fetches the element and
 * populateObservationDisplay rebuilds the views together with attributeMap, the map of editors
 * keyed by CMS code. Before the panel leaves or edits an observation, updateObservation writes the
 * editor values back through that map and, when asked to save, saves only if the content hash
 * changed. The previous and next ids follow the filtered observation list and wrap around at its
 * ends.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Show an observation in a panel
 */
public final class ObservationEditPanel extends JPanel implements ThemisActionListener {
    
    /* References to ThemisApplication, ThemisProject, ThemisSettings, ... */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project and settings are fetched once, when the panel is built, and most methods use
     * these references rather than asking the application again.
     */
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Starts false and is refreshed only on PROJECT_OPENED and SETTINGS_CHANGED actions. While it
     * is true, allowSetDone permits the done button even when the done attribute is
     * write-protected.
     */
    boolean userAdministrator = false;    

    /**
     * Neighbours of the shown observation in the filtered list, or -1 when there is none.
     * updatePreviousNext keeps both current, and loadNextObservation only follows an id greater
     * than zero.
     */
    long previousObservationId = -1;
    long nextObservationId = -1;
    /**
     * The observation on display, or null when nothing is shown. clear() sets it back to null, and
     * the methods test it before they use it.
     */
    CmsObservation observation = null;  
    /**
     * Set back to null by clear() and whenever the selection moves to a different observation.
     */
    CmsHistory selectedHistory = null;
    /**
     * Loaded from the observation's location relation in populateObservationDisplay, and null when
     * there is no related location. The edit handlers act only while it is set.
     */
    CmsLocation location = null;
    
    // Editor components of the attributes, keyed by CMS code.
    HashMap<String, JComponent> attributeMap = new HashMap<String, JComponent>();
    
    /**
     * Loaded once at construction. populateObservationDisplay reads the done and undone status
     * texts from a bundle with the same base name.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle");
    
    private boolean ignoreFldHistoriesItemChange = false;
    
    /**
     * Builds the components, registers this panel for application actions and then shows the empty
     * state, because no observation is loaded yet. From then on, incoming actions are what fill
     * the panel.
     */
    public ObservationEditPanel() {
        // Start initilisation ...
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");       
        THEMIS.getLicense();
        /* Build display components */
        initComponents();
        /* Register ThemisActionListener to receive actions from other components */
        ThemisActionProvider.getInstance().register(this);
        // Made opaque so that the background color set for each observation type is actually
        // painted. populateObservationDisplay sets this flag again after each change.
        lblType.setOpaque(true);
        // Both panels start hidden. populateObservationDisplay makes panelMangel visible only for
        // observations of type check.
        panelMangel.setVisible(false);
        panelHistories.setVisible(false);
        /* Show empty observation */
        populateObservationDisplay();
        /* Handler for scrolling by dragging the mouse */
        new DragScrollHandler(fldObservation);
        /* Initialisation complete */
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);        
    }
    
    
    /**
     * Central dispatcher for application events: it decides, per action type, whether to re-read
     * the selection, clear the panel, switch observations or only refresh part of the display.
     */
    @Override
    public void onAction(ThemisAction action)  {
        
        // Actions raised by this panel itself are skipped, so the selection changes it publishes
        // with itself as source do not make it reload what it has just shown.
        if (action.getSource() == this) {
            return;
        }
        
        switch (action.getAction()) {

            // Opening a project or changing settings can change the user's role, so the
            // administrator flag is re-read before the shared populate step below.
            case ThemisAction.PROJECT_OPENED_ID:
            case ThemisAction.SETTINGS_CHANGED_ID:
                userAdministrator = app.isUserAdministrator();
                // falls through

            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
            // The current event or the project changed, so the display is rebuilt from whatever is
            // selected now. populate() clears the panel when nothing is selected.
            case ThemisAction.PROJECT_CLOSED_ID:
                populate();
                break;

            // A deleted location may have held the shown observation, so the selection is read
            // again.
            case ThemisAction.LOCATION_DELETED_ID:
                populate();
                break;

            /* Elemente wurden geloescht */
            case ThemisAction.OBSERVATION_DELETED_ID:               
                // The action's reference holds the ids of the deleted observations. The panel is
                // cleared only when the one on display is among them; any other deletion leaves it
                // as it is.
                @SuppressWarnings("unchecked")                
                ArrayList<Long> deletedObservations = (ArrayList<Long>)action.getReference();
                if (deletedObservations != null && observation != null) {
                    if (deletedObservations.contains(observation.getId())) {
                        clear();
                    }
                }
                break;
                
            case ThemisAction.SELECTION_CHANGED_ID:
                // Only the first selected id is ever shown, even when several observations are
                // selected.
                ArrayList<Long> selObsIds = project.getSelectionManager().getSelectedObservationIds();
                if (selObsIds.isEmpty()) {
                    clear();
                } else {
                    // Nothing happens while the shown observation is still part of the selection.
                    // Otherwise, pending edits in the editors are saved, with a saved action fired
                    // if anything changed, before the first selected observation replaces it.
                    if (observation == null || selObsIds.contains(observation.getId()) == false) {
                        selectedHistory = null;
                        updateObservation(true, true);
                        loadObservation(selObsIds.get(0), false);
                    }
                }
                break;
                
            // Another component saved an observation, so the shown one is reloaded from storage to
            // show the stored values. The reload runs even if the saved element was a different
            // one.
            case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:
                if (observation != null) {
                    loadObservation(observation.getId(), false);
                }
                break;
                
            // Only the neighbour ids are recalculated. The shown observation stays on display even
            // if the new filter no longer contains it.
            case ThemisAction.FILTER_CONTENT_CHANGED_ID:
                updatePreviousNext();
                break;
                
            // Rebuilding the display re-applies the license to the button states and to whether
            // editors are built at all.
            case ThemisAction.LICENSE_CHANGED_ID:
                populateObservationDisplay();
                break;
                            
        }
        
    }

    
    /**
     * Wrapper that clears both neighbour ids when no observation is shown and otherwise recomputes
     * them around the current id.
     */
    private void updatePreviousNext() {
        
        if (observation != null) {
            updatePreviousNext(observation.getId());
        } else {
            nextObservationId = -1;
            previousObservationId = -1;
        }
        
    }
    
    
    /**
     * Sets the ids that the previous and next buttons will load. With filter list [10, 20, 30] and
     * obsId 30, the index is 2, so next wraps to index 0 (10) and previous is index 1 (20). A
     * one-element list [10] makes both neighbours 10.
     */
    private void updatePreviousNext(long obsId) {
        
        // A negative id means there is no observation to navigate from, so both neighbours are
        // cleared.
        if (obsId >= 0) {
            // A neighbour equal to the observation itself is dropped first. This matters in the
            // branch where obsId is missing from the list and the old neighbours are otherwise
            // kept.
            if (nextObservationId == obsId) {
                nextObservationId = -1;
            }
            if (previousObservationId == obsId) {
                previousObservationId = -1;
            }
            // The filter list is read fresh on every call, so navigation always follows the
            // current filter.
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            int idx = filterIds.indexOf(obsId);
            if (idx >= 0) {
                // Both ends wrap around: the last entry's next is the first entry, and the first
                // entry's previous is the last one.
                int idxnext = (idx == filterIds.size() - 1 ? 0 : idx + 1);
                nextObservationId = filterIds.get(idxnext);
                int idxprevious = (idx == 0 ? filterIds.size() - 1 : idx - 1);
                previousObservationId = filterIds.get(idxprevious);
            } else {
                // The observation is not in the filter list. Each neighbour is kept if it is still
                // listed; otherwise it becomes the first listed id, or -1 if the list is empty.
                // Both can end up pointing to the same first entry.
                if (filterIds.indexOf(nextObservationId) < 0) {
                    nextObservationId = filterIds.isEmpty() ? -1: filterIds.get(0);
                }
                if (filterIds.indexOf(previousObservationId) < 0) {
                    previousObservationId = filterIds.isEmpty() ? -1: filterIds.get(0);
                }
            }
        } else {
            nextObservationId = -1;
            previousObservationId = -1;            
        }        
    }

    
    /**
     * Shows the first selected observation, or the empty state when the selection manager reports
     * no selected observations.
     */
    private void populate() {
        
        ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
        if (ids.isEmpty()) {
            clear();
        } else {
            loadObservation(ids.get(0), false);
        }
        
    }
    
    
    /**
     * Puts every view into the no-observation state: texts emptied, colors back to neutral, all
     * action buttons disabled, editors removed. It also drops the references to the observation,
     * history and location.
     */
    private void clear() {

        fldObservation.setText("");
        panelMangel.setVisible(false);
        // The location field shows a fixed notice instead of being left empty.
        fldLocation.setText("Es ist keine Beobachtung ausgewählt.");
        fldObservationTitle.setText("");
        lblType.setText("-");
        lblIcon.setIcon(null);
        lblIcon.setText(null);
        lblIcon.setVisible(false);
        lblStatus.setText("");
        lblDuedate.setText("");
        panelDuedate.setBackground(THEMIS.white);
        panelStatus.setBackground(THEMIS.white);
        lblType.setBackground(THEMIS.gray);
        // Every action button is disabled here, including the navigation buttons, because those
        // need a current observation to compute neighbours from.
        btnDone.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);
        btnChecked.setEnabled(false);
        btnEdit.setEnabled(false);
        btnEditLoc.setEnabled(false);
        btnShowInPlan.setEnabled(false);
        clearPanelMain();
        // panelAttributes is emptied and re-laid out as well, so no stale editors stay in it.
        panelAttributes.removeAll();
        panelAttributes.revalidate();
        panelAttributes.repaint();
        // The references are reset last, after the views no longer show anything derived from
        // them.
        observation = null;
        selectedHistory = null;
        location = null;
    }

    
    /**
     * Removes all editors and the text scroll pane from panelMain. revalidate and repaint are
     * needed so that Swing re-lays out and redraws the now empty panel.
     */
    private void clearPanelMain() {
        
        panelMain.removeAll();
        panelMain.revalidate();
        panelMain.repaint();

    }
    
    
    /**
     * Decides whether the done flag may be changed from here. There is no permission when the
     * settings define no done attribute. Otherwise administrators always may, and other users only
     * when the attribute is not write-protected.
     */
    private boolean allowSetDone() {
        ThemisAttribute ta = app.getSettings().getObservationAttribute("done");
        if (ta == null) {
            return false;
        }
        return userAdministrator == true || ta.isWriteprotected() == false;
    }

    
    /**
     * Copies the editor values into the observation and reports whether they changed it. It must
     * run while attributeMap still holds the editors of this same observation, which is why
     * callers invoke it before loading another one. dosave=false only changes the object in
     * memory.
     */
    private boolean updateObservation(boolean trigger, boolean dosave) {
        
        if (observation == null) {
            return false;
        }
        
        // The MD5 is taken before and after the editor values are applied. A difference means at
        // least one attribute got a new value, so saving an unchanged observation is avoided.
        String md5 = observation.getMD5();
        
        THEMIS.applyAttribute(attributeMap, observation);
        
        boolean nochange = md5.equals(observation.getMD5());
        
        if (nochange == false && dosave == true) {
            // Saved only when something changed and the caller asked for a save. When trigger is
            // set, LOCATION_OBSERVATION_SAVED is announced with the observation's id so that other
            // views can refresh.
            observation.save();
            if (trigger) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(observation.getId()), true);
            }
        }
        
        // Returns true when the editors changed the observation, whether or not it was saved.
        return nochange == false;
        
    }
    
    
    /**
     * Loads an observation by id and rebuilds the display. The neighbour ids are updated first,
     * from the id being loaded, so the navigation buttons refer to the new position in the filter
     * list.
     */
    private void loadObservation(long obsId, boolean trigger) {
        
        // With no open project there is nothing to load, so the panel is cleared instead.
        if (project.isOpen() == false) {
            clear();
            return;
        }
        
        updatePreviousNext(obsId);
          
        // Loading the same id again reloads the existing object in place rather than fetching a
        // new instance, so its values are refreshed from storage.
        if (observation != null && observation.getId() == obsId) {
            observation.reload();
        } else {
            // A different id is loaded as the current user and cast to an observation, which
            // assumes that the id names one.
            observation = (CmsObservation)project.loadElement(obsId, project.getUser());
        }
        // The display is rebuilt after every load, including a reload of the same id.
        populateObservationDisplay();
        
    }    
    
    
    /**
     * Rebuilds every view from the current observation, in order: status color and button states,
     * the HTML attribute text, the editors for checklist-editable attributes, the type-specific
     * header and done button, the location header, and the due-date bar. With no observation it
     * delegates to clear().
     */
    public void populateObservationDisplay() {

        if (observation == null) {
            clear();
            return;
        } 
        
        // Without a license, the action buttons stay disabled, no editors are built, and
        // checklist-editable attributes appear read-only in the HTML text instead.
        boolean hasLicense = app.getLicense().hasLicense();
        boolean isControlled = observation.isControlledInCurrentEvent();
        String controlInfo  = isControlled == true ? "kontrolliert" : "nicht kontrolliert";
        
        /* Check status and set background colors accordingly */
        if (observation.isDone() == true && (observation.isOfType(CmsObservation.TYPE_DEFECT) || observation.isOfType(CmsObservation.TYPE_TASK)) ) {
            // Finished defects and tasks are green when controlled in the current event and white
            // otherwise, so a finished but unchecked item does not show as a warning.
            panelStatus.setBackground(isControlled == true ? THEMIS.green : THEMIS.white);
        } else {
            // Every other case, including open defects and tasks and every check or information
            // entry, is green once controlled and light red until then.
            panelStatus.setBackground(isControlled == true ? THEMIS.green : THEMIS.lightred);
        }
        
        /* Set button states */
        btnDone.setEnabled(hasLicense);
        // The navigation and show-in-plan buttons are enabled without a license, because they only
        // view and do not change data.
        btnNext.setEnabled(true);
        btnPrev.setEnabled(true);
        btnChecked.setEnabled(hasLicense);
        btnEdit.setEnabled(hasLicense);
        btnEditLoc.setEnabled(hasLicense);
        btnShowInPlan.setEnabled(true);

        /* Fugt den HTML Text mit allen Attributen zusammen */
        StringBuilder infotext = new StringBuilder();
        infotext.append("<html>");
        // The body uses the application's label font family, so the HTML text matches the other
        // labels in the panel.
        infotext.append("<body style=\"font-family: " + THEMIS.fontLabel.getFamily() + "\">");
        
        // Collects the attributes that go into the read-only text. Those already shown elsewhere,
        // in the header, as the type letter, or as editors, are left out.
        ArrayList<ThemisAttribute> textAtts = new ArrayList<ThemisAttribute>();
        for (ThemisAttribute att : settings.getObservationAttributes()) {
            if (att.isUsed()                                                == false) { continue; }
            // With a license, checklist-editable attributes are shown as editors in panelMain, so
            // they are not repeated in the text.
            if (att.isChecklistedit() == true && hasLicense == true)                  { continue; } 
            // The title appears in the header fields and the type appears as the colored letter,
            // so neither is listed in the text.
            if ("title".equals(att.getId())                                     == true)  { continue; }
            if ("type".equals(att.getId())                                      == true)  { continue; }
            if ("repeatunit".equals(att.getId())                                == true)  { continue; }
            if ("repeat".equals(att.getId())                                    == true)  { continue; }
            // Each attribute decides by itself whether it applies to this observation's type id,
            // so the text can differ between types.
            if (att.doShow(observation.getKeyAttribute("type").getId())         == false) { continue; }
            textAtts.add(att);
        }
        
        // Formats the chosen attributes of the observation into the string that goes inside the
        // HTML body.
        String obsString = ThemisUtil.toString(observation, 
                "", "\n",
                false, 
                textAtts, 
                true);
        infotext.append(obsString);
        infotext.append("</body></html>");
        fldObservation.setText(infotext.toString());
        // Moving the caret to 0 scrolls the text back to the top after new content is set, instead
        // of keeping the old scroll position.
        fldObservation.setCaretPosition(0);
        
        /* Build the editor components for the checklist-editable attributes */
        boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId() >= 0;
        // panelRow and inset are local layout helpers. Only inset feeds the constraints below.
        int panelRow = 0;
        int inset = 2;
        // Old editors and their map entries are dropped before new ones are built, so attributeMap
        // never points at components of a previously shown observation.
        clearPanelMain();
        attributeMap.clear();
        for (ThemisAttribute att : settings.getObservationAttributes()) {
            // Editors are built only for used, non-virtual, checklist-editable attributes and only
            // with a license. Virtual attributes never get an editor, even when
            // checklist-editable.
            if (att.isUsed() && att.isVirtual() == false && 
                    att.isChecklistedit() == true && hasLicense == true) {
                // THEMIS.addAttributeToPanel adds the editor to panelMain itself and returns it. A
                // null result means no editor was added, and nothing is recorded.
                JComponent comp = THEMIS.addAttributeToPanel(att, observation, panelMain);
                if (comp != null) {
                    if (hasCurrentEvent == false) {
                        // Without a current event, the editors are shown but disabled, so values
                        // can be read but not entered.
                        comp.setEnabled(false);
                    }
                    // Keyed by CMS code, which is how updateObservation later maps each editor's
                    // value back onto the observation.
                    attributeMap.put(att.getCmsCode(), comp);
                    panelRow++;
                }
            }
        }

        /* Add the observation text below the attributes */
        GridBagConstraints gridBagConstraintsPanel = new GridBagConstraints();
        gridBagConstraintsPanel.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraintsPanel.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsPanel.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsPanel.weightx = 1;
        gridBagConstraintsPanel.weighty = 1;
        gridBagConstraintsPanel.gridx = GridBagConstraints.RELATIVE;
        gridBagConstraintsPanel.gridy = GridBagConstraints.RELATIVE;
        gridBagConstraintsPanel.gridwidth = GridBagConstraints.REMAINDER;
        // The text pane's scroll container is added again after every clearPanelMain. RELATIVE
        // position with REMAINDER width puts it on its own row below all editors, and its weights
        // let it take the remaining space.
        panelMain.add(fldObservationScroll, gridBagConstraintsPanel);
        panelRow++;

        /* Set type icon */
        int observationType = (int)observation.getKeyAttribute("type").getId();
        // The done button is shown only when the done attribute is in use. Whether it is enabled
        // is decided per type in the switch below.
        btnDone.setVisible(settings.getObservationAttribute("done").isUsed());
        // The type id drives the header letter and color, the status text and the done button.
        // Types not listed here keep the letter and color of the previous state.
        switch (observationType) {
            case CmsObservation.TYPE_DEFECT:
                // Defects and tasks have a done state. Checks and information never enable the done button.
                btnDone.setEnabled(hasLicense && allowSetDone());
                // The header shows only the first character of the configured term for this type.
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypMangel).substring(0,1));
                // Defects add a done or not-done suffix to the control state, for example
                // "kontrolliert, " followed by the bundle's done text.
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet() ? ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationControlTopComponent.Done.text") : ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationControlTopComponent.Undone.text")));
                lblType.setBackground(THEMIS.COLOR_DEFECT);
                // A defect already marked done gets a different icon and a disabled button, so it
                // cannot be marked again from this panel. An open one gets the confirm icon and
                // the configured done term as label.
                if (observation.getBooleanAttribute("done").isSet()) {
                    btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
                    btnDone.setEnabled(hasLicense && allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;
                
            case CmsObservation.TYPE_CHECK:
                // Checks are the only type that makes panelMangel visible, and they never enable
                // the done button.
                panelMangel.setVisible(true);
                btnDone.setEnabled(false);             
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle).substring(0,1));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_CHECK);
                break;
                
            case CmsObservation.TYPE_INFO:
                // Information entries hide panelMangel and never enable the done button. Their
                // status shows only whether they are controlled.
                panelMangel.setVisible(false);
                btnDone.setEnabled(false);             
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypInformation).substring(0,1));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_INFO);
                break;
                
            case CmsObservation.TYPE_TASK:
                panelMangel.setVisible(false);
                // Tasks behave like defects for the done button and the status suffix. They differ
                // only in the letter, the color, and in hiding panelMangel.
                btnDone.setEnabled(hasLicense && allowSetDone());
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe).substring(0,1));
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet() ? ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationControlTopComponent.Done.text") : ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationControlTopComponent.Undone.text"))); 
                lblType.setBackground(THEMIS.COLOR_TASK);
                // Same done handling as for defects: when done, the icon changes and the button is
                // disabled; when open, the confirm icon, the done term and the permission check
                // apply.
                if (observation.getBooleanAttribute("done").isSet()) {
                    btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
                    btnDone.setEnabled(hasLicense && allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;
        }
        // Set again because the type label's background was just changed, and it is painted only
        // while the label is opaque.
        lblType.setOpaque(true);
        
        /* Standort */
        long locationid = observation.getRelationAttribute("location").getFirstElementId();
        // Only ids greater than zero are treated as a real location. Anything else resets the
        // header to a dash and drops the location reference.
        if (locationid > 0) {
            // The location is loaded as the current user and kept in the field, because the edit
            // handlers need it later.
            location = (CmsLocation)project.loadElement(locationid, project.getUser());
            lblIcon.setVisible(false);
            String iconfile = null;
            // Buildings always use the fixed house icon. Other locations use the icon file named
            // in their own iconfile attribute, which may be absent.
            if (location.isBuilding() == true) {
                iconfile = "/at/grid/themis/application/media/house32.gif";
            } else {
                iconfile = location.getAttributeValue("iconfile");
            }
            if (iconfile != null) {
                BufferedImage bi = ThemisProject.getIconImage35px(iconfile);
                // The icon label becomes visible only when an image could be obtained. A missing
                // file or a failed load leaves it hidden.
                if (bi != null) {
                    lblIcon.setIcon(new ImageIcon(bi));
                    lblIcon.setVisible(true);
                }
            }
            fldLocation.setText(location.getFullNumber() + "  " + location.getAttributeValue("title"));
            // The title combines the location's full number with the observation number. For
            // location 1.2, observation number 5 and title Crack, the result is "1.2.5  Crack".
            fldObservationTitle.setText(location.getFullNumber() + "." + observation.getAttributeValue("number") + "  " + observation.getAttributeValue("title"));
        } else {
            location = null;
            fldLocation.setText("-");
            fldObservationTitle.setText("");
            lblIcon.setIcon(null);
        }
        
        /* Termin */
        Date duedate = observation.getDateAttribute("duedate").getDate();
        // Without a due date, the bar shows the no-due-date text on white. With one, the bar color
        // depends on how close the date is to now.
        if (duedate != null) {
            String datetext = Util.formatDate(duedate, Util.DATE_READ, app.getTimeZone());
            // The reminder setting holds two numbers as strings, at indices 0 and 1. Both are
            // parsed and applied to the current time to get the date from which a due date counts
            // as approaching.
            String[] reminder = app.getAppointmentInfo();
            Date reminderDate = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(reminder[1]), Integer.parseInt(reminder[0]));
            // Finished defects and tasks always get a white due-date bar and no due-state suffix,
            // however late the date is.
            if (observation.isDone() == true && (observation.isOfType(CmsObservation.TYPE_DEFECT) || observation.isOfType(CmsObservation.TYPE_TASK)) ) {
                panelDuedate.setBackground(THEMIS.white);
            } else {
                // A due date after the reminder date is not yet due: white, with the not-due text
                // appended.
                if (duedate.after(reminderDate)) {
                    panelDuedate.setBackground(THEMIS.white);
                    datetext += " (" + project.getResourceText("ObservationControlTopComponent.duedate.nichtfaellig",app.getLocale()) + ")";
                } else {
                    // A due date before the reminder date but still in the future is due soon:
                    // yellow. Any other date, including one already past, is overdue: red.
                    if (duedate.before(reminderDate) && duedate.after(new Date())) {
                        panelDuedate.setBackground(THEMIS.yellow);
                        datetext += " (" + project.getResourceText("ObservationControlTopComponente.duedate.faellig",app.getLocale()) + ")";
                    } else {
                        panelDuedate.setBackground(THEMIS.red);
                        datetext += " (" + project.getResourceText("ObservationControlTopComponente.duedate.ueberfaellig",app.getLocale()) + ")";
                    }
                }                
            }
            // The formatted date uses the application's time zone and is followed by the due-state
            // text in brackets, if one was added.
            lblDuedate.setText(datetext);
        } else {
            lblDuedate.setText(project.getResourceText("ObservationControlTopComponent.duedate.noduedate",app.getLocale()));
            panelDuedate.setBackground(THEMIS.white);
        }
        
    }
    
     
    /**
     * Moves to the previous or next observation. It first writes back pending edits and, with
     * forcesave, saves even when nothing changed. It returns whether a save happened and then
     * publishes the resulting selection with this panel as source.
     */
    private boolean loadNextObservation(boolean trigger, boolean forcesave, int step) {
        
        // With the project closed, the panel is cleared and true is returned without loading
        // anything.
        if (project.isOpen() == false) {
            clear();
            return true;
        }
        
        // Edits are written back and saved before switching, because the editors and attributeMap
        // are rebuilt for the next observation and unsaved values would be lost.
        boolean saved = updateObservation(trigger, true);
        if (saved == false && forcesave == true) {
            observation.save();
            saved = true;
            if (trigger) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(observation.getId()));
            }
        }
        
        // Only PREVIOUS and NEXT load anything. Any other step value still saves edits and
        // publishes the current selection.
        switch(step) {
            case PREVIOUS:
                // A neighbour id of zero or less means there is nowhere to go, so the current
                // observation stays on display.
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
        
        // The selection manager is told about the new observation, or cleared, so other views
        // follow. Passing this as source lets onAction skip the echo.
        if (observation != null) {
            project.getSelectionManager().setSelectedObservation(observation.getId(), true, this);
        } else {
            project.getSelectionManager().clearSelection(true, this);
        }
        // Reports whether the observation was saved, whether by updateObservation or by the forced
        // save.
        return saved;
        
    }

    /**
     * Step codes for loadNextObservation: PREVIOUS follows previousObservationId.
     */
    static final int PREVIOUS = 1;

    
    /**
     * NEXT follows nextObservationId.
     */
    static final int NEXT = 2;

 

    
     
    /* ===============================================================================
                     Generated Code from here on ...
    */

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {

        // Creates every component first. Properties and layout constraints are set afterwards, in
        // the order in which the components are placed.
        panelAttributesScroll = new javax.swing.JScrollPane();
        panelAttributes = new javax.swing.JPanel();
        fldObservationScroll = new at.grid.ontology.swing.ui.PDControlScrollPane();
        fldObservation = new javax.swing.JEditorPane();
        panelTop = new javax.swing.JPanel();
        lblIcon = new javax.swing.JLabel();
        fldLocation = new javax.swing.JTextField();
        lblType = new javax.swing.JLabel();
        fldObservationTitle = new javax.swing.JTextField();
        panelHistories = new javax.swing.JPanel();
        btnPreviousHistory = new javax.swing.JButton();
        fldHistories = new javax.swing.JComboBox<CmsHistory>();
        btnNextHistory = new javax.swing.JButton();
        panelMainScroll = new javax.swing.JScrollPane();
        panelMain = new javax.swing.JPanel();
        panelStatus = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        lblStatus = new javax.swing.JLabel();
        panelDuedate = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        lblDuedate = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnPrev = new javax.swing.JButton();
        btnChecked = new javax.swing.JButton();
        btnDone = new javax.swing.JButton();
        btnNext = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        btnEditLoc = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnShowInPlan = new javax.swing.JButton();
        panelMangel = new javax.swing.JPanel();

        // Capped at 300 pixels high so that attribute editors placed here could not push the rest
        // of the panel off screen.
        panelAttributesScroll.setBorder(null);
        panelAttributesScroll.setMaximumSize(new java.awt.Dimension(32767, 300));
        panelAttributesScroll.setMinimumSize(new java.awt.Dimension(23, 1));

        panelAttributes.setLayout(new java.awt.GridBagLayout());
        panelAttributesScroll.setViewportView(panelAttributes);

        fldObservationScroll.setMinimumSize(new java.awt.Dimension(100, 100));
        fldObservationScroll.setPreferredSize(new java.awt.Dimension(200, 300));
        fldObservationScroll.setRequestFocusEnabled(false);

        // The observation text is read-only. Values are changed only through the editors in
        // panelMain or the edit dialog.
        fldObservation.setEditable(false);
        // HTML content type is required, because populateObservationDisplay sets an HTML document
        // with a body font style.
        fldObservation.setContentType("text/html"); // NOI18N
        fldObservation.setFont(THEMIS.fontTextfield);
        fldObservationScroll.setViewportView(fldObservation);

        setPreferredSize(new java.awt.Dimension(460, 592));
        // The panel itself uses a GridBagLayout. Each section is added with gridx 0 and no gridy,
        // so the sections stack top to bottom in the order they are added.
        setLayout(new java.awt.GridBagLayout());

        // The header grid puts the location icon in column 0 over two rows, location and title in
        // column 1, and the type letter in column 2 over two rows.
        panelTop.setLayout(new java.awt.GridBagLayout());

        lblIcon.setFont(THEMIS.fontLabelBigBold);
        lblIcon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblIcon, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblIcon.text")); // NOI18N
        lblIcon.setFocusable(false);
        lblIcon.setIconTextGap(0);
        // Fixed at 50 by 50 pixels, large enough for the 35-pixel icons that
        // populateObservationDisplay loads.
        lblIcon.setMinimumSize(new java.awt.Dimension(50, 50));
        lblIcon.setOpaque(true);
        lblIcon.setPreferredSize(new java.awt.Dimension(50, 50));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(lblIcon, gridBagConstraints);

        fldLocation.setEditable(false);
        fldLocation.setFont(THEMIS.fontLabelBold);
        fldLocation.setText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.fldLocation.text")); // NOI18N
        fldLocation.setBorder(null);
        fldLocation.setFocusable(false);
        fldLocation.setMinimumSize(new java.awt.Dimension(100, 25));
        fldLocation.setPreferredSize(new java.awt.Dimension(100, 25));
        fldLocation.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the middle column has horizontal weight, so the text fields stretch while the icon
        // and the type letter keep their size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldLocation, gridBagConstraints);

        lblType.setFont(THEMIS.fontLabelBigBold);
        lblType.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblType, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblType.text")); // NOI18N
        lblType.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // The type letter is a fixed 40-pixel square with a raised bevel. Its background color is
        // set per observation type.
        lblType.setMinimumSize(new java.awt.Dimension(40, 40));
        lblType.setPreferredSize(new java.awt.Dimension(40, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(lblType, gridBagConstraints);

        fldObservationTitle.setEditable(false);
        fldObservationTitle.setFont(THEMIS.fontLabelBold);
        fldObservationTitle.setText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.fldObservationTitle.text")); // NOI18N
        fldObservationTitle.setBorder(null);
        fldObservationTitle.setFocusable(false);
        fldObservationTitle.setMinimumSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setPreferredSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldObservationTitle, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // The header stretches horizontally only and sits at the top-left of its row.
        add(panelTop, gridBagConstraints);

        // History navigation row: left button, combo box spanning two columns, right button. The
        // whole panel is hidden in the constructor.
        panelHistories.setLayout(new java.awt.GridBagLayout());

        btnPreviousHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        btnPreviousHistory.setMaximumSize(new java.awt.Dimension(50, 30));
        btnPreviousHistory.setMinimumSize(new java.awt.Dimension(50, 30));
        btnPreviousHistory.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(btnPreviousHistory, gridBagConstraints);

        fldHistories.setFont(THEMIS.fontList);
        fldHistories.setModel(new javax.swing.DefaultComboBoxModel<CmsHistory>());
        fldHistories.setMaximumSize(new java.awt.Dimension(32767, 30));
        fldHistories.setMinimumSize(new java.awt.Dimension(56, 30));
        fldHistories.setPreferredSize(new java.awt.Dimension(56, 30));
        // Selection changes in the history combo box are routed to fldHistoriesItemStateChanged.
        fldHistories.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldHistoriesItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The large weight gives the combo box nearly all of the row's extra width, so the arrow
        // buttons keep their 50-pixel size.
        gridBagConstraints.weightx = 100.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(fldHistories, gridBagConstraints);

        btnNextHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        btnNextHistory.setMaximumSize(new java.awt.Dimension(50, 30));
        btnNextHistory.setMinimumSize(new java.awt.Dimension(50, 30));
        btnNextHistory.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(btnNextHistory, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelHistories, gridBagConstraints);

        // A unit increment of 16 pixels makes wheel and arrow scrolling of the editor area move in
        // useful steps instead of the default single pixel.
        panelMainScroll.getVerticalScrollBar().setUnitIncrement(16);

        panelMain.setLayout(new java.awt.GridBagLayout());
        panelMainScroll.setViewportView(panelMain);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // panelMainScroll is the only section with vertical weight, so it absorbs all extra height
        // and the bars and buttons below keep their preferred size.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelMainScroll, gridBagConstraints);

        // Status and due-date bars start white. populateObservationDisplay and clear() recolor
        // them by state.
        panelStatus.setBackground(new java.awt.Color(255, 255, 255));
        panelStatus.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelStatus.setPreferredSize(new java.awt.Dimension(159, 30));
        panelStatus.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.jLabel1.text")); // NOI18N
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 30));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelStatus.add(jLabel1, gridBagConstraints);

        lblStatus.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblStatus, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblStatus.text")); // NOI18N
        lblStatus.setMinimumSize(new java.awt.Dimension(120, 30));
        lblStatus.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelStatus.add(lblStatus, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        // The status bar has no bottom inset and the due-date bar below it has no top inset, so
        // the two bordered bars sit directly on each other.
        add(panelStatus, gridBagConstraints);

        panelDuedate.setBackground(new java.awt.Color(255, 255, 255));
        panelDuedate.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelDuedate.setPreferredSize(new java.awt.Dimension(159, 30));
        panelDuedate.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.jLabel2.text")); // NOI18N
        jLabel2.setMinimumSize(new java.awt.Dimension(120, 30));
        jLabel2.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDuedate.add(jLabel2, gridBagConstraints);

        lblDuedate.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDuedate, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblDuedate.text")); // NOI18N
        lblDuedate.setMinimumSize(new java.awt.Dimension(120, 30));
        lblDuedate.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDuedate.add(lblDuedate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(panelDuedate, gridBagConstraints);

        // The buttons panel holds two rows: previous, checked, done and next, then the nested
        // panel with the edit and plan buttons.
        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnPrev.setFont(THEMIS.fontButton);
        btnPrev.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPrev, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnPrev.text")); // NOI18N
        btnPrev.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnPrev.toolTipText")); // NOI18N
        btnPrev.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Each button's handler is attached by an anonymous listener that calls the matching
        // private method further down.
        btnPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Internal padding of 10 by 5 pixels enlarges the buttons beyond their icon and text size.
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnPrev, gridBagConstraints);

        btnChecked.setFont(THEMIS.fontButton);
        btnChecked.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/controlled24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChecked, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnChecked.text")); // NOI18N
        btnChecked.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnChecked.toolTipText")); // NOI18N
        btnChecked.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChecked.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCheckedActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnChecked, gridBagConstraints);

        btnDone.setFont(THEMIS.fontButton);
        btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDone, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnDone.text")); // NOI18N
        btnDone.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnDone.toolTipText")); // NOI18N
        btnDone.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDoneActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnDone, gridBagConstraints);

        btnNext.setFont(THEMIS.fontButton);
        btnNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNext, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNext.text")); // NOI18N
        btnNext.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNext.toolTipText")); // NOI18N
        btnNext.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Putting the text to the left of the right-arrow icon mirrors the previous button, whose
        // text is on the right of its left arrow.
        btnNext.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the first button row after next, so the following component starts a new
        // row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnNext, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnEditLoc.setFont(THEMIS.fontButton);
        btnEditLoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditLoc, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEditLoc.text")); // NOI18N
        btnEditLoc.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEditLoc.toolTipText")); // NOI18N
        btnEditLoc.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEditLoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditLocActionPerformed(evt);
            }
        });
        // The two edit buttons each span two columns and share the row's width. The plan button
        // has no weight and keeps its size.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEditLoc, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEdit, gridBagConstraints);

        btnShowInPlan.setFont(THEMIS.fontButton);
        btnShowInPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24_1.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowInPlan, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnShowInPlan.text")); // NOI18N
        btnShowInPlan.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnShowInPlan.toolTipText")); // NOI18N
        btnShowInPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnShowInPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnShowInPlan, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The nested panel fills the second row of the buttons panel horizontally.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelButtons.add(jPanel1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(panelButtons, gridBagConstraints);

        // panelMangel is added last, below the buttons. It stays empty in the code here and is
        // only shown or hidden.
        panelMangel.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(panelMangel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Steps to the next observation in the filtered list. Edits are saved only if changed, and the
     * save is announced.
     */
    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        loadNextObservation(true, false, NEXT);
    }//GEN-LAST:event_btnNextActionPerformed

    /**
     * Marks the shown observation as controlled, then re-evaluates the filter, because a
     * controlled observation may no longer match it.
     */
    private void btnCheckedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCheckedActionPerformed
        
        /* Abort check if we have no full license */        
        if (ThemisLicense.isActionDeniedForViewer(app) == true) {
            // Viewer licenses are refused before any state is touched.
            return;
        }
        // THEMIS.checkAndCreateEvent must return true, meaning an event is available, before the
        // control mark is set. The check is skipped entirely when no observation is shown.
        if (observation != null && THEMIS.checkAndCreateEvent() == true) {
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            // The position in the filtered list is taken before the change, so
            // updateDisplayAfterFilterChange can show whatever lands at that position afterwards.
            int currentIndex = filterIds.indexOf(observation.getId());
            // Editor values are copied into the object without a separate save and without an
            // announcement, so they go along with the control mark.
            updateObservation(false, false);
            observation.setControlled();
            // The save is announced so that other views refresh their copy of this observation.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(observation.getId()));
            updateDisplayAfterFilterChange(currentIndex);
            
       }

    }//GEN-LAST:event_btnCheckedActionPerformed

    /**
     * Toggles the done flag of the shown observation, saves it, and moves within the filtered list
     * if the observation no longer matches the filter.
     */
    private void btnDoneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDoneActionPerformed
        
        if (ThemisLicense.isActionDeniedForViewer(app) == true) {
            return;
        }
        // The guard is the same as for the control button: no viewer license, an observation on
        // display, and an event available or created.
        if (observation != null && THEMIS.checkAndCreateEvent() == true) {
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            int currentIndex = filterIds.indexOf(observation.getId());
            updateObservation(false, false);
            // Inverts the done attribute. The editor values applied just before are stored in the
            // same save.
            observation.setDone(! observation.getBooleanAttribute("done").isSet());
            observation.save();
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(observation.getId()));
            // The index captured before the toggle decides which observation is shown next.
            updateDisplayAfterFilterChange(currentIndex);
        }
        
    }//GEN-LAST:event_btnDoneActionPerformed


    /**
     * Re-runs the filter after a change and shows the observation now at the previous position.
     * Example: with list [10, 20, 30] and 20 at index 1 dropping out, the new list [10, 30] gives
     * 30. If 30 at index 2 drops out, index 2 exceeds [10, 20], so the last entry, 20, is shown.
     */
    private void updateDisplayAfterFilterChange(int currentIndex) {
        
        // Requires a non-null observation. The id is remembered before the filter is recomputed.
        long currentObsId = observation.getId();
        // The cached search result is reset so that the list read next reflects the changed
        // observation.
        app.getFilter().resetSearchResult();              
        ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
        // An empty filter result leaves nothing to show, so the panel is cleared.
        if (filterIds.isEmpty()) {
            clear();
        } else {
            long newObsId = -1;
            // An index of -1 means the observation was not in the list before the change, so the
            // first entry is shown.
            if (currentIndex < 0) {
                newObsId = filterIds.get(0);
            } else {
                // A position past the end, because the list shrank, falls back to the last entry.
                if (currentIndex >= filterIds.size()) {
                    newObsId = filterIds.get(filterIds.size() - 1);                    
                } else {
                    newObsId = filterIds.get(currentIndex);
                }
            }
            // Only a different id is loaded and published as the new selection, with this panel as
            // source. If the same observation is still at that position, nothing is reloaded here.
            if (newObsId != currentObsId) {
                loadObservation(newObsId, true);
                project.getSelectionManager().setSelectedObservation(newObsId, true, this);
            }            
        }
        
    }
    
    
    /**
     * Opens the observation edit dialog for the shown observation and its location, then reloads
     * it from storage to show what the dialog changed.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        
        if (ThemisLicense.isActionDeniedForViewer(app) == true) {
            return;
        }
        // A location is required as well as an observation, because the dialog is opened on the
        // location.
        if (observation != null && location != null && THEMIS.checkAndCreateEvent() == true) {
            // Pending editor values are saved and announced first, so the dialog starts from the
            // current state and does not overwrite them.
            updateObservation(true, true);
            new LocationObservationDialog().editObservation(location, observation.getId());
            // The same id is reloaded, which refreshes the existing object in place.
            loadObservation(observation.getId(), true);
        }
        
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Steps to the previous observation in the filtered list and works like the next button.
     */
    private void btnPrevActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPrevActionPerformed
        loadNextObservation(true, false, PREVIOUS);
    }//GEN-LAST:event_btnPrevActionPerformed

    /**
     * Opens the location edit dialog for the shown observation's location and then reloads the
     * observation. Unlike the other edit actions, no event check is made.
     */
    private void btnEditLocActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditLocActionPerformed
        
        if (ThemisLicense.isActionDeniedForViewer(app) == true) {
            return;
        }
        // The location is set only while an observation is shown, so the observation is non-null
        // whenever this branch runs.
        if (location != null) {
            // Pending editor values are saved and announced before the dialog opens.
            updateObservation(true, true);
            new LocationObservationDialog().editLocation(location);
            // Reloading the observation refreshes the header, because the location's number, title
            // or icon may have changed.
            loadObservation(observation.getId(), true);
        }
        
    }//GEN-LAST:event_btnEditLocActionPerformed

    /**
     * Receives selection changes from the history combo box; the body is empty, so choosing an
     * entry has no effect here.
     */
    private void fldHistoriesItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldHistoriesItemStateChanged
    }//GEN-LAST:event_fldHistoriesItemStateChanged

    /**
     * Delegates to the shared action that shows the observation in the plan. No observation id is
     * passed from this panel.
     */
    private void btnShowInPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowInPlanActionPerformed
        ThemisActions.showObservationInPlan();
    }//GEN-LAST:event_btnShowInPlanActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnChecked;
    /**
     * Icon, label, visibility and enabled state are rewritten per observation type in
     * populateObservationDisplay.
     */
    private javax.swing.JButton btnDone;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnEditLoc;
    private javax.swing.JButton btnNext;
    private javax.swing.JButton btnNextHistory;
    private javax.swing.JButton btnPrev;
    private javax.swing.JButton btnPreviousHistory;
    private javax.swing.JButton btnShowInPlan;
    /**
     * Holds CmsHistory entries. The model starts empty and is not filled by the code here.
     */
    private javax.swing.JComboBox<CmsHistory> fldHistories;
    private javax.swing.JTextField fldLocation;
    private javax.swing.JEditorPane fldObservation;
    private javax.swing.JScrollPane fldObservationScroll;
    private javax.swing.JTextField fldObservationTitle;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblDuedate;
    private javax.swing.JLabel lblIcon;
    private javax.swing.JLabel lblStatus;
    /**
     * Shows the first character of the type term on a background color chosen for each type.
     */
    private javax.swing.JLabel lblType;
    /**
     * Emptied in clear() along with panelMain.
     */
    private javax.swing.JPanel panelAttributes;
    private javax.swing.JScrollPane panelAttributesScroll;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelDuedate;
    private javax.swing.JPanel panelHistories;
    /**
     * Rebuilt on every display: attribute editors first, then the observation text scroll pane.
     */
    private javax.swing.JPanel panelMain;
    private javax.swing.JScrollPane panelMainScroll;
    /**
     * Visible only while an observation of type check is shown.
     */
    private javax.swing.JPanel panelMangel;
    private javax.swing.JPanel panelStatus;
    private javax.swing.JPanel panelTop;
    // End of variables declaration//GEN-END:variables
    
}
